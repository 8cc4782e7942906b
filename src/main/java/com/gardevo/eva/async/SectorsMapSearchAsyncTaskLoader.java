/*
 * Searches building, alarm and room sectors by name within a set of buildings, then loads one page
 * of matching entries in the background. The constructor turns the search string into a SQL LIKE
 * pattern. loadInBackground picks the building filter, runs one or three ORMLite queries to
 * collect _id values, and hands the three id lists with the offset to
 * SectorsController.loadSectorsForIds. Any Throwable is logged and yields an empty list.
 */
package com.gardevo.eva.async;

import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.gardevo.eva.controllers.SectorsController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbRoomSector;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.stmt.SelectArg;

import java.util.ArrayList;
import java.util.List;

public class SectorsMapSearchAsyncTaskLoader extends AsyncTaskLoader {
    public static final String TAG = SectorsMapEntryAsyncTaskLoader.class.getSimpleName();

    public EVADatabaseHelper helper;
    public SectorsController sectorsController;
    public long mOffset;
    public String searchText;
    public final DbAlarmType alarmType;
    public String buildingID;
    /**
     * This is true when no search text was given, and in that case only building sectors are
     * queried.
     */
    public Boolean searchOnlyBuilding = false;

    public SectorsMapSearchAsyncTaskLoader(Context context, EVADatabaseHelper helper, DbAlarmType alarmType,
                                           SectorsController controller, String buildingID, String searchString, long offset) {
        super(context);
        // A null or empty string becomes "%", which matches every name. Otherwise the text is
        // wrapped for a substring match, so "lab" becomes "%lab%".
        if (searchString == null || searchString.isEmpty()) {
            searchText = "%";
            searchOnlyBuilding = true;
        } else {
            searchText = "%" + searchString + "%";
            searchOnlyBuilding = false;

        }

        this.helper = helper;
        sectorsController = controller;
        mOffset = offset;
        this.alarmType = alarmType;
        this.buildingID = buildingID;
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public List loadInBackground() {
        try {

            EVABaseDaoImpl<DbBuildingSector, Integer> buildingSectorDao = helper.getDao(DbBuildingSector.class);
            EVABaseDaoImpl<DbAlarmSector, Integer> alarmSectorDao = helper.getDao(DbAlarmSector.class);
            EVABaseDaoImpl<DbRoomSector, Integer> roomSectorDao = helper.getDao(DbRoomSector.class);

            List<Integer> buildingSectorIds = new ArrayList<>();
            List<Integer> alarmSectorIds = new ArrayList<>();
            List<Integer> roomSectorIds = new ArrayList<>();
            String[] alarmBuildingFilter = new String[0];

            // The filter comes from buildingID when it is non-empty, else from the alarm type's
            // building ids when there are any, else it stays an empty array.
            if (!TextUtils.isEmpty(buildingID)) {
                alarmBuildingFilter = new String[] { buildingID };
            } else if (alarmType != null && alarmType.buildingIds != null && alarmType.buildingIds.length != 0) {
                alarmBuildingFilter = alarmType.buildingIds;
            }


            // Building sectors are matched on their own id column, while alarm and room sectors
            // below are matched on building_id. The search text is bound through SelectArg rather
            // than placed in the SQL.
            List<DbBuildingSector> buildingSectorResult = buildingSectorDao.queryBuilder().
                    where().in("id", alarmBuildingFilter).and().like("name", new SelectArg(searchText)).query();


            for (DbBuildingSector currSector : buildingSectorResult) {
                // The _id field is collected here, not the id column that the filter used.
                buildingSectorIds.add(currSector._id);
            }

            if (!searchOnlyBuilding) {
                List<DbAlarmSector> alarmSectorResult = alarmSectorDao.queryBuilder().
                        where().in("building_id", alarmBuildingFilter).and().like("name", new SelectArg(searchText)).query();
                for (DbAlarmSector currSector : alarmSectorResult) {
                    alarmSectorIds.add(currSector._id);
                }

                List<DbRoomSector> roomSectorResult = roomSectorDao.queryBuilder().where().
                        in("building_id", alarmBuildingFilter).and().like("name", new SelectArg(searchText)).query();
                for (DbRoomSector currSector : roomSectorResult) {
                    roomSectorIds.add(currSector._id);
                }
            }

            return sectorsController.loadSectorsForIds(buildingSectorIds, alarmSectorIds, roomSectorIds, mOffset);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "", e);
            return new ArrayList();
        }
    }
}
