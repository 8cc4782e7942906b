/*
 * Finishes a send started from the task result dialog. It creates TaskItemsSendLoader for the
 * fragment, and when the load ends it closes the loader and progress dialog, clears sendingObject,
 * shows an offline-pending toast on failure, reloads the shown items and starts uploading queued
 * task actions on a background thread.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.os.Bundle;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.syncadapter.SyncAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskItemsSendLoaderCallback implements LoaderManager.LoaderCallbacks<Boolean> {
    public final TaskItemsFragment fragment;

    public TaskItemsSendLoaderCallback(TaskItemsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        Loader<Boolean> loader = new TaskItemsSendLoader(this, fragment.requireActivity(), args);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
        // With the loader destroyed, the next send under the same ID builds a new loader with new
        // arguments.
        LoaderManager.getInstance(fragment).destroyLoader(44455875);
        if(fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
            fragment.progressDialog = null;
        }
        fragment.sendingObject = null;
        if(!data) {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.offline_pending), Toast.LENGTH_SHORT).show();
        }
        if (fragment.isAdded() && fragment.getActivity() != null) {
            try {
                // Chooses the same item loader as updateAlarmDetails.
                if (!fragment.alarm.isExternal) {
                    fragment.reloadTaskData();
                } else {
                    fragment.loadExternalTaskData();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        final TaskItemsSendLoaderCallback callback = this;
        // A one-off single-thread executor; shutdown lets the queued upload run to its end and
        // then stops the thread. The upload is started even after a failed local save.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                SyncAdapter.sendTasksInProgressToServer(callback.fragment.getContext(), true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        executor.shutdown();
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {

    }
}
