/*
 * Holds the entities that come bundled with an alarm response: participation options, contact
 * lists, type, levels, task lists and three sector lists. Each is mapped from a snake_case JSON
 * key by its @SerializedName. The static fromJson parses one whole JSON string into an instance
 * through the shared GsonHolder.GSON instance.
 */
package com.gardevo.eva.network.model.response.alarm.encapsulated;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.GsonHolder;
import com.gardevo.eva.network.model.response.NetParticipationOption;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevel;
import com.gardevo.eva.network.model.response.alarm.NetAlarmType;
import com.gardevo.eva.network.model.response.contacts.NetContactsList;
import com.gardevo.eva.network.model.response.sectors.NetAlarmSector;
import com.gardevo.eva.network.model.response.sectors.NetBuildingSector;
import com.gardevo.eva.network.model.response.sectors.NetRoomSector;
import com.gardevo.eva.network.model.response.tasks.NetTaskItemsList;

import java.io.Serializable;
import java.util.List;

public class NetAlarmEncapsulated implements Serializable
{
    // ---------------------------
    // Public fields
    // ---------------------------
    @SerializedName("participation_options")
    public List<NetParticipationOption> participationOptions;
    @SerializedName("contact_lists")
    public List<NetContactsList> contactsLists;
    @SerializedName("alarm_type")
    public NetAlarmType alarmType;
    @SerializedName("alarm_levels")
    public List<NetAlarmLevel> alarmLevels;

    @SerializedName("task_lists")
    public List<NetTaskItemsList> taskList;

    @SerializedName("room_sectors")
    public List<NetRoomSector> roomSectors;
    @SerializedName("building_sectors")
    public List<NetBuildingSector> buildingSectors;
    @SerializedName("alarm_sectors")
    public List<NetAlarmSector> alarmSectors;

    // ---------------------------
    // Public methods
    // ---------------------------
    public static NetAlarmEncapsulated fromJson( String jsonString )
    {
        // Starts as null so that a failure during parsing falls through to a null return instead
        // of a thrown exception.
        NetAlarmEncapsulated result = null;
        try
        {
            result = GsonHolder.GSON.fromJson(jsonString, NetAlarmEncapsulated.class);
        }
        catch ( Throwable e )
        {
            // Every Throwable, including one from malformed JSON, is only printed here, so callers
            // must check the result for null.
            e.printStackTrace();
        }
        return result;
    }
}
