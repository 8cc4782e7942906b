/*
 * Sends the user's edits to an alarm's details to the tenants application server in the background
 * and reports whether the call went through. loadInBackground turns the AlarmDetailsDTO into a
 * NetAlarmUpdate. It carries the message, the title for announcements, sector ids split by kind,
 * chosen level ids, intensity, extra info-item answers and coordinates refreshed from the
 * database. The update goes to the external or internal alarm endpoint. Failures set success to
 * false and are not thrown.
 */
package com.gardevo.eva.async;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmCoordinates;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.dto.AlarmDetailsDTO;
import com.gardevo.eva.network.model.response.alarm.NetAlarmCoordinates;
import com.gardevo.eva.network.model.response.alarm.NetAlarmUpdate;
import com.gardevo.eva.network.model.response.alarm.NetInfoItemOutgoing;
import com.gardevo.eva.network.webservices.WSITenantsApplicationServer;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.LogWrapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class ChangeAlarmDetailsAsyncTaskLoader extends AsyncTaskLoader<ChangeAlarmDetailsAsyncTaskLoader.Result> {
    public static final String TAG = ChangeAlarmDetailsAsyncTaskLoader.class.getSimpleName();
    public final AlarmDetailsDTO dto;

    public ChangeAlarmDetailsAsyncTaskLoader(Context context, AlarmDetailsDTO dto) {
        super(context);
        this.dto = dto;
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    /**
     * Set again at the start of every load from the web services factory.
     */
    public WSITenantsApplicationServer tas;

    @Override
    public Result loadInBackground() {
        tas = WebServicesFactory.getInstance().getWsTas();
        final ChangeAlarmDetailsAsyncTaskLoader.Result result = new ChangeAlarmDetailsAsyncTaskLoader.Result();
        try {
            final NetAlarmUpdate alarmUpdate = new NetAlarmUpdate();

            alarmUpdate.alarmMessage = dto.alarm.message;
            // The title is only sent for announcement alarms.
            if (dto.alarm.isAnnouncementAlarm()) {
                alarmUpdate.title = dto.alarm.title;
            }

            // Sector id lists are only sent when the DTO has a sector list; each entry is filed
            // under the first kind it matches, and entries of no kind are dropped.
            if (dto.sectorsMapEntryList != null) {
                alarmUpdate.buildingSectorIds = new ArrayList<>();
                final List<String> roomIds = new ArrayList<>();
                final List<String> alarmSectorIds = new ArrayList<>();
                for (final DbSectorsMapEntry dbSectorsMapEntry : dto.sectorsMapEntryList) {
                    if (dbSectorsMapEntry.isBuildingSector()) {
                        alarmUpdate.buildingSectorIds.add(dbSectorsMapEntry.buildingSector.id);
                    } else if (dbSectorsMapEntry.isRoomSector()) {
                        roomIds.add(dbSectorsMapEntry.roomSector.id);
                    } else if (dbSectorsMapEntry.isAlarmSector()) {
                        alarmSectorIds.add(dbSectorsMapEntry.alarmSector.id);
                    }
                }
                alarmUpdate.roomSectorIds = roomIds;
                alarmUpdate.alarmSectorIds = alarmSectorIds;
            }
            final List<String> alarmLevelIds = new ArrayList<>();
            // alarmLevelsChange must be non-null; otherwise the exception lands in the generic
            // catch and the result is a failure.
            for (final DbAlarmLevel alarmLevel : dto.alarmLevelsChange) {
                alarmLevelIds.add(alarmLevel.id);
            }
            alarmUpdate.alarmLevelIds = alarmLevelIds;
            alarmUpdate.alarmIntensity = dto.alarm.alarmIntensity;
            if (dto.additionalInfoItemAnswers != null) {
                // Each extra answer is keyed by its info item id and appended to the update's info
                // item list.
                for (final Map.Entry<String, String> infoItemEntry : dto.additionalInfoItemAnswers.entrySet()) {
                    final NetInfoItemOutgoing infoItem = new NetInfoItemOutgoing();
                    infoItem.id = infoItemEntry.getKey();
                    infoItem.answer = infoItemEntry.getValue();
                    alarmUpdate.infoItemsList.add(infoItem);
                }
            }
            // A failed refresh is only printed, and the update continues with the coordinates
            // already held in memory.
            try {
                if (dto.alarm.coordinates != null) {
                    EVADatabaseHelper databaseHelper = EVApplication.mInstance.getDatabaseHelper();
                    EVABaseDaoImpl<DbAlarmCoordinates, String> dbAlarmDao = (EVABaseDaoImpl<DbAlarmCoordinates, String>) databaseHelper.getDao(DbAlarmCoordinates.class);
                    dbAlarmDao.refresh(dto.alarm.coordinates);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // A latitude of exactly 0.0 is treated as having no position, so no coordinates are
            // sent.
            if (dto.alarm.coordinates != null && dto.alarm.coordinates.latitude != 0.0) {
                alarmUpdate.coordinates = new NetAlarmCoordinates(dto.alarm.coordinates.latitude, dto.alarm.coordinates.longitude, dto.alarm.coordinates.accuracy, dto.alarm.coordinates.updatedAt);
            }

            alarmUpdate.actionAt = dto.alarm.updateActionAt;
            // External and internal alarms use different endpoints with the same update body.
            if (dto.alarm.isExternal) {
                tas.updateExternalAlarm(dto.alarm.id, alarmUpdate);
            } else {
                tas.updateAlarm(dto.alarm.id, alarmUpdate);
            }
            result.success = true;
        } catch (RetrofitError error) {
            LogWrapper.e(TAG, "", error);
            result.success = false;
        } catch (Exception e) {
            e.printStackTrace();
            result.success = false;
        }

        return result;
    }


    /**
     * Outcome of one load; success stays false unless the update call returns without an
     * exception.
     */
    public class Result {
        public boolean success;
    }
}
