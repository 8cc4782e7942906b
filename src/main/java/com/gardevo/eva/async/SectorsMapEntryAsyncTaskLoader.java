/*
 * Loads one page of sector entries for a building in the background by passing the building sector
 * and offset to SectorsController.loadSectorsForBuilding. Any Throwable is logged and an empty
 * list is returned, so an error looks the same as an empty page.
 */
package com.gardevo.eva.async;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.gardevo.eva.controllers.SectorsController;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.utils.LogWrapper;

import java.util.ArrayList;
import java.util.List;

public class SectorsMapEntryAsyncTaskLoader extends AsyncTaskLoader {
    public static final String TAG = SectorsMapEntryAsyncTaskLoader.class.getSimpleName();

    public SectorsController sectorsController;
    public DbBuildingSector buildingSector;
    /**
     * The offset is handed unchanged to the controller on every load; this loader never advances
     * it.
     */
    public long mOffset;

    public SectorsMapEntryAsyncTaskLoader(Context context, SectorsController controller, DbBuildingSector buildingSector, long offset) {
        super(context);
        sectorsController = controller;
        this.buildingSector = buildingSector;
        this.mOffset = offset;
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public List loadInBackground() {
        try {
            return sectorsController.loadSectorsForBuilding(buildingSector, mOffset);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "sql", e);
            return new ArrayList();
        }
    }
}
