/*
 * Task list response that Gson fills with the list's own metadata plus its tasks, which come from
 * the "tasks" array and are exposed through getItemsList. tasksCount is read separately from
 * "task_count" and is not derived from the list size.
 */
package com.gardevo.eva.network.model.response.tasks;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;
import com.gardevo.eva.network.model.i18n.I18nString;

import java.util.List;

public class NetTaskItemsList extends EvaNetBaseListWrapper<NetTaskItem> {

    public String location;

    public String id;

    public I18nString name;

    @SerializedName("descr")
    public I18nString description;

    @SerializedName("sort_key")
    public int sortKey;

    @SerializedName("task_count")
    public int tasksCount;

    @SerializedName("tasks")
    public List<NetTaskItem> items;

    @Override
    public List<NetTaskItem> getItemsList() {
        return items;
    }
}
