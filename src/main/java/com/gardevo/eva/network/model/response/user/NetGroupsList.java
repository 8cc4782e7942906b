/*
 * Wraps one page of user groups: Gson fills items from the user_groups array, and getItemsList
 * hands that same list to the base list wrapper.
 */
package com.gardevo.eva.network.model.response.user;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetGroupsList extends EvaNetBaseListWrapper<NetGroup> {

    @SerializedName("user_groups")
    public List<NetGroup> items;

    @Override
    public List<NetGroup> getItemsList() {
        return items;
    }

    /**
     * Stays 0 when the response carries no page value.
     */
    public int page;
}
