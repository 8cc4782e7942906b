/*
 * Converts alarm-related network objects into database models, merging in data already stored
 * locally. Each static method takes a ModelConverter and, where needed, existing rows: alarm types
 * keep their stored row key and building ids, alarm level links keep who added them and when, and
 * sector data is flattened into one ordered list of building, alarm-sector and room entries.
 * Failures in alarm type conversion yield null, and failing participation options are skipped.
 */
package com.gardevo.eva.controllers;

import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.relation.LnkAlarmLevel_Alarm;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.NetParticipationOption;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevel;
import com.gardevo.eva.network.model.response.alarm.NetAlarmType;
import com.gardevo.eva.network.model.response.alarm.encapsulated.NetAlarmEncapsulated;
import com.gardevo.eva.network.model.response.sectors.NetAlarmSector;
import com.gardevo.eva.network.model.response.sectors.NetBuildingSector;
import com.gardevo.eva.network.model.response.sectors.NetRoomSector;
import com.gardevo.eva.utils.LogWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class EncapsulatedAlarmEntitiesController {

    public static final String TAG = EncapsulatedAlarmEntitiesController.class.getSimpleName();


    /**
     * Returns null when conversion throws or yields null; if the lookup fails after conversion,
     * the converted type is still returned without the stored fields.
     */
    public static DbAlarmType restoreAlarmType(EVADatabaseHelper databaseHelper, ModelConverter converter,
                                 NetAlarmType netAlarmType) {
        DbAlarmType alarmType = null;
        try {
            alarmType = converter.fromNetworkObject(netAlarmType);

            if (alarmType != null) {
                // Matched by server id; the local row key and buildingIds come from the stored
                // row, since the network object does not fill them.
                DbAlarmType dbAlarmType = (DbAlarmType) databaseHelper.getDao(DbAlarmType.class).queryBuilder().where().eq("id", alarmType.id).queryForFirst();
                if (dbAlarmType != null) {
                    alarmType._id = dbAlarmType._id;
                    alarmType.buildingIds = dbAlarmType.buildingIds;
                }
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "restoreAlarmType", t);
        }
        return alarmType;
    }

    /**
     * Only levels that already have a link in lnkAlarmLevels are returned; new server levels are
     * dropped. Example: server levels A and B with a stored link only for B yield one entry for B,
     * carrying B's stored addedAt, userName and contact.
     */
    public static List restoreAlarmLevels(ModelConverter converter, List<NetAlarmLevel> netAlarmLevels,
                                   DbAlarm dbAlarm, List<LnkAlarmLevel_Alarm> lnkAlarmLevels) {
        List alarmLevels = new ArrayList();
        for (NetAlarmLevel netAlarmLevel : netAlarmLevels) {
            // Not wrapped in try, so a conversion exception propagates to the caller.
            LnkAlarmLevel_Alarm lnkAlarmLevel = converter.fromDatabaseObject(dbAlarm, netAlarmLevel);
            LnkAlarmLevel_Alarm lnkLevelFromList = getLnkLevelFromList(lnkAlarmLevels, lnkAlarmLevel.levelId);
            if (lnkLevelFromList != null) {
                lnkAlarmLevel.addedAt = lnkLevelFromList.addedAt;
                lnkAlarmLevel.userName = lnkLevelFromList.userName;
                lnkAlarmLevel.contact = lnkLevelFromList.contact;
                alarmLevels.add(lnkAlarmLevel);
            }
        }
        return alarmLevels;
    }

    /**
     * Linear search returning the first link with a matching levelId, or null; a stored link with
     * a null levelId throws NullPointerException.
     */
    public static LnkAlarmLevel_Alarm getLnkLevelFromList(List<LnkAlarmLevel_Alarm> lnkAlarmLevels, String levelId) {
        for (LnkAlarmLevel_Alarm lnk : lnkAlarmLevels) {
            if (lnk.levelId.equals(levelId)) {
                return lnk;
            }
        }

        return null;
    }

    /**
     * Each option is converted on its own; one that throws is logged and left out, so the result
     * can be shorter than the input.
     */
    public static List restoreParticipationOptions(ModelConverter converter, List<NetParticipationOption> netParticipationOptions) {
        List participationOptions = new ArrayList();
        for (NetParticipationOption netParticipationOption : netParticipationOptions) {
            try {
                participationOptions.add(converter.fromNetworkObject(netParticipationOption));
            } catch (Throwable t) {
                LogWrapper.e(TAG, "restoreAlarmLevels", t);
            }
        }
        return participationOptions;
    }

    /**
     * Builds a flat list: one entry per building, then, under the last converted building only,
     * each alarm sector followed by its rooms. Null input returns an empty list.
     */
    public static List restoreAlarmSectorsMapEntries(ModelConverter converter, NetAlarmEncapsulated netAlarmEncapsulated) {
        List sectorsMapEntries = new ArrayList();
        DbBuildingSector dbBuildingSector = null;
        DbAlarmSector dbAlarmSector = null;
        if (netAlarmEncapsulated != null) {
            for (NetBuildingSector nbs : netAlarmEncapsulated.buildingSectors) {
                dbBuildingSector = converter.fromNetworkObject(nbs);
                sectorsMapEntries.add(new DbSectorsMapEntry(dbBuildingSector));
            }
        }
        // Null when the input is null, has no buildings, or the last building converts to null;
        // then only building entries, or none, are returned.
        if (dbBuildingSector != null) {
            // Sorts the network list in place: higher sortKey first, ties by name ascending.
            // Example: keys 5, 9, 5 with names B, A, C give A(9), B(5), C(5).
            Collections.sort(netAlarmEncapsulated.alarmSectors, new Comparator<NetAlarmSector>() {
                @Override
                public int compare(NetAlarmSector lhs, NetAlarmSector rhs) {
                    int ret = rhs.sortKey - lhs.sortKey;
                    if (ret == 0) {
                        return lhs.name.compareTo(rhs.name);
                    }
                    return ret;
                }
            });
            for (NetAlarmSector nas : netAlarmEncapsulated.alarmSectors) {
                dbAlarmSector = converter.fromNetworkObject(nas);
                sectorsMapEntries.add(new DbSectorsMapEntry(dbBuildingSector, dbAlarmSector));

                // Applies the same ordering, in place, to the room list, so rooms appear under
                // their sector by descending sortKey, then name.
                Collections.sort(netAlarmEncapsulated.roomSectors, new Comparator<NetRoomSector>() {
                    @Override
                    public int compare(NetRoomSector lhs, NetRoomSector rhs) {
                        int ret = rhs.sortKey - lhs.sortKey;
                        if (ret == 0) {
                            return lhs.name.compareTo(rhs.name);
                        }
                        return ret;
                    }
                });

                for (NetRoomSector roomSector : netAlarmEncapsulated.roomSectors) {
                    // Rooms attach to the current alarm sector by matching alarmSectorId to its
                    // converted id; rooms whose sector id matches no alarm sector are never added.
                    if (roomSector.alarmSectorId.equals(dbAlarmSector.id)) {
                        sectorsMapEntries.add(new DbSectorsMapEntry(dbBuildingSector, dbAlarmSector, converter.fromNetworkObject(roomSector)));
                    }
                }
            }
        }
        return sectorsMapEntries;
    }
}
