/*
 * Full alarm model that extends NetAlarmBase with category, type, status, info items, location,
 * detector, level history, task and contact lists, participation, initiator, attachments, telco
 * data, status history and originator. isActive compares currentStatus with the base status codes.
 * hasCustomAttachments scans the attachments, and toString puts the base description first.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.response.user.NetUser;

import java.io.Serializable;
import java.util.List;

public class NetAlarmGet extends NetAlarmBase {
    /**
     * Known values for alarmCategory; the field itself is a free string and is not checked against
     * them.
     */
    public static final String CATEGORY_ALARM = "alarm";
    public static final String CATEGORY_INFO = "info";
    public static final String CATEGORY_ANNOUNCEMENT = "announcement";
    @SerializedName("alarm_category")
    public String alarmCategory;
    @SerializedName("alarm_type")
    public String alarmTypeId;
    @SerializedName("current_status")
    public int currentStatus;
    @SerializedName("info_items")
    public List<NetAlarmInfoItem> infoItemsList;
    @SerializedName("location")
    public String locationId;
    public NetAlarmDetector detector;
    @SerializedName("alarm_levels_history")
    public List<NetAlarmLevelHistory> alarmLevelHistoryList;

    @SerializedName("task_lists")
    public List<String> taskListIds;

    @SerializedName("contact_lists")
    public List<String> contactListIds;

    @SerializedName("participation_requested")
    public boolean participationRequested;
    @SerializedName("participation_option")
    public String participationOptionId;
    public String participate;
    @SerializedName("has_route_maps")
    public boolean hasMaps;
    @SerializedName("initiator")
    public String initiatorId;
    @SerializedName("initiator_info")
    public NetUser initiatorInfo;
    public boolean underway;
    @SerializedName("attachments")
    public List<NetAttachment> attachments;

    @SerializedName("telco")
    public NetTelco telco;

    public List<NetAlarmStatus> statuses;
    public boolean isArchived = false;
    public boolean gotPush = false;

    @SerializedName("originator")
    public Originator originator;

    /**
     * Unconfirmed (1), confirmed (2) and cancelled (3) count as active. Stopped (4), autoclosed
     * (5) and any other value do not, including 0 when the JSON omits current_status.
     */
    public boolean isActive() {
        return (currentStatus == STATUS_UNCONFIRMED ||
                currentStatus == STATUS_CONFIRMED ||
                currentStatus == STATUS_CANCELLED
        );
    }

    @Override
    public String toString() {
        return "AlarmGet{" +
                super.toString() +
                "alarmTypeId='" + alarmTypeId + '\'' +
                ", currentStatus=" + currentStatus +
                ", infoItemsList=" + infoItemsList +
                ", detector=" + detector +
                ", statuses=" + statuses +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                '}';
    }

    /**
     * Although the name suggests a yes/no check, this returns a String: the id of the first
     * attachment whose kind is "custom". It returns "" when attachments is null, empty or has no
     * such entry.
     */
    public String hasCustomAttachments() {
        if ((attachments != null) && (!attachments.isEmpty())) {
            for (NetAttachment attachment : attachments) {
                if (attachment.kind.equals("custom")) {
                    return attachment.id;
                }
            }
        }
        return "";
    }

    /**
     * Non-static inner class that holds only the originator's type string from the type key.
     */
    public class Originator implements Serializable {
        @SerializedName("type")
        public String type;
    }

}
