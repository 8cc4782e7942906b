/*
 * Fills an AlarmCreateBuilder from a NetAlarmCreate request by looking up each id it names in the
 * local database through ORMLite DAOs. The alarm type, alarm levels, building, alarm and room
 * sectors, and info items are each resolved in turn, and each list is skipped when null or empty.
 * Ids that match no row are recorded in the builder's missing or missed fields. Sectors are added
 * as sector map entries chosen by which sector columns are null. The builder passed to the
 * constructor is filled and returned as the same instance.
 */
package com.gardevo.eva.async;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbInfoItem;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbRoomSector;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.fragments.alarm_create.AlarmCreateBuilder;
import com.gardevo.eva.network.model.request.NetAlarmCreate;
import com.gardevo.eva.network.model.response.alarm.NetInfoItemOutgoing;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmCreateRFIDAsyncTaskLoader
        extends AsyncTaskLoader<AlarmCreateBuilder>
{

    public static final String TAG = AlarmCreateRFIDAsyncTaskLoader.class.getSimpleName();

    public final NetAlarmCreate alarm;
    public final EVADatabaseHelper helper;
    public final AlarmCreateBuilder dto;

    public AlarmCreateRFIDAsyncTaskLoader(Context context, NetAlarmCreate alarm, AlarmCreateBuilder dto) {
        super(context);
        this.alarm = alarm;
        // The helper is taken once, when the loader is built, so it must already exist at that
        // point.
        this.helper = EVApplication.mInstance.getDatabaseHelper();
        this.dto = dto;
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        // Each start runs the lookups again on the same builder.
        forceLoad();
    }

    @Override
    public AlarmCreateBuilder loadInBackground() {
        try {

            final EVABaseDaoImpl<DbAlarmLevel, String> alarmLevelDao
                    = (EVABaseDaoImpl<DbAlarmLevel, String>)helper.getDao(DbAlarmLevel.class);

            final EVABaseDaoImpl<DbSectorsMapEntry, Object> sectorsMapDao
                    = (EVABaseDaoImpl<DbSectorsMapEntry, Object>)helper.getDao(DbSectorsMapEntry.class);

            {
                final EVABaseDaoImpl<DbAlarmType, String> alarmTypeDao
                        = (EVABaseDaoImpl<DbAlarmType, String>)helper.getDao(DbAlarmType.class);

                DbAlarmType alarmType = alarmTypeDao.queryBuilder().where().eq("id", alarm.alarmTypeId).queryForFirst();
                if (alarmType != null) {
                    dto.appendType(alarmType, false);
                } else {
                    // An unknown type id is kept on the builder instead of failing the load.
                    dto.missingAlarmType = alarm.alarmTypeId;
                }
            }

            if (alarm.alarmLevelIds != null && !alarm.alarmLevelIds.isEmpty()){
                List<DbAlarmLevel> levels = alarmLevelDao.queryBuilder().where().in("id", alarm.alarmLevelIds).query();
                dto.addAlarmLevelAnswer(levels);
                // Starts with every requested id as missing and removes each one found. For
                // example, with requests L1, L2 and L3 and rows for L1 and L3, only L2 stays in
                // missedLevels.
                dto.missedLevels.addAll(alarm.alarmLevelIds);
                for (DbAlarmLevel level : levels) {
                    if (alarm.alarmLevelIds.contains(level.id)) dto.missedLevels.remove(level.id);
                }
            }

            if (alarm.buildingSectorIds != null && !alarm.buildingSectorIds.isEmpty()){
                final EVABaseDaoImpl<DbBuildingSector, String> buildingSectorDao
                        = (EVABaseDaoImpl<DbBuildingSector, String>)helper.getDao(DbBuildingSector.class);
                QueryBuilder<DbBuildingSector, String> buildings = buildingSectorDao.queryBuilder();
                // A subquery matches the requested external id values and selects their _id keys,
                // which the map rows reference in building_sector_id.
                buildings.selectColumns("_id").where().in("id", alarm.buildingSectorIds);
                // Entries with no alarm or room sector are the building-level rows.
                List<DbSectorsMapEntry> buildingSectorEntries = sectorsMapDao.queryBuilder().where().isNull("alarm_sector_id").and()
                        .isNull("room_sector_id").and()
                        .in("building_sector_id", buildings).query();

                dto.addBuildingSector(buildingSectorEntries);

                List<DbBuildingSector> sectors = buildingSectorDao.queryBuilder().where().in("id", alarm.buildingSectorIds).query();
                dto.missedBuildings.addAll(alarm.buildingSectorIds);
                for (DbBuildingSector sector : sectors) {
                    if (alarm.buildingSectorIds.contains(sector.id)) dto.missedBuildings.remove(sector.id);
                }
            }

            if (alarm.alarmSectorIds != null && !alarm.alarmSectorIds.isEmpty()){
                final EVABaseDaoImpl<DbAlarmSector, String> alarmSectorDao
                        = (EVABaseDaoImpl<DbAlarmSector, String>)helper.getDao(DbAlarmSector.class);
                QueryBuilder<DbAlarmSector, String> alarmSectors = alarmSectorDao.queryBuilder();
                alarmSectors.selectColumns("_id").where().in("id", alarm.alarmSectorIds);
                // Alarm-sector-level rows have a building but no room.
                List<DbSectorsMapEntry> alarmSectorsEntries = sectorsMapDao.queryBuilder().where().isNotNull("building_sector_id").and()
                        .isNull("room_sector_id").and()
                        .in("alarm_sector_id", alarmSectors).query();

                dto.addAlarmSector(alarmSectorsEntries);

                List<DbAlarmSector> sectors = alarmSectorDao.queryBuilder().where().in("id", alarm.alarmSectorIds).query();
                dto.missedAlarms.addAll(alarm.alarmSectorIds);
                for (DbAlarmSector sector : sectors) {
                    if (alarm.alarmSectorIds.contains(sector.id)) dto.missedAlarms.remove(sector.id);
                }
            }

            if (alarm.roomSectorIds != null && !alarm.roomSectorIds.isEmpty()){
                final EVABaseDaoImpl<DbRoomSector, String> roomSectorDao
                        = (EVABaseDaoImpl<DbRoomSector, String>)helper.getDao(DbRoomSector.class);
                QueryBuilder<DbRoomSector, String> roomSectors = roomSectorDao.queryBuilder();
                roomSectors.selectColumns("_id").where().in("id", alarm.roomSectorIds);
                // Room-level rows carry both a building and an alarm sector.
                List<DbSectorsMapEntry> roomSectorsEntries = sectorsMapDao.queryBuilder().where().isNotNull("alarm_sector_id").and()
                        .isNotNull("building_sector_id").and()
                        .in("room_sector_id", roomSectors).query();

                dto.addRoomSector(roomSectorsEntries);

                List<DbRoomSector> sectors = roomSectorDao.queryBuilder().where().in("id", alarm.roomSectorIds).query();
                dto.missedRooms.addAll(alarm.roomSectorIds);
                for (DbRoomSector sector : sectors) {
                    if (alarm.roomSectorIds.contains(sector.id)) dto.missedRooms.remove(sector.id);
                }
            }

            if (alarm.infoItemsList != null && !alarm.infoItemsList.isEmpty()){
                final EVABaseDaoImpl<DbInfoItem, String> infoItemDao
                        = (EVABaseDaoImpl<DbInfoItem, String>)helper.getDao(DbInfoItem.class);
                Map<DbInfoItem, String> additionalInfoAnswers = new HashMap<>();
                for (NetInfoItemOutgoing ii : alarm.infoItemsList) {
                    // Runs one query per info item; unknown ids are dropped silently and, unlike
                    // the sectors, are not recorded as missing.
                    DbInfoItem infoItem = infoItemDao.queryBuilder().where().eq("id", ii.id).queryForFirst();
                    if (infoItem != null) additionalInfoAnswers.put(infoItem, ii.answer);
                }
                // The builder's info map is replaced only when at least one item matched.
                if (!additionalInfoAnswers.isEmpty()) dto.setAdditionalInfoMap(additionalInfoAnswers);
            }

            // The message is copied as is, even when it is null.
            dto.setAlarmMessage(alarm.alarmMessage);

            return dto;

        } catch (Throwable t) {
            LogWrapper.e(TAG, "loading AlarmDetails relations", t);
            // Any DAO or SQL failure is logged and rethrown unchecked, so no partly filled builder
            // is delivered.
            throw new RuntimeException(t);
        }
    }
}
