/*
 * Runs the heartbeat screen: the user picks an interval of 3 to 15 minutes, starts a timer and
 * must confirm before it runs out, and once it has run out init() raises an alarm. onResume polls
 * until the application's database helper exists and then calls init(). init() loads the heartbeat
 * and shows either the picker for a new timer, a running countdown with warning colours, or the
 * alarm panel when the deadline has passed or level is 3. Start, confirm, stop and alarm-stop taps
 * go through heartbeatAction(), which runs a HeartbeatControllerAsyncTaskLoader and updates
 * mHeartbeat, the view and application state from its result. Launches flagged fromPush below
 * level 3 also vibrate, and blink the torch when the device has a flash, until the user acts or
 * the screen stops. EventBus handlers react to movement confirmation, stops and SOS alarms raised
 * elsewhere.
 */
package com.gardevo.eva.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.async.HeartbeatControllerAsyncTaskLoader;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbHeartbeat;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.fragments.EditWithHintsDialogFragment;
import com.gardevo.eva.fragments.EditWithHintsDialogFragment_;
import com.gardevo.eva.service.worker.HeartbeatTimerWorker;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.ui.NumberPickerAble;
import com.gardevo.eva.utils.CameraXFlashlightHelper;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity to show heartbeat timer and do heartbeat (start, stop or confirm).
 */
public abstract class HeartbeatTimerActivity extends BaseNotificationActivity {


    /**
     * Request code for the location permission asked in initNewTimerView().
     * onRequestPermissionsResult acts only on this code, so the activity-recognition request made
     * with 1337 falls to its default branch.
     */
    public final int MY_PERMISSIONS_REQUEST = 234;
    public final String TAG = HeartbeatTimerActivity.class.getSimpleName();
    public Vibrator mVibrator;
    /**
     * Repeating java.util.Timer that blinks the torch on push launches. It runs on its own thread,
     * and a null value tells the blink task and the cleanup paths that blinking has ended.
     */
    public Timer mTimer;
    public TextView title;
    public TextView timerTitle, heartbeatAlarmDate, heartbeatAlarmTitle, heartbeatAlarmInfo,
            loaderTitle, message, requestInfo, timerInfo;
    public ImageButton buttonBarClose, btnMessage;
    public ImageView heartbeatAlarmImg, requestImg;
    public ViewGroup alarmContainer, timerContainer, loaderContent, requestContainer,
            alarmLoaderContainer, timerWarningContainer, confirmBtnContainer,
            timerInfoContainer;
    public Button alarmStopBtn, confirmBtn, stopBtn, sendSOS, startBtn;
    public EVADatabaseHelper mHelper;
    public DbHeartbeat mHeartbeat;
    public NumberPickerAble minutes;
    /**
     * Formats durations in milliseconds as minutes and seconds. For example, an interval of 900 s
     * becomes new Date(900000) and prints "15:00". The countdown ticks and the info text use it.
     */
    public SimpleDateFormat mTimeFormatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
    {
        // Durations are formatted as dates from the epoch, so no zone offset may apply.
        mTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Set once init() has asked the application to create the heartbeat alarm, so later init()
     * runs on each resume do not create a second one. init() clears it again whenever it finds the
     * time not yet elapsed.
     */
    private boolean heartbeatAlarmCreated;
    public SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());
    public TextView timer;
    public AlertDialog mAlertDialog;
    public TextView infoMsg;
    public TextView movementInfo;
    public CountDownTimer mCTimer;
    public EventBus mEventBus;
    /**
     * True between onPause and onResume. The movement-confirmation handler ignores events while it
     * is set.
     */
    public boolean isActivityOnPause;
    public EditWithHintsDialogFragment dialogFragment;
    /**
     * Kind of request the next loader run performs. heartbeatAction sets it before restarting the
     * loader, onCreateLoader reads it and onLoadFinished switches on it, so it must not change
     * while a request is in flight.
     */
    public HeartbeatControllerAsyncTaskLoader.RequestType requestType;
    public CheckBox checkSensor, checkFallDetection;
    /**
     * fromPush and level steer the alert in onCreate and the alarm decision in init().
     * isHeartbeatRunning starts true and is set false when no timer runs; onDestroy uses it to
     * decide whether to stop location updates.
     */
    public boolean fromPush, isFlashOn = false, isHeartbeatRunning = true;
    /**
     * Text of the chosen interval. setCustomTime overwrites it from the picker, and the default
     * matches the largest picker value of 15 minutes.
     */
    public String customTime = "15:00";
    public int level, heartbeatID;
    /**
     * Main-thread handler used only for the info box auto-hide; onDestroy removes closeRunnable
     * from it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Hides the info text and restores the info icon on the timer title, undoing what infoClick
     * opened. Any error is only logged.
     */
    public Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                infoMsg.setVisibility(View.INVISIBLE);
                timerTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        com.telrinix.evalarm.prod.R.drawable.btn_info_layer, 0);
            } catch (Throwable e) {
                LogWrapper.e(TAG, "hide Info", e);
            }
        }
    };
    /**
     * Created only for push launches on devices with a camera flash. resetCamera checks it for
     * null, so the cleanup paths may call it in every case.
     */
    public CameraXFlashlightHelper flashlightHelper;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls for the application's database helper. If it is present, it is stored and init() runs;
     * otherwise the check is posted again 1.5 s later. This repeats until the helper appears or
     * onPause removes the callback.
     */
    public final Runnable initChecker = new Runnable() {
        @Override
        public void run() {
            if (EVApplication.mInstance.getDatabaseHelper() != null) {
                mHelper = EVApplication.mInstance.getDatabaseHelper();
                init();
            } else {
                uiHandler.postDelayed(this, 1500);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it already holds while the base class's onCreate runs.
        isHeartbeatActivity = true;
        super.onCreate(savedInstanceState);
        mEventBus = EVApplication.mInstance.getEventBus();
        // May still be null at this point. init() is reached only through initChecker, which waits
        // for a non-null helper.
        mHelper = EVApplication.mInstance.getDatabaseHelper();
        // Marks a heartbeat screen as running in application state. onDestroy and the stop and SOS
        // paths set it false again, and closeCamera reads it to decide about the torch.
        EVApplication.mInstance.setHeartbeatRunning(true);

        // The alert runs only for launches flagged fromPush below level 3. The torch part also
        // needs a device with a camera flash.
        if (fromPush && level != 3) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                mTimer = new Timer();

                try {
                    flashlightHelper = new CameraXFlashlightHelper(this);
                    // Flips the torch every 100 ms after a 20 ms delay, which gives five on-off
                    // cycles per second. isFlashOn is toggled even when the torch call fails, so
                    // the on/off rhythm is kept.
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                if (flashlightHelper != null && mTimer != null) {
                                    if (!isFlashOn) {
                                        flashlightHelper.setTorch(true);
                                    } else {
                                        flashlightHelper.setTorch(false);
                                    }
                                }
                            } catch (Throwable e) {
                                LogWrapper.e(TAG, "flashlight", e);
                            }
                            isFlashOn = !isFlashOn;
                        }
                    }, 20, 100);
                    // After 10 s the blink timer is cancelled on the main thread and the torch is
                    // switched off. If heartbeatAction or closeCamera has already cancelled the
                    // timer, only resetCamera still runs.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            try {
                                resetCamera();
                            } catch (Throwable e) {
                                LogWrapper.e(TAG, "postDelayed", e);
                            }
                        }
                    }, 10000); //flash stops automatically after 10 sec
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "openCamera", e);
                }
            }

            //Vibrate repeatedly until the vibrator is released
            long[] pattern = {300, 100, 300, 100, 300};
            // The alert vibration lasts until mVibrator is cleared, which onStop, closeCamera and
            // stopTimerAndInitSOSView do.
            mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (mVibrator != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // From Android O, a background thread vibrates 500 ms and sleeps 500 ms in a
                    // loop. It tests mVibrator on each pass, so clearing the field ends the loop.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (mVibrator != null) {
                                try {
                                    mVibrator.vibrate(500);
                                    Thread.sleep(500);
                                } catch (Throwable e) {
                                    LogWrapper.e(TAG, "vibrate", e);
                                }
                            }
                        }
                    }).start();
                } else {
                    try {
                        // Below O, the pattern is used with repeat index 0: wait 300 ms, vibrate
                        // 100 ms, wait 300 ms, vibrate 100 ms, wait 300 ms. It then starts over
                        // until cancel() is called.
                        mVibrator.vibrate(pattern, 0);
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "vibrate", e);
                    }
                }
            }
        }
    }


    /**
     * Switches the torch off through the flashlight helper, if one was made. Failures are logged,
     * not thrown, so the cleanup paths that call it carry on.
     */
    public final void resetCamera() {
        if (flashlightHelper != null) {
            try {
                flashlightHelper.setTorch(false);
            } catch (Throwable e) {
                LogWrapper.e(TAG, "closeCamera", e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityOnPause = false;
        // Location updates start on every resume. init() also runs through initChecker each time,
        // so the view is rebuilt from the database whenever the screen returns.
        EVApplication.mInstance.startLocationListening();
        uiHandler.post(initChecker);
        EVApplication.mInstance.getActivityAccountant().activityResumed(this);
    }

    /**
     * Toggles the info text under the timer title and swaps the title icon between info and close.
     * If the picker is showing, setCustomTime runs first so the text reflects the current choice.
     * Each opening removes any pending closeRunnable and schedules a new one, so the box hides 5 s
     * after the latest open.
     */
    public void infoClick(View v) {
        boolean isVisible = infoMsg.getVisibility() == View.VISIBLE;
        if (minutes.getVisibility() == View.VISIBLE) setCustomTime();
        infoMsg.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        timerTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                isVisible ? com.telrinix.evalarm.prod.R.drawable.btn_info_layer : com.telrinix.evalarm.prod.R.drawable.btn_layer_close, 0);
        if (infoMsg.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(closeRunnable);
            handler.postDelayed(closeRunnable, 5000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityOnPause = true;
        EVApplication.mInstance.getActivityAccountant().activityPaused(this);
        // Stops the database poll while paused; onResume posts it again.
        uiHandler.removeCallbacks(initChecker);
    }

    /**
     * Opens the message editor preloaded with the heartbeat's message. On commit, the text is
     * stored on mHeartbeat and shown, and the hint text is displayed when it is empty; getMessage
     * treats that hint text like no message. mHeartbeat must already be loaded, which init() does.
     */
    public void message(View view) {
        try {
            dialogFragment = EditWithHintsDialogFragment_.builder().build();
            dialogFragment.setLimited(200);
            dialogFragment.setData(new Object(), null, mHeartbeat.message,
                    getString(com.telrinix.evalarm.prod.R.string.heartbeat_message_hint),
                    getString(com.telrinix.evalarm.prod.R.string.alarm_message_edit),
                    false, new EditWithHintsDialogFragment.EditStatusDialogCallback() {
                        @Override
                        public void onCommitStatusEdit(Object data, String returnText) {
                            mHeartbeat.message = returnText;
                            message.setText(TextUtils.isEmpty(returnText) ? getString(com.telrinix.evalarm.prod.R.string.heartbeat_message_hint) : returnText);
                        }
                    });
            dialogFragment.show(getSupportFragmentManager(), "message");
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    /**
     * Builds the screen from the database each time initChecker finds the helper. The SOS button
     * listener set here only shows a toast and gives one vibration. The heartbeat shown is the
     * active one if any; otherwise it is the default when heartbeatID is 0, or the one with that
     * id. The activity closes when none is found.
     */
    private void init() {
        // Init buttons and ui stuff.
        sendSOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(HeartbeatTimerActivity.this, getString(com.telrinix.evalarm.prod.R.string.hold_on), Toast.LENGTH_SHORT).show();
                Vibrator mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (mVibrator != null && mVibrator.hasVibrator()) {
                    // With a pattern of 0, 500, 0 and repeat -1, the device vibrates once for 500
                    // ms right away and does not repeat.
                    long[] pattern = {0, 500, 0};
                    int repeat = -1;

                    try {
                        mVibrator.vibrate(pattern, repeat);
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "vibrate", e);
                    }
                }

            }
        });
        try {
            // A query failure is only logged and leaves mHeartbeat as it was. When no row is
            // active, mHeartbeat becomes null and the fallbacks below run.
            mHeartbeat = mHelper.getDao(DbHeartbeat.class).queryBuilder().where().eq("is_active", true).queryForFirst();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "sql", e);
        }

        title.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_title));
        if (mHeartbeat == null) {
            //take default heartbeat
            if (heartbeatID == 0)
                mHeartbeat = EVApplication.mInstance.getDatabaseHelper().getDefaultHeartbeat();
            else {
                try {
                    mHeartbeat = mHelper.getDao(DbHeartbeat.class).queryBuilder().where().eq("_id", heartbeatID).queryForFirst();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        // With no heartbeat there is nothing to show, so the screen closes with the same slide
        // animation as the other exits.
        if (mHeartbeat == null) {
            finish();
            overridePendingTransition(com.telrinix.evalarm.prod.R.anim.slide_in_from_left, com.telrinix.evalarm.prod.R.anim.slide_out_to_right);
            return;
        }
        movementInfo.setVisibility(View.GONE);
        alarmContainer.setVisibility(View.GONE);
        timerContainer.setVisibility(View.VISIBLE);
        // The deadline is reached when the heartbeat is active and now is at or past
        // lastConfirmation plus interval seconds. For example, a confirmation at 10:00:00 with
        // interval 900 expires at 10:15:00, and a check at exactly 10:15:00 already counts as
        // elapsed.
        boolean timeElapsed = mHeartbeat.isActive
                && EVAUtils.getCurrentTime() >= mHeartbeat.lastConfirmation.getTime() + 1000 * mHeartbeat.interval;
        // Level 3 goes straight to the alarm view even when the timer has not elapsed.
        if (level == 3 || timeElapsed) {
            //current heartbeat time is finished, create an alarm
            EVApplication.mInstance.setHeartbeatRunning(false);
            // Only the first init() after expiry creates the alarm, passing the user's message or
            // null. Later runs only redraw the alarm view.
            if (!heartbeatAlarmCreated) {
                heartbeatAlarmCreated = true;
                EVApplication.mInstance.createAlarmForHeartbeat(this, false, getMessage());
            }
            initAlarmView();
        } else {
            heartbeatAlarmCreated = false;
            // A running heartbeat shows the countdown and the confirm and stop buttons. It hides
            // the setup controls for message, sensor and fall detection.
            if (mHeartbeat.isActive) { //start timer for heartbeat
                timerTitle.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_time_interval_running));
                if (EVApplication.mInstance.isHeartbeatSensorActive()) movementInfo.setVisibility(View.VISIBLE);
                timerInfo.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_info_confirm));
                message.setVisibility(View.GONE);
                checkSensor.setVisibility(View.GONE);
                checkFallDetection.setVisibility(View.GONE);
                startBtn.setVisibility(View.GONE);
                confirmBtnContainer.setVisibility(View.VISIBLE);
                stopBtn.setVisibility(View.VISIBLE);
                alarmStopBtn.setVisibility(View.GONE);

                //set warning colors and icons depending on the time bar
                int timeLeft = (int) (1000L * mHeartbeat.interval - (EVAUtils.getCurrentTime() - mHeartbeat.lastConfirmation.getTime())) / 1000;
                // timeLeft is the remaining time in whole seconds; for example, interval 900 with
                // 840000 ms since the last confirmation gives 60. The warningLevel2 test runs
                // first, so red wins when both thresholds are reached. Either level also posts a
                // HeartbeatBlinking event, and above both thresholds the colours are left
                // unchanged.
                if (timeLeft <= mHeartbeat.warningLevel2) {
                    timerWarningContainer.setBackgroundColor(ContextCompat.getColor(HeartbeatTimerActivity.this, com.telrinix.evalarm.prod.R.color.red));
                    confirmBtn.setBackgroundResource(com.telrinix.evalarm.prod.R.drawable.red_btn_stretchable_selector);
                    if (EVApplication.mInstance.isHeartbeatSensorActive())
                        movementInfo.setVisibility(View.VISIBLE);
                    timerInfo.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_info_confirm_now));
                    mEventBus.post(new Event.HeartbeatBlinking(true));
                } else if (timeLeft <= mHeartbeat.warningLevel1) {
                    timerWarningContainer.setBackgroundColor(ContextCompat.getColor(HeartbeatTimerActivity.this, com.telrinix.evalarm.prod.R.color.yellow));
                    confirmBtn.setBackgroundResource(com.telrinix.evalarm.prod.R.drawable.yellow_btn_stretchable_selector);
                    if (EVApplication.mInstance.isHeartbeatSensorActive())
                        movementInfo.setVisibility(View.VISIBLE);
                    timerInfo.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_info_confirm_now));
                    mEventBus.post(new Event.HeartbeatBlinking(true));
                }
                // Restarts the countdown from the remaining time, replacing any earlier
                // CountDownTimer.
                startNewTimer();
            } else
                //initializes the new timer screen, when no heartbeat is running at the moment.
                initNewTimerView();
        }

        //if an SOS alarm is active show a info box
        if (mHelper.isActiveSOSAlarmExisting()) {
            // An active SOS alarm overrides the view chosen above: the alarm panel shows the
            // SOS-sent text, with no stop button and no date. After this, the info text gets the
            // interval formatted as mm:ss.
            initAlarmView();
            alarmStopBtn.setVisibility(View.GONE);
            heartbeatAlarmInfo.setText(getString(com.telrinix.evalarm.prod.R.string.sos_sended_msg));
            heartbeatAlarmDate.setText("");
        }

        //Show the interval in the info text
        infoMsg.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_info,
                mTimeFormatter.format(new Date(mHeartbeat.interval * 1000))));
    }

    /**
     * Returns the heartbeat message for the alarm. It returns null when the message is unset or
     * equals the hint text, which the message view shows in place of an empty message.
     */
    private String getMessage() {
        return mHeartbeat.message == null
                || mHeartbeat.message.equals(getResources().getString(com.telrinix.evalarm.prod.R.string.heartbeat_message_hint))
                ? null
                : mHeartbeat.message;
    }

    /**
     * Switches to the alarm panel and hides the timer and its buttons. The date shown is the
     * deadline, lastConfirmation plus interval seconds, passed through EVAUtils.convertDate with
     * mDateFormatter; for example, 10:00 with 900 s gives 10:15. Callers may replace the texts
     * afterwards, as init() and the SOS handler do.
     */
    public final void initAlarmView() {
        timerContainer.setVisibility(View.GONE);
        startBtn.setVisibility(View.GONE);
        stopBtn.setVisibility(View.GONE);
        confirmBtnContainer.setVisibility(View.GONE);
        alarmStopBtn.setVisibility(View.VISIBLE);
        heartbeatAlarmImg.setImageDrawable(ContextCompat.getDrawable(HeartbeatTimerActivity.this,
                com.telrinix.evalarm.prod.R.drawable.sos_icon_successful_alarm));
        heartbeatAlarmDate.setText(EVAUtils.convertDate(this, mDateFormatter,
                new Date(mHeartbeat.lastConfirmation.getTime() + mHeartbeat.interval * 1000)));
        heartbeatAlarmInfo.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_alarm_stop));
        heartbeatAlarmTitle.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_created_alarm));
        EVApplication.mInstance.dismissHeartbeatNotification(); //remove all previous notifications
        alarmContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Handles only the location request. A grant starts location listening. A denial with no
     * rationale to show is treated as "don't ask again", and the application records that it
     * should not ask further. An empty result array, as after a cancelled request, changes
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    EVApplication.mInstance.startLocationListening();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) { // user checked "no ask again a checkbox"
                        EVApplication.mInstance.doNotAskLocationPermission();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the setup view for a new timer: the picker, message, sensor and fall-detection
     * checkboxes and the start button, in blue colours. It restores the last picker index and
     * writes it into mHeartbeat via setCustomTime. It then marks no heartbeat as running locally,
     * checks the location providers and asks for location permission.
     */
    public final void initNewTimerView() {
        //view which is shown, when no timer is running. the user can create a new timer.
        minutes.setVisibility(View.VISIBLE);
        timer.setVisibility(View.GONE);
        timerInfo.setText("");
        requestContainer.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);

        float density = getResources().getDisplayMetrics().density;
        // Sets a left padding of 10 dp in pixels, for example 20 px at density 2.0, and keeps the
        // other paddings.
        checkSensor.setPadding((int) (10 * density), checkSensor.getPaddingTop(), checkSensor.getPaddingRight(), checkSensor.getPaddingBottom());
        checkSensor.setVisibility(View.VISIBLE);

        checkFallDetection.setPadding((int) (10 * density), checkFallDetection.getPaddingTop(), checkFallDetection.getPaddingRight(), checkFallDetection.getPaddingBottom());
        checkFallDetection.setVisibility(View.VISIBLE);
        // On Android Q and later, ticking the movement-sensor box requests activity-recognition
        // permission if it is not granted. Unticking asks nothing, and onRequestPermissionsResult
        // does not act on the result.
        checkSensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && isChecked) {
                    if (ContextCompat.checkSelfPermission(HeartbeatTimerActivity.this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(HeartbeatTimerActivity.this, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, 1337);
                    }
                }
            }
        });
        timerWarningContainer.setBackgroundColor(ContextCompat.getColor(HeartbeatTimerActivity.this, com.telrinix.evalarm.prod.R.color.light_blue));
        confirmBtn.setBackgroundResource(com.telrinix.evalarm.prod.R.drawable.blue_btn_stretchable_selector);

        startBtn.setVisibility(View.VISIBLE);
        confirmBtnContainer.setVisibility(View.GONE);
        stopBtn.setVisibility(View.GONE);
        alarmStopBtn.setVisibility(View.GONE);
        // The title depends on mHeartbeat.isActive. init() reaches this view only for an inactive
        // heartbeat, but the HeartbeatStopped handler calls it without reloading mHeartbeat.
        if (mHeartbeat.isActive) {
            timerTitle.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_time_interval_running));
        } else {
            timerTitle.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_time_interval));
        }

        // setup the values 3-15 minute on the numberpicker
        minutes.setMinValue(0);
        // Picker indices 0 to 12 carry the labels 3 to 15, so minutes are the index plus 3, the
        // mapping getHeartbeatInterval encodes. The value stored in the application is the index,
        // not minutes.
        minutes.setMaxValue(12);
        minutes.setDisplayedValues(new String[]{"3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"});
        minutes.setValue(EVApplication.mInstance.getMyLastHeartbeatValue());
        setCustomTime();
        isHeartbeatRunning = false;

        checkGPSStatus();
        askLocationPermission(this, MY_PERMISSIONS_REQUEST);
    }

    /**
     * Writes the picker's choice into mHeartbeat.interval in seconds and formats it for the timer
     * and info text. It also saves the picker index in the application. For example, index 12
     * gives 15 minutes, 900 s and "15:00". mHeartbeat must be non-null.
     */
    public final void setCustomTime() {
        // set the heartbeat interval in the heartbeat object.
        mHeartbeat.interval = getHeartbeatInterval() * 60;
        customTime = mTimeFormatter.format(new Date(mHeartbeat.interval * 1000));
        timer.setText(customTime);

        infoMsg.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_info, customTime));
        EVApplication.mInstance.setMyLastHeartbeatValue(minutes.getValue());
    }

    /**
     * Maps the picker index to minutes. Index 0 reaches case 1 and gives 3, and index 11 gives 14.
     * Index 12, or any value outside the listed cases, gives 15.
     */
    public final int getHeartbeatInterval() {
        switch (minutes.getValue() + 1) {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 6;
            case 5:
                return 7;
            case 6:
                return 8;
            case 7:
                return 9;
            case 8:
                return 10;
            case 9:
                return 11;
            case 10:
                return 12;
            case 11:
                return 13;
            case 12:
                return 14;
            default:
                return 15;
        }
    }

    /**
     * Shows the GPS dialog only when both the GPS and network providers are off. Without a
     * LocationManager both count as off, so the dialog appears then too.
     */
    public final void checkGPSStatus() {
        boolean isNetEnable = false;
        boolean isGPSEnable = false;

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {
            isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        if (!isGPSEnable && !isNetEnable) {
            // show a alert dialog to enable gps
            showAlertDialog();
        }
    }

    /**
     * Asks the user to confirm before starting. The dialog is not cancelable and has only an OK
     * button, which passes the original view on so heartbeatAction still sees the start button's
     * id.
     */
    public void start(View view) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(com.telrinix.evalarm.prod.R.string.notification_caution);
        dialogBuilder.setMessage(com.telrinix.evalarm.prod.R.string.heartbeat_start_hint);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(com.telrinix.evalarm.prod.R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            heartbeatAction(view); // Process the button click and pass the view
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }


    /**
     * Entry point for the start, stop, confirm and alarm-stop buttons, chosen by view id. On a
     * push launch, the alert is stopped and the torch forced off first. Starting while an SOS
     * alarm is active only shows the SOS dialog. Otherwise the matching request type is set, the
     * busy panel shown and buttons disabled, and loader 0 is restarted so a new loader runs with
     * mHeartbeat and that type.
     */
    public void heartbeatAction(View view) {

        if (fromPush) {
            closeCamera(true);
        }
        if (view.getId() == com.telrinix.evalarm.prod.R.id.start_btn && mHelper.isActiveSOSAlarmExisting()) {
            showExistingSOSDialog();
        } else {
            isHeartbeatRunning = true;
            requestType = null;
            EVApplication.mInstance.dismissHeartbeatNotification(); //dismiss all heartbeat notifications when the user takes an action in this activity
            EVApplication.mInstance.startLocationListening();

            switch (view.getId()) {
                case com.telrinix.evalarm.prod.R.id.stop_btn:
                    loaderContent.setVisibility(View.VISIBLE);
                    requestType = HeartbeatControllerAsyncTaskLoader.RequestType.STOP;
                    confirmBtn.setEnabled(false);
                    stopBtn.setEnabled(false);
                    loaderTitle.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_loader_stop));
                    break;
                case com.telrinix.evalarm.prod.R.id.alarm_stop_btn:
                    alarmLoaderContainer.setVisibility(View.VISIBLE);
                    requestType = HeartbeatControllerAsyncTaskLoader.RequestType.STOP_ALARM;
                    alarmStopBtn.setEnabled(false);
                    break;
                case com.telrinix.evalarm.prod.R.id.start_btn:
                    // Start writes the picked interval and the sensor choice before the request,
                    // because the loader receives mHeartbeat as it stands.
                    setCustomTime(); // set the interval in the heartbeat object
                    EVApplication.mInstance.setHeartbeatSensorUsage(checkSensor.isChecked()); //set the users check value for heartbeat movement sensor
                    loaderContent.setVisibility(View.VISIBLE);
                    message.setEnabled(false);
                    requestType = HeartbeatControllerAsyncTaskLoader.RequestType.CREATE;
                    startBtn.setEnabled(false);
                    loaderTitle.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_loader_start));
                    break;
                case com.telrinix.evalarm.prod.R.id.confirm_btn:
                    loaderContent.setVisibility(View.VISIBLE);
                    requestType = HeartbeatControllerAsyncTaskLoader.RequestType.CONFIRM;
                    confirmBtn.setEnabled(false);
                    stopBtn.setEnabled(false);
                    loaderTitle.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_loader_confirm));
                    break;
            }

            // restartLoader drops any earlier loader with id 0, so each tap sends a fresh request
            // instead of reusing a previous result.
            LoaderManager.getInstance(this).restartLoader(0, null, new LoaderManager.LoaderCallbacks<HeartbeatControllerAsyncTaskLoader.HeartbeatRequest>() {
                @Override
                public Loader<HeartbeatControllerAsyncTaskLoader.HeartbeatRequest> onCreateLoader(int id, Bundle args) {
                    return new HeartbeatControllerAsyncTaskLoader(HeartbeatTimerActivity.this, mHeartbeat, requestType);
                }

                @Override
                public void onLoadFinished(Loader<HeartbeatControllerAsyncTaskLoader.HeartbeatRequest> loader, final HeartbeatControllerAsyncTaskLoader.HeartbeatRequest request) {
                    loaderContent.setVisibility(View.GONE);
                    alarmLoaderContainer.setVisibility(View.GONE);
                    message.setEnabled(true);
                    startBtn.setEnabled(true);
                    confirmBtn.setEnabled(true);
                    stopBtn.setEnabled(true);
                    alarmStopBtn.setEnabled(true);
                    timerInfo.setVisibility(View.VISIBLE);
                    timerInfoContainer.setVisibility(View.VISIBLE);
                    message.setVisibility(View.GONE);
                    mHeartbeat = request.heartbeat;
                    if (request.success) { // Request was successful
                        checkSensor.setVisibility(View.GONE);
                        checkFallDetection.setVisibility(View.GONE);
                        requestImg.setImageDrawable(ContextCompat.getDrawable(HeartbeatTimerActivity.this, com.telrinix.evalarm.prod.R.drawable.success_check));
                        requestInfo.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_request_success));
                        // CREATE falls into CONFIRM, so a new timer and a confirmation both
                        // register the timer with the application and restart the countdown from
                        // the returned heartbeat. Both also restore the blue colours and stop any
                        // alarm sound. STOP and STOP_ALARM share one teardown.
                        switch (requestType) {
                            //start new timer
                            case CREATE:
                                EVApplication.mInstance.stopHeartbeatSOSAlarm(false);
                                timerTitle.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_time_interval_running));
                                startBtn.setVisibility(View.GONE);
                                EVApplication.mInstance.setFallDetectionUsage(checkFallDetection.isChecked());
                                // fall through
                            case CONFIRM:
                                EVApplication.mInstance.startNewHeartbeatTimer(mHeartbeat);
                                startNewTimer();
                                //revert color
                                confirmBtnContainer.setVisibility(View.VISIBLE);
                                stopBtn.setVisibility(View.VISIBLE);
                                timerWarningContainer.setBackgroundColor(ContextCompat.getColor(HeartbeatTimerActivity.this, com.telrinix.evalarm.prod.R.color.light_blue));
                                confirmBtn.setBackgroundResource(com.telrinix.evalarm.prod.R.drawable.blue_btn_stretchable_selector);
                                if (EVApplication.mInstance.isHeartbeatSensorActive()) movementInfo.setVisibility(View.VISIBLE);
                                timerInfo.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_info_confirm));
                                HeartbeatTimerWorker.stopPlaySound();
                                break;
                            // Both stops clear the alarm, notification, movement sensor and fall
                            // detection, cancel the countdown and stop location updates. They
                            // reset fromPush, level and heartbeatID so the next init() neither
                            // forces the alarm view for level 3 nor looks up that id.
                            case STOP:
                            case STOP_ALARM:
                                EVApplication.mInstance.stopHeartbeatSOSAlarm(true);
                                EVApplication.mInstance.setHeartbeatNotificationId(0);
                                EVApplication.mInstance.dismissHeartbeatNotification();
                                EVApplication.mInstance.stopMovementSensorService();
                                EVApplication.mInstance.setFallDetectionUsage(false);
                                if (mCTimer != null) mCTimer.cancel(); //stop the timer
                                fromPush = false;
                                level = 0;
                                heartbeatID = 0;
                                isHeartbeatRunning = false;
                                EVApplication.mInstance.setHeartbeatRunning(false);
                                EVApplication.mInstance.stopLocationListening();
                                HeartbeatTimerWorker.stopPlaySound();
                                break;
                        }
                    } else {
                        // A failed alarm stop shows its error in the alarm panel. A failed start
                        // caused by an existing SOS alarm shows the SOS dialog. Any other failure
                        // shows the error in the result panel and hides the timer hint.
                        if (requestType == HeartbeatControllerAsyncTaskLoader.RequestType.STOP_ALARM) {
                            heartbeatAlarmImg.setImageDrawable(ContextCompat.getDrawable(HeartbeatTimerActivity.this, com.telrinix.evalarm.prod.R.drawable.error_icon_unsuccessful_alarm));
                            heartbeatAlarmInfo.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_stop_alarm_error));
                            heartbeatAlarmTitle.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_alarm_error_request));
                        } else if (requestType == HeartbeatControllerAsyncTaskLoader.RequestType.CREATE && request.existingSOS) {
                            showExistingSOSDialog();
                        } else {
                            requestImg.setImageDrawable(ContextCompat.getDrawable(HeartbeatTimerActivity.this, com.telrinix.evalarm.prod.R.drawable.error_icon));
                            requestInfo.setText(getString(com.telrinix.evalarm.prod.R.string.heartbeat_request_not_success));
                            timerInfo.setVisibility(View.GONE);
                            timerInfoContainer.setVisibility(View.GONE);
                        }
                    }


                    // The result panel shows for 3 s after every outcome except a successful
                    // start. After a successful stop, init() then rebuilds the screen from the
                    // database; after a successful alarm stop the screen closes.
                    if (!(requestType == HeartbeatControllerAsyncTaskLoader.RequestType.CREATE && request.success)) {
                        requestContainer.setVisibility(View.VISIBLE);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    requestContainer.setVisibility(View.GONE);
                                    timerInfo.setVisibility(View.VISIBLE);
                                    timerInfoContainer.setVisibility(View.VISIBLE);
                                    if (request.success && requestType == HeartbeatControllerAsyncTaskLoader.RequestType.STOP_ALARM) {
                                        buttonBarClose();
                                    } else if (request.success && requestType == HeartbeatControllerAsyncTaskLoader.RequestType.STOP) {
                                        init(); // reload the view
                                    }
                                } catch (Throwable e) {
                                    LogWrapper.e(TAG, "postDelayed", e);
                                }
                            }
                        }, 3000); // 3 seconds
                    }
                    // The loader is destroyed once its result is handled, so the same result is
                    // not delivered again, for example when the activity returns to the
                    // foreground.
                    LoaderManager.getInstance(HeartbeatTimerActivity.this).destroyLoader(0);
                }

                @Override
                public void onLoaderReset(Loader<HeartbeatControllerAsyncTaskLoader.HeartbeatRequest> loader) {

                }
            });

        }
    }

    /**
     * Tells the user an SOS alarm is open. OK dismisses it and clears mAlertDialog so onDestroy
     * does not dismiss it again. mAlertDialog is shared with the GPS dialog, so showing one
     * replaces the other's reference.
     */
    public final void showExistingSOSDialog() {
        try {
            mAlertDialog = new AlertDialog.Builder(this).setMessage(com.telrinix.evalarm.prod.R.string.open_sos_alarm)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                            }
                        }
                    }).show();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }


    /**
     * Restarts the on-screen countdown from the remaining time, lastConfirmation plus interval
     * minus now. For example, 900 s with 120 s elapsed starts at 780000 ms, and the first tick
     * shows about "13:00". It ticks every second, and a remaining time at or below zero finishes
     * at once. onFinish only sets the text to "00:00" and raises nothing.
     */
    public final void startNewTimer() {
        if (mCTimer != null) mCTimer.cancel();
        final long mTime = (1000 * mHeartbeat.interval - (EVAUtils.getCurrentTime() - mHeartbeat.lastConfirmation.getTime()));
        minutes.setVisibility(View.GONE);
        timer.setVisibility(View.VISIBLE);
        mCTimer = new CountDownTimer(mTime, 1000) {
            public void onTick(long millisUntilFinished) {
                timer.setText("" + mTimeFormatter.format(new Date(millisUntilFinished)));
            }

            public void onFinish() {
                timer.setText("" + mTimeFormatter.format(new Date(0)));
            }

        }.start();
    }

    /**
     * Stopping cancels the alert vibration and clears mVibrator, which also ends the background
     * vibrate loop. The torch and blink timer are left to onDestroy and the action paths.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }

    @Override
    public void onDestroy() {
        // The countdown is cancelled first. closeCamera then runs while the application flag still
        // holds its value, so the torch goes off only when no heartbeat runs. The flag is cleared
        // afterwards, and location updates stop only when no local timer is running.
        if (mCTimer != null) {
            mCTimer.cancel();
            mCTimer = null;
        }
        closeCamera(false);
        EVApplication.mInstance.setHeartbeatRunning(false);
        if (!isHeartbeatRunning) EVApplication.mInstance.stopLocationListening();
        super.onDestroy();
        handler.removeCallbacks(closeRunnable);
        try {
            // The message editor is dismissed allowing state loss, since onDestroy may run after
            // the activity state has been saved.
            if (dialogFragment != null && dialogFragment.isVisible()) {
                dialogFragment.dismissAllowingStateLoss();
                dialogFragment = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }
        try {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }
        if (mEventBus != null)
            try {
                mEventBus.unregister(this);
            } catch (Throwable e) {
                LogWrapper.e(TAG, "mEventBus.unregister", e);
            }
    }

    /**
     * Stops the alert: the vibration and the blink timer always end. The torch is switched off
     * only when forced or when the application reports no heartbeat running. Clearing mTimer also
     * makes a pending blink tick skip the torch call.
     */
    private void closeCamera(boolean isForced) {
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (!EVApplication.mInstance.isHeartbeatRunning() || isForced) {
            resetCamera();
        }
    }

    /**
     * Closes the screen with the slide animation, first stopping the push alert and forcing the
     * torch off.
     */
    public void buttonBarClose() {
        if (fromPush) {
            closeCamera(true);
        }
        finish();
        overridePendingTransition(com.telrinix.evalarm.prod.R.anim.slide_in_from_left, com.telrinix.evalarm.prod.R.anim.slide_out_to_right);
    }

    /**
     * Raises an SOS alarm for the heartbeat after a 250 ms vibration. It marks outgoing alarms as
     * pending through a sticky event, forces a sync and posts HeartbeatSOSCreated, which this
     * activity's own handler turns into the SOS view when registered. All open heartbeat alarms
     * are then closed in the application.
     */
    public void sendSOS() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            try {
                vibrator.vibrate(250);
            } catch (Throwable e) {
                LogWrapper.e(TAG, "vibrate", e);
            }
        }
        EVApplication.mInstance.createAlarmForHeartbeat(this, false, getMessage());
        mEventBus.postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncOutgoingAlarmsPending("")));
        SyncAdapter.forceSync(this, "CREATE_ALARM", TAG);
        mEventBus.post(new Event.HeartbeatSOSCreated());
        EVApplication.mInstance.closeAllOpenHeartbeatAlarms(); //close all open heartbeats when an SOS alarm got fired
    }


    /**
     * A movement confirmation acts like tapping confirm, but only while the screen is in the
     * foreground and the button exists. The application's heartbeatConfirmed flag is set before
     * the click.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.ConfirmHeartbeatMovement event) {
        if (confirmBtn != null && !isActivityOnPause) {
            EVApplication.mInstance.heartbeatConfirmed = true;
            confirmBtn.performClick();
        }
    }

    /**
     * A heartbeat stopped elsewhere cancels the countdown and returns to the setup view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.HeartbeatStopped event) {
        if (mCTimer != null) mCTimer.cancel();
        initNewTimerView();
    }


    /**
     * Shows the SOS view with the SOS-sent text and no alarm-stop button. A fall-detection SOS
     * shows the plain alarm view instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.HeartbeatSOSCreated event) {
        stopTimerAndInitSOSView();
        alarmStopBtn.setVisibility(View.GONE);
        heartbeatAlarmInfo.setText(getString(com.telrinix.evalarm.prod.R.string.sos_sended_msg));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.HeartbeatFallDetectionSOSCreated event) {
        stopTimerAndInitSOSView();
    }

    /**
     * Resets what a running heartbeat alert holds: the countdown, vibration, push fields,
     * notification, fall detection, movement sensor and the application's running flag. It then
     * shows the alarm view. The local isHeartbeatRunning is left unchanged.
     */
    public final void stopTimerAndInitSOSView() {
        if (mCTimer != null) mCTimer.cancel();
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        fromPush = false;
        level = 0;
        heartbeatID = 0;
        EVApplication.mInstance.setHeartbeatNotificationId(0);
        EVApplication.mInstance.dismissHeartbeatNotification();
        EVApplication.mInstance.setFallDetectionUsage(false);
        EVApplication.mInstance.stopMovementSensorService();
        EVApplication.mInstance.setHeartbeatRunning(false);
        initAlarmView();
    }

    /**
     * The settings button opens the location source settings. Both buttons clear mAlertDialog
     * after dismissing it.
     */
    private void showAlertDialog() {
        try {
            mAlertDialog = new AlertDialog.Builder(this).setMessage(com.telrinix.evalarm.prod.R.string.turn_gps_on)
                    .setPositiveButton(com.telrinix.evalarm.prod.R.string.settings_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                            }
                        }
                    })
                    .setNegativeButton(com.telrinix.evalarm.prod.R.string.notification_self_out_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                            }
                        }
                    }).show();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    /**
     * Back leaves with the same slide animation used by the other exits.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(com.telrinix.evalarm.prod.R.anim.slide_in_from_left, com.telrinix.evalarm.prod.R.anim.slide_out_to_right);
    }
}
