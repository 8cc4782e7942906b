/*
 * Rebuilds the database-side models of an external alarm from JSON text stored in a
 * DbExternalAlarmBundle. Most methods follow one path: Gson parses one serialized field into a
 * list of network objects using a cached TypeToken, ModelConverter turns each into a database
 * model, and the result is then sorted or grouped. restoreAlarmSectorsMapEntries instead works on
 * an already parsed NetExternalAlarmEncapsulated. restoreAlarmLevelsHistory also looks up and
 * stores alarm-level links in the database. restoreInfoItems and restoreInfoItemsAnswers both
 * parse infoItemsSerialized, and restoreAlarmLevels and restoreAlarmLevelsHistory both parse
 * alarmLevelsListSerialized.
 */
package com.gardevo.eva.controllers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbInfoItemAnswer;
import com.gardevo.eva.database.model.external.DbExternalAlarmBundle;
import com.gardevo.eva.database.model.relation.LnkAlarmLevel_Alarm;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.database.model.tasks.DbTaskList;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.NetParticipationOption;
import com.gardevo.eva.network.model.response.alarm.NetAlarmInfoItemAnswer;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevel;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevelHistory;
import com.gardevo.eva.network.model.response.alarm.NetAlarmStatus;
import com.gardevo.eva.network.model.response.alarm.NetAlarmType;
import com.gardevo.eva.network.model.response.alarm.NetExternalAlarmInfoItem;
import com.gardevo.eva.network.model.response.alarm.external.NetExternalAlarmEncapsulated;
import com.gardevo.eva.network.model.response.sectors.NetAlarmSector;
import com.gardevo.eva.network.model.response.sectors.NetBuildingSector;
import com.gardevo.eva.network.model.response.sectors.NetRoomSector;
import com.gardevo.eva.network.model.response.tasks.NetTaskItemsList;
import com.gardevo.eva.utils.LogWrapper;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract and holding only static members, so it cannot be created directly and serves as a
 * holder for helper methods; the methods share nothing but the constant type tokens.
 */
public abstract class ExternalAlarmSerializationController {
    /**
     * Each TypeToken is an anonymous subclass, so the full generic type, such as
     * List<NetAlarmStatus>, survives erasure and Gson can build typed list elements; each token is
     * created once and reused on every call.
     */
    private static final TypeToken<List<NetAlarmStatus>> TYPE_TOKEN_LIST_NET_ALARM_STATUS = new TypeToken<List<NetAlarmStatus>>() {
    };
    private static final TypeToken<List<NetAlarmLevel>> TYPE_TOKEN_LIST_NET_ALARM_LEVEL = new TypeToken<List<NetAlarmLevel>>() {
    };
    private static final TypeToken<List<NetAlarmLevelHistory>> TYPE_TOKEN_LIST_NET_ALARM_LEVEL_HISTORY = new TypeToken<List<NetAlarmLevelHistory>>() {
    };
    private static final TypeToken<List<NetParticipationOption>> TYPE_TOKEN_LIST_NET_PARTICIPATION_OPTION = new TypeToken<List<NetParticipationOption>>() {
    };
    private static final TypeToken<List<NetExternalAlarmInfoItem>> TYPE_TOKEN_LIST_NET_EXTERNAL_ALARM_INFO_ITEM = new TypeToken<List<NetExternalAlarmInfoItem>>() {
    };
    private static final TypeToken<List<NetTaskItemsList>> TYPE_TOKEN_LIST_NET_TASK_ITEMS_LIST = new TypeToken<List<NetTaskItemsList>>() {
    };

    /**
     * Flattens the sector tree into one list: an entry for each building sector, then for each
     * alarm sector an entry for it, followed by entries for its room sectors. Rooms are matched by
     * alarmSectorId against the converted alarm sector's id. Returns an empty list when result is
     * null.
     */
    public static ArrayList restoreAlarmSectorsMapEntries(ModelConverter modelConverter, NetExternalAlarmEncapsulated result) {
        ArrayList arrayList = new ArrayList<>();

        // After the loop this holds the last converted building sector, and every alarm and room
        // entry below is tied to that one. With building sectors A and B, both get their own
        // entries, but all alarm sectors are paired with B.
        DbBuildingSector buildingSector = null;
        if (result != null) {
            for (NetBuildingSector sector : result.buildingSectors) {
                buildingSector = modelConverter.fromNetworkObject(sector);
                arrayList.add(new DbSectorsMapEntry(buildingSector));
            }
        }

        // Stays null when result is null or has no building sectors, so alarm and room sectors are
        // then left out entirely.
        if (buildingSector != null) {
            for (NetAlarmSector sector : result.alarmSectors) {
                DbAlarmSector alarmSector = modelConverter.fromNetworkObject(sector);
                arrayList.add(new DbSectorsMapEntry(buildingSector, alarmSector));

                // Each alarm sector scans all room sectors, so the work grows with alarm sectors
                // times room sectors; a room whose alarmSectorId matches no alarm sector yields no
                // entry.
                for (NetRoomSector roomSector : result.roomSectors) {
                    if (roomSector.alarmSectorId.equals(alarmSector.id)) {
                        arrayList.add(new DbSectorsMapEntry(buildingSector, alarmSector, modelConverter.fromNetworkObject(roomSector)));
                    }
                }
            }
        }

        return arrayList;
    }

    /**
     * Parses statusesSerialized and converts each status with the flag false. If the field parses
     * to null or to an empty list, the result is an empty list.
     */
    public static ArrayList restoreStatuses(Gson gson, ModelConverter modelConverter, DbExternalAlarmBundle dbExternalAlarmBundle) throws SQLException {
        TypeToken<List<NetAlarmStatus>> typeToken = TYPE_TOKEN_LIST_NET_ALARM_STATUS;
        Type type = typeToken.getType();
        ArrayList statuses = new ArrayList<>();
        // Gson returns null for a null JSON string, so the null check below also covers bundles
        // with no statuses stored.
        List<NetAlarmStatus> fromJson = (List<NetAlarmStatus>) gson.fromJson(dbExternalAlarmBundle.statusesSerialized, type);
        if (fromJson != null && !fromJson.isEmpty()) {
            for (NetAlarmStatus netAlarmStatus : fromJson) {
                statuses.add(modelConverter.fromNetworkObject(netAlarmStatus, false));
            }
        }

        // Sorting happens after conversion, so the order comes from the converted model's own
        // comparison and not from the JSON order.
        Collections.sort(statuses);
        return statuses;
    }

    /**
     * Parses alarmLevelsListSerialized into DbAlarmLevel objects and sorts them with the
     * comparator below; null or empty input gives an empty list.
     */
    public static ArrayList restoreAlarmLevels(Gson gson, ModelConverter modelConverter, DbExternalAlarmBundle dbExternalAlarmBundle) {
        TypeToken<List<NetAlarmLevel>> typeToken = TYPE_TOKEN_LIST_NET_ALARM_LEVEL;
        Type type = typeToken.getType();
        ArrayList<DbAlarmLevel> levels = new ArrayList<>();
        List<NetAlarmLevel> fromJson = (List<NetAlarmLevel>) gson.fromJson(dbExternalAlarmBundle.alarmLevelsListSerialized, type);
        if (fromJson != null && !fromJson.isEmpty()) {
            for (NetAlarmLevel netAlarmLevel : fromJson) {
                levels.add(modelConverter.fromNetworkObject(netAlarmLevel));
            }
        }

        // Highest sort key first, ties ordered by name
        Collections.sort(levels, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                // The raw Comparator receives Objects; this bridge casts them and passes them to
                // the typed overload, so an element that is not a DbAlarmLevel would throw
                // ClassCastException.
                return compare((DbAlarmLevel) first, (DbAlarmLevel) second);
            }

            public int compare(DbAlarmLevel level, DbAlarmLevel otherLevel) {
                int firstSortKey = level.sortKey;
                // Subtracting in reverse puts the larger sortKey first. For levels with keys 3 and
                // 5, the result is 5 - 3 = 2, which is positive, so the key-3 level sorts after
                // the key-5 level. Equal keys fall through to an ascending name comparison.
                int difference = otherLevel.sortKey - firstSortKey;
                return difference == 0 ? level.name.compareTo(otherLevel.name) : difference;
            }
        });
        return levels;
    }

    /**
     * Builds one LnkAlarmLevel_Alarm for each level id in each history entry. A stored link for
     * the same alarm and level is reused; otherwise a new link is created and saved. A null or
     * empty history gives an empty list.
     */
    public static ArrayList restoreAlarmLevelsHistory(Gson gson, EVADatabaseHelper dbHelper, DbExternalAlarmBundle bundle, ModelConverter modelConverter) throws SQLException {
        ArrayList levels = new ArrayList<LnkAlarmLevel_Alarm>();
        List<NetAlarmLevelHistory> history = (List<NetAlarmLevelHistory>) gson.fromJson(bundle.alarmLevelsHistoryListSerialized, TYPE_TOKEN_LIST_NET_ALARM_LEVEL_HISTORY.getType());
        List<NetAlarmLevel> levelsList = (List<NetAlarmLevel>) gson.fromJson(bundle.alarmLevelsListSerialized, TYPE_TOKEN_LIST_NET_ALARM_LEVEL.getType());

        if (history != null && !history.isEmpty()) {
            EVABaseDaoImpl<LnkAlarmLevel_Alarm, String> dao = (EVABaseDaoImpl<LnkAlarmLevel_Alarm, String>) dbHelper.getDao(LnkAlarmLevel_Alarm.class);

            for (NetAlarmLevelHistory netAlarmLevelHistory : history) {
                List<String> idList = netAlarmLevelHistory.alarmLevelIds;

                if (idList != null) {
                    for (String levelId : idList) {
                        // Looks up the link by alarm and level server id. A found link is used as
                        // stored, without refreshing its date, user or level text from this
                        // history entry.
                        LnkAlarmLevel_Alarm dbLink = dao.queryBuilder().where().eq("alarm_id", bundle.alarm).and().eq("level_server_id", levelId).queryForFirst();
                        if (dbLink == null) {
                            dbLink = new LnkAlarmLevel_Alarm();
                            // The link id is the alarm id and the level id joined by "_", e.g.
                            // alarm "42" and level "7" give "42_7".
                            dbLink.id = "" + bundle.alarm.id + "_" + levelId;
                            dbLink.alarm = bundle.alarm;
                            dbLink.levelId = levelId;
                            dbLink.addedAt = netAlarmLevelHistory.createdAt;
                            // The user name is the first and last name joined by one space.
                            dbLink.userName = netAlarmLevelHistory.userInfo.firstName + " " + netAlarmLevelHistory.userInfo.lastName;

                            // The level name and description come from the level with the same id
                            // in the parsed level list; if none matches, both stay unset.
                            for (NetAlarmLevel al : levelsList) {
                                if (al.id.equals(levelId)) {
                                    dbLink.levelName = modelConverter.getLocalizedString(al.name);
                                    dbLink.levelDescription = modelConverter.getLocalizedString(al.description);
                                    break;
                                }
                            }

                            // A failed save is only logged and the unsaved link is still returned.
                            // A later lookup for the same alarm and level will not find it and
                            // will build it again.
                            try {
                                dbHelper.createOrUpdateEntityForId(LnkAlarmLevel_Alarm.class, dbLink);
                            } catch (Throwable e) {
                                LogWrapper.e("ExternalAlarmSerializationController", "restoreAlarmLevelsHistory", e);
                            }
                        }

                        // A level id that appears in several history entries adds a link each
                        // time, so the list can hold the same alarm-level link more than once.
                        levels.add(dbLink);
                    }
                }
            }

            return levels;
        }

        return levels;
    }

    /**
     * Returns null when alarmTypeSerialized parses to null, for instance when the field itself is
     * null.
     */
    public static DbAlarmType restoreAlarmType(Gson gson, ModelConverter modelConverter, DbExternalAlarmBundle bundle) {
        NetAlarmType fromJson = gson.fromJson(bundle.alarmTypeSerialized, NetAlarmType.class);
        return fromJson != null ? modelConverter.fromNetworkObject(fromJson) : null;
    }

    /**
     * Converts participationOptionsSerialized into models and returns them in their natural order;
     * declared as List, but the returned object is an ArrayList.
     */
    public static List restoreParticipationOptions(Gson gson, DbExternalAlarmBundle dbExternalAlarmBundle, ModelConverter modelConverter) {
        TypeToken<List<NetParticipationOption>> typeToken = TYPE_TOKEN_LIST_NET_PARTICIPATION_OPTION;
        Type type = typeToken.getType();
        ArrayList participationOptions = new ArrayList<>();
        List<NetParticipationOption> fromJson = (List<NetParticipationOption>) gson.fromJson(dbExternalAlarmBundle.participationOptionsSerialized, type);
        if (fromJson != null && !fromJson.isEmpty()) {
            for (NetParticipationOption netParticipationOption : fromJson) {
                participationOptions.add(modelConverter.fromNetworkObject(netParticipationOption));
            }
        }

        Collections.sort(participationOptions);
        return participationOptions;
    }

    /**
     * Keeps the JSON order of the info items, unlike the status, level and option methods, which
     * sort their results.
     */
    public static ArrayList restoreInfoItems(Gson gson, ModelConverter modelConverter, DbExternalAlarmBundle dbExternalAlarmBundle) {
        TypeToken<List<NetExternalAlarmInfoItem>> typeToken = TYPE_TOKEN_LIST_NET_EXTERNAL_ALARM_INFO_ITEM;
        Type type = typeToken.getType();
        ArrayList infoItems = new ArrayList<>();
        List<NetExternalAlarmInfoItem> fromJson = gson.fromJson(dbExternalAlarmBundle.infoItemsSerialized, type);
        if (fromJson != null && !fromJson.isEmpty()) {
            for (NetExternalAlarmInfoItem netAlarmInfoItem : fromJson) {
                infoItems.add(modelConverter.fromNetworkObjectToDbAlarmInfoItem(netAlarmInfoItem));
            }
        }

        return infoItems;
    }

    /**
     * Maps each info item's localized question to its answers that have non-empty text. Items
     * whose answers are all empty are left out. If two items share the same localized question,
     * the later one replaces the earlier entry.
     */
    public static Map restoreInfoItemsAnswers(Gson gson, ModelConverter modelConverter, DbExternalAlarmBundle dbExternalAlarmBundle) {
        TypeToken<List<NetExternalAlarmInfoItem>> typeToken = TYPE_TOKEN_LIST_NET_EXTERNAL_ALARM_INFO_ITEM;
        Type type = typeToken.getType();
        HashMap hashMap = new HashMap();
        List<NetExternalAlarmInfoItem> fromJson = gson.fromJson(dbExternalAlarmBundle.infoItemsSerialized, type);
        if (fromJson != null && !fromJson.isEmpty()) {
            for (NetExternalAlarmInfoItem netAlarmInfoItem : fromJson) {
                ArrayList<DbInfoItemAnswer> dbAlarmInfoItemAnswers = new ArrayList<DbInfoItemAnswer>();
                for (NetAlarmInfoItemAnswer answer : netAlarmInfoItem.getAnswers()) {
                    // Answers that are null or empty according to TextUtils.isEmpty are dropped
                    // before conversion.
                    if (!TextUtils.isEmpty(answer.answer)) {
                        dbAlarmInfoItemAnswers.add(modelConverter.fromNetworkObject(answer));
                    }
                }

                if (!dbAlarmInfoItemAnswers.isEmpty()) {
                    // Newest answers first
                    Collections.sort(dbAlarmInfoItemAnswers, (Comparator<DbInfoItemAnswer>) (dbAlarmInfoItemAnswer, t1) -> Long.compare(t1.timestamp.getTime(), dbAlarmInfoItemAnswer.timestamp.getTime()));
                    hashMap.put(modelConverter.getLocalizedString(netAlarmInfoItem.question), dbAlarmInfoItemAnswers);
                }
            }
        }

        return hashMap;
    }

    /**
     * Maps each converted task list to the task items converted from the same network list. Lists
     * with tasksCount 0 are skipped, and the rest get fromLocation set to false before they are
     * used as keys.
     */
    public static Map restoreTaskListWithItems(Gson gson, ModelConverter modelConverter, DbExternalAlarmBundle dbExternalAlarmBundle) {
        TypeToken<List<NetTaskItemsList>> typeToken = TYPE_TOKEN_LIST_NET_TASK_ITEMS_LIST;
        Type type = typeToken.getType();
        List<NetTaskItemsList> fromJson = gson.fromJson(dbExternalAlarmBundle.taskListsSerialized, type);
        HashMap hashMap = new HashMap();

        if (fromJson != null && !fromJson.isEmpty()) {
            for (NetTaskItemsList netTaskItemsList : fromJson) {
                if (netTaskItemsList.tasksCount != 0) {
                    DbTaskList dbTaskList = modelConverter.fromNetworkObject(netTaskItemsList);
                    dbTaskList.fromLocation = false;
                    hashMap.put(dbTaskList, modelConverter.fromNetworkObjectToDbTaskItems(netTaskItemsList));
                }
            }
        }

        return hashMap;
    }
}
