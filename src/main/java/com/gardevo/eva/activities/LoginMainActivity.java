package com.gardevo.eva.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;
import com.gardevo.eva.utils.PlayServicesUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base login screen that tries automatic re-login and moves to HomeActivity_ once the connection
 * has a session.
 */
@SuppressLint("Registered")
public abstract class LoginMainActivity extends BaseActivity
{

    public String TAG = LoginMainActivity.class.getSimpleName();
    public MyProgressDialog autoLoginProgressDialog;

    // Session availability checking
    public Handler sessionCheckHandler;
    public Runnable sessionCheckRunnable;
    public long sessionCheckStartTime;
    private static final long SESSION_CHECK_INTERVAL = 500; // Check every 500ms
    private static final long MAX_SESSION_CHECK_TIME = 10000; // Max 10 seconds

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Hide ActionBar
        if (mActionBar != null)
            mActionBar.hide();

        PlayServicesUtils.checkGooglePlayServices(LoginMainActivity.this);

        // Check if database initialization is already completed (sticky event might be posted before onCreate)
        if (mEventBus != null) {
            // A sticky event posted before this activity existed is still readable here. Without
            // an event bus neither deferred check runs, and onStart does the first check.
            Event.DatabaseInitCompleted dbInitEvent = mEventBus.getStickyEvent(Event.DatabaseInitCompleted.class);
            if (dbInitEvent != null) {
                // Database already initialized, trigger auto-login immediately
                final LoginMainActivity activity = this;
                // Posted rather than called directly, so the check runs after onCreate returns and
                // a subclass has set its layout.
                new Handler(Looper.getMainLooper()).post(() -> {
                    activity.checkAndTriggerAutoLogin();
                });
            } else {
                // Database not yet initialized, wait a bit and check again
                final LoginMainActivity activity = this;
                // This check runs after 500 ms whether or not the event has arrived.
                // checkAndTriggerAutoLogin is also called from onStart, onResume and the event, so
                // it must tolerate repeated calls.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    activity.checkAndTriggerAutoLogin();
                }, 500);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Check for auto-login when activity starts
        checkAndTriggerAutoLogin();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkStorage();
        // Check for auto-login when activity resumes (in case user comes back from background)
        checkAndTriggerAutoLogin();
    }

    /**
     * A sticky subscription also receives an event posted before registration. Removing it stops a
     * later registration from triggering auto-login again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.DatabaseInitCompleted event)
    {
        // Remove the sticky event once consumed so it doesn't trigger again
        mEventBus.removeStickyEvent(event);

        // Database initialization completed, trigger auto-login if needed
        checkAndTriggerAutoLogin();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.AutoLoginCompleted event)
    {
        // Check if we actually have a valid session
        // before dismissing the dialog

        if (EVApplication.mInstance == null || EVApplication.mInstance.getConnection() == null) {
            // Connection not ready, keep dialog showing and wait for session
            showAutoLoginProgressDialog();
            startSessionAvailabilityCheck();
            return;
        }

        if (EVApplication.mInstance.getConnection().getSession() != null) {
            // We have a valid session - auto-login completed successfully!
            dismissAutoLoginProgressDialog();
            navigateToHomeActivity();
            return;
        }

        // Session not available yet - show progress dialog and start checking
        showAutoLoginProgressDialog();
        startSessionAvailabilityCheck();
    }

    public final void checkAndTriggerAutoLogin()
    {
        if (EVApplication.mInstance == null || EVApplication.mInstance.getConnection() == null) {
            // Connection not ready yet, will retry when events fire
            return;
        }

        try {
            if (EVApplication.mInstance.getConnection().getSession() != null) {
                // Already have a valid session - auto-login completed
                // Dismiss progress dialog and navigate to home
                dismissAutoLoginProgressDialog();
                navigateToHomeActivity();
                return;
            }

            // If user is logged in but has no session, trigger auto-login
            if (EVApplication.mInstance.isUserLoggedIn()) {
                // Re-login is requested only if no logout was requested and the session was not
                // stolen. In those states the user stays on this screen.
                if (EVApplication.mInstance.getConnection().getSession() == null &&
                    !EVApplication.mInstance.getConnection().isLogoutRequested() &&
                    !EVApplication.mInstance.getConnection().isSessionStolen()) {

                    // Every call that reaches this point posts another request. The dialog is not
                    // duplicated, and the polling restarts.
                    mEventBus.post(new Event.RequestAutoReLogin());
                    showAutoLoginProgressDialog();

                    // Start checking for session availability
                    startSessionAvailabilityCheck();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start periodic check to see if session is available
     */
    public final void startSessionAvailabilityCheck()
    {
        // Created lazily on the main looper, so the check runs on the UI thread and
        // removeCallbacks targets the same queue.
        if (sessionCheckHandler == null) {
            sessionCheckHandler = new Handler(Looper.getMainLooper());
        }

        // Cancel any existing checks
        stopSessionAvailabilityCheck();

        // The timer restarts on every call, so repeated triggers extend the 10 s window. The stop
        // call above leaves only one runnable queued.
        sessionCheckStartTime = System.currentTimeMillis();

        sessionCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // Check if activity is still valid
                if (isFinishing() || isDestroyed()) {
                    // Returns without reposting, so polling ends once the activity is finishing.
                    return;
                }

                // Check if connection is still valid
                if (EVApplication.mInstance == null || EVApplication.mInstance.getConnection() == null) {
                    // Connection lost, dismiss dialog and stop checking
                    dismissAutoLoginProgressDialog();
                    stopSessionAvailabilityCheck();
                    return;
                }

                if (EVApplication.mInstance.getConnection().getSession() != null) {
                    // Session is now available! Auto-login was successful
                    dismissAutoLoginProgressDialog();
                    stopSessionAvailabilityCheck();
                    navigateToHomeActivity();
                    return;
                }

                // Check if we've exceeded the maximum check time
                if (System.currentTimeMillis() - sessionCheckStartTime > MAX_SESSION_CHECK_TIME) {
                    // Timeout - dismiss dialog and stop checking
                    dismissAutoLoginProgressDialog();
                    // Elapsed time must exceed 10000 ms. Ticks come every 500 ms, so the tick at
                    // about 10500 ms is the first to time out, roughly 21 polls.
                    stopSessionAvailabilityCheck();
                    return;
                }

                // Check if auto-login is still in progress
                // If doingRelogin is false and session is still null, auto-login failed or completed without session
                // This prevents infinite checking when auto-login fails
                EVApplication app = EVApplication.mInstance;
                // Stops only if no re-login is running and the user is not logged in. A logged-in
                // user with no session keeps polling until the timeout.
                if (!app.doingRelogin && !app.isUserLoggedIn()) {
                    // Auto-login completed but failed - dismiss dialog and stop checking
                    dismissAutoLoginProgressDialog();
                    stopSessionAvailabilityCheck();
                    return;
                }

                // Continue checking after interval
                if (sessionCheckHandler != null && !isFinishing() && !isDestroyed()) {
                    // The same Runnable instance is reposted, so removeCallbacks in
                    // stopSessionAvailabilityCheck still cancels it.
                    sessionCheckHandler.postDelayed(this, SESSION_CHECK_INTERVAL);
                }
            }
        };

        // Start checking
        sessionCheckHandler.postDelayed(sessionCheckRunnable, SESSION_CHECK_INTERVAL);
    }

    /**
     * Stop the session availability check
     */
    public final void stopSessionAvailabilityCheck()
    {
        if (sessionCheckHandler != null && sessionCheckRunnable != null) {
            sessionCheckHandler.removeCallbacks(sessionCheckRunnable);
            // Cleared so a second stop does nothing. The handler is kept for reuse.
            sessionCheckRunnable = null;
        }
    }

    /**
     * Navigate to HomeActivity
     */
    public final void navigateToHomeActivity()
    {
        // The event, the poll and checkAndTriggerAutoLogin can all reach this point. Because
        // finish() sets isFinishing, HomeActivity_ starts only once.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Dismiss progress dialog if still showing
        dismissAutoLoginProgressDialog();

        try {
            Intent homeIntent = new Intent(LoginMainActivity.this, HomeActivity_.class);

            // Clear the activities above the target and start it as a new task
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                               Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(homeIntent);
            // The login screen is finished, so Back from home does not return to it.
            finish();
        } catch (Exception e) {
            Log.e(TAG, "Error navigating to HomeActivity", e);
        }
    }

    private void showAutoLoginProgressDialog()
    {
        // At most one dialog at a time. If getDialog returns null the field stays null, so the
        // next call tries again.
        if (autoLoginProgressDialog == null && !isFinishing() && !isDestroyed()) {
            MyProgressDialog dialog = new MyProgressDialog(LoginMainActivity.this).getDialog(getString(R.string.please_wait));
            autoLoginProgressDialog = dialog;
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    private void dismissAutoLoginProgressDialog()
    {
        if (autoLoginProgressDialog != null && autoLoginProgressDialog.isShowing()) {
            try {
                autoLoginProgressDialog.dismiss();
            } catch (Exception e) {
                LogWrapper.e(TAG, "Error dismissing auto-login progress dialog", e);
            }
            // The field is cleared only when the dialog was showing. A dialog that is not showing
            // keeps it set and blocks a new dialog.
            autoLoginProgressDialog = null;
        }
    }

    @Override
    public void onDestroy()
    {
        // Both run before super.onDestroy, so no queued poll touches this activity's dialog after
        // destruction.
        dismissAutoLoginProgressDialog();
        stopSessionAvailabilityCheck();
        super.onDestroy();
    }
}
