/*
 * Carries the entities attached to an external alarm. It has the same participation options, type,
 * levels, task lists and sectors as the internal alarm bundle, plus the alarm's source origin and
 * a list of info items. fromJson parses a JSON string into it through GsonHolder.GSON and yields
 * null when parsing throws.
 */
package com.gardevo.eva.network.model.response.alarm.external;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.GsonHolder;
import com.gardevo.eva.network.model.response.NetParticipationOption;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevel;
import com.gardevo.eva.network.model.response.alarm.NetAlarmType;
import com.gardevo.eva.network.model.response.alarm.NetExternalAlarmInfoItem;
import com.gardevo.eva.network.model.response.sectors.NetAlarmSector;
import com.gardevo.eva.network.model.response.sectors.NetBuildingSector;
import com.gardevo.eva.network.model.response.sectors.NetRoomSector;
import com.gardevo.eva.network.model.response.tasks.NetTaskItemsList;

import java.io.Serializable;
import java.util.List;

public class NetExternalAlarmEncapsulated implements Serializable
{
    // ---------------------------
    //Public fields
    // ---------------------------
    @SerializedName("participation_options")
    public List<NetParticipationOption> participationOptions;
    /**
     * Contact lists here use NetExternalContactLists, which splits each list into external and
     * internal contacts.
     */
    @SerializedName("contact_lists")
    public List<NetExternalContactLists> contactsLists;
    @SerializedName("alarm_type")
    public NetAlarmType alarmType;
    @SerializedName("alarm_levels")
    public List<NetAlarmLevel> alarmLevels;

    @SerializedName("task_lists")
    public List<NetTaskItemsList> taskList;
    /**
     * Origin of the alarm as an id, namespace and name triple, read from the source_origin key.
     */
    @SerializedName("source_origin")
    public NetExternalAlarmLocation sourceOrigin;
    @SerializedName("info_items")
    public List<NetExternalAlarmInfoItem> infoItems;

    @SerializedName("room_sectors")
    public List<NetRoomSector> roomSectors;
    @SerializedName("building_sectors")
    public List<NetBuildingSector> buildingSectors;
    @SerializedName("alarm_sectors")
    public List<NetAlarmSector> alarmSectors;

    public static NetExternalAlarmEncapsulated fromJson( String jsonString )
    {
        NetExternalAlarmEncapsulated result = null;
        try
        {
            result = GsonHolder.GSON.fromJson(jsonString, NetExternalAlarmEncapsulated.class);
        }
        catch ( Throwable e )
        {
            // Any Throwable is printed and swallowed, leaving result null for the caller to test.
            e.printStackTrace();
        }
        return result;
    }
}
