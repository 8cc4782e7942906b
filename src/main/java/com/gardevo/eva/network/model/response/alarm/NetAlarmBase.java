/*
 * Shared Gson model for alarms: id, title, message, intensity, action time, coordinates, and lists
 * of sector and level ids. It also holds three ESPA fields that are serialized but can be reached
 * only through setESPADetectorId and getESPADetectorId. NetAlarmGet extends it and includes this
 * class's toString in its own.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class NetAlarmBase extends EvaNetBaseObject implements Serializable {

    /**
     * Status codes that a current status is compared against, as in NetAlarmGet.isActive. The
     * values run from 1 to 5.
     */
    public static final int STATUS_CANCELLED = 3;
    public static final int STATUS_UNCONFIRMED = 1;
    public static final int STATUS_CONFIRMED = 2;
    public static final int STATUS_STOPPED = 4;
    public static final int STATUS_AUTOCLOSED = 5;

    public String id;
    @SerializedName("title")
    public String title;
    @SerializedName("message")
    public String alarmMessage;
    @SerializedName("alarm_intensity")
    public int alarmIntensity;
    @SerializedName("action_at")
    public Date actionAt;
    @SerializedName("coordinates")
    public NetAlarmCoordinates coordinates;
    @SerializedName("espa_system_id")
    private String espaSystemId;
    @SerializedName("espa_detector_group")
    private String espaDetectorGroup;
    @SerializedName("espa_detector_id")
    private String espaDetectorId;
    /**
     * The four id lists start empty, so they are non-null when the JSON omits their keys.
     */
    @SerializedName("building_sectors")
    public List<String> buildingSectorIds = new ArrayList<>();
    @SerializedName("room_sectors")
    public List<String> roomSectorIds = new ArrayList<>();
    @SerializedName("alarm_sectors")
    public List<String> alarmSectorIds = new ArrayList<>();
    @SerializedName("alarm_levels")
    public List<String> alarmLevelIds = new ArrayList<>();

    /**
     * A null or empty id is ignored and leaves all three ESPA fields unchanged. Otherwise, the
     * system id and group are both set to "1" along with the detector id.
     */
    public void setESPADetectorId(String id) {
        if ((id != null) && (!id.isEmpty())) {
            espaSystemId = "1";
            espaDetectorGroup = "1";
            espaDetectorId = id;
        }
    }

    public String getESPADetectorId() {
        return espaDetectorId;
    }

    /**
     * Lists only the id, the sector and level ids, and the intensity; title, message, time and
     * coordinates are left out.
     */
    @Override
    public String toString() {
        return "AlarmBase{" +
                "id='" + id + '\'' +
                ", buildingSectorIds=" + buildingSectorIds +
                ", roomSectorIds=" + roomSectorIds +
                ", alarmSectorIds=" + alarmSectorIds +
                ", alarmLevelIds=" + alarmLevelIds +
                ", alarmIntensity=" + alarmIntensity +
                '}';
    }
}
