/*
 * Loads the entries of one sector in the background by delegating to SectorsController.loadSector.
 * Any Throwable is logged and turned into an empty list, which the caller cannot tell apart from a
 * sector with no entries.
 */
package com.gardevo.eva.async;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.gardevo.eva.controllers.SectorsController;
import com.gardevo.eva.model.SectorsMapEntryData;
import com.gardevo.eva.utils.LogWrapper;

import java.util.ArrayList;
import java.util.List;

public class SectorsMapEntryAllAsyncTaskLoader extends AsyncTaskLoader {
    public static final String TAG = SectorsMapEntryAllAsyncTaskLoader.class.getSimpleName();

    public SectorsController sectorsController;
    public SectorsMapEntryData sector;

    public SectorsMapEntryAllAsyncTaskLoader(Context context, SectorsController controller, SectorsMapEntryData sector) {
        super(context);
        sectorsController = controller;
        this.sector = sector;
    }

    /**
     * Each start forces a fresh query, even if an earlier result exists.
     */
    @Override
    public void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public List loadInBackground() {
        try {
            return sectorsController.loadSector(sector);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "sql", e);
            return new ArrayList();
        }
    }
}
