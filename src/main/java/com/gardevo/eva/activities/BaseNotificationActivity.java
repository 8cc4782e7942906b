package com.gardevo.eva.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.connectivity.fcm.EVAFirebaseMessagingService;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.utils.InsetsUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base for activities that show a push notification: wakes the screen over the lock screen, waits
 * for the application and database, replays the sound and can ask for location permission.
 */
public abstract class BaseNotificationActivity extends AppCompatActivity {
    public final String TAG = BaseNotificationActivity.class.getSimpleName();
    public Handler handler = new Handler(Looper.getMainLooper());
    public DbPushNotification push;
    public EventBus mEventBus;
    /**
     * Count of scheduled sound replays; startSoundReplay posts only while this is at most
     * PUSH_RETRY, and onDestroy sets it to 10 to block further posts.
     */
    public int retries;
    /**
     * Database and initialization state tracking
     */
    public EVADatabaseHelper helper;
    public MyProgressDialog databaseInitProgressDialog;
    public Handler databaseInitTimeoutHandler;
    public Runnable databaseInitTimeoutRunnable;
    public final int PUSH_RETRY = 3;
    public boolean isHeartbeatActivity = false;
    public boolean databaseInitComplete = false;
    /**
     * Each run plays the sound and schedules the next one, so replays chain until retries passes
     * PUSH_RETRY. An exception skips the reschedule and ends the chain.
     */
    public Runnable soundReplayRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                EVAFirebaseMessagingService.playSoundIfNeed(getApplicationContext(), push);
                startSoundReplay();
            } catch (Exception e) {
                LogWrapper.i(TAG, "soundReplay", e);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the window can show over the lock screen.
        // isHeartbeatActivity must already be true at this point for the wake to be skipped.
        try {
            turnScreenOn();
        } catch (Throwable ex) {
            com.gardevo.eva.utils.LogWrapper.e(TAG, "Error in turnScreenOn", ex);
        }

        super.onCreate(savedInstanceState);

        // Check if application is ready - if not, wait a bit and try again
        // This handles the case where the activity is launched before Application.onCreate() completes
        if (EVApplication.mInstance == null) {
            // Application not ready yet, wait a bit and try again
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only one retry: if the application is still missing after 1000 ms the
                    // activity closes. The status bar colour is not set on this path.
                    if (EVApplication.mInstance == null) {
                        finish();
                        return;
                    }
                    // Application is ready now, continue with initialization
                    initializeAfterApplicationReady();
                }
            }, 1000); // Wait 1 second for application to initialize
            return;
        }

        // Application is ready, continue with normal initialization
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        initializeAfterApplicationReady();
    }

    /**
     * Initializes the activity after the Application instance is confirmed to be ready.
     * This is called after waiting if EVApplication.mInstance was null initially.
     */
    public final void initializeAfterApplicationReady() {
        if (EVApplication.mInstance == null) {
            return;
        }

        // The DatabaseInitCompleted subscriber is sticky, so registering can deliver an already
        // posted event right away.
        mEventBus = EVApplication.mInstance.getEventBus();
        if (mEventBus != null) {
            try {
                mEventBus.register(this);
            } catch (Throwable ex) {
                com.gardevo.eva.utils.LogWrapper.e(TAG, "Error registering EventBus", ex);
            }
        }

        // A subclass may have set push already, for example from injected extras; the intent is
        // read only when it is still null.
        if (push == null) {
            push = (DbPushNotification) getIntent().getSerializableExtra("push");
        }

        // When register has delivered the sticky completion event, the initialization has
        // continued already.
        if (databaseInitComplete) {
            return;
        }

        // Check if database is already initialized
        if (EVApplication.mInstance.isInitComplete()) {
            // Database is ready, proceed normally
            initializeDatabaseHelper();
            continueWithNormalInitialization();
        } else {
            // Database not initialized yet, wait for completion
            waitForDatabaseInitialization();
        }
    }

    /**
     * Initialize the database helper when it's ready.
     */
    public final void initializeDatabaseHelper() {
        if (helper == null && EVApplication.mInstance != null) {
            helper = EVApplication.mInstance.getDatabaseHelper();
        }
    }

    /**
     * Wait for database initialization to complete before proceeding.
     * Shows a progress dialog if initialization takes time.
     */
    public final void waitForDatabaseInitialization() {
        // Check if we already received a sticky event
        if (mEventBus != null) {
            // Consuming the sticky event here stops it from being handed to this or later
            // registrations.
            Event.DatabaseInitCompleted stickyEvent = mEventBus.getStickyEvent(Event.DatabaseInitCompleted.class);
            if (stickyEvent != null) {
                // Database is already initialized
                mEventBus.removeStickyEvent(stickyEvent);
                initializeDatabaseHelper();
                continueWithNormalInitialization();
                return;
            }
        }

        // Show progress dialog while waiting
        showDatabaseInitProgressDialog();

        // Start a handler to check periodically if we're taking too long
        databaseInitTimeoutHandler = new Handler(Looper.getMainLooper());
        // Polls every 500 ms; once more than 15000 ms have passed it drops the dialog and
        // continues without the event, which is about 30 checks.
        final long startTime = System.currentTimeMillis();
        databaseInitTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Check if activity is still valid
                if (isFinishing() || isDestroyed() || databaseInitComplete) {
                    return;
                }

                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed > 15000) { // 15 seconds timeout
                    // Timeout - proceed anyway
                    dismissDatabaseInitProgressDialog();
                    initializeDatabaseHelper();
                    continueWithNormalInitialization();
                } else {
                    // Check again in 500ms
                    if (databaseInitTimeoutHandler != null && !isFinishing() && !isDestroyed()) {
                        databaseInitTimeoutHandler.postDelayed(this, 500);
                    }
                }
            }
        };
        databaseInitTimeoutHandler.postDelayed(databaseInitTimeoutRunnable, 500);
    }

    /**
     * Continue with normal initialization after database is ready.
     */
    public void continueWithNormalInitialization() {
        // Default implementation - subclasses can override
        if (push != null && !push.soundName.contains("sl.wav")) {
            startSoundReplay();
        }
    }

    /**
     * Show progress dialog while waiting for database initialization.
     */
    public final void showDatabaseInitProgressDialog() {
        // The null check keeps repeated calls from stacking dialogs. A finishing or destroyed
        // activity cannot host a new window, so nothing is shown then.
        if (databaseInitProgressDialog == null && !isFinishing() && !isDestroyed()) {
            MyProgressDialog progressDialog = new MyProgressDialog(this);
            databaseInitProgressDialog = progressDialog.getDialog(getString(R.string.please_wait));
            if (databaseInitProgressDialog != null) {
                databaseInitProgressDialog.show();
            }
        }
    }

    /**
     * Dismiss the database initialization progress dialog.
     */
    public final void dismissDatabaseInitProgressDialog() {
        if (databaseInitProgressDialog != null && databaseInitProgressDialog.isShowing()) {
            try {
                databaseInitProgressDialog.dismiss();
            } catch (Exception e) {
                LogWrapper.e(TAG, "Error dismissing dialog", e);
            }
            databaseInitProgressDialog = null;
        }
    }

    /**
     * Handle database initialization completion event (sticky event).
     * This is called from the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(Event.DatabaseInitCompleted event) {
        // The sticky event can reach this method more than once, so only the first delivery
        // continues the initialization.
        if (databaseInitComplete) {
            return; // Already processed
        }

        databaseInitComplete = true;

        // Remove the sticky event
        mEventBus.removeStickyEvent(event);

        // Stop timeout handler
        if (databaseInitTimeoutHandler != null && databaseInitTimeoutRunnable != null) {
            // Stops the poller so its timeout path cannot continue the initialization a second
            // time.
            databaseInitTimeoutHandler.removeCallbacks(databaseInitTimeoutRunnable);
            databaseInitTimeoutRunnable = null;
        }

        // Dismiss progress dialog
        dismissDatabaseInitProgressDialog();

        // Initialize helper and continue
        initializeDatabaseHelper();
        continueWithNormalInitialization();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Enable edge-to-edge display
        View rootView = findViewById(android.R.id.content);
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), rootView);
        windowInsetsController.setAppearanceLightStatusBars(true);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        rootView.setFitsSystemWindows(false);

        // Apply system bar insets as padding
        InsetsUtils.applySystemBarsPadding(rootView, true, true, true, true);
    }

    /**
     * From API 27 the activity methods are used; older releases use window flags. The revert is
     * posted on its own Handler, so removing callbacks from handler does not cancel it; it fires
     * after 1000 * 60 * 2 = 120000 ms.
     */
    public final void turnScreenOn() {
        if (isHeartbeatActivity) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            } else {
                getWindow().addFlags(
                        // allow locking while the screen is kept on
                        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                                // show on top of lockscreen
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                // turn screen on
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                // keep screen on
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                // dismiss keyguard
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        } catch (Throwable ex) {
            LogWrapper.e(TAG, "turnScreenOn", ex);

        }

        // Allow up to 2 minutes to view the activity before turning back off
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                turnScreenOff();
            }
        }, (1000 * 60 * 2));
    }

    /**
     * Clears the same lock screen and screen-on settings that turnScreenOn sets. Called from the
     * two minute timer and from onDestroy.
     */
    public final void turnScreenOff() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(false);
                setTurnScreenOn(false);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "turnScreenOff", e);
        }
    }

    public void safeUnregisterEventBus() {
        if (mEventBus != null) {
            try {
                mEventBus.unregister(this);
            } catch (Throwable ex) {
                LogWrapper.i(TAG, "mEventBus.unregister", ex);
            }
        }
    }

    @Override
    public void onDestroy() {
        // 10 is above PUSH_RETRY (3), so any later startSoundReplay call posts nothing.
        retries = 10; // Disable repeat alarms.

        if (handler != null) {
            handler.removeCallbacks(soundReplayRunnable);
        }

        // Clean up database wait resources
        if (databaseInitTimeoutHandler != null && databaseInitTimeoutRunnable != null) {
            databaseInitTimeoutHandler.removeCallbacks(databaseInitTimeoutRunnable);
            databaseInitTimeoutRunnable = null;
        }
        dismissDatabaseInitProgressDialog();

        turnScreenOff();

        super.onDestroy();

        safeUnregisterEventBus();
    }

    public void startSoundReplay() {
        // push must be non-null here.
        if (push.soundName.contains("sl.wav"))
            return;

        // retries 0 to 3 pass this check, giving four posts of 180000 ms each. The sound then
        // plays at 3, 6, 9 and 12 minutes after the first call.
        if (retries <= PUSH_RETRY && handler != null) {
            retries++;
            handler.postDelayed(soundReplayRunnable, 1000 * 60 * 3);
        }
    }

    /**
     * Delivered on a background thread. Does nothing if the activity is already finishing.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Event.FinishPushView event) {
        if (!isFinishing())
            finish();
    }

    /**
     * The application-wide waitingForPermission flag prevents overlapping prompts. Every exit path
     * clears it: the early return, OK, dismiss and cancel.
     */
    public void askLocationPermission(final Activity context, final int resultCode) {
        // make sure we are not waiting for any other permission
        if (EVApplication.mInstance.waitingForPermission) {
            return;
        }

        EVApplication.mInstance.waitingForPermission = true;
        final List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // if the permission was already granted we dont need to ask for it
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || (ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == false
                && EVApplication.mInstance.shouldAskLocationPermission() == false)) {
            EVApplication.mInstance.waitingForPermission = false;
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.location_permission_hint_title));
        builder.setMessage(getString(R.string.location_permission_hint_description));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String[] list = new String[permissions.size()];
                list = permissions.toArray(list);
                EVApplication.mInstance.waitingForPermission = false;
                ActivityCompat.requestPermissions(context, list, resultCode);
            }
        });
        // Dismiss also fires after OK, so the flag may be cleared twice; setting it to false again
        // has no further effect.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                EVApplication.mInstance.waitingForPermission = false;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                EVApplication.mInstance.waitingForPermission = false;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
