/*
 * Provides the shared base for screens that need a logged-in session. onResume sends the user back
 * to login when a connection has no session. The start and stop hooks schedule and cancel
 * foreground sync. EventBus handlers react to logout, push registration, toasts, connectivity and
 * map-download events, and show dialogs held in shared fields that onDestroy dismisses. Logout
 * runs onLogoutClick, then deleteMaps, then DeleteMapsAsyncTask, then RequestLogout. An NFC
 * payload is unwrapped, decrypted and checked against location, alarm type and RBAC rows, then
 * either saved through a loader by doAlarmCreate or opened in a create screen by createNewAlarm.
 */
package com.gardevo.eva.activities;

import com.gardevo.eva.network.events.NetEvents;
import com.gardevo.eva.events.Event;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.DownloadProgressController;
import com.gardevo.eva.controllers.MapsController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbHeartbeat;
import com.gardevo.eva.database.model.DbRBAC;
import com.gardevo.eva.database.model.DbTimestamps;
import com.gardevo.eva.database.model.documents.DbDocumentFile;
import com.gardevo.eva.database.model.maps.DbFDDetailedMap;
import com.gardevo.eva.database.model.maps.DbFireDepartmentPlan;
import com.gardevo.eva.database.model.maps.DbRouteMap;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate;
import com.gardevo.eva.events.Event.AbortMapsDownload;
import com.gardevo.eva.events.Event.ConfirmHeartbeatMovementInBackground;
import com.gardevo.eva.events.Event.ContinueMapsDownload;
import com.gardevo.eva.events.Event.GCMRegisteredSuccess;
import com.gardevo.eva.events.Event.GCMRegisteredUnsuccess;
import com.gardevo.eva.events.Event.HeartbeatBlinking;
import com.gardevo.eva.events.Event.HeartbeatSOSCreated;
import com.gardevo.eva.events.Event.LogoutCompleted;
import com.gardevo.eva.events.Event.LogoutFail;
import com.gardevo.eva.events.Event.NetworkConnectivityChanged;
import com.gardevo.eva.events.Event.NetworkSyncOutgoingAlarmsPending;
import com.gardevo.eva.events.Event.NetworkSyncStatusMessageTransport;
import com.gardevo.eva.events.Event.NfcIntentDetected;
import com.gardevo.eva.events.Event.RequestLogout;
import com.gardevo.eva.events.Event.ShowNotificationPopUp;
import com.gardevo.eva.events.Event.ShowToast;
import com.gardevo.eva.events.Event.StartNewSOSAlarm;
import com.gardevo.eva.events.Event.UploadAttachmentDone;
import com.gardevo.eva.fragments.NotificationDialogFragment_;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.model.SaveRelatedObjects;
import com.gardevo.eva.network.events.NetEvents.RequestLogin;
import com.gardevo.eva.network.model.request.NetAlarmCreate;
import com.gardevo.eva.network.model.response.alarm.NetAlarmCoordinates;
import com.gardevo.eva.network.model.response.heartbeat.NetHeartbeatObject;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.nfc.AES;
import com.gardevo.eva.service.worker.HeartbeatTimerWorker;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;
import com.gardevo.eva.utils.NetworkConnectivityHelper;
import com.gardevo.eva.utils.files.FileUtils;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.radaee.pdf.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;

/**
 * Base class for all Activities that require a User session (i.e. logged in).
 */
public abstract class SessionAwareBaseActivity extends NFCActivity implements NFCActivity.NfcCallbacks {

    /**
     * Used as the log tag, as the wake lock tag and as the source tag passed to
     * SyncAdapter.forceSync.
     */
    public final String TAG = SessionAwareBaseActivity.class.getSimpleName();

    // ids for AsyncTaskLoaders
    public final int LOAD_SAVE_ALARM = 0x221;

    /**
     * Both loader ids are passed to restartLoader and destroyLoader. They must differ, or saving
     * an alarm and uploading an attachment would replace each other's loader.
     */
    public final int LOADER_ID_UPLOAD_ATTACHMENT = 0x1DD;

    public boolean appVersionUpdateShowing = false;
    /**
     * True between onStart and onStop. It decides whether dialogs are shown and whether
     * connectivity changes pause or resume map downloads.
     */
    public boolean isActivityRunning;
    /**
     * True between onResume and onPause. ShowNotificationPopUp shows its dialog at once only while
     * this is set.
     */
    public boolean isVisible = false;

    /**
     * Shared by the GCM success alert, the logout-failure alert, the please-wait dialog and the
     * RFID result dialog. Each new dialog overwrites the reference, so onDestroy can only dismiss
     * the latest one.
     */
    public AlertDialog mAlertDialog;
    /**
     * Holds the three-button logout dialog built in onLogoutClick. Each button clears it after
     * dismissing.
     */
    public Dialog mDialog;
    /**
     * Set by the RequestLogout handler. It is dismissed in onStop, in LogoutCompleted with
     * relogin, in LogoutFail and in onDestroy. DeleteMapsAsyncTask has its own field of the same
     * name, which shadows this one inside the task.
     */
    public MyProgressDialog progressDialog;
    /**
     * Created in onCreate and destroyed in onDestroy. The download handlers check it for null
     * before use.
     */
    public MapsController mapsController;

    // true if this client handles RFID tags itself; detected tags are then only forwarded as events
    public boolean isRFIDClient = false;

    // This value signals if its allowed to run the loader started by SessionAwareBaseActivity#addCustomAlarmAttachment .
    public boolean canRun = false;

    /**
     * Marks the activity as running and schedules the FOREGROUND sync level on a new thread, so
     * onStart returns without waiting for the scheduling call.
     */
    @Override
    public void onStart() {
        super.onStart();
        isActivityRunning = true;

        // schedule the foreground sync off the main thread
        Thread th = new Thread(() -> {
            // Any Throwable from scheduling is caught and logged, so a failure cannot end the app
            // through an uncaught exception on this thread.
            try {
                SyncAdapter.scheduleSyncLevel(SessionAwareBaseActivity.this, SyncAdapter.SyncLevel.FOREGROUND);
            } catch (Throwable th1) {
                LogWrapper.e(TAG, "scheduleSyncLevel (threaded)", th1);
            }
        });
        th.start();
    }

    /**
     * Undoes onStart: it clears isActivityRunning and unschedules the FOREGROUND sync level.
     * Unlike scheduling, this call runs on the main thread.
     */
    @Override
    public void onStop() {
        super.onStop();
        isActivityRunning = false;

        SyncAdapter.unScheduleSyncLevel(SessionAwareBaseActivity.this, SyncAdapter.SyncLevel.FOREGROUND);
        // A progress dialog still showing when the activity stops is closed here. A later
        // LogoutFail then finds nothing showing and shows no error alert.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * MapsController is built with this activity. setNfcCallbacks registers this class, so tag
     * scans reach onNfcIntentDetected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapsController = new MapsController(this);
        setNfcCallbacks(this);
    }


    @Override
    public void onResume() {
        super.onResume();

        isVisible = true;

        // The check runs only when a connection object exists and has no session. If
        // getConnection() returns null, the activity resumes normally. Otherwise a login request
        // is posted and this activity finishes.
        if (EVApplication.mInstance.getConnection() != null &&
                EVApplication.mInstance.getConnection().getSession() == null) {
            mEventBus.post(new NetEvents.RequestLogin());
            finish();
            // Returning here skips activityResumed, so the accountant is not told that a finishing
            // activity resumed.
            return;
        }

        // Paired with activityPaused in onPause.
        EVApplication.mInstance.getActivityAccountant().activityResumed(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
        EVApplication.mInstance.getActivityAccountant().activityPaused(this);
    }

    /* Help Methods */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.LogoutCompleted event) {
        // Without relogin, onFinishRequired takes over and nothing else happens here. With
        // relogin, only the progress dialog shown for RequestLogout is closed.
        if (!event.relogin) {
            onFinishRequired();
            return;
        }
        try {
            // The subscriber already runs on the main thread, so runOnUiThread runs the block at
            // once. It is guarded by isActivityRunning, so a stopped activity leaves the dialog
            // alone; onStop has already closed it anyway.
            if (isActivityRunning) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Throwable th) {
                            LogWrapper.e(TAG, "showDialog", th);
                        }
                    }
                });
            }
        } catch (Throwable th) {
            LogWrapper.e(TAG, "showDialog", th);
        }
    }

    // ---- region Event Bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.GCMRegisteredUnsuccess event) {
        // Any earlier failure alert is closed first, so at most one is showing. If even logging
        // that close fails, the method returns without building a new alert.
        try {
            if (unsuccessAlert != null && unsuccessAlert.isShowing()) {
                unsuccessAlert.dismiss();
                unsuccessAlert = null;
            }
        } catch (Throwable ignored) {
            try {
                LogWrapper.e(TAG, "showDialog", ignored);
            } catch (Throwable th) {
                LogWrapper.e(TAG, "showDialog", th);
                return;
            }
        }
        try {
            // The alert is kept in unsuccessAlert. Both the OK button and cancelling clear the
            // field, so the next event does not dismiss a stale dialog.
            unsuccessAlert = new AlertDialog.Builder(SessionAwareBaseActivity.this)
                    .setMessage(R.string.gcm_device_not_supported)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (unsuccessAlert != null) {
                                unsuccessAlert.dismiss();
                                unsuccessAlert = null;
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            unsuccessAlert = null;
                        }
                    })
                    .show();
        } catch (Throwable th) {
            LogWrapper.e(TAG, "showDialog", th);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.GCMRegisteredSuccess event) {
        try {
            // A success event also closes a failure alert still on screen from an earlier failure
            // event, then shows the success message in mAlertDialog.
            if (unsuccessAlert != null && unsuccessAlert.isShowing()) {
                unsuccessAlert.dismiss();
                unsuccessAlert = null;
            }
        } catch (Throwable ignored) {
            try {
                LogWrapper.e(TAG, "showDialog", ignored);
            } catch (Throwable th) {
                LogWrapper.e(TAG, "showDialog", th);
                return;
            }
        }
        try {
            mAlertDialog = new AlertDialog.Builder(SessionAwareBaseActivity.this)
                    .setMessage(R.string.gcm_device_supported)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                            }
                        }
                    })
                    .show();
        } catch (Throwable th) {
            LogWrapper.e(TAG, "showDialog", th);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.LogoutFail event) {
        try {
            // The failure alert appears only while the logout progress dialog is still showing. If
            // onStop or onDestroy already closed it, the failure is not reported to the user.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(SessionAwareBaseActivity.this);
                        mAlertDialog = builder.setMessage(R.string.logout_request_failed).setPositiveButton
                                (android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mAlertDialog != null) {
                                            mAlertDialog.dismiss();
                                            mAlertDialog = null;
                                        }
                                    }
                                }).show();
                    }
                }
            });
        } catch (Throwable th) {
            LogWrapper.e(TAG, "showDialog", th);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.ShowToast event) {

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The text and duration come from the event unchanged, so the poster chooses
                    // the Toast length constant.
                    Toast.makeText(SessionAwareBaseActivity.this, event.toast, event.toastLength).show();
                }
            });
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Logs out the current User. Outside of demo mode the maps are deleted, either directly
     * or after asking the user in a dialog.
     */
    public void onLogoutClick(boolean skipWarning) {
        // In demo mode no confirmation dialog is built. The map download is aborted and the rest
        // of the logout follows without asking the user.
        if (EVApplication.mInstance.isDemo()) {
            mEventBus.post(new Event.AbortMapsDownload(DownloadProgressController.DownloadStatus.ABORT));
            final boolean mapsExits = new File(EVAUtils.getMapsFolderPath()).exists();
            if (mapsExits && !EVApplication.mInstance.isDemo()) {
                new DeleteMapsAsyncTask().execute();
            } else {
                mEventBus.post(new Event.RequestLogout());
            }
        } else {

            // With skipWarning the maps are deleted without asking, exactly as if the user pressed
            // Yes.
            if (skipWarning) {

                deleteMaps();
                return;
            }

            try {
                // The dialog cannot be cancelled by back or outside touch, so the user must pick
                // one of three buttons. Cancel stays logged in, Yes deletes maps and then logs
                // out, and No logs out keeping the maps.
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_log_out, null);
                mDialog = new Dialog(this, R.style.Dialog_No_Border);
                mDialog.setContentView(view);
                mDialog.setCancelable(false);

                mDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                    }
                });


                // deleteMaps runs before the dialog is dismissed. The logout itself is posted
                // later by deleteMaps or by the delete task.
                mDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteMaps();

                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                    }
                });


                // No posts RequestLogout directly. Map files, download preferences and database
                // flags stay as they are.
                mDialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        mEventBus.post(new Event.RequestLogout());
                    }
                });


                // Errors while inflating or showing the dialog are only logged. The user then
                // stays logged in.
                mDialog.show();
            } catch (Throwable th) {
                LogWrapper.e(TAG, "showDialog", th);
            }
        }//else-end
    }

    /**
     * The running download is aborted before the folder is checked, so no download keeps writing
     * while files are removed. If the folder exists and this is not demo mode, the delete task
     * posts RequestLogout when done. Otherwise it is posted here, so each call leads to exactly
     * one RequestLogout.
     */
    public final void deleteMaps() {
        mEventBus.post(new Event.AbortMapsDownload(DownloadProgressController.DownloadStatus.ABORT));
        // delete maps on logout..
        final boolean mapsExits = new File(EVAUtils.getMapsFolderPath()).exists();
        if (mapsExits && !EVApplication.mInstance.isDemo()) {
            new DeleteMapsAsyncTask().execute();
        } else {
            mEventBus.post(new Event.RequestLogout());
        }
    }


    /**
     * AsyncTask for delete all maps and reset mapDB.
     */
    public class DeleteMapsAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Separate from the activity's progressDialog. Inside the task the name refers to this
         * field, so onPostExecute dismisses only the dialog this task showed.
         */
        public MyProgressDialog progressDialog;

        /**
         * Private, so only the enclosing activity, for example deleteMaps, creates and runs the
         * task.
         */
        private DeleteMapsAsyncTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // show ProgressDialog
            try {
                // Shown on the main thread before doInBackground starts. A failure to build or
                // show it is only logged, and the deletion still runs.
                progressDialog = new MyProgressDialog(mContext).getDialog();
                progressDialog.show();
            } catch (Throwable th) {
                LogWrapper.e(TAG, "showDialog", th);
            }
        }

        @Override
        public Boolean doInBackground(Void... voids) {

            // The steps run in order: preference keys, files, database flags, timestamps, then the
            // download flag. A Throwable at any step skips the rest and returns false. Steps
            // already done stay done.
            try {
                // reset SharePreferences
                SharedPreferences prefs = EVApplication.mInstance.getDownloadPrefs();
                // Keys are the location id followed by a suffix. Location id "17" gives
                // "17detailed_maps" and "17route_maps", so only the current location's entries are
                // removed.
                prefs.edit().remove(EVApplication.mInstance.getLocationId() + "detailed_maps").apply();
                prefs.edit().remove(EVApplication.mInstance.getLocationId() + "route_maps").apply();

                // delete maps
                deleteAllMaps(new File(EVAUtils.getMapsFolderPath()));

                // reset database
                final EVADatabaseHelper helper = EVApplication.mInstance.getDatabaseHelper();

                // reset dbRouteMap
                UpdateBuilder<DbRouteMap, ?> updateBuilderDbRouteMap = helper.getDao(DbRouteMap.class).updateBuilder();
                // An ORMLite UpdateBuilder without a where clause updates every row. All route
                // maps, and in the next blocks all plans, detailed maps and documents, are marked
                // as not downloaded.
                updateBuilderDbRouteMap.updateColumnValue("is_downloaded", false);
                updateBuilderDbRouteMap.update();

                // reset dbfireDepartmentPlan
                UpdateBuilder<DbFireDepartmentPlan, ?> updateBuilderDbFireDepartmentPlan = helper.getDao(DbFireDepartmentPlan.class).updateBuilder();
                updateBuilderDbFireDepartmentPlan.updateColumnValue("is_downloaded", false);
                updateBuilderDbFireDepartmentPlan.update();

                // reset dbFDDetailedMap
                UpdateBuilder<DbFDDetailedMap, ?> updateBuilderDbFDDetailedMap = helper.getDao(DbFDDetailedMap.class).updateBuilder();
                updateBuilderDbFDDetailedMap.updateColumnValue("is_downloaded", false);
                updateBuilderDbFDDetailedMap.update();

                // reset dbDocument
                UpdateBuilder<DbDocumentFile, ?> updateBuilderDbDocument
                        = helper.getDao(DbDocumentFile.class).updateBuilder();
                updateBuilderDbDocument.updateColumnValue("is_downloaded", false);
                updateBuilderDbDocument.update();

                // reset dbTimestamps
                UpdateBuilder<DbTimestamps, ?> updateBuilderDbTimestamps = helper.getDao(DbTimestamps.class).updateBuilder();
                // new Date(0) is the epoch. The four timestamp columns on every DbTimestamps row
                // go back to a value older than any real time stamp.
                updateBuilderDbTimestamps.updateColumnValue("fd_detailed_map", new Date(0));
                updateBuilderDbTimestamps.updateColumnValue("fire_department_plan", new Date(0));
                updateBuilderDbTimestamps.updateColumnValue("route_map", new Date(0));
                updateBuilderDbTimestamps.updateColumnValue("document", new Date(0));
                updateBuilderDbTimestamps.update();

                // reset maps
                EVApplication.mInstance.markDownloadForLater(false);
                // true is returned only when every step above finished without throwing.
                return true;
            } catch (Throwable th) {
                LogWrapper.e(TAG, "delete maps", th);
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // dismiss ProgressDialog
            try {
                // The dialog is dismissed and cleared first, then the toast reports success or
                // failure.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            // show Toast
            Toast.makeText(mContext, success ? R.string.delete_maps_success : R.string.delete_maps_not_success, Toast.LENGTH_SHORT).show();

            // logout
            mEventBus.post(new Event.RequestLogout());
        }
    }

    /**
     * Deletes the given file or folder including all its children; each file is renamed before it is deleted.
     */
    public final void deleteAllMaps(File mapsFolder) {
        // Deletion is post-order: every child is handled before its parent, because File.delete
        // does not remove a directory that still has entries. For maps/a/b.png, b.png goes first,
        // then a, then maps.
        if (mapsFolder.isDirectory()) {
            for (File child : mapsFolder.listFiles()) {
                deleteAllMaps(child);
            }
        }

        // rename the file before deleting it
        File mapFileRename = new File(mapsFolder.getAbsolutePath() + EVAUtils.getCurrentTime());
        // Each entry is renamed to its own absolute path with the current time appended, such as
        // ".../maps" plus the time string. The renamed path is then deleted.
        mapsFolder.renameTo(mapFileRename);
        mapFileRename.delete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each dialog is closed in its own try block, so a failure on one does not skip the
        // others. Fields are cleared only when their dialog was showing.
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        } catch (Throwable th) {
            LogWrapper.e(TAG, "dismiss", th);
        }

        try {
            if (mAlertDialog != null) {
                if (mAlertDialog.isShowing()) {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
            }
        } catch (Throwable th) {
            LogWrapper.e(TAG, "dismiss", th);
        }

        try {
            if (mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
        } catch (Throwable th) {
            LogWrapper.e(TAG, "dismiss", th);
        }

        try {
            if (unsuccessAlert != null) {
                if (unsuccessAlert.isShowing()) {
                    unsuccessAlert.dismiss();
                    unsuccessAlert = null;
                }
            }
        } catch (Throwable th) {
            LogWrapper.e(TAG, "dismiss", th);
        }

        try {
            // The controller is created in onCreate. The null check covers a destroy before that
            // assignment.
            if (mapsController != null)
                mapsController.destroy();
        } catch (Throwable th) {
            LogWrapper.e(TAG, "dismiss", th);
        }

        // Global.RemoveTmp runs on a single-thread executor off the main thread. Calling shutdown
        // right after submit lets the submitted task finish and then ends the thread, so no
        // executor is left running.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(() -> {
            try {
                Global.RemoveTmp();
            } catch (Throwable throwable) {
                LogWrapper.e(TAG, "Global.RemoveTmp()", throwable);
            }
        });
        executorService.shutdown();


    }

    /**
     * Subscribing to this event lets us know if the mobile device lost its connection with server while it was downloading the maps.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.NetworkConnectivityChanged event) {
        // Nothing happens unless the activity is running. Losing the network pauses a running map
        // download with PAUSE_AUTO.
        LogWrapper.d(TAG, "Network connectivity change to: " + (event.isConnected ? "connected" : "disconnected"));

        // abort download maps
        if (!event.isConnected &&
                isActivityRunning) {
            // if network is not available
            final MapsController.MapsDownloadManagerAsyncTask tmpDownloadMapAsyncTaskLoader = EVApplication.mInstance.getAsyncMapsTask();
            if (tmpDownloadMapAsyncTaskLoader != null) {
                tmpDownloadMapAsyncTaskLoader.stopDownload(DownloadProgressController.DownloadStatus.PAUSE_AUTO);
            }
        } else if (event.isConnected && isActivityRunning)
            if (NetworkConnectivityHelper.isWifiConnectedWithInternet(this)) {
                // only if wifi is used, downloads should start
                DownloadProgressController mapsDownload = EVApplication.mInstance.getDownloadProgress();
                if (mapsDownload != null && mapsDownload.status == DownloadProgressController.DownloadStatus.PAUSE_AUTO) {
                    mapsController.startDownloadAsyncTaskLoader();
                }
            }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.AbortMapsDownload event) {
        // Forwards the status carried by the event, for example ABORT from deleteMaps, to the
        // controller.
        if (mapsController != null) {
            mapsController.abortMapsDownload(event.status);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.ContinueMapsDownload event) {
        // Resumes or starts the map download through the controller when the event asks to
        // continue.
        if (mapsController != null) {
            mapsController.startDownloadAsyncTaskLoader();
        }
    }
    // ---- region End Event Bus

    // ----- RFID feature implementation
    public AlertDialog unsuccessAlert;

    /*
    * Converts the request parameter in a {@link DbAlarmCreate} and saves the alarm in the database and then triggers the sync.
    * If the alarm was not created from a heartbeat, the user is informed about the success.
    * */
    public void doAlarmCreate(final NetAlarmCreate netAlarmCreate, final boolean withEnabledGPS) {

        // vibrate phone as feedback
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A 250 ms vibration confirms the request at once, before any saving starts.
        if (vibrator != null) {
            try {
                vibrator.vibrate(250);
            } catch (Throwable th1) {
                LogWrapper.e(TAG, "vibrate", th1);
            }
        }

        // show please wait dialog
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SessionAwareBaseActivity.this);
        alertBuilder.setMessage(R.string.please_wait);
        // The dialog is created on every call. The local waitDialog keeps hold of it, because
        // mAlertDialog may be replaced, for example by informUserAboutRFIDAlarm, before the loader
        // finishes.
        mAlertDialog = alertBuilder.create();
        final AlertDialog waitDialog = mAlertDialog;

        try {
            // The dialog is shown only while the activity runs, but it is always created, so the
            // later cancel call is harmless either way.
            if (isActivityRunning) {
                mAlertDialog.show();
            }
        } catch (Throwable th) {
            LogWrapper.e(TAG, "showDialog", th);
        }

        // run AsyncTaskLoader
        LoaderManager.getInstance(SessionAwareBaseActivity.this).restartLoader(LOAD_SAVE_ALARM, null, new LoaderManager.LoaderCallbacks<DbAlarmCreate>() {

            // restartLoader with LOAD_SAVE_ALARM drops any earlier save-alarm loader, so a second
            // call before the first finishes replaces it. The callbacks capture netAlarmCreate and
            // withEnabledGPS.
            @Override
            public Loader<DbAlarmCreate> onCreateLoader(int id, Bundle args) {
                return new AsyncTaskLoader<DbAlarmCreate>(SessionAwareBaseActivity.this) {
                    @Override
                    public void onStartLoading() {
                        super.onStartLoading();
                        // The loader keeps no cached result, so forceLoad starts loadInBackground
                        // as soon as loading starts.
                        forceLoad();
                    }

                    @Override
                    public DbAlarmCreate loadInBackground() {
                        try {
                            final EVADatabaseHelper helper = EVApplication.mInstance.getDatabaseHelper();
                            final EVABaseDaoImpl<DbAlarmCreate, String> dbAlarmCreateDao = (EVABaseDaoImpl<DbAlarmCreate, String>) helper.getDao(DbAlarmCreate.class);
                            final ModelConverter converter = ModelConverter.getNotLocalizableInstance();

                            // Only SOS types get coordinates and an ESPA detector. When
                            // withEnabledGPS is false, location listening is started here and the
                            // thread sleeps before reading coordinates.
                            if (DbAlarmType.isSos(netAlarmCreate.alarmTypeId)) {
                                try {

                                    if (!withEnabledGPS) {
                                        EVApplication.mInstance.startLocationListening();
                                        // give GPS signal 3 seconds to start retrieving data
                                        Thread.sleep(3000);
                                    }

                                    final NetAlarmCoordinates coordinates = EVApplication.mInstance.getLastCoordinates();

                                    // Coordinates are used only when present and when neither
                                    // latitude nor longitude is exactly zero. A fix of (0, 8.5) is
                                    // dropped and the alarm is saved without coordinates.
                                    if (coordinates != null &&
                                            coordinates.latitude != 0 &&
                                            coordinates.longitude != 0) {
                                        netAlarmCreate.coordinates = coordinates;
                                    }

                                    final String espaDetector = EVApplication.mInstance.getWifiID();
                                    // set espa detector if it is available
                                    if (!TextUtils.isEmpty(espaDetector)) {
                                        netAlarmCreate.setESPADetectorId(espaDetector);
                                    }
                                } catch (Throwable th) {
                                    // Failures while adding location data are only logged. The
                                    // alarm is still converted and saved below.
                                    LogWrapper.e(TAG, "create SOS background", th);
                                }
                            }
                            // Location listening stops for every alarm type, including listening
                            // started earlier by onNfcIntentDetected.
                            EVApplication.mInstance.stopLocationListening();

                            final DbAlarmCreate alarmCreate = converter.fromNetworkObject(netAlarmCreate);
                            // createIfNotExists leaves an existing row with the same id unchanged.
                            // Related objects are then saved with the same helper and converter.
                            dbAlarmCreateDao.createIfNotExists(alarmCreate);
                            SaveRelatedObjects.saveDbAlarmCreateRelatedObjects(alarmCreate, netAlarmCreate, helper, converter);

                            // The saved object reaches onLoadFinished. On any Throwable the
                            // activity is finished and null is delivered instead.
                            return alarmCreate;
                        } catch (Throwable th) {
                            LogWrapper.e(TAG, "doAlarmCreate", th);
                            // on error finish the activity
                            finish();
                        }
                        return null;
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<DbAlarmCreate> loader, DbAlarmCreate alarmCreate) {
                // destroy Loader
                LoaderManager.getInstance(SessionAwareBaseActivity.this).destroyLoader(LOAD_SAVE_ALARM);

                // Cancels the please-wait dialog from this call, even if mAlertDialog now refers
                // to another dialog.
                waitDialog.cancel();

                // start new Sync
                if (alarmCreate != null) {
                    // Posted sticky, so a subscriber that registers later still receives the
                    // pending outgoing-alarm status.
                    mEventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncOutgoingAlarmsPending("")));
                    // Starts a sync at once with reason "CREATE_ALARM", so the saved alarm is sent
                    // without waiting for the scheduled foreground sync.
                    SyncAdapter.forceSync(SessionAwareBaseActivity.this, "CREATE_ALARM", TAG);

                    setResult(RESULT_OK);
                    // With GPS already on, the alarm counts as a heartbeat SOS. Open heartbeat
                    // alarms are closed, fall detection is turned off and the heartbeat
                    // notification is removed. Otherwise the user sees the 433 success dialog.
                    if (withEnabledGPS) {
                        mEventBus.post(new Event.HeartbeatSOSCreated());
                        // set heartbeat sensor timer disable after SOS is created
                        EVApplication.mInstance.closeAllOpenHeartbeatAlarms();
                        EVApplication.mInstance.setFallDetectionUsage(false);
                        EVApplication.mInstance.dismissHeartbeatNotification();
                    } else {
                        // when the alarm was not created from a heartbeat we inform the user
                        informUserAboutRFIDAlarm(433);
                    }
                } else {
                    // A null result means saving failed. The caller receives RESULT_CANCELED.
                    setResult(RESULT_CANCELED);
                }
            }

            @Override
            public void onLoaderReset(Loader<DbAlarmCreate> loader) {
            }
        });//
    }

    /**
     * Method will inform the user about the state of the current RFID scan process
     * <p>
     * status - status code which the user will be informed
     */
    public void informUserAboutRFIDAlarm(int status) {
        // Codes other than 411, 422 and 433 keep this default message and a 500 ms vibration. For
        // 433 the success text is shown and the phone vibrates for 100 ms. For 411 or 422 the
        // wrong-location text is shown with a 1000 ms vibration.
        String message = getString(R.string.unknown_date);
        long vibrationDuration = 500;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.notification_caution));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        switch (status) {
            // error wrong location or undecodable data
            case 411:
            case 422:
                message = getString(R.string.alarm_create_wrong_location);
                vibrationDuration = 1000;
                break;
            // success
            case 433:
                message = getString(R.string.alarm_create_rfid_success);
                vibrationDuration = 100;
                break;
        }
        builder.setMessage(message);

        try {
            // Neither the dialog nor the vibration happens while the activity is stopped. The
            // shown dialog replaces the reference in mAlertDialog.
            if (isActivityRunning) {
                mAlertDialog = builder.show();

                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(vibrationDuration);
                }
            }
        } catch (Throwable th) {
            LogWrapper.e(TAG, "showDialog", th);
        }
    }

    /**
     * RFID feature implementation.
     * This method tracks NFC intents (scans of RFID objects) and depending on the information provided it will create SOS or autoCreate Alarm
     *
     * @param nfcPayload the payload content for the NFC - the content CAN be encoded and encrypted per design of the system the user is working for
     * @param nfcTag     the NFC Tag object as defined by AndroidOS
     */
    @Override
    public void onNfcIntentDetected(String nfcPayload, Tag nfcTag) {
        // An RFID client gets only the tag as an event, and the payload is ignored. Without a
        // payload nothing happens.
        if (isRFIDClient) {
            mEventBus.post(new Event.NfcIntentDetected(nfcTag));
        } else if (nfcPayload != null) {

            // Both markers must be present; the begin marker has three leading dashes and the end
            // marker two. For "xx---BEGIN_EVALARM---ABC--END_EVALARM---yy" the substring starts at
            // the begin marker, the split keeps "---BEGIN_EVALARM---ABC", and the replace leaves
            // "ABC".
            if (nfcPayload.contains("---BEGIN_EVALARM---") && nfcPayload.contains("--END_EVALARM---")) {

                int b = nfcPayload.indexOf("---BEGIN_EVALARM---");
                int e = nfcPayload.length();
                nfcPayload = nfcPayload.substring(b, e);

                String[] tmpSplitEva = nfcPayload.split("--END_EVALARM---", 2);
                nfcPayload = tmpSplitEva[0].replace("---BEGIN_EVALARM---", "");

                // A null result from AES.decrypt is treated as undecodable data and reported with
                // status 422.
                final String data = AES.decrypt(nfcPayload);

                if (data != null) {
                    final Gson gson = EVApplication.mInstance.getGson();
                    try {
                        // The decrypted text must be a JSON object whose "alarm" field holds a
                        // string, which Gson then parses as a NetAlarmCreate.
                        final JSONObject object = new JSONObject(data);

                        final NetAlarmCreate alarmCreate = gson.fromJson(object.getString("alarm"), NetAlarmCreate.class);
                        if (alarmCreate != null) {
                            // A tag for another location is rejected with status 411, and no alarm
                            // is created.
                            final String locationID = alarmCreate.locationId;
                            // the location should be the same
                            if (locationID.equals(EVApplication.mInstance.getLocationId())) {

                                final EVADatabaseHelper helper = EVApplication.mInstance.getDatabaseHelper();
                                // Counts DbAlarmType rows with the tag's type id. Zero means the
                                // type is unknown on this device.
                                final long alarmTypeCount = helper.getDao(DbAlarmType.class)
                                        .queryBuilder().where()
                                        .eq("id", alarmCreate.alarmTypeId)
                                        .countOf();

                                // the alarm should be known...
                                if (alarmTypeCount != 0) {
                                    // Counts RBAC rows that grant create for this alarm type. Zero
                                    // means the user may not create it.
                                    final long rbacAlarmTypeCount = helper.getDao(DbRBAC.class)
                                            .queryBuilder()
                                            .where()
                                            .eq("create", true)
                                            .and()
                                            .eq("alarm_type", alarmCreate.alarmTypeId)
                                            .countOf();
                                    // and the user should have permission for that alarm type
                                    if (rbacAlarmTypeCount != 0) {
                                        // For automatic SOS creation, location listening starts
                                        // here, before doAlarmCreate. That method, called with
                                        // false, starts listening again and waits before reading
                                        // coordinates. Manual creation opens a create screen in
                                        // RFID mode instead.
                                        if (!alarmCreate.alarmManualCreate) { // the alarm creation should be automatic

                                            if (DbAlarmType.isSos(alarmCreate.alarmTypeId)) {
                                                EVApplication.mInstance.startLocationListening();
                                            }
                                            doAlarmCreate(alarmCreate, false);
                                        } else {
                                            //otherwise we will prompt for more info in AlarmCreateActivity or AlarmCreateSOSActivity
                                            createNewAlarm(alarmCreate);
                                        }
                                    } else {
                                        //     the user didn't have permission for the RFID tag Alarm Type
                                        final String message = getString(R.string.alarm_create_no_permission);
                                        // The message names the first two and last two characters
                                        // of the refused type id; for id "1234567890" these are
                                        // "12" and "90". This needs an id of at least two
                                        // characters. The alarm is then opened as the type id
                                        // "9000000000", the same id Event.StartNewSOSAlarm uses.
                                        alarmCreate.alarmMessage = String.format(message, alarmCreate.alarmTypeId.substring(0, 2), alarmCreate.alarmTypeId.substring(alarmCreate.alarmTypeId.length() - 2, alarmCreate.alarmTypeId.length()));
                                        alarmCreate.alarmTypeId = "9000000000"; // fall back to an SOS alarm
                                        createNewAlarm(alarmCreate);
                                    }
                                } else {
                                    //  what if the SOS/type is unknown
                                    final String message = getString(R.string.alarm_create_no_alarm_type);
                                    // Uses the same message formatting and SOS fallback as the
                                    // permission case, but with the unknown-type message.
                                    alarmCreate.alarmMessage = String.format(message, alarmCreate.alarmTypeId.substring(0, 2), alarmCreate.alarmTypeId.substring(alarmCreate.alarmTypeId.length() - 2, alarmCreate.alarmTypeId.length()));
                                    alarmCreate.alarmTypeId = "9000000000";
                                    createNewAlarm(alarmCreate);
                                }
                            } else {
                                //   inform user about error
                                informUserAboutRFIDAlarm(411);
                            }
                        }
                    } catch (JSONException ex) {
                        // JSON errors are only logged, and the user gets no dialog. Any other
                        // Throwable, including the database queries above, is logged under "SQL".
                        LogWrapper.e(TAG, "JSON", ex);
                    } catch (Throwable th) {
                        LogWrapper.e(TAG, "SQL", th);
                    }
                } else {
                    // error decoding data
                    informUserAboutRFIDAlarm(422);
                }
            }
        }
    }

    /**
     * Method will create a {@link NetAlarmCreate}'s activity
     */
    public void createNewAlarm(NetAlarmCreate alarmCreate) {
        // SOS type ids open AlarmCreateSOSActivity, and all others open AlarmCreateActivity.
        Class intendedClassName = AlarmCreateActivity.class;
        if (DbAlarmType.isSos(alarmCreate.alarmTypeId)) {
            intendedClassName = AlarmCreateSOSActivity.class;
        }
        final Intent i = new Intent(this, intendedClassName);
        final Bundle bundle = new Bundle();
        // The alarm is passed as a Serializable under NetAlarmCreate.TAG. isRFIDMode is always
        // true, even for StartNewSOSAlarm.
        bundle.putSerializable(NetAlarmCreate.TAG, alarmCreate);
        bundle.putBoolean("isRFIDMode", true);
        i.putExtras(bundle);
        startActivity(i);

        // Must follow startActivity to apply the slide animations to this transition.
        overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
    }
    // ---- END RFID feature implementation


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.RequestLogout event) {
        // This handler only shows the progress dialog. Any earlier progressDialog reference is
        // replaced without being dismissed. The dialog is closed later by LogoutCompleted with
        // relogin, LogoutFail, onStop or onDestroy.
        try {
            runOnUiThread(() -> {
                try {
                    progressDialog = new MyProgressDialog(mContext).getDialog();
                    progressDialog.show();
                } catch (Throwable th) {
                    LogWrapper.e(TAG, "showDialog", th);
                }
            });
        } catch (Throwable th) {
            LogWrapper.e(TAG, "showDialog", th);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.StartNewSOSAlarm event) {
        // Opens the SOS create screen with an alarm carrying only the type id "9000000000", the
        // same id the RFID fallback uses.
        createNewAlarm(new NetAlarmCreate("9000000000"));
    }


    /**
     * Handles the {@link Event.ConfirmHeartbeatMovementInBackground}.
     * On a background thread it makes the {@link WebServicesFactory#getWsTas()#confirmHeartbeatTimer} call.
     * If there was a response from the server, it means that the previously send heartbeat alarm was successfully closed.
     * After the heartbeat alarm was successfully cancelled, start the next alarm timer.
     */
    @SuppressLint("StaticFieldLeak")
    public void onEventMainThread(final Event.ConfirmHeartbeatMovementInBackground event) {

        PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock dims the screen on, wakes the device and keeps the screen on briefly after
        // release.
        final PowerManager.WakeLock cpuWakelock = pMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);

        try {
            // The 5000 ms timeout releases the lock by itself if the worker has not released it by
            // then.
            cpuWakelock.acquire(5000l);
        } catch (Throwable th) {
            LogWrapper.e(TAG, "cpuWakelock.acquire()", th);
        }


        // background thread to set movement confirmation and create next HB alarm
        final ExecutorService heartbeatExecutor = Executors.newSingleThreadExecutor();
        // The worker runs these steps in order. It starts location listening and waits. It sends
        // the confirmation with the last coordinates, then closes open heartbeat alarms, stops the
        // movement sensor and blinking, and stores the returned heartbeat. Finally it either
        // starts the next timer or restarts the movement sensor.
        heartbeatExecutor.execute(new Runnable() {
            @Override
            public void run() {

                DbHeartbeat requestHeartbeat = event.mHeartBeat;
                if (requestHeartbeat != null) {
                    EVApplication.mInstance.startLocationListening();
                    // give GPS signal 3 seconds to start retrieving data
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    DbHeartbeat heartbeat = null;
                    NetHeartbeatObject netHeartbeatObject = null;
                    try {

                        // When this call throws RetrofitError or NullPointerException, the closing
                        // steps below are skipped and both local results stay null.
                        netHeartbeatObject = WebServicesFactory.getInstance().getWsTas().confirmHeartbeatTimer(requestHeartbeat.id, EVApplication.mInstance.getLastCoordinatesObject());
                        // at this point heartbeat alarm was successfully confirmed. Close all open heartbeat alarms and stop the movement sensor

                        EVApplication.mInstance.closeAllOpenHeartbeatAlarms();
                        EVApplication.mInstance.stopMovementSensorService();
                        // as soon as movement was triggered stop blinking, too
                        EVApplication.mInstance.getEventBus().post(new Event.HeartbeatBlinking(false));

                        // The server's heartbeat replaces the request heartbeat and is saved under
                        // its id. If conversion throws, the earlier heartbeat is kept for the next
                        // timer.
                        if (netHeartbeatObject != null && netHeartbeatObject.heartbeat != null) {
                            try {

                                requestHeartbeat = ModelConverter.heartbeatFromNetworkObject(netHeartbeatObject.heartbeat);
                                EVApplication.mInstance.getDatabaseHelper().createOrUpdateEntityForId(DbHeartbeat.class, requestHeartbeat);
                            } catch (Throwable th1) {
                                LogWrapper.e(TAG, "convert Heratbeat model", th1);
                            }
                        }
                        heartbeat = requestHeartbeat;
                    } catch (RetrofitError e) {
                        LogWrapper.e(TAG, "RetrofitError", e);
                    } catch (NullPointerException e) {
                        LogWrapper.e(TAG, "sendAlarmParticipation", e);
                    }


                    // A new timer starts only when the server returned a response. Otherwise, for
                    // example after a RetrofitError, the movement sensor service is started again.
                    if (netHeartbeatObject != null && heartbeat != null) {
                        HeartbeatTimerWorker.stopPlaySound();
                        EVApplication.mInstance.startNewHeartbeatTimer(heartbeat);
                    } else {
                        EVApplication.mInstance.startMovementSensorService();
                    }

                    if (cpuWakelock != null)
                        cpuWakelock.release();

                }

            }
        });
        // shutdown right after execute still lets the task run, and the thread then ends.
        heartbeatExecutor.shutdown();


    }
    // -- END   Other FeatureImplementation

    // ---- region Notification dialog
    public void reloadNotificationDialog() {
        // Delegates to showNotificationDialog, which rebuilds the dialog from the last stored
        // push.
        showNotificationDialog();
    }

    public final void showNotificationDialog() {
        // Shows nothing unless a push is stored and the activity is not finishing. The dialog
        // lives on the application, so any activity closes the previous one first and at most one
        // stays open.
        if (EVApplication.mInstance.mLastPush != null && !isFinishing()) {
            if (EVApplication.mInstance.notificationDialog != null) {
                try {
                    // dismissAllowingStateLoss also works after the owning activity saved its
                    // state, where a plain dismiss would throw.
                    EVApplication.mInstance.notificationDialog.dismissAllowingStateLoss();
                } catch (Throwable th) {
                    LogWrapper.e(TAG, "dismissNotificationDialog", th);
                }
            }

            try {
                EVApplication.mInstance.notificationDialog = NotificationDialogFragment_.builder().build();
                EVApplication.mInstance.notificationDialog.setPushData(EVApplication.mInstance.mLastPush);
                EVApplication.mInstance.notificationDialog.show(getSupportFragmentManager(), "push");
            } catch (Throwable th) {
                LogWrapper.e(TAG, "showDialog", th);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.ShowNotificationPopUp event) {
        // The push is stored even when the activity is hidden, so a later showNotificationDialog
        // call can still show it.
        EVApplication.mInstance.mLastPush = event.push;

        if (isVisible) {
            showNotificationDialog();
        }
    }

    public boolean isVisible() {
        return isVisible;
    }
    // ---- END region Notification dialog


    /**
     * Add custom / manual attachments on a created alarm.
     *
     * @param alarmId      The Alarm Id that the attachment will be added to.
     * @param fileUri      The uri of the attachment
     * @param fileName     The path of the attachment file
     * @param sendExternal whether the attachment is sent to the external attachment endpoint
     */
    public void addCustomAlarmAttachment(final String alarmId, final Uri fileUri, final String fileName, final boolean sendExternal) {

        // canRun is set before restartLoader, and loadInBackground clears it. When the loader
        // starts again, for example on a later activity start, without a new call, onStartLoading
        // skips forceLoad and the upload is not repeated.
        canRun = true;
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_UPLOAD_ATTACHMENT, null, new LoaderManager.LoaderCallbacks<Boolean>() {

            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                return new AsyncTaskLoader<Boolean>(SessionAwareBaseActivity.this) {
                    @Override
                    public void onStartLoading() {
                        super.onStartLoading();
                        if (canRun) {
                            forceLoad();
                        }
                    }

                    @Override
                    public Boolean loadInBackground() {
                        canRun = false;
                        MultipartTypedOutput output = new MultipartTypedOutput();
                        // The MIME type comes from the URI. Only types starting with "image" go
                        // through rotation and resizing; other files are uploaded as they are.
                        String mimeType = FileUtils.getMimeType(SessionAwareBaseActivity.this, fileUri);
                        String newFile = fileName;
                        if (mimeType.startsWith("image"))
                            try {
                                Bitmap picture;

                                // Get rotated orginal image
                                if ((picture = rotateBitmapOrientation(newFile)) == null) {
                                    picture = BitmapFactory.decodeFile(newFile);
                                }
                                // ratio of resizing
                                if (picture != null) {
                                    int maxWidth = 800;
                                    int maxHeight = 800;

                                    // The ratio fits the image into 800x800. For 1600x1200 it is
                                    // min(0.5, 0.667) = 0.5, giving 800x600. Images within 800 on
                                    // both sides give a ratio of at least 1, and the original file
                                    // is then uploaded unchanged.
                                    float ratio = Math.min(
                                            (float) maxWidth / picture.getWidth(),
                                            (float) maxHeight / picture.getHeight());

                                    if (ratio < 1) {

                                        // new sizes
                                        int newWidth = Math.round(ratio * picture.getWidth());
                                        int newHeight = Math.round(ratio * picture.getHeight());

                                        // new bitmap
                                        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(picture, newWidth, newHeight, false);
                                        // The last path segment is kept as the name.
                                        // "/sdcard/DCIM/img.jpg" becomes the app's files directory
                                        // plus "/img.jpg", written as JPEG at quality 80 whatever
                                        // the source format.
                                        final String newfileName = newFile.split("/")[newFile.split("/").length - 1];
                                        newFile = getFilesDir().getAbsolutePath() + "/" + newfileName;
                                        File f = new File(newFile);

                                        FileOutputStream fOut;
                                        fOut = new FileOutputStream(f);
                                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                                        fOut.flush();
                                        fOut.close();
                                        picture.recycle();
                                        scaledBitmap.recycle();
                                    }
                                }
                            } catch (Throwable th) {
                                LogWrapper.e(TAG, "resize image", th);
                            }

                        // The part name is the MIME type, and the file's type is read again from
                        // the URI. newFile is either the original path or the scaled copy.
                        output.addPart(mimeType
                                , new TypedFile(FileUtils.getMimeType(SessionAwareBaseActivity.this, fileUri), new File(newFile)));
                        try {
                            // sendExternal chooses the endpoint. Errors are only logged, so
                            // onLoadFinished and UploadAttachmentDone still follow a failed
                            // upload.
                            if (sendExternal) {
                                WebServicesFactory.getInstance().getWsTas().addExternalCustomAttachment(alarmId, output);
                            } else {
                                WebServicesFactory.getInstance().getWsTas().addCustomAttachment(alarmId, output);
                            }
                        } catch (Throwable th) {
                            LogWrapper.e(TAG, "attachmentAPICall", th);
                        }
                        // Only a scaled copy written above is removed. The file passed in as
                        // fileName is never deleted.
                        if (!newFile.equals(fileName)) {
                            // means the file was tried to be normalized and thus a new one was created and written to local disk so we have to clean up after ourselves
                            new File(newFile).delete();
                            new File(newFile).deleteOnExit();
                        }
                        // The loader always returns null, and onLoadFinished ignores the value.
                        return null;
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean ignore) {
                // Subscribers learn that the upload finished. The sync is started 3000 ms later
                // through a Handler on the main thread, where onLoadFinished runs.
                mEventBus.post(new Event.UploadAttachmentDone());

                // force sync after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SyncAdapter.forceSync(SessionAwareBaseActivity.this, "LoadAttachment", TAG);
                        } catch (Throwable th) {
                            LogWrapper.e(TAG, "postDelay", th);
                        }
                    }
                }, 3000);
                // The loader is destroyed after finishing, so it is not restarted with the same
                // captured arguments.
                LoaderManager.getInstance(SessionAwareBaseActivity.this).destroyLoader(LOADER_ID_UPLOAD_ATTACHMENT);
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
                // A reset only logs, so there is nothing to release.
                LogWrapper.e(TAG,"onLoaderReset");
            }
        });
    }

    /**
     * Rotating Bitmap orientation by image afterPath
     *
     * @param imageFilePath path to the original image
     * @return the bitmap rotated according to its EXIF orientation, or null if the EXIF data could not be read
     */
    public static Bitmap rotateBitmapOrientation(final String imageFilePath) {
        Bitmap bitmap = null;
        // Create and configure BitmapFactory
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The bounds-only decode fills outWidth and outHeight without allocating pixels. Those
        // sizes are later used as the crop size, and the second decode loads the full image.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFilePath, bounds);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        bitmap = BitmapFactory.decodeFile(imageFilePath, opts);

        // Read EXIF Data
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imageFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String orientString = null;
        if (exif != null) {
            orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        }
        // A missing orientation tag counts as ORIENTATION_NORMAL. Only the three rotation values
        // set an angle; any other value, such as a flip, leaves 0.
        int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

        // Rotate Bitmap
        int rotationAngle = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

        // Return result
        if (exif != null) {
            // The matrix rotates around the image centre, and createBitmap applies it to the full
            // image, so a 4000x3000 photo tagged ROTATE_90 comes back as 3000x4000. A new bitmap
            // is made whenever EXIF opened, even at angle 0. Null is returned only when EXIF could
            // not be opened.
            Matrix matrix = new Matrix();
            matrix.setRotate(rotationAngle, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bounds.outWidth,
                    bounds.outHeight,
                    matrix,
                    true
            );
            return bitmap;
        }

        return null;
    }

}
