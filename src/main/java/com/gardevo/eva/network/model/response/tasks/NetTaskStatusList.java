/*
 * Wrapper whose items Gson fills from the "tasks" array of status objects and returns unchanged
 * through getItemsList.
 */
package com.gardevo.eva.network.model.response.tasks;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetTaskStatusList extends EvaNetBaseListWrapper<NetTaskStatus> {

    @SerializedName("tasks")
    public List<NetTaskStatus> items;

    @Override
    public List<NetTaskStatus> getItemsList() {
        return items;
    }
}
