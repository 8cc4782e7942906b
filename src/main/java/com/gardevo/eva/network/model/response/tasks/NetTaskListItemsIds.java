/*
 * Bundle of task ids that Gson reads from the "task_ids" member of a response.
 */
package com.gardevo.eva.network.model.response.tasks;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Task list items ids bundle
 */
public class NetTaskListItemsIds implements Serializable {

    @SerializedName("task_ids")
    public List<String> ids;
}
