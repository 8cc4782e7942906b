/*
 * Wrapper whose items Gson fills from the "task_lists" array and hands to the base list wrapper
 * through getItemsList.
 */
package com.gardevo.eva.network.model.response.tasks;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetTaskListsList extends EvaNetBaseListWrapper<NetTaskList> {

    @SerializedName("task_lists")
    public List<NetTaskList> items;

    @Override
    public List<NetTaskList> getItemsList() {
        return items;
    }
}
