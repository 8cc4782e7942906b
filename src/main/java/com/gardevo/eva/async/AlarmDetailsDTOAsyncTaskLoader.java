/*
 * Builds an AlarmDetailsDTO for one alarm on a background thread, then clears that alarm's change
 * flags in the database. loadInBackground takes one of three paths. Internal alarms that are
 * active, or that have no parsable snapshot, read their levels, participation options, info items,
 * answers, statuses and sectors live from the database. Other internal alarms rebuild type,
 * levels, options and sectors from the encapsulated JSON snapshot. External alarms rebuild nearly
 * everything from their first DbExternalAlarmBundle and then call processTasks to store task lists
 * and item states. Any failure is logged and rethrown as a RuntimeException.
 */
package com.gardevo.eva.async;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.EncapsulatedAlarmEntitiesController;
import com.gardevo.eva.controllers.ExternalAlarmSerializationController;
import com.gardevo.eva.controllers.SectorsController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmInfoItem;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbInfoItem;
import com.gardevo.eva.database.model.DbInfoItemAnswer;
import com.gardevo.eva.database.model.DbParticipationOption;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.database.model.external.DbExternalAlarmBundle;
import com.gardevo.eva.database.model.relation.LnkAlarmLevel_Alarm;
import com.gardevo.eva.database.model.tasks.DbTaskItem;
import com.gardevo.eva.database.model.tasks.DbTaskItem_State;
import com.gardevo.eva.database.model.tasks.DbTaskList;
import com.gardevo.eva.database.model.tasks.DbTaskList_State;
import com.gardevo.eva.dto.AlarmDetailsDTO;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.alarm.NetExternalAlarmInfoItem;
import com.gardevo.eva.network.model.response.alarm.encapsulated.NetAlarmEncapsulated;
import com.gardevo.eva.network.model.response.alarm.external.NetExternalAlarmEncapsulated;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loader for one alarm; the database helper is taken from the application singleton at
 * construction and shared by loadInBackground and processTasks.
 */
public class AlarmDetailsDTOAsyncTaskLoader extends AsyncTaskLoader<AlarmDetailsDTO> {
    public static final String TAG = AlarmDetailsDTOAsyncTaskLoader.class.getSimpleName();
    public final EVADatabaseHelper helper;
    public final DbAlarm alarm;

    public AlarmDetailsDTOAsyncTaskLoader(Context context, DbAlarm alarm) {
        super(context);
        this.alarm = alarm;
        helper = EVApplication.mInstance.getDatabaseHelper();
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        // Forces a load on every start without checking for a cached result, so each start repeats
        // the queries, the task writes and the flag reset.
        forceLoad();
    }

    @Override
    public AlarmDetailsDTO loadInBackground() {

        try {
            final Gson gson = WebServicesFactory.getBaseGson();
            final ModelConverter localizableInstance = ModelConverter.getLocalizableInstance();
            // The casts assume the helper hands out EVABaseDaoImpl instances for these entity
            // classes.
            final EVABaseDaoImpl<DbInfoItemAnswer, String> dbInfoItemAnswerDao = (EVABaseDaoImpl<DbInfoItemAnswer, String>) helper.getDao(DbInfoItemAnswer.class);
            final EVABaseDaoImpl<DbAlarmType, String> dbAlarmTypeDao = (EVABaseDaoImpl<DbAlarmType, String>) helper.getDao(DbAlarmType.class);
            final AlarmDetailsDTO dbObject = new AlarmDetailsDTO();
            dbObject.alarm = this.alarm;
            // With a null alarm the DTO is returned holding only null, and no flags are reset.
            if (dbObject.alarm != null) {
                if (!dbObject.alarm.isExternal) {
                    // Parsed up front but only used by the internal branches below; a null result
                    // sends the alarm down the live-database path.
                    final NetAlarmEncapsulated alarmEncapsulated = NetAlarmEncapsulated.fromJson(this.alarm.encapsulatedEntitiesJSON);

                    if (alarm.alarmType != null) {
                        // ORMLite refresh fills the foreign alarm type object with its database
                        // row, so later code can read its fields rather than just its id.
                        dbAlarmTypeDao.refresh(dbObject.alarm.alarmType);
                    }
                    if (dbObject.alarm.initiator != null) {
                        final EVABaseDaoImpl<DbUser, String> dbUserDao = (EVABaseDaoImpl<DbUser, String>) helper.getDao(DbUser.class);
                        dbUserDao.refresh(dbObject.alarm.initiator);
                    }
                    // Selectable levels and info items are only offered for alarms that are
                    // neither archived nor stopped; otherwise these DTO fields are left as the DTO
                    // sets them.
                    if (!dbObject.alarm.isArchived && dbObject.alarm.isRunning()) {
                        if (alarm.alarmType != null) {
                            final List<DbAlarmLevel> alarmLevels = helper.getRelatedOfTypeToEntityNotLocalized(DbAlarmLevel.class, alarm.alarmType);
                            dbObject.possibleAlarmLevels = alarmLevels;

                            // load info items
                            final List<DbInfoItem> infoItems = helper.getRelatedOfTypeToEntityNotLocalized(DbInfoItem.class, alarm.alarmType);
                            dbObject.availableInfoItems = infoItems;
                        }
                    }
                    // inactive alarms are restored from their serialized snapshot
                    if (alarmEncapsulated != null && !this.alarm.isActive()) {
                        // This replaces the type on the same DbAlarm instance the loader was
                        // given, because dbObject.alarm and this.alarm are one object.
                        dbObject.alarm.alarmType = EncapsulatedAlarmEntitiesController.restoreAlarmType(helper, localizableInstance, alarmEncapsulated.alarmType);
                        // Level assignments for this alarm, newest first by added_at, which
                        // restoreAlarmLevels combines with the snapshot's levels.
                        final List<LnkAlarmLevel_Alarm> relations = helper.getDao(LnkAlarmLevel_Alarm.class)
                                .queryBuilder()
                                .orderBy("added_at", false)
                                .where()
                                .eq("alarm_id", alarm).query();
                        dbObject.alarmLevels = EncapsulatedAlarmEntitiesController.restoreAlarmLevels(localizableInstance, alarmEncapsulated.alarmLevels, alarm, relations);
                        if (alarmEncapsulated.participationOptions != null) {
                            dbObject.participationOptions = EncapsulatedAlarmEntitiesController.restoreParticipationOptions(localizableInstance, alarmEncapsulated.participationOptions);
                            // Orders by sortKey descending, then by name ascending; for example
                            // sortKeys 5 and 2 give 2 - 5 = -3, so the option with 5 comes first.
                            Collections.sort(dbObject.participationOptions, new Comparator<DbParticipationOption>() {
                                       @Override
                                       public int compare(DbParticipationOption o1, DbParticipationOption o2) {
                                           int valueDifference = o2.sortKey - o1.sortKey;
                                           if (valueDifference == 0) {
                                               return o1.name.compareTo(o2.name);
                                           }
                                           return valueDifference;
                                       }
                                   }
                            );
                        }
                        // The info items are copied into an ArrayList so Collections.sort below
                        // can reorder them.
                        final ArrayList<DbAlarmInfoItem> infoItemsList = helper.extractLazyCollection(this.alarm.getInfoItemsList());
                        dbObject.infoItemsList = infoItemsList;
                        //sort by sort key
                        Collections.sort(dbObject.infoItemsList, new Comparator<DbAlarmInfoItem>() {
                            @Override
                            public int compare(DbAlarmInfoItem infoItem1, DbAlarmInfoItem infoItem2) {
                                // Higher sortKey first; on a tie, non-null questions sort
                                // alphabetically and a null question goes last, e.g. (null,
                                // "Floor") returns 1 so "Floor" comes first.
                                int valueDifference = infoItem2.sortKey - infoItem1.sortKey;
                                if (valueDifference == 0) {
                                    if (infoItem1.question == null || infoItem2.question == null) {
                                        return infoItem1.question == null ? (infoItem2.question == null ? 0 : 1) : -1;
                                    }
                                    return infoItem1.question.compareTo(infoItem2.question);
                                }
                                return valueDifference;
                            }
                        });
                        dbObject.infoItemsAnswers = new HashMap<>();
                        if (dbObject.infoItemsList != null) {

                            // Each question gets its answers newest first; items without a
                            // question are skipped, and a later item with the same question text
                            // replaces the earlier entry in the map.
                            for (final DbAlarmInfoItem infoItem : dbObject.infoItemsList) {
                                if (infoItem.question == null) {
                                    continue;
                                }
                                final List<DbInfoItemAnswer> answer = dbInfoItemAnswerDao.queryBuilder().orderBy("timestamp", false)
                                        .where().eq("alarm_info_item", infoItem).query();
                                dbObject.infoItemsAnswers.put(infoItem.question, answer);
                            }

                        }
                        dbObject.statuses = helper.extractLazyCollection(this.alarm.getStatuses());
                        // Only the first building sector in the snapshot becomes buildingSector,
                        // and the sector map is restored only when there is at least one.
                        if (alarmEncapsulated.buildingSectors != null && !alarmEncapsulated.buildingSectors.isEmpty()) {
                            dbObject.buildingSector = localizableInstance.fromNetworkObject(alarmEncapsulated.buildingSectors.get(0));
                            dbObject.sectorsMapEntryList = EncapsulatedAlarmEntitiesController.restoreAlarmSectorsMapEntries(localizableInstance, alarmEncapsulated);
                        }
                    } else {
                        // Live path for active alarms or when no snapshot could be parsed: level
                        // assignments newest first, read straight from the link table.
                        final List related = helper.getDao(LnkAlarmLevel_Alarm.class)
                                .queryBuilder().orderBy("added_at", false)
                                .where().eq("alarm_id", this.alarm).query();
                        //noinspection unchecked
                        dbObject.alarmLevels = (List<LnkAlarmLevel_Alarm>) related;
                        // Level ids taken from the assignments so the matching DbAlarmLevel rows
                        // can be loaded into alarmLevelsChange below.
                        final List<String> levels = new ArrayList<>();

                        for (LnkAlarmLevel_Alarm lnkAlarmLevelObjectId : dbObject.alarmLevels) {
                            levels.add(lnkAlarmLevelObjectId.levelId);
                        }
                        if (dbObject.alarm.alarmType != null) {
                            // Same order as the in-memory comparator used on snapshots (sort key
                            // descending, then name), except that names compare without regard to
                            // case here.
                            final List<DbParticipationOption> paricipationOptions = helper.getDao(DbParticipationOption.class)
                                    .queryBuilder().orderBy("sort_key", false)
                                    .orderByRaw("name" + " COLLATE NOCASE")
                                    .where().eq("alarm_type_id", dbObject.alarm.alarmType.id)
                                    .query();
                            dbObject.participationOptions = paricipationOptions;
                        }
                        // Loads the level rows whose ids appear in the assignments; an id assigned
                        // more than once still yields one row.
                        final List<DbAlarmLevel> alarmLevels = helper.getDao(DbAlarmLevel.class).queryBuilder().
                                where().in("id", levels).query();
                        dbObject.alarmLevelsChange = alarmLevels;
                        final ArrayList<DbAlarmInfoItem> infoItemsList = helper.extractLazyCollection(this.alarm.getInfoItemsList());
                        dbObject.infoItemsList = infoItemsList;
                        //sort by sort key
                        Collections.sort(dbObject.infoItemsList, new Comparator<DbAlarmInfoItem>() {
                            @Override
                            public int compare(DbAlarmInfoItem infoItem1, DbAlarmInfoItem infoItem2) {
                                int valueDifference = infoItem2.sortKey - infoItem1.sortKey;
                                if (valueDifference == 0) {
                                    if (infoItem1.question == null || infoItem2.question == null) {
                                        return infoItem1.question == null ? (infoItem2.question == null ? 0 : 1) : -1;
                                    }
                                    return infoItem1.question.compareTo(infoItem2.question);
                                }
                                return valueDifference;
                            }
                        });
                        dbObject.statuses = helper.extractLazyCollection(this.alarm.getStatuses());
                        // Sectors come from SectorsController here instead of a snapshot, both as
                        // map entries and as the building sector.
                        dbObject.sectorsMapEntryList = SectorsController.getInstance(helper).loadSectorsForAlarm(this.alarm);
                        dbObject.buildingSector = SectorsController.getInstance(helper).loadBuildingSectorForAlarm(this.alarm);
                        dbObject.infoItemsAnswers = new HashMap<>();
                        if (dbObject.infoItemsList != null) {

                            for (final DbAlarmInfoItem infoItem : dbObject.infoItemsList) {
                                if (infoItem.question == null) {
                                    continue;
                                }
                                final List<DbInfoItemAnswer> answer = dbInfoItemAnswerDao.queryBuilder().orderBy("timestamp", false)
                                        .where().eq("alarm_info_item", infoItem).query();
                                dbObject.infoItemsAnswers.put(infoItem.question, answer);
                            }

                        }
                    }
                } else {
                    // External alarms use only the first bundle; with no bundle the DTO keeps just
                    // the alarm, yet the flags below are still reset.
                    final ArrayList<DbExternalAlarmBundle> bundleArrayList = helper.extractLazyCollection(alarm.getExternalAlarmBundles());
                    if (bundleArrayList != null && !bundleArrayList.isEmpty()) {
                        final DbExternalAlarmBundle dbExternalAlarmBundle = bundleArrayList.get(0);
                        // The parsed bundle snapshot is only needed for sectors further down.
                        final NetExternalAlarmEncapsulated encapsulated = NetExternalAlarmEncapsulated.fromJson(dbExternalAlarmBundle.encapsulatedEntriesSerialized);
                        // As in the internal snapshot path, this overwrites the type on the shared
                        // DbAlarm instance.
                        dbObject.alarm.alarmType = ExternalAlarmSerializationController.restoreAlarmType(gson, localizableInstance, dbExternalAlarmBundle);
                        dbObject.participationOptions = ExternalAlarmSerializationController.restoreParticipationOptions(gson, dbExternalAlarmBundle, localizableInstance);
                        // Same ordering as the participation-option comparator in the internal
                        // snapshot path.
                        Collections.sort(dbObject.participationOptions, (o1, o2) -> {
                            int valueDifference = o2.sortKey - o1.sortKey;
                            if (valueDifference == 0) {
                                return o1.name.compareTo(o2.name);
                            }
                            return valueDifference;
                        });
                        dbObject.infoItemsList = ExternalAlarmSerializationController.restoreInfoItems(gson, localizableInstance, dbExternalAlarmBundle);
                        // Same ordering as the info-item comparators above: sortKey descending,
                        // then question, with null questions last.
                        Collections.sort(dbObject.infoItemsList, (infoItem1, infoItem2) -> {
                            int valueDifference = infoItem2.sortKey - infoItem1.sortKey;
                            if (valueDifference == 0) {
                                if (infoItem1.question == null || infoItem2.question == null) {
                                    return infoItem1.question == null ? (infoItem2.question == null ? 0 : 1) : -1;
                                }
                                return infoItem1.question.compareTo(infoItem2.question);
                            }
                            return valueDifference;
                        });
                        if (dbObject.infoItemsList != null) {
                            dbObject.infoItemsAnswers = ExternalAlarmSerializationController.restoreInfoItemsAnswers(gson, localizableInstance, dbExternalAlarmBundle);
                        }
                        // The TypeToken keeps the generic element type, which Gson needs to create
                        // NetExternalAlarmInfoItem elements instead of plain maps.
                        final Type listType = new TypeToken<List<NetExternalAlarmInfoItem>>() {
                        }.getType();
                        final List<NetExternalAlarmInfoItem> listOfallInfoItems = gson.fromJson(dbExternalAlarmBundle.infoItemsAllSerialized, listType);
                        // Gson yields null for a null string, and in that case availableInfoItems
                        // is left unset.
                        if (listOfallInfoItems != null) {
                            final List<DbInfoItem> infoItems = new ArrayList<>(listOfallInfoItems.size());
                            for (final NetExternalAlarmInfoItem netExternalAlarmInfoItem : listOfallInfoItems) {
                                infoItems.add(localizableInstance.fromNetworkObjectToDbInfoItem(netExternalAlarmInfoItem));
                            }
                            dbObject.availableInfoItems = infoItems;
                        }
                        dbObject.possibleAlarmLevels = ExternalAlarmSerializationController.restoreAlarmLevels(gson, localizableInstance, dbExternalAlarmBundle);
                        final List<LnkAlarmLevel_Alarm> alarmLevelHistoryList = ExternalAlarmSerializationController.restoreAlarmLevelsHistory(gson, helper, dbExternalAlarmBundle, localizableInstance);
                        dbObject.alarmLevels = alarmLevelHistoryList;
                        // Builds alarmLevelsChange from the history in first-seen order without
                        // repeats; e.g. history A, B, A against possible levels A, B, C gives A,
                        // B, and history ids absent from the possible levels are dropped.
                        for (final LnkAlarmLevel_Alarm alarmLevelChange : alarmLevelHistoryList) {
                            for (final DbAlarmLevel possibleAlarmLevel : dbObject.possibleAlarmLevels) {
                                if (alarmLevelChange.levelId.equals(possibleAlarmLevel.id)) {
                                    if (dbObject.alarmLevelsChange.contains(possibleAlarmLevel)) continue;
                                    dbObject.alarmLevelsChange.add(possibleAlarmLevel);
                                }
                            }
                        }

                        dbObject.statuses = ExternalAlarmSerializationController.restoreStatuses(gson, localizableInstance, dbExternalAlarmBundle);
                        // The sector map needs a buildingSectors list in the snapshot, and
                        // buildingSector is only set when that list is non-empty.
                        if (encapsulated != null && encapsulated.buildingSectors != null) {
                            dbObject.sectorsMapEntryList = ExternalAlarmSerializationController.restoreAlarmSectorsMapEntries(localizableInstance, encapsulated);
                            if (!encapsulated.buildingSectors.isEmpty()) dbObject.buildingSector = localizableInstance.fromNetworkObject(encapsulated.buildingSectors.get(0));
                        }
                        // Task lists are written to the database during every external load;
                        // processTasks skips lists already expanded for this alarm.
                        processTasks(gson, localizableInstance, dbExternalAlarmBundle);
                    }
                }
                // the details have been loaded, so reset the alarm's change flags
                EVABaseDaoImpl<DbAlarm, String> dbAlarmDao = (EVABaseDaoImpl<DbAlarm, String>) helper.getDao(DbAlarm.class);
                // A single UPDATE on the row with this alarm's _id sets substate to NONE and every
                // change flag to false; the in-memory alarm object is not changed.
                final UpdateBuilder<DbAlarm, String> updateBuilder = dbAlarmDao.updateBuilder();
                updateBuilder.where().eq("_id", this.alarm._id);
                updateBuilder.updateColumnValue("substate", DbAlarm.SubState.NONE);
                updateBuilder.updateColumnValue("alarm_intensity_changed", false);
                updateBuilder.updateColumnValue("alarm_levels_list_changed", false);
                updateBuilder.updateColumnValue("current_status_changed", false);
                updateBuilder.updateColumnValue("info_items_list_changed", false);
                updateBuilder.updateColumnValue("location_changed", false);
                updateBuilder.updateColumnValue("statuses_list_changed", false);
                updateBuilder.update();
            }
            return dbObject;
        } catch (final Throwable e) {
            LogWrapper.e(TAG, "loading AlarmDetails relations", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * For each task list restored from the bundle, creates or updates the list row by its id, then
     * adds one list state and one item state per item for this alarm, unless a matching list state
     * already exists. Items missing from the database are created and marked fromAlarm. Counters
     * are stored on the list state after its items are written.
     */
    public final void processTasks(Gson gson, ModelConverter localizableInstance, DbExternalAlarmBundle dbExternalAlarmBundle) throws SQLException {
        final EVABaseDaoImpl<DbTaskItem, String> taskDao = (EVABaseDaoImpl<DbTaskItem, String>) helper.getDao(DbTaskItem.class);
        final EVABaseDaoImpl<DbTaskList, String> taskListDao = (EVABaseDaoImpl<DbTaskList, String>) helper.getDao(DbTaskList.class);
        final EVABaseDaoImpl<DbTaskList_State, String> taskListStateDao = (EVABaseDaoImpl<DbTaskList_State, String>) helper.getDao(DbTaskList_State.class);
        final EVABaseDaoImpl<DbTaskItem_State, String> taskItemStateDao = (EVABaseDaoImpl<DbTaskItem_State, String>) helper.getDao(DbTaskItem_State.class);

        final Map<DbTaskList, List<DbTaskItem>> dbTaskListListMap = ExternalAlarmSerializationController.restoreTaskListWithItems(gson, localizableInstance, dbExternalAlarmBundle);
        for (final Map.Entry<DbTaskList, List<DbTaskItem>> dbTaskListListEntry : dbTaskListListMap.entrySet()) {
            final DbTaskList dbTaskList = dbTaskListListEntry.getKey();
            // Looked up by the list's id column, not by the local _id key.
            final DbTaskList dbTaskListFromDb = taskListDao.queryBuilder().where().eq("id", dbTaskList.id).queryForFirst();

            //create or update the list object
            try {
                if (dbTaskListFromDb == null) {
                    taskListDao.createIfNotExists(dbTaskList);

                } else {
                    // Copying the stored _id makes update overwrite the existing row instead of
                    // targeting a row that does not exist.
                    dbTaskList._id = dbTaskListFromDb._id;
                    taskListDao.update(dbTaskList);
                }
            } catch (Throwable throwable) {
                LogWrapper.e(TAG, "taskListIds", throwable);
            }
            final DbTaskList_State dbTaskListState = new DbTaskList_State();
            dbTaskListState.setAlarm(alarm);
            dbTaskListState.setTaskList(dbTaskList.id);
            dbTaskListState.sortKey = dbTaskList.sortKey;
            dbTaskListState.listName = dbTaskList.name;
            dbTaskListState.listDescription = dbTaskList.description;
            // A matching state row means this list was already expanded for this alarm, so the
            // whole list, items included, is skipped and nothing is duplicated on reload.
            final List<DbTaskList_State> dbTaskListStates = taskListStateDao.queryForMatchingArgs(dbTaskListState);
            if (dbTaskListStates != null && !dbTaskListStates.isEmpty()) {
                continue;
            }
            // Created before the items so the same object can be updated with the counters
            // afterwards.
            taskListStateDao.create(dbTaskListState);
            // Only TASK items count as doable, while generalCounter counts all items; e.g. two
            // tasks and one reminder give generalCounter 3 and doableTasksCounter 2.
            int doableTasksCounter = 0;
            for (final DbTaskItem dbTaskItem : dbTaskListListEntry.getValue()) {
                final DbTaskItem dbTaskItemFromDb = taskDao.queryBuilder().where().eq("id", dbTaskItem.id).queryForFirst();
                // Items that already exist are left as stored; only new ones are created and
                // flagged as coming from an alarm.
                if (dbTaskItemFromDb == null) {
                    dbTaskItem.fromAlarm = true;
                    try {
                        taskDao.createIfNotExists(dbTaskItem);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
                if (dbTaskItem.itemType == DbTaskItem.ItemType.TASK) {
                    doableTasksCounter += 1;
                }

                final DbTaskItem_State dbTaskItem_state = new DbTaskItem_State();
                dbTaskItem_state.setAlarm(alarm);
                dbTaskItem_state.setTaskList(dbTaskList.id);
                dbTaskItem_state.setTaskItem(dbTaskItem);
                dbTaskItem_state.name = dbTaskItem.name;
                dbTaskItem_state.listName = dbTaskList.name;
                dbTaskItem_state.sortKey = dbTaskItem.sortKey;
                // Reminder items start in the REMINDER status and every other item type starts as
                // TO_DO.
                dbTaskItem_state.status = dbTaskItem.itemType == DbTaskItem.ItemType.REMINDER
                        ? DbTaskItem_State.ItemStatus.REMINDER : DbTaskItem_State.ItemStatus.TO_DO;

                taskItemStateDao.create(dbTaskItem_state);
            }
            dbTaskListState.generalCounter = dbTaskListListEntry.getValue().size();
            dbTaskListState.setDoableTasksCounter(doableTasksCounter);
            // Writes the counters onto the state row created before the item loop.
            taskListStateDao.update(dbTaskListState);
        }

    }

}
