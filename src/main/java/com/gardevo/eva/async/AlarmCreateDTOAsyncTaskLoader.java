/*
 * Builds the data for the alarm creation screen in the background. It first waits for the database
 * helper, then loads the active alarm types: the RFID list, or a list filtered by the creation and
 * announcement flags. Unless the load is for an announcement, it also fetches the two fixed
 * evacuation and SOS types and maps each type to its info items, alarm levels and building chains.
 * It drops evacuation types that have no mapped buildings.
 */
package com.gardevo.eva.async;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.SectorsController;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbInfoItem;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.dto.AlarmCreateDTO;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.util.ArrayList;
import java.util.List;

public class AlarmCreateDTOAsyncTaskLoader
        extends AsyncTaskLoader<AlarmCreateDTO>
{

    public static final String TAG = AlarmCreateDTOAsyncTaskLoader.class.getSimpleName();

    /**
     * Set by the three-argument constructor; the one-argument constructor leaves all three flags
     * false.
     */
    public boolean isRFIDClient = false;
    public boolean isAlarmCreation = false;
    public boolean isAnnouncement = false;

    public AlarmCreateDTOAsyncTaskLoader(Context context) {
        super(context);
    }

    /**
     * Only this constructor sets isAlarmCreation, which is passed to getAllActiveAlarmTypesList.
     */
    public AlarmCreateDTOAsyncTaskLoader(Context context, boolean isRFIDClient, boolean isAnnouncement) {
        super(context);
        this.isRFIDClient = isRFIDClient;
        this.isAlarmCreation = true;
        this.isAnnouncement = isAnnouncement;
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        // Each start loads again instead of returning a cached result.
        forceLoad();
    }

    @Override
    public AlarmCreateDTO loadInBackground() {
        try {
            long ts = EVAUtils.getCurrentTime();

            // wait until the database helper is available
            while (!Thread.currentThread().isInterrupted()) {
                if (EVApplication.mInstance.getDatabaseHelper() != null) break;
                Thread.sleep(1500);
            }

            EVADatabaseHelper evaDatabaseHelper = EVApplication.mInstance.getDatabaseHelper();
            SectorsController sectorsController = SectorsController.getInstance(evaDatabaseHelper);

            final AlarmCreateDTO dto = new AlarmCreateDTO();

            try {
                if (isRFIDClient) {
                    dto.alarmTypesList = evaDatabaseHelper.getAllActiveAlarmTypesListForRFIDCreation();
                } else {
                    dto.alarmTypesList = evaDatabaseHelper.getAllActiveAlarmTypesList(this.isAlarmCreation, this.isAnnouncement);
                }
            } catch (NullPointerException ne) {
                LogWrapper.e(TAG,"NullPointer",ne);
                dto.alarmTypesList = new ArrayList<DbAlarmType>();
            }

            // For announcements only alarmTypesList is filled; the fixed types and all the maps
            // stay as the DTO creates them.
            if (!isAnnouncement) {
                // general evacuation alarm type
                dto.evacuationAlarmType = evaDatabaseHelper.queryEntityForId(DbAlarmType.class, "8000000000");

                // general SOS alarm type
                dto.sosAlarmType = evaDatabaseHelper.queryEntityForId(DbAlarmType.class, "9000000000");

                // remove empty evacuation alarm types from the list
                List<DbAlarmType> typeToRemove = new ArrayList<DbAlarmType>();

                // load building/sectors chains and related info-items for alarm types
                for (DbAlarmType alarmType : dto.alarmTypesList) {

                    // build list of buildings for this single alarm type
                    List<DbSectorsMapEntry> buildingsList = sectorsController.loadAllBuildings(alarmType);

                    // mark evacuation alarm type for removal if no buildings are mapped to it
                    if (alarmType.isEvacuationAlarm() && (buildingsList == null || buildingsList.isEmpty())) {
                        // A skipped type gets no entries in any of the maps. For example, with
                        // types A (evacuation, no buildings) and B, only B is mapped and A is
                        // later removed from the list.
                        typeToRemove.add(alarmType);
                        continue;
                    }

                    // load all info-items for this type
                    List<DbInfoItem> infoItemsList = evaDatabaseHelper.getRelatedOfTypeToEntityNotLocalized(
                            DbInfoItem.class, alarmType);

                    // load all alarm-levels for this type
                    List<DbAlarmLevel> alarmLevelsList = evaDatabaseHelper.getRelatedOfTypeToEntityNotLocalized(
                            DbAlarmLevel.class, alarmType);

                    // map related info-items to their types
                    dto.infoItemByAlarmTypeMap.put(alarmType, infoItemsList);

                    // map alarm levels to their types
                    dto.alarmLevelByTypeMap.put(alarmType, alarmLevelsList);

                    // map related building chains to their types
                    dto.buildingSectorByTypeMap.put(alarmType, buildingsList);

                    // add has-child indicator for each mapping entry
                    for (DbSectorsMapEntry dbSectorsMapEntry : buildingsList) {
                        final boolean hasBuildingChilds = sectorsController.hasBuildingChilds(dbSectorsMapEntry.buildingSector);
                        dto.buildingSectorHasChild.put(dbSectorsMapEntry, hasBuildingChilds);
                    }
                }

                // remove empty evacuation alarm types
                if (!typeToRemove.isEmpty() && dto.alarmTypesList != null) dto.alarmTypesList.removeAll(typeToRemove);
            }

            ts = EVAUtils.getCurrentTime() - ts;

            // ts now holds the elapsed time, not a timestamp.
            LogWrapper.i(TAG, String.format("AlarmCreateDTO loaded in %d ms", ts));

            return dto;

        } catch (Throwable t) {
            LogWrapper.e(TAG, "", t);
            // Any failure, including an interrupted sleep, is logged and rethrown unchecked to the
            // loader framework.
            throw new RuntimeException(t);
        }
    }
}
