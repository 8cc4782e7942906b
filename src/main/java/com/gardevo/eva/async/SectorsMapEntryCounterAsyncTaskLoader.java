/*
 * Counts the sector entries of a building in the background through
 * SectorsController.loadSectorsCountForBuilding. On any Throwable the error is logged and 0 is
 * returned, the same value a building with no entries would give.
 */
package com.gardevo.eva.async;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.gardevo.eva.controllers.SectorsController;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.utils.LogWrapper;

public class SectorsMapEntryCounterAsyncTaskLoader extends AsyncTaskLoader {
    public static final String TAG = SectorsMapEntryAsyncTaskLoader.class.getSimpleName();

    public SectorsController sectorsController;
    public DbBuildingSector buildingSector;

    public SectorsMapEntryCounterAsyncTaskLoader(Context context, SectorsController controller, DbBuildingSector buildingSector) {
        super(context);
        sectorsController = controller;
        this.buildingSector = buildingSector;
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public Integer loadInBackground() {
        try {
            return sectorsController.loadSectorsCountForBuilding(buildingSector);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "sql", e);
            return 0;
        }
    }
}
