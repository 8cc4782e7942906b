/*
 * Wraps the user_groups array of NetGroup items as the wrapper's item list.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;
import com.gardevo.eva.network.model.response.user.NetGroup;

import java.util.List;

public class NetAlarmGroupsList extends EvaNetBaseListWrapper<NetGroup> {
    @SerializedName("user_groups")
    public List<NetGroup> items;

    /**
     * Returns the field itself, which is null when user_groups is absent.
     */
    @Override
    public List<NetGroup> getItemsList() {
        return items;
    }
}
