/*
 * Persists an alarm and the rows hanging off it, turning network objects into database rows
 * through the ModelConverter and the DAOs obtained from EVADatabaseHelper. For an outgoing alarm
 * creation, only child rows pointing back at the DbAlarmCreate are written. For a received alarm,
 * saveDbAlarmRelatedObjects first reads the stored copy and carries local state and sticky
 * *_changed flags into the incoming DbAlarm. It then syncs coordinates, sector links, level links,
 * info items and answers, statuses, task lists and items, counters and attachments, and writes the
 * alarm again at the end. isNew reads the subState chosen near the start, so that assignment must
 * come before any change flag is computed.
 */
package com.gardevo.eva.model;

import android.text.TextUtils;

import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmCoordinates;
import com.gardevo.eva.database.model.DbAlarmInfoItem;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.database.model.DbAlarmStatus;
import com.gardevo.eva.database.model.DbAttachment;
import com.gardevo.eva.database.model.DbInfoItemAnswer;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate_AlarmLevelIds;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate_AlarmSectorIds;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate_Attachment;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate_BuildingSectorIds;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate_InfoItem;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate_RoomSectorIds;
import com.gardevo.eva.database.model.relation.LnkAlarmLevel_Alarm;
import com.gardevo.eva.database.model.relation.LnkAlarmSector_Alarm;
import com.gardevo.eva.database.model.relation.LnkBuildingSector_Alarm;
import com.gardevo.eva.database.model.relation.LnkRoomSector_Alarm;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbRoomSector;
import com.gardevo.eva.database.model.tasks.DbTaskItem;
import com.gardevo.eva.database.model.tasks.DbTaskItem_State;
import com.gardevo.eva.database.model.tasks.DbTaskList;
import com.gardevo.eva.database.model.tasks.DbTaskList_State;
import com.gardevo.eva.network.model.request.NetAlarmCreate;
import com.gardevo.eva.network.model.response.alarm.NetAlarmInfoItem;
import com.gardevo.eva.network.model.response.alarm.NetAlarmInfoItemAnswer;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevel;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevelHistory;
import com.gardevo.eva.network.model.response.alarm.NetAlarmStatus;
import com.gardevo.eva.network.model.response.alarm.NetAttachment;
import com.gardevo.eva.network.model.response.alarm.NetInfoItemOutgoing;
import com.gardevo.eva.network.model.response.alarm.NetInternalAlarmGet;
import com.gardevo.eva.network.model.response.contacts.NetContactsList;
import com.gardevo.eva.network.model.response.sectors.NetAlarmSector;
import com.gardevo.eva.network.model.response.sectors.NetBuildingSector;
import com.gardevo.eva.network.model.response.sectors.NetRoomSector;
import com.gardevo.eva.network.model.response.tasks.NetTaskItem;
import com.gardevo.eva.network.model.response.tasks.NetTaskItemsList;
import com.gardevo.eva.utils.LogWrapper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

/**
 * Only static helpers; being abstract, the class cannot be instantiated.
 */
public abstract class SaveRelatedObjects {

    /**
     * Log tag passed to every LogWrapper call in this class.
     */
    public static final String TAG = "SaveRelatedObjects";

    /**
     * Convenience overload that passes null image files, so no attachment rows are written.
     */
    public static void saveDbAlarmCreateRelatedObjects(DbAlarmCreate dbObject, final NetAlarmCreate netObject,
                                                       EVADatabaseHelper dbHelper, ModelConverter converter) throws SQLException {
        saveDbAlarmCreateRelatedObjects(dbObject, netObject, dbHelper, converter, null);
    }

    /**
     * Requires netObject.infoItemsList, alarmLevelIds, buildingSectorIds, roomSectorIds and
     * alarmSectorIds to be non-null, since each is iterated without a check; only imageFiles may
     * be null. Every row created here gets its alarm field set to dbObject, so dbObject should
     * already be stored for the reference to resolve.
     */
    public static void saveDbAlarmCreateRelatedObjects(final DbAlarmCreate dbObject, final NetAlarmCreate netObject,
                                                       EVADatabaseHelper dbHelper, ModelConverter converter, ArrayList<File> imageFiles) throws SQLException {
        EVABaseDaoImpl<DbAlarmCreate_InfoItem, String> alarmOutgoingInfoItemDao = dbHelper.getDao(DbAlarmCreate_InfoItem.class);
        EVABaseDaoImpl<DbAlarmCreate_Attachment, String> alarmCreateAttachmentDao = dbHelper.getDao(DbAlarmCreate_Attachment.class);
        EVABaseDaoImpl<DbAlarmCreate_AlarmLevelIds, String> alarmLevelIdsDao = dbHelper.getDao(DbAlarmCreate_AlarmLevelIds.class);
        EVABaseDaoImpl<DbAlarmCreate_AlarmSectorIds, String> alarmSectorIdsDao = dbHelper.getDao(DbAlarmCreate_AlarmSectorIds.class);
        EVABaseDaoImpl<DbAlarmCreate_BuildingSectorIds, String> alarmBuildingSectorIdsDao = dbHelper.getDao(DbAlarmCreate_BuildingSectorIds.class);
        EVABaseDaoImpl<DbAlarmCreate_RoomSectorIds, String> alarmRoomSectorIdsDao = dbHelper.getDao(DbAlarmCreate_RoomSectorIds.class);

        for (NetInfoItemOutgoing answer : netObject.infoItemsList) {
            // The converter builds the row from the outgoing answer; the owning alarm is attached
            // afterwards.
            DbAlarmCreate_InfoItem dbAlarmCreateInfoItem = converter.fromNetworkObject(answer);
            dbAlarmCreateInfoItem.alarm = dbObject;
            alarmOutgoingInfoItemDao.createIfNotExists(dbAlarmCreateInfoItem);
        }

        if (imageFiles != null) {
            // One attachment row per file, storing only the file path; the file contents are not
            // read here.
            for (File imageFile : imageFiles) {
                DbAlarmCreate_Attachment dbAlarmCreateAttachment = new DbAlarmCreate_Attachment();
                dbAlarmCreateAttachment.alarm = dbObject;
                dbAlarmCreateAttachment.filepath = imageFile.getPath();
                alarmCreateAttachmentDao.createIfNotExists(dbAlarmCreateAttachment);
            }
        }


        // Each selected level id becomes its own association row holding the raw server id in
        // associatedId; the three sector loops below follow the same pattern.
        for (String alarmLevelId : netObject.alarmLevelIds) {
            DbAlarmCreate_AlarmLevelIds alarmCreateAlarmLevel = new DbAlarmCreate_AlarmLevelIds();
            alarmCreateAlarmLevel.alarm = dbObject;
            alarmCreateAlarmLevel.associatedId = alarmLevelId;
            alarmLevelIdsDao.createIfNotExists(alarmCreateAlarmLevel);
        }

        for (String buildingSectorId : netObject.buildingSectorIds) {
            DbAlarmCreate_BuildingSectorIds alarmCreateBuildingSector = new DbAlarmCreate_BuildingSectorIds();
            alarmCreateBuildingSector.alarm = dbObject;
            alarmCreateBuildingSector.associatedId = buildingSectorId;
            alarmBuildingSectorIdsDao.createIfNotExists(alarmCreateBuildingSector);
        }

        for (String roomSectorId : netObject.roomSectorIds) {
            DbAlarmCreate_RoomSectorIds alarmCreateRoomSector = new DbAlarmCreate_RoomSectorIds();
            alarmCreateRoomSector.alarm = dbObject;
            alarmCreateRoomSector.associatedId = roomSectorId;
            alarmRoomSectorIdsDao.createIfNotExists(alarmCreateRoomSector);
        }

        for (String alarmSectorId : netObject.alarmSectorIds) {
            DbAlarmCreate_AlarmSectorIds alarmCreateAlarmSector = new DbAlarmCreate_AlarmSectorIds();
            alarmCreateAlarmSector.alarm = dbObject;
            alarmCreateAlarmSector.associatedId = alarmSectorId;
            alarmSectorIdsDao.createIfNotExists(alarmCreateAlarmSector);
        }
    }


    /**
     * Merges a freshly received alarm into the database. The order matters: the stored copy is
     * read before dbObject is written, local-only state is copied into dbObject, and the child
     * collections are synced. Each *_changed flag is OR-ed so that once it is set it stays set.
     * dbObject is updated last so the merged flags and counters reach the database.
     */
    public static void saveDbAlarmRelatedObjects(DbAlarm dbObject, final NetInternalAlarmGet netObject,
                                                 EVADatabaseHelper dbHelper, ModelConverter converter) throws IllegalAccessException, InstantiationException, SQLException {

        EVABaseDaoImpl<DbBuildingSector, String> buildingSectorDao = dbHelper.getDao(DbBuildingSector.class);
        EVABaseDaoImpl<DbRoomSector, String> roomSectorDao = dbHelper.getDao(DbRoomSector.class);
        EVABaseDaoImpl<DbAlarmSector, String> alarmSectorDao = dbHelper.getDao(DbAlarmSector.class);

        EVABaseDaoImpl<LnkAlarmLevel_Alarm, String> alarmLevelDao = dbHelper.getDao(LnkAlarmLevel_Alarm.class);
        EVABaseDaoImpl<DbAlarmLevel, String> alarmLevelPlainDao = dbHelper.getDao(DbAlarmLevel.class);

        EVABaseDaoImpl<DbAlarmInfoItem, Integer> alarmInfoItemDao = dbHelper.getDao(DbAlarmInfoItem.class);

        EVABaseDaoImpl<DbInfoItemAnswer, String> infoItemAnswerDao = dbHelper.getDao(DbInfoItemAnswer.class);
        EVABaseDaoImpl<DbAlarmStatus, Integer> alarmStatusDao = dbHelper.getDao(DbAlarmStatus.class);

        EVABaseDaoImpl<DbAlarmCoordinates, String> alarmCoordinatesDao = dbHelper.getDao(DbAlarmCoordinates.class);
        EVABaseDaoImpl<DbAttachment, String> attachmentDao = dbHelper.getDao(DbAttachment.class);
        EVABaseDaoImpl<DbAlarm, String> dbAlarmDao = dbHelper.getDao(DbAlarm.class);
        EVABaseDaoImpl<DbContact, Integer> dbContactContactDao = dbHelper.getDao(DbContact.class);

        DbAlarm existingAlarm;
        // Raw list snapshot of the stored attachments; it stays null for an alarm not yet in the
        // database, which makes isAlarmAttachmentChanged return false.
        ArrayList previousAlarmAttachments = null;

        LogWrapper.i(TAG, "saveDbAlarmRelatedObjects: for Alarm: " + dbObject.id);

        // Read the stored row before overwriting it, otherwise the comparisons below would compare
        // the alarm with itself.
        existingAlarm = dbHelper.queryEntityForId(DbAlarm.class, dbObject);
        // The alarm row is written here before any related rows are attached, and updated again at
        // the very end with the merged values.
        dbHelper.createOrUpdateEntityForId(DbAlarm.class, dbObject);

        if (existingAlarm != null) {
            // gotPush is local state that the server copy does not carry, so it is taken from the
            // stored alarm.
            dbObject.gotPush = existingAlarm.gotPush;

            // Snapshot taken before the attachments section rewrites rows, so the later comparison
            // sees the state before this save.
            previousAlarmAttachments = EVADatabaseHelper.extractLazyCollection(existingAlarm.getAttachmentList());


            // Sticky flag: once true it stays true; otherwise it becomes true when the status
            // differs, e.g. stored ACTIVE vs received CLOSED gives true.
            // existingAlarm.currentStatus must be non-null for equals.
            dbObject.currentStatus_changed = existingAlarm.currentStatus_changed;
            if (!existingAlarm.currentStatus_changed) {
                dbObject.currentStatus_changed = !(existingAlarm.currentStatus.equals(dbObject.currentStatus));
            }

            // Same sticky pattern as the status flag.
            dbObject.alarmMessage_changed = existingAlarm.alarmMessage_changed;
            if (!existingAlarm.alarmMessage_changed) {
                // Message counts as changed when it goes from empty to non-empty, or between two
                // different non-empty texts. Stored "A" to received "" gives false, because an
                // emptied message is not counted.
                dbObject.alarmMessage_changed = (TextUtils.isEmpty(existingAlarm.message) && !TextUtils.isEmpty(dbObject.message))
                        || (!TextUtils.isEmpty(existingAlarm.message) && !TextUtils.isEmpty(dbObject.message)
                        && !existingAlarm.message.equals(dbObject.message)) || existingAlarm.alarmMessage_changed;
            }

            dbObject.alarmTitle_changed = existingAlarm.alarmTitle_changed;
            if (!existingAlarm.alarmTitle_changed) {
                // Title rule mirrors the message rule: "" to "T" is true, "T" to "U" is true, "T"
                // to "" is false.
                dbObject.alarmTitle_changed = (TextUtils.isEmpty(existingAlarm.title) && !TextUtils.isEmpty(dbObject.title))
                        || (!TextUtils.isEmpty(existingAlarm.title) && !TextUtils.isEmpty(dbObject.title)
                        && !existingAlarm.title.equals(dbObject.title)) || existingAlarm.alarmTitle_changed;
            }

            // preserve the alarmParticipationOptionId from database
            dbObject.alarmParticipationOptionId = existingAlarm.alarmParticipationOptionId;
            // Confirmation, GPS tracking and intervention state are kept from the stored row
            // rather than taken from the server copy.
            dbObject.confirmed = existingAlarm.confirmed;
            dbObject.gpsTracking = existingAlarm.gpsTracking;
            dbObject.interventionState = existingAlarm.interventionState;

            // preserve alarm coordinates from first user
            dbObject.firstUserCoordinate = existingAlarm.firstUserCoordinate;

            // preserve sector coordinates
            dbObject.sectorCoordinates = existingAlarm.sectorCoordinates;

            //for deactivated alarms keep the read confirmation state and deactivate the gps tracking
            if (!dbObject.isActive()) {
                // A deactivated alarm keeps its read state and has tracking switched off,
                // overriding the gpsTracking value copied just above.
                dbObject.gpsTracking = false;
                dbObject.alarmReadConfirmationState = existingAlarm.alarmReadConfirmationState;
            } else {
                // An active alarm is reset to NOT_READ on every save, even if it was read before.
                dbObject.alarmReadConfirmationState = DbAlarm.AlarmReadConfirmationState.NOT_READ;
            }

            // preserve alarm details viewed info
            dbObject.detailsViewed = existingAlarm.detailsViewed;

            // preserve alarm sound state
            dbObject.alarmSoundState = existingAlarm.alarmSoundState != null ? existingAlarm.alarmSoundState : DbAlarm.AlarmSoundState.LOUD;

            //preserve UpdatedState
            if (existingAlarm.updatedAt != null && existingAlarm.updatedAt.getTime() != dbObject.updatedAt.getTime()) {
                dbObject.subState = DbAlarm.SubState.UPDATED;
            } else {
                dbObject.subState = existingAlarm.subState;
            }

            // preserve atomicId if none was received
            if (dbObject.atomicId == null) {
                // A received atomicId wins; the stored one is used only when none came in.
                dbObject.atomicId = existingAlarm.atomicId;
            }
        } else {
            // new alarm
            dbObject.subState = DbAlarm.SubState.NEW;
            dbObject.alarmReadConfirmationState = DbAlarm.AlarmReadConfirmationState.NOT_READ;
            dbObject.alarmSoundState = DbAlarm.AlarmSoundState.LOUD;
        }

        // Coordinates rows are shared by exact latitude/longitude match. An alarm at the same
        // position reuses the existing row, and its accuracy and updatedAt are left as first
        // stored.
        if (netObject.coordinates != null) {
            DbAlarmCoordinates coordinates = null;
            coordinates = alarmCoordinatesDao.queryBuilder().where()
                    .eq("latitude", netObject.coordinates.latitude)
                    .and()
                    .eq("longitude", netObject.coordinates.longitude)
                    .queryForFirst();
            if (coordinates == null) {
                coordinates = new DbAlarmCoordinates(netObject.coordinates.latitude, netObject.coordinates.longitude, netObject.coordinates.accuracy, netObject.coordinates.updatedAt);
                alarmCoordinatesDao.create(coordinates);
            }
            dbObject.coordinates = coordinates;
            // Computed after dbObject.coordinates is set, because hasCoordinateChanges compares
            // the _id of the reused or new row with the stored alarm's row.
            dbObject.coordinates_changed = hasCoordinateChanges(dbObject, existingAlarm);
        }
        // Keeps a previously raised coordinate flag even when this response carries no
        // coordinates.
        dbObject.coordinates_changed |= (existingAlarm != null && existingAlarm.coordinates_changed);
        /*-------------------BuildingSector----------------------------*/
        List<LnkBuildingSector_Alarm> foundRelationsBuildingSector = dbHelper.getAllRelationsWithTypeForEntity(DbBuildingSector.class, dbObject);
        // Link reconciliation: every incoming sector that matches a stored link is removed from
        // foundRelationsBuildingSector, and whatever remains is stale and is deleted after the
        // loop. The loop reads encapsulatedEntitiesJSON.buildingSectors whenever buildingSectorIds
        // is non-null, so both must be present together.
        if (netObject.buildingSectorIds != null) {
            for (final NetBuildingSector netChildObject : netObject.encapsulatedEntitiesJSON.buildingSectors) {
                LnkBuildingSector_Alarm relationForChild = IterableUtils.find(
                        foundRelationsBuildingSector,
                        new Predicate<EvaDbRelation>() {
                            @Override
                            public boolean evaluate(EvaDbRelation localRelation) {
                                // Matches on the related sector's server id, not on the link row's
                                // own id.
                                return netChildObject.id.equals(localRelation.getRelatedEntityServerId());
                            }
                        });

                if (relationForChild == null) {
                    // A sector not linked before counts as a location change only for an alarm
                    // that is not new; the stored flag is carried along too.
                    dbObject.alarmLocation_changed |= (!isNew(dbObject)
                            || (existingAlarm != null && existingAlarm.alarmLocation_changed));
                } else {
                    // Removing the match protects this link from the deleteAll below.
                    foundRelationsBuildingSector.remove(relationForChild);
                }
                DbBuildingSector entity;
                // The sector itself must already be stored; it is not created from the network
                // data here.
                entity = buildingSectorDao.queryForFirst(buildingSectorDao.queryBuilder().where()
                        .eq("id", netChildObject.id).prepare());
                if (entity == null) {
                    // A missing sector is only logged, and no link is saved. If a link already
                    // existed, it was removed from the stale list above and therefore survives.
                    LogWrapper.w(TAG, "Linked BuildingSector not found in DB: " + netChildObject.id);
                } else {
                    if (entity.sectorCoordinates != null) {
                        // The referenced coordinates row is refreshed to fill in its fields before
                        // latitude is read.
                        dbHelper.getDao(DbAlarmCoordinates.class).refresh(entity.sectorCoordinates);
                        DbAlarmCoordinates pureCoordinates = entity.sectorCoordinates;
                        // Latitude 0 is treated as no position. The last sector with a position
                        // wins, and because room sectors are processed last, their coordinates
                        // override building and alarm sector coordinates.
                        if (pureCoordinates != null && pureCoordinates.latitude != 0) {
                            dbObject.sectorCoordinates = pureCoordinates;
                        }
                    }
                    dbHelper.saveRelatedToEntity(entity, DbBuildingSector.class, dbObject);
                }
            }
        }

        // Deletes the leftover stale links; affectedRows is the count actually removed.
        final int affectedRows = dbHelper.deleteAll(dbObject.getLinkingClassFor(DbBuildingSector.class), foundRelationsBuildingSector);
        // && binds tighter than ||, so this reads (not new AND some link removed) OR stored flag
        // already set. For example, removing 2 links from a non-new alarm sets the flag.
        dbObject.alarmLocation_changed |= (!isNew(dbObject)
                && affectedRows > 0 || (existingAlarm != null && existingAlarm.alarmLocation_changed));

        // The location text is taken only when exactly one building sector came in; with two or
        // none, dbObject keeps whatever location it already had.
        if (netObject.encapsulatedEntitiesJSON != null && netObject.encapsulatedEntitiesJSON.buildingSectors != null && netObject.encapsulatedEntitiesJSON.buildingSectors.size() == 1) {
            dbObject.location = netObject.encapsulatedEntitiesJSON.buildingSectors.get(0).name;
        }

        /*-------------------AlarmSector----------------------------*/
        List<LnkAlarmSector_Alarm> foundRelationsAlarmSector = dbHelper.getAllRelationsWithTypeForEntity(DbAlarmSector.class, dbObject);
        // Same reconciliation as for building sectors, applied to alarm sectors.
        if (netObject.alarmSectorIds != null) {
            for (final NetAlarmSector netChildObject : netObject.encapsulatedEntitiesJSON.alarmSectors) {
                LnkAlarmSector_Alarm relationForChild = IterableUtils.find(
                        foundRelationsAlarmSector,
                        new Predicate<EvaDbRelation>() {
                            @Override
                            public boolean evaluate(EvaDbRelation localRelation) {
                                return netChildObject.id.equals(localRelation.getRelatedEntityServerId());
                            }
                        });
                if (relationForChild == null) {
                    dbObject.alarmLocation_changed |= (!isNew(dbObject) || (existingAlarm != null && existingAlarm.alarmLocation_changed));
                } else {
                    foundRelationsAlarmSector.remove(relationForChild);
                }

                DbAlarmSector entity;
                entity = alarmSectorDao.queryForFirst(alarmSectorDao.queryBuilder().where()
                        .eq("id", netChildObject.id).prepare());
                if (entity == null) {
                    LogWrapper.w(TAG, "Linked AlarmSector not found in DB: " + netChildObject.id);
                } else {
                    if (entity.sectorCoordinates != null) {
                        dbHelper.getDao(DbAlarmCoordinates.class).refresh(entity.sectorCoordinates);
                        DbAlarmCoordinates pureCoordinates = entity.sectorCoordinates;
                        if (pureCoordinates != null && pureCoordinates.latitude != 0) {
                            dbObject.sectorCoordinates = pureCoordinates;
                        }
                    }
                    dbHelper.saveRelatedToEntity(entity, DbAlarmSector.class, dbObject);
                }
            }
        }
        // Stale alarm-sector links are deleted and counted the same way as the building-sector
        // links.
        final int affectedAlarmSectors = dbHelper.deleteAll(dbObject.getLinkingClassFor(DbAlarmSector.class), foundRelationsAlarmSector);
        dbObject.alarmLocation_changed |= (!isNew(dbObject)
                && affectedAlarmSectors > 0 || (existingAlarm != null && existingAlarm.alarmLocation_changed));

        if (netObject.encapsulatedEntitiesJSON != null && netObject.encapsulatedEntitiesJSON.alarmSectors != null && netObject.encapsulatedEntitiesJSON.alarmSectors.size() == 1) {
            // Name is filled only for exactly one alarm sector.
            dbObject.singleAlarmSectorName = netObject.encapsulatedEntitiesJSON.alarmSectors.get(0).name;
        }
        /*-------------------RoomSector----------------------------*/
        List<LnkRoomSector_Alarm> foundRelationsRoomSector = dbHelper.getAllRelationsWithTypeForEntity(DbRoomSector.class, dbObject);
        // Same reconciliation for room sectors. They run last, so their coordinates take
        // precedence.
        if (netObject.roomSectorIds != null) {
            for (final NetRoomSector netChildObject : netObject.encapsulatedEntitiesJSON.roomSectors) {
                LnkRoomSector_Alarm relationForChild = IterableUtils.find(
                        foundRelationsRoomSector,
                        new Predicate<EvaDbRelation>() {
                            @Override
                            public boolean evaluate(EvaDbRelation localRelation) {
                                return netChildObject.id.equals(localRelation.getRelatedEntityServerId());
                            }
                        });
                if (relationForChild == null) {
                    dbObject.alarmLocation_changed |= (!isNew(dbObject)
                            || (existingAlarm != null && existingAlarm.alarmLocation_changed));
                } else {
                    foundRelationsRoomSector.remove(relationForChild);
                }

                DbRoomSector entity;
                entity = roomSectorDao.queryForFirst(roomSectorDao.queryBuilder().where()
                        .eq("id", netChildObject.id).prepare());
                if (entity == null) {
                    LogWrapper.w(TAG, "Linked RoomSector not found in DB: " + netChildObject.id);
                } else {
                    if (entity.sectorCoordinates != null) {
                        dbHelper.getDao(DbAlarmCoordinates.class).refresh(entity.sectorCoordinates);
                        DbAlarmCoordinates pureCoordinates = entity.sectorCoordinates;
                        if (pureCoordinates != null && pureCoordinates.latitude != 0) {
                            dbObject.sectorCoordinates = pureCoordinates;
                        }
                    }
                    dbHelper.saveRelatedToEntity(entity, DbRoomSector.class, dbObject);
                }
            }
        }
        final int affectedRoomSectors = dbHelper.deleteAll(dbObject.getLinkingClassFor(DbRoomSector.class), foundRelationsRoomSector);
        dbObject.alarmLocation_changed |= (!isNew(dbObject)
                && affectedRoomSectors > 0 || (existingAlarm != null && existingAlarm.alarmLocation_changed));

        if (netObject.encapsulatedEntitiesJSON != null && netObject.encapsulatedEntitiesJSON.roomSectors != null && netObject.encapsulatedEntitiesJSON.roomSectors.size() == 1) {
            // Name is filled only for exactly one room sector.
            dbObject.singleRoomSectorName = netObject.encapsulatedEntitiesJSON.roomSectors.get(0).name;
        }

        /*-------------------AlarmLevels----------------------------*/
        boolean alarmLevelsChanged = false;
        if (netObject.alarmLevelHistoryList != null) {
            for (NetAlarmLevelHistory alarmLevelHistoryItem : netObject.alarmLevelHistoryList) {
                // History entries without level ids are skipped.
                if (alarmLevelHistoryItem.alarmLevelIds == null) {
                    continue;
                }
                for (String netAlarmLevelId : alarmLevelHistoryItem.alarmLevelIds) {
                    LnkAlarmLevel_Alarm dbAlarmLevel = null;
                    // Looks up an existing link for this alarm and level; only missing links are
                    // built, so levels repeated across history entries are stored once.
                    dbAlarmLevel = alarmLevelDao.queryBuilder().where().eq("alarm_id", dbObject).and().eq("level_server_id", netAlarmLevelId).queryForFirst();
                    if (dbAlarmLevel == null) {
                        dbAlarmLevel = new LnkAlarmLevel_Alarm();
                        // Deterministic link id, e.g. alarm "a1" and level "L7" give "a1_L7".
                        dbAlarmLevel.id = dbObject.id + "_" + netAlarmLevelId;
                        dbAlarmLevel.alarm = dbObject;
                        dbAlarmLevel.levelId = netAlarmLevelId;
                        dbAlarmLevel.addedAt = alarmLevelHistoryItem.createdAt;
                        if (alarmLevelHistoryItem.userInfo != null) {
                            dbAlarmLevel.userName = alarmLevelHistoryItem.userInfo.firstName + " " + alarmLevelHistoryItem.userInfo.lastName;
                            // The user who added the level is kept both as display text "first
                            // last" and as a contact.
                            dbAlarmLevel.contact = converter.getContactFromNetUser(alarmLevelHistoryItem.userInfo);
                        }
                        // Name and description come from the stored level first; the levels
                        // embedded in the response are only a fallback.
                        DbAlarmLevel tmpDbLevel = alarmLevelPlainDao.queryBuilder().where().eq("id", netAlarmLevelId).queryForFirst();
                        if (tmpDbLevel == null && netObject.encapsulatedEntitiesJSON != null && netObject.encapsulatedEntitiesJSON.alarmLevels.size() > 0){
                            NetAlarmLevel tmpNetLevel = null;
                            for (NetAlarmLevel entry: netObject.encapsulatedEntitiesJSON.alarmLevels){
                                if (entry.id.equals(netAlarmLevelId)){
                                    tmpNetLevel = entry;
                                    break;
                                }
                            }
                            // Unresolvable level: the link is not saved, but the level list still
                            // counts as changed.
                            if (tmpNetLevel == null) {
                                LogWrapper.w(TAG, "AlarmLevel not found in encapsulated Data: " + netAlarmLevelId);
                                alarmLevelsChanged = true;
                                continue;
                            }
                            // name and description are converted with toString, so they must be
                            // non-null in the embedded level.
                            dbAlarmLevel.levelName = tmpNetLevel.name.toString();
                            dbAlarmLevel.levelDescription = tmpNetLevel.description.toString();
                            dbHelper.createOrUpdateEntityForId(LnkAlarmLevel_Alarm.class, dbAlarmLevel);
                        }else if (tmpDbLevel != null) {
                            dbAlarmLevel.levelName = tmpDbLevel.name;
                            dbAlarmLevel.levelDescription = tmpDbLevel.description;
                            dbHelper.createOrUpdateEntityForId(LnkAlarmLevel_Alarm.class, dbAlarmLevel);
                        } else {
                            LogWrapper.w(TAG, "Linked AlarmLevel not found in DB: " + netAlarmLevelId);
                            alarmLevelsChanged = true;
                            continue;
                        }
                        alarmLevelsChanged = true;
                    }
                }

            }
        }

        // Reads (new links found AND alarm not new) OR stored flag already set.
        dbObject.alarmLevelsList_changed |= (alarmLevelsChanged
                && (!isNew(dbObject)) || (existingAlarm != null && existingAlarm.alarmLevelsList_changed));


        if (netObject.infoItemsList != null) {
            for (NetAlarmInfoItem infoItem : netObject.infoItemsList) {
                DbAlarmInfoItem dbAlarmInfoItem = converter.fromNetworkObject(infoItem);
                dbAlarmInfoItem.alarm = dbObject;
                // Item id is the alarm id concatenated with the server item id, e.g. "a1" + "5"
                // gives "a15", which keeps items of different alarms apart.
                dbAlarmInfoItem.id = dbObject.id + infoItem.id;

                DbAlarmInfoItem dbObjectFound = alarmInfoItemDao.queryBuilder().where().eq("id", dbAlarmInfoItem.id)
                        .queryForFirst();
                // An existing item is not rewritten; only its _id is copied so the answers below
                // reference the stored row.
                if (dbObjectFound == null) {
                    alarmInfoItemDao.createIfNotExists(dbAlarmInfoItem);
                } else {
                    dbAlarmInfoItem._id = dbObjectFound._id;
                }
                // Answers are stored only for items with a question and a non-empty answer list.
                if ((dbAlarmInfoItem.question != null) && !infoItem.isEmptyList()) {

                    for (NetAlarmInfoItemAnswer netAlarmInfoItemAnswer : infoItem.answers) {
                        // Null answers and the literal text "undefined" are skipped.
                        if (netAlarmInfoItemAnswer.answer == null || netAlarmInfoItemAnswer.answer.equals("undefined")) {
                            continue;
                        }
                        DbInfoItemAnswer dbAnswer = converter.fromNetworkObject(netAlarmInfoItemAnswer);
                        dbAnswer.alarmInfoItem = dbAlarmInfoItem;
                        // Answer id combines alarm id, item id and the answer object's hashCode,
                        // so the same answer content is meant to map to the same id on the next
                        // save and is not stored twice.
                        dbAnswer.id = dbObject.id + dbAlarmInfoItem.id + dbAnswer.hashCode();
                        boolean contains = infoItemAnswerDao.queryBuilder().where().eq("id", dbAnswer.id).queryForFirst() != null ? true : false;
                        if (!contains) {
                            infoItemAnswerDao.createIfNotExists(dbAnswer);
                            // A newly stored answer raises the info-items flag only for an alarm
                            // that is not new.
                            dbObject.infoItemsList_changed |= (!isNew(dbObject) || (existingAlarm != null && existingAlarm.infoItemsList_changed));
                        }
                    }
                }
            }
        }

        // Carries the stored flag even when no answers came in.
        dbObject.infoItemsList_changed |= (existingAlarm != null && existingAlarm.infoItemsList_changed);

        /*-----------------------Statuses-----------------------*/
        List<DbAlarmStatus> foundStatuses = dbHelper.getForeignCollectionOfTypeForEntity("alarm_id", DbAlarmStatus.class, dbObject);
        if (netObject.statuses != null) {
            for (NetAlarmStatus netAlarmStatus : netObject.statuses) {
                final DbAlarmStatus dbAlarmStatus = converter.fromNetworkObject(netAlarmStatus, true);
                dbAlarmStatus.alarm = dbObject;
                DbAlarmStatus predExistingAlarmStatus = IterableUtils.find(
                        foundStatuses,
                        new Predicate<DbAlarmStatus>() {
                            @Override
                            public boolean evaluate(DbAlarmStatus dbAlarmStatus1) {
                                // Statuses match on old state, new state (compared with ==) and
                                // server timestamp; timestampServer must be non-null on the
                                // incoming status.
                                return dbAlarmStatus.statusOld == dbAlarmStatus1.statusOld
                                        && dbAlarmStatus.statusNew == dbAlarmStatus1.statusNew
                                        && dbAlarmStatus.timestampServer.equals(dbAlarmStatus1.timestampServer);
                            }
                        });

                // A status not stored before counts as a change for a non-new alarm.
                if (predExistingAlarmStatus == null) {
                    dbObject.statusesList_changed |= (!isNew(dbObject)
                            || (existingAlarm != null && existingAlarm.statusesList_changed));
                } else {
                    foundStatuses.remove(predExistingAlarmStatus);
                }

                // Written only when no row matches the status's fields, so repeated saves do not
                // duplicate statuses.
                List<DbAlarmStatus> existingAlarmStatuses = alarmStatusDao.queryForMatchingArgs(dbAlarmStatus);
                if (existingAlarmStatuses == null || existingAlarmStatuses.isEmpty()) {
                    alarmStatusDao.createOrUpdate(dbAlarmStatus);
                }
            }
        }

        // put TaskItems, TaskLists and states to database
        final EVABaseDaoImpl<DbTaskItem_State, String> taskItemStateDao = dbHelper.getDao(DbTaskItem_State.class);
        final EVABaseDaoImpl<DbTaskItem, String> taskItemDao = dbHelper.getDao(DbTaskItem.class);
        final EVABaseDaoImpl<DbTaskList, String> taskListDao = dbHelper.getDao(DbTaskList.class);
        final EVABaseDaoImpl<DbTaskList_State, String> taskListStateDao = dbHelper.getDao(DbTaskList_State.class);

        // Task lists are saved globally, then a per-alarm list state and per-alarm item states are
        // created once for each list.
        if (netObject.taskListIds != null && !netObject.taskListIds.isEmpty()) {

            //for each netObject TaskList - save it in DB or update if it is
            for (final String saveObjectTaskListByID : netObject.taskListIds) {
                DbTaskList tempTaskList = null;

                // Blank ids are ignored.
                if (TextUtils.isEmpty(saveObjectTaskListByID)) {
                    continue;
                }

                if (netObject.encapsulatedEntitiesJSON != null && netObject.encapsulatedEntitiesJSON.taskList != null) {
                    // Searches the embedded lists for this id; tempTaskList stays null when it is
                    // not embedded, which leads to the error log at the end of the loop.
                    for (final NetTaskItemsList netTaskList : netObject.encapsulatedEntitiesJSON.taskList) {
                        if (netTaskList.id.equals(saveObjectTaskListByID)) {

                            tempTaskList = converter.fromNetworkObject(netTaskList);

                            //save newly received dbTaskList into the database (if it does not exist yet) or update existing one (if needed)

                            DbTaskList tmpDbTaskList = taskListDao.queryBuilder().where().eq("id", netTaskList.id).queryForFirst();

                            // A new list starts with fromLocation false; errors while saving are
                            // logged and swallowed so the remaining lists still get processed.
                            if (tmpDbTaskList == null) {
                                try {
                                    tempTaskList.fromLocation = false;
                                    taskListDao.createIfNotExists(tempTaskList);
                                } catch (Throwable e) {
                                    LogWrapper.e(TAG, "taskListIds", e);
                                }
                            } else {
                                try {
                                    // preserve id and fromLocation
                                    tempTaskList._id = tmpDbTaskList._id;
                                    tempTaskList.fromLocation = tmpDbTaskList.fromLocation;
                                    taskListDao.update(tempTaskList);
                                } catch (Throwable e) {
                                    LogWrapper.e(TAG, "taskListIds", e);
                                }
                            }
                        }
                    }
                }

                if (tempTaskList != null) {
                    DbTaskList_State dbTaskListState = new DbTaskList_State();
                    dbTaskListState.setAlarm(dbObject);
                    dbTaskListState.setTaskList(tempTaskList.id);
                    dbTaskListState.sortKey = tempTaskList.sortKey;
                    dbTaskListState.listName = tempTaskList.name;
                    dbTaskListState.listDescription = tempTaskList.description;
                    // If a state for this alarm and list already exists, nothing is added. The
                    // items and counters are therefore stored only on the first save of the pair,
                    // and later changes to the list's items are not added here.
                    List<DbTaskList_State> existingTaskListStates = taskListStateDao.queryForMatchingArgs(dbTaskListState);
                    if (existingTaskListStates == null || existingTaskListStates.isEmpty()) {
                        // The state row is created before its counters are known; the update after
                        // the item loop stores them.
                        taskListStateDao.create(dbTaskListState);

                        List<NetTaskItem> taskItemsFromCurrentList = new ArrayList<>();

                        // This reads encapsulatedEntitiesJSON without a null check, which holds
                        // here because tempTaskList is non-null only when the embedded lists were
                        // present.
                        if (netObject.encapsulatedEntitiesJSON.taskList != null) {

                            // find all NetTaskItems related with currently processed dbTaskList
                            allList:
                            for (NetTaskItemsList netTaskItemsList : netObject.encapsulatedEntitiesJSON.taskList) {
                                if (netTaskItemsList.id.equals(tempTaskList.id)) {// if tempTaskList id was found, break the cycle
                                    taskItemsFromCurrentList.addAll(netTaskItemsList.items);
                                    break allList;
                                }
                            }
                        }

                        // Counts items of type TASK or GUARD_TOUR. For example, TASK, GUARD_TOUR
                        // and REMINDER give 2 doable items out of a generalCounter of 3.
                        int getDoableTasksCounter = 0;
                        if (netObject.encapsulatedEntitiesJSON.taskList != null) {
                            for (NetTaskItemsList netTaskItemsList : netObject.encapsulatedEntitiesJSON.taskList) {
                                if (netTaskItemsList.id.equals(tempTaskList.id)) {
                                    for (NetTaskItem netTaskItem : netTaskItemsList.items) {
                                        if (netTaskItem.type == NetTaskItem.Type.TASK || netTaskItem.type == NetTaskItem.Type.GUARD_TOUR) {
                                            getDoableTasksCounter++;
                                        }
                                    }
                                    dbTaskListState.generalCounter = netTaskItemsList.items.size();
                                }
                            }
                        }

                        dbTaskListState.setDoableTasksCounter(getDoableTasksCounter);

                        // for each netObject TaskItem in current List - save it in DB
                        for (NetTaskItem saveObjectTaskItemsID : taskItemsFromCurrentList) {
                            DbTaskItem tmpTaskItem = converter.fromNetworkObject(saveObjectTaskItemsID);
                            DbTaskItem tmpDbTaskItem = taskItemDao.queryBuilder().where().eq("id", saveObjectTaskItemsID.id).queryForFirst();
                            // A new item is marked fromAlarm and created; an existing stored item
                            // is reused so that the state references the stored row.
                            if (tmpDbTaskItem == null) {
                                tmpTaskItem.fromAlarm = true;
                                try {
                                    //save newly received Task item into the database (if it does not exist yet)
                                    taskItemDao.createIfNotExists(tmpTaskItem);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            } else {
                                tmpTaskItem = tmpDbTaskItem;
                            }
                            // One state row per alarm, list and item, holding copies of names and
                            // sort key for display.
                            DbTaskItem_State evaTaskItemState = new DbTaskItem_State();
                            evaTaskItemState.setAlarm(dbObject);
                            evaTaskItemState.setTaskList(tempTaskList.id);
                            evaTaskItemState.setTaskItem(tmpTaskItem);
                            evaTaskItemState.name = tmpTaskItem.name;
                            evaTaskItemState.listName = tempTaskList.name;
                            evaTaskItemState.sortKey = tmpTaskItem.sortKey;
                            // pre-generate status if task item is reminder
                            evaTaskItemState.status = tmpTaskItem.itemType == DbTaskItem.ItemType.REMINDER ? DbTaskItem_State.ItemStatus.REMINDER : null;
                            taskItemStateDao.create(evaTaskItemState);
                        }
                        // Stores the counters set after the earlier create.
                        taskListStateDao.update(dbTaskListState);
                    }
                } else {
                    // Logged when a referenced list is not embedded in the response; no state is
                    // created for it.
                    LogWrapper.e(TAG, String.format("Can't find task_list (id=%s). Referenced from alarm (id=%s)", saveObjectTaskListByID, dbObject.id));
                }
            }
        }
        // Removes statuses that the server no longer sends; the count feeds the flag in the same
        // way as the sector deletions.
        int affectedStatuses = dbHelper.deleteAll(DbAlarmStatus.class, foundStatuses);
        dbObject.statusesList_changed |= (!isNew(dbObject)
                && affectedStatuses > 0)
                || (existingAlarm != null && existingAlarm.statusesList_changed);

        if (netObject.roomSectorIds != null) {
            // Counts come from the id lists, not from the embedded entities.
            dbObject.roomSectorsCount = netObject.roomSectorIds.size();
        } else {
            dbObject.roomSectorsCount = 0;
        }

        if (netObject.alarmSectorIds != null) {
            dbObject.alarmSectorsCount = netObject.alarmSectorIds.size();
        } else {
            dbObject.alarmSectorsCount = 0;
        }

        // Counts only embedded lists that are referenced by id and have tasksCount other than 0.
        if (netObject.taskListIds != null && !netObject.taskListIds.isEmpty()) {
            dbObject.taskListsCount = 0;
            String taskListId = "";
            try {
                if (netObject.encapsulatedEntitiesJSON != null && netObject.encapsulatedEntitiesJSON.taskList != null) {
                    for (NetTaskItemsList tmpTaskList : netObject.encapsulatedEntitiesJSON.taskList) {
                        if (tmpTaskList.tasksCount != 0 && netObject.taskListIds.contains(tmpTaskList.id)) {
                            dbObject.taskListsCount++;
                            // Remembers the last counted id; it is used only when exactly one list
                            // was counted, so it is that list's id.
                            taskListId = tmpTaskList.id;
                        }
                    }
                }
            } catch (Throwable e) {
                LogWrapper.e(TAG, "SQL", e);
            }
            // Copies the ids into a String array of matching size.
            dbObject.taskListIds = new String[netObject.taskListIds.size()];
            dbObject.taskListIds = netObject.taskListIds.toArray(dbObject.taskListIds);

            if (dbObject.taskListsCount == 1) {
                dbObject.singleTaskListID = taskListId;
            }
        } else {
            dbObject.taskListsCount = 0;
        }

        // A contact list is counted unless it has zero users, zero insiders and zero contacts.
        if (netObject.contactListIds != null && !netObject.contactListIds.isEmpty()) {
            dbObject.contactListsCount = 0;
            if (netObject.encapsulatedEntitiesJSON != null && netObject.encapsulatedEntitiesJSON.contactsLists != null) {
                for (NetContactsList tmpTaskList : netObject.encapsulatedEntitiesJSON.contactsLists) {
                    if (tmpTaskList.usersCount == 0 && tmpTaskList.insiderCount == 0 && tmpTaskList.contactsCount == 0) {
                        continue;
                    }
                    dbObject.contactListsCount++;
                }
            }
            dbObject.contactListIds = new String[netObject.contactListIds.size()];
            dbObject.contactListIds = netObject.contactListIds.toArray(dbObject.contactListIds);
        } else {
            dbObject.contactListsCount = 0;
        }
        try {
            // Attachments are matched by server id: a found row keeps its _id and is updated,
            // otherwise a new row is created. Any failure is logged and the save continues.
            if (netObject.attachments != null && !netObject.attachments.isEmpty()) {
                DbAttachment dbAttachment;
                for (NetAttachment netAttachment : netObject.attachments) {
                    dbAttachment = converter.fromNetworkObject(netAttachment);
                    DbAttachment dbObjectFound = attachmentDao.queryBuilder().where().eq("id", dbAttachment.id).queryForFirst();
                    dbAttachment.alarm = dbObject;
                    if (dbObjectFound != null) {
                        dbAttachment._id = dbObjectFound._id;
                        attachmentDao.update(dbAttachment);
                    } else {
                        attachmentDao.createIfNotExists(dbAttachment);
                    }
                }
            }
        }
        catch (Throwable e){
            LogWrapper.e(TAG, "save attachments", e);
        }

        boolean attachmentChanged = false;
        // Re-reads the alarm so its attachment list reflects the rows just written, and compares
        // it with the snapshot taken at the start.
        DbAlarm alarm = dbHelper.queryEntityForId(DbAlarm.class, dbObject);
        attachmentChanged = isAlarmAttachmentChanged(alarm, previousAlarmAttachments);
        dbObject.attachment_changed = (attachmentChanged || (existingAlarm != null && existingAlarm.attachment_changed));

        // Final write of the merged flags, preserved state and counters.
        dbAlarmDao.update(dbObject);
    }

    // coordinates_changed
    public static boolean hasCoordinateChanges(DbAlarm alarm, DbAlarm alarmFromDatabase) {

        // not new alarm
        if (!isNew(alarm) && alarm.coordinates != null) {
            // alarm already was in DB and already have changes
            if (alarmFromDatabase != null && alarmFromDatabase.coordinates_changed) {
                return true;
            }
            // alarm coordinates changed
            if (alarmFromDatabase != null && alarmFromDatabase.coordinates != null
                    && alarm.coordinates._id != alarmFromDatabase.coordinates._id) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns false when there is no previous snapshot or the current list is null. A larger
     * current list is a change, e.g. 2 before and 3 now. Otherwise the lists are compared with
     * equals, so fewer, different or reordered entries also count.
     */
    public static boolean isAlarmAttachmentChanged(DbAlarm currentAlarm, ArrayList previousAlarmAttachments) {
        boolean result = false;

        if (currentAlarm.getAttachmentList() != null && previousAlarmAttachments != null) {
            ArrayList currentAlarmAttachments = EVADatabaseHelper.extractLazyCollection(currentAlarm.getAttachmentList());
            if (currentAlarmAttachments.size() > previousAlarmAttachments.size()) {
                result = true;
            } else {
                result = !currentAlarmAttachments.equals(previousAlarmAttachments);
            }
        }
        return result;
    }

    /**
     * True only while subState is NEW. In saveDbAlarmRelatedObjects this covers first-time alarms
     * and stored alarms still NEW whose updatedAt did not change.
     */
    public static boolean isNew(DbAlarm dbAlarm) {
        return dbAlarm.subState == DbAlarm.SubState.NEW;
    }


}
