/*
 * Shows a missed-person alarm notification and offers two answers: the person reports themselves
 * safe, or raises an SOS. On creation it resolves the push from the intent, closes on a missing
 * push, registers the SOS result launcher and marks the push processed on a background thread. The
 * "no_fine" button opens a confirmation dialog whose positive answer runs a self-evacuation
 * loader. The "yes_danger" button opens AlarmCreateSOSActivity for a result. A successful loader
 * result, an OK result from the SOS screen, or a destroy that is not a configuration change each
 * clear the system notification through dismissNotification.
 */
package com.gardevo.eva.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.async.SelfEvacuationStateAsyncTaskLoader;
import com.gardevo.eva.connectivity.fcm.EVAFirebaseMessagingService;
import com.gardevo.eva.controllers.EvacuationController;
import com.gardevo.eva.controllers.PushNotificationController;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.network.webservices.WSITenantsApplicationServer;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class MissedPersonNotificationActivity extends BaseNotificationActivity {

    public static final String TAG = "MissedPersonNotificationActivity";

    public Button yesDanger;
    public Button noFine;

    /**
     * Both values are read from the launching intent's extras; notificationId identifies the
     * system notification that dismissNotification removes.
     */
    public boolean fromNotification;
    public int notificationId;

    public AlertDialog mAlertDialog;
    public MyProgressDialog progressDialog;

    /**
     * Registered in onCreate because the Activity Result API requires registration before the
     * activity is started; onClick only launches it.
     */
    public ActivityResultLauncher sosCreationLauncher;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass can fill push from extras before calling this onCreate, so the intent's
        // "push" extra is only a fallback; with no push at all the screen closes at once.
        if (push == null) {
            push = (DbPushNotification) getIntent().getSerializableExtra("push");
        }
        if (push == null) {
            finish();
            return;
        }

        // Posted only when the screen was opened from the notification itself.
        if (fromNotification && mEventBus != null) {
            mEventBus.post(new Event.FinishPushView());
        }
        // Only RESULT_OK from the SOS screen clears the notification and closes this screen;
        // cancelling returns the user to the two buttons.
        sosCreationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            (ActivityResult result) -> {
                LogWrapper.d("lifecycle", String.format("%s.onActivityResult: result: %d", TAG, result.getResultCode()));
                if (result.getResultCode() == RESULT_OK) {
                    dismissNotification();
                }
            });

        startMarkPushAsProcessedLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets later reads of getIntent, and any subclass override of
        // setIntent, see the newest extras.
        this.setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public final void startMarkPushAsProcessedLoader() {
        MissedPersonNotificationActivity activity = this;
        // A fresh single-thread executor per call; shutdown right after execute still lets the
        // queued task finish and then frees the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // Failures are only logged, so a push that cannot be marked does not stop the
                // screen from showing.
                PushNotificationController.markPushAsProcessed(EVApplication.mInstance.getDatabaseHelper(), push, activity);
            } catch (Throwable e) {
                LogWrapper.e(TAG, "marking push as done", e);
            }
        });
        executor.shutdown();
    }

    /**
     * Dispatches on the clicked view's id; other ids are ignored.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.no_fine) {
            try {
                mAlertDialog = new AlertDialog.Builder(this).setMessage(R.string.notification_self_out_note)
                        .setPositiveButton(R.string.notification_self_out_yes, dialogClickListener)
                        .setNegativeButton(R.string.notification_self_out_cancel, dialogClickListener).show();
            } catch (Throwable e) {
                LogWrapper.e(TAG, "showDialog", e);
            }
        } else if (id == R.id.yes_danger) {
            // Without an alarm id no SOS screen is opened, and the click does nothing.
            if (push != null && push.alarmId != null) {
                Intent intent = new Intent(this, AlarmCreateSOSActivity.class).putExtra("sos_mode_notification_id", notificationId);
                sosCreationLauncher.launch(intent);
            }
        }
    }

    /**
     * Kept as a field so both dialog buttons share one handler that receives the dialog to close.
     */
    public DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                //Yes button clicked
                try {
                    progressDialog = new MyProgressDialog(MissedPersonNotificationActivity.this).getDialog(getString(R.string.self_evacuation_progress));
                    progressDialog.show();
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "showDialog", e);
                }
                // Restarting under a fixed id drops any earlier loader with that id, so repeated
                // confirmations start a new request instead of reusing a stale result.
                String userId = EVApplication.mInstance.getConnection().getSession().userSettings.id;
                // 1322 is the id of the self-evacuation state loader
                LoaderManager.getInstance(MissedPersonNotificationActivity.this)
                        .restartLoader(1322,
                                null,
                                new SelfEvacuationStateLoaderCallbacks(MissedPersonNotificationActivity.this,
                                        WebServicesFactory.getInstance().getWsTas(),
                                        push.alarmId,
                                        userId,
                                        dialog));
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
        }
    };

    /**
     * Connects the loader's server result to this screen, holding the confirmation dialog so it
     * can be closed on success.
     */
    public class SelfEvacuationStateLoaderCallbacks implements LoaderManager.LoaderCallbacks<EvacuationController.ServerResult> {

        public Context context;
        public WSITenantsApplicationServer wsTas;
        public String alarmId;
        public final String userId;
        public DialogInterface mDialog;

        public SelfEvacuationStateLoaderCallbacks(Context context,
                                                  WSITenantsApplicationServer wsTas,
                                                  String alarmId, String userId,
                                                  DialogInterface mDialog) {
            this.context = context;
            this.wsTas = wsTas;
            this.alarmId = alarmId;
            this.userId = userId;
            this.mDialog = mDialog;
        }

        @Override
        public Loader<EvacuationController.ServerResult> onCreateLoader(int id,
                                                                        Bundle args) {
            // The loader gets the database helper from the base activity plus the web service,
            // alarm and user ids captured at confirmation time.
            return new SelfEvacuationStateAsyncTaskLoader(context, helper, wsTas,
                    alarmId, userId);
        }

        @Override
        public void onLoadFinished(Loader<EvacuationController.ServerResult> loader,
                                   EvacuationController.ServerResult data) {
            // Destroying the loader first keeps LoaderManager from delivering the same cached
            // result again, for example after a configuration change.
            LoaderManager.getInstance(MissedPersonNotificationActivity.this).destroyLoader(1322);
            if (data == EvacuationController.ServerResult.SUCCESS) {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                dismissNotification();
            } else {
                Toast.makeText(context, "ERROR", Toast.LENGTH_SHORT).show();
            }
            // The progress dialog is closed on success and on failure.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onLoaderReset(Loader<EvacuationController.ServerResult> loader) {
        }

    }


    /**
     * Removes the notification under notificationId and closes the screen; reached from the SOS
     * result, a successful loader or onDestroy.
     */
    public void dismissNotification() {
        EVAFirebaseMessagingService.dismissNotification(this, notificationId);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Open dialogs are closed so their windows do not outlive the activity; errors while
        // dismissing are only logged.
        try {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }
        // Leaving the screen by any route also clears the notification. A configuration change
        // only recreates the screen, which keeps it.
        if (!isChangingConfigurations()) {
            dismissNotification();
        }

    }
}
