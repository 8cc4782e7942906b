package com.gardevo.eva.network.model.response.tasks;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.i18n.I18nString;

import java.util.List;

/**
 * Task list is a list which bundling tasks, reminders and guard tour points.
 * Link to a location possible.
 */
public class NetTaskList extends EvaNetBaseObject {

    public String location;

    public String id;

    public I18nString name;

    @SerializedName("descr")
    public I18nString description;

    @SerializedName("sort_key")
    public int sortKey;

    /**
     * Holds only the task ids, not the tasks. taskCount is sent separately and is not computed
     * from itemIds.
     */
    @SerializedName("task_ids")
    public List<String> itemIds;

    @SerializedName("task_count")
    public int taskCount;
}
