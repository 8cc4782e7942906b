/*
 * Session response read by Gson: the "session" member becomes id, alongside the namespace and the
 * user's settings. toString prints the id and settings but leaves out the namespace.
 */
package com.gardevo.eva.network.model.response.session;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetSession extends EvaNetBaseObject {

    @SerializedName("session")
    public String id;

    @SerializedName("namespace")
    public String namespace;

    @SerializedName("settings")
    public NetSessionSettings userSettings;

    @Override
    public String toString() {
        return "Session [session=" + id + ", settings=" + userSettings + "] ";
    }
}
