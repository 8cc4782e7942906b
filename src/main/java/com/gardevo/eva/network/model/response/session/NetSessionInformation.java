/*
 * Response that carries only the user's settings, read by Gson from the "settings" member;
 * toString shows just those settings.
 */
package com.gardevo.eva.network.model.response.session;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetSessionInformation extends EvaNetBaseObject {

    @SerializedName("settings")
    public NetSessionSettings userSettings;

    @Override
    public String toString() {
        return "SessionInformation [settings=" + userSettings + "]";
    }
}
