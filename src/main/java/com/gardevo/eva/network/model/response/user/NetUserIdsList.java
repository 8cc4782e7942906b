/*
 * Wraps the user_ids array of a response as a list of id strings, which getItemsList returns
 * unchanged.
 */
package com.gardevo.eva.network.model.response.user;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetUserIdsList extends EvaNetBaseListWrapper<String> {

    @SerializedName("user_ids")
    public List<String> items;

    @Override
    public List<String> getItemsList() {
        return items;
    }
}
