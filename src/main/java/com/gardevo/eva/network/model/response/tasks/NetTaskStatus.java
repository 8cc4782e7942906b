/*
 * Completion state of a task within one task list, read by Gson. It carries a history of status
 * entries, and each entry records an action, a message, the initiator and timestamps.
 */
package com.gardevo.eva.network.model.response.tasks;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.response.user.NetUser;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class NetTaskStatus extends EvaNetBaseObject{
    public String id;

    @SerializedName("task_list")
    public String taskListId;

    public boolean done;

    @SerializedName("done_at")
    public Date doneAt;

    @SerializedName("statuses")
    public List<NetTaskStatuses> statuses;

    public class NetTaskStatuses implements Serializable {
        @SerializedName("action")
        public String action;

        @SerializedName("message")
        public String message;

        @SerializedName("created_at")
        public Date createdAt;

        @SerializedName("initiator")
        public String initiator;

        /**
         * initiator holds the raw initiator value, while initiatorInfo holds the expanded user
         * object when the response includes "initiator_info".
         */
        @SerializedName("initiator_info")
        public NetUser initiatorInfo;

        @SerializedName("done_at")
        public Date doneAt;
    }
}
