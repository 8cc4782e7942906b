/*
 * Holds the tabs_permissions array of a response as plain strings, null when the key is absent.
 */
package com.gardevo.eva.network.model.response.user;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetTabPermissions extends EvaNetBaseObject {

    @SerializedName("tabs_permissions")
    public String[] items;
}
