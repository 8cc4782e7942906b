/*
 * Registers a push provider name and push id, serialized as provider and push_id alongside the
 * base fields.
 */
package com.gardevo.eva.network.model.request;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetUserPushNotificationId extends EvaNetBaseObject {

    public String provider;

    @SerializedName("push_id")
    public String pushId;

    public NetUserPushNotificationId(String provider, String pushId) {
        this.provider = provider;
        this.pushId = pushId;
    }

    @Override
    public String toString() {
        // Example: provider "p" and id "x" give "UserPushNotificationId [provider=p, pushId=x]";
        // null fields print as "null".
        return "UserPushNotificationId [provider=" + provider + ", pushId=" + pushId
                + "]";
    }
}
