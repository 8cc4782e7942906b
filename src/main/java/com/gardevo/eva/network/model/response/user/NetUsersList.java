/*
 * Wraps the users array of a response; getItemsList returns the parsed list itself, or null when
 * the key is missing.
 */
package com.gardevo.eva.network.model.response.user;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetUsersList extends EvaNetBaseListWrapper<NetUser> {

    @SerializedName("users")
    public List<NetUser> items;

    @Override
    public List<NetUser> getItemsList() {
        return items;
    }
}
