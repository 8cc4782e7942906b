/*
 * Lets the user send an SOS alarm built from two pager pages, a free-text message at index 0 and a
 * location page at index 1. onCreate reads optional RFID parameters from the intent, prepares an
 * AlarmCreateBuilder with the alarm type found by a fixed id, and asks for location permission. A
 * long press on the send button runs createSOSAlarm, which reads both pages into the builder and
 * hands it to doCreateAlarm. A background loader there stores the alarm and its related rows, then
 * the UI thread posts a pending-sync event, forces a sync and shows a confirmation dialog that
 * closes the activity.
 */
package com.gardevo.eva.activities;

import com.gardevo.eva.events.Event;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.AlarmPagerAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbInfoItem;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate;
import com.gardevo.eva.events.Event.NetworkSyncOutgoingAlarmsPending;
import com.gardevo.eva.events.Event.NetworkSyncStatusMessageTransport;
import com.gardevo.eva.events.Event.SOSAlarmCreated;
import com.gardevo.eva.fragments.AlarmSOSLocationFragment;
import com.gardevo.eva.fragments.AlarmSOSLocationFragment_;
import com.gardevo.eva.fragments.AlarmSOSMessageFragment_;
import com.gardevo.eva.fragments.alarm_create.AlarmCreateBuilder;
import com.gardevo.eva.fragments.alarm_create.ISOSLocation;
import com.gardevo.eva.fragments.alarm_create.ISOSMessage;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.model.SaveRelatedObjects;
import com.gardevo.eva.network.model.request.NetAlarmCreate;
import com.gardevo.eva.network.model.response.alarm.NetAlarmCoordinates;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.LogWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmCreateSOSActivity extends SessionAwareBaseActivity implements View.OnClickListener {
    public static final String TAG = AlarmCreateSOSActivity.class.getSimpleName();

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * answer.
     */
    public final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    public final String SOS_MESSAGE_QUESTION = "Message";
    public final String SOS_LOCATION_QUESTION = "Place";

    public TextView switchMessage;
    public TextView switchLocation;
    public Button sendSos;

    public ViewPager mViewPager;
    public AlarmPagerAdapter mPagerAdapter;

    public String message = "";
    public String location = "";
    public List<DbInfoItem> infoItemList;
    /**
     * Tab order is fixed by onCreate: message first, location second; getItem(0) and getItem(1)
     * elsewhere depend on it.
     */
    public List<TabInfo> listTabInfo = new ArrayList<>(10);

    /**
     * Maps an info item to its answer text; only itemLocation is ever put here, and the whole map
     * goes to the builder as additional info.
     */
    public final Map<DbInfoItem, String> storedComments = new HashMap<>();
    public AlarmCreateBuilder alarmBuilder;

    public EVADatabaseHelper mDbHelper;
    public EVABaseDaoImpl<DbAlarmType, String> mAlarmTypeDao;
    public EVABaseDaoImpl<DbAlarm, String> mAlarmDao;

    /**
     * Replaced in initAlarmBuilder by the first info item of the SOS type, or filled with built-in
     * values when there is none.
     */
    public DbInfoItem itemLocation = new DbInfoItem();

    /**
     * Set only when the intent has isRFIDMode true; its alarmMessage is appended to the user's
     * message.
     */
    public NetAlarmCreate rfidModeParams;
    public int notificationId = -1;
    /**
     * Set once the first SOS is started; nothing here resets it, so later long presses do nothing
     * and short presses stop showing the hint.
     */
    public boolean isAlarmCreating = false;

    public AlertDialog mAlertDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_alarm);

        // Extras may be absent, in which case notificationId stays -1 and RFID mode is off.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            notificationId = bundle.getInt("sos_mode_notification_id", -1);

            final boolean isRFIDMode = bundle.getBoolean("isRFIDMode", false);
            if (isRFIDMode) {
                rfidModeParams = AlarmCreateActivity.RFIDModeParameters.createFromBundle(bundle);
            }
        }

        initComponents();

        initActionBar();

        initAlarmBuilder();

        TabInfo tab1 = new TabInfo(SOS_MESSAGE_QUESTION, AlarmSOSMessageFragment_.class, null);
        listTabInfo.add(tab1);

        TabInfo tab2 = new TabInfo("Location", AlarmSOSLocationFragment_.class, null);
        listTabInfo.add(tab2);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mPagerAdapter = new AlarmPagerAdapter(getSupportFragmentManager(), listTabInfo);

        mViewPager.setAdapter(mPagerAdapter);

        // The message page is shown first, so its switch starts selected to match.
        switchMessage.setSelected(true);
        askLocationPermission(this, MY_PERMISSIONS_REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION:
                // An empty grantResults array means the request was interrupted; neither branch
                // runs then.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Index 1 is the location tab; a failing cast or map start is only logged.
                        final AlarmSOSLocationFragment alarmLocationFragment = (AlarmSOSLocationFragment) mPagerAdapter.getItem(1);
                        alarmLocationFragment.initMap();
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "updateTab", e);
                    }
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // After a denial, a false rationale answer means the user asked not to be
                    // prompted again, so the app records that and stops asking.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        EVApplication.mInstance.doNotAskLocationPermission();
                    }
                }
                break;
        }
    }

    public final void initAlarmBuilder() {
        // Starts as an empty type so the builder still gets a type object if the lookup below
        // throws.
        DbAlarmType defaultAlarmType = new DbAlarmType();

        try {
            mDbHelper = EVApplication.mInstance.getDatabaseHelper();
            mAlarmDao = new EVABaseDaoImpl<>(mDbHelper.getConnectionSource(), DbAlarm.class);

            mAlarmTypeDao = new EVABaseDaoImpl<>(mDbHelper.getConnectionSource(), DbAlarmType.class);
            // queryForFirst returns the first row with this id, or null when there is none, and
            // that result is what appendType receives.
            defaultAlarmType = mAlarmTypeDao.queryBuilder().where().eq("id", "9000000000").queryForFirst();

            infoItemList = mDbHelper.getRelatedOfTypeToEntityNotLocalized(DbInfoItem.class, defaultAlarmType);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "getAlarmDao", e);
        }

        alarmBuilder = new AlarmCreateBuilder();
        alarmBuilder.setEventBus(EVApplication.mInstance.getEventBus());

        alarmBuilder.appendType(defaultAlarmType, true);
        alarmBuilder.setAlarmConfirmed(true);

        if (infoItemList != null && !infoItemList.isEmpty()) {
            // The first info item of the SOS type becomes the key under which the location text is
            // stored.
            itemLocation = infoItemList.get(0);
        } else {
            // No info items stored for the SOS type: use a built-in location item
            itemLocation.sortKey = 40;
            itemLocation.id = "236fhrz7";
            itemLocation.name = SOS_LOCATION_QUESTION;
        }
    }

    private void initComponents() {
        sendSos = (Button) findViewById(R.id.send_sos);
        switchMessage = (TextView) findViewById(R.id.switch_message);
        switchLocation = (TextView) findViewById(R.id.switch_location);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        switchMessage.setOnClickListener(this);
        switchLocation.setOnClickListener(this);
        sendSos.setOnClickListener(this);
        sendSos.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                createSOSAlarm();
                // Returning false leaves the event unconsumed, so the normal click listener may
                // still run after a long press.
                return false;
            }
        });
    }

    public final void createSOSAlarm() {
        // Guards against building and storing a second alarm from repeated long presses.
        if (!isAlarmCreating) {
            isAlarmCreating = true;

            final NetAlarmCoordinates netAlarmCoordinates;
            final Fragment oLocationFragment = mPagerAdapter.getItem(1);
            if (oLocationFragment != null) {
                // Both pager pages must implement ISOSLocation or ISOSMessage; a different
                // fragment class would throw ClassCastException here.
                final ISOSLocation locationFragment = (ISOSLocation) oLocationFragment;
                location = locationFragment.getLocation();
                netAlarmCoordinates = locationFragment.getCoordinates();
            } else {
                netAlarmCoordinates = null;
            }

            // An empty location adds no entry, so the builder gets no location info item.
            if (!location.isEmpty()) {
                storedComments.put(itemLocation, location);
            }

            final Fragment oMessageFragment = mPagerAdapter.getItem(0);
            if (oMessageFragment != null) {
                final ISOSMessage messageFragment = (ISOSMessage) oMessageFragment;
                message = messageFragment.getMessage();
            }

            alarmBuilder.setAdditionalInfoMap(storedComments);
            alarmBuilder.setAlarmCoordinates(netAlarmCoordinates);

            // Appended with no separator: a message "Help" and RFID text "Room 4" give "HelpRoom
            // 4".
            if (rfidModeParams != null && rfidModeParams.alarmMessage != null) {
                message += rfidModeParams.alarmMessage;
            }
            alarmBuilder.setAlarmMessage(message);

            final String detectorId = EVApplication.mInstance.getWifiID();
            // The detector id is set only when the Wi-Fi id is non-empty; otherwise the builder
            // keeps its own value.
            if (!TextUtils.isEmpty(detectorId)) {
                alarmBuilder.setEspaDetectorId(detectorId);
            }

            doCreateAlarm(alarmBuilder);
        }
    }

    private void initActionBar() {
        // The left action-bar button acts as cancel, closing the activity with the same slide-out
        // animation as the OK button.
        mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
        mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_cancel));
        mActionBarMenuLeft.setVisibility(View.VISIBLE);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBarTitle.setText(R.string.alarm_sos);
        mActionBarMenuLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Dismissing here avoids leaving a window attached to a destroyed activity; errors are
            // only logged.
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch_message:
                // Selected state of the two switches is kept in step with the pager page shown.
                switchLocation.setSelected(false);
                switchMessage.setSelected(true);
                mViewPager.setCurrentItem(0);
                break;
            case R.id.send_sos:
                // A short press only hints; the alarm is sent on long press
                if (!isAlarmCreating) {
                    Toast.makeText(this, getString(R.string.hold_on), Toast.LENGTH_SHORT).show();
                    android.os.Vibrator v1 = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
                    if (v1 != null && v1.hasVibrator()) {
                        long[] pattern = {0, 500, 0};
                        try {
                            v1.vibrate(pattern, -1);
                        } catch (Throwable e) {
                            LogWrapper.e(TAG, "vibrate", e);
                        }
                    }
                }
                break;
            case R.id.switch_location:
                switchMessage.setSelected(false);
                switchLocation.setSelected(true);
                mViewPager.setCurrentItem(1);
                break;
        }
    }

    public void doCreateAlarm(AlarmCreateBuilder alarmBuilder) {
        // The network object is built on the UI thread before the loader starts, so the background
        // work only converts and stores it.
        final NetAlarmCreate alarm = alarmBuilder.create();
        final LoaderManager loaderManager = LoaderManager.getInstance(this);

        // restartLoader with id 1 replaces any earlier loader of that id, so each call starts a
        // fresh load.
        loaderManager.restartLoader(1, null, new LoaderManager.LoaderCallbacks<DbAlarmCreate>() {
            @Override
            public Loader<DbAlarmCreate> onCreateLoader(int id, Bundle args) {
                return new AsyncTaskLoader<DbAlarmCreate>(AlarmCreateSOSActivity.this) {
                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();
                        // forceLoad starts loadInBackground; the button is disabled meanwhile so
                        // it cannot be pressed during the write.
                        forceLoad();
                        sendSos.setText(getString(R.string.wait));
                        sendSos.setEnabled(false);
                    }

                    @Override
                    public DbAlarmCreate loadInBackground() {
                        try {
                            EVADatabaseHelper databaseHelper = EVApplication.mInstance.getDatabaseHelper();
                            EVABaseDaoImpl<DbAlarmCreate, String> dao = (EVABaseDaoImpl<DbAlarmCreate, String>) databaseHelper.getDao(DbAlarmCreate.class);
                            final ModelConverter converter = ModelConverter.getNotLocalizableInstance();
                            final DbAlarmCreate dbObject = converter.fromNetworkObject(alarm);
                            // Stores the converted alarm only if no row with its id exists, then
                            // saves its related objects from the network model.
                            dao.createIfNotExists(dbObject);

                            SaveRelatedObjects.saveDbAlarmCreateRelatedObjects(dbObject, alarm, databaseHelper, converter);

                            return dbObject;
                        } catch (Throwable e) {
                            LogWrapper.e(TAG, "createSOSAlarm", e);
                            // On any failure the activity is closed and null is returned, which
                            // onLoadFinished treats as nothing to do.
                            finish();
                        }
                        return null;
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<DbAlarmCreate> loader, DbAlarmCreate data) {
                // Destroying the loader stops the same result from being delivered again, for
                // instance after a configuration change.
                LoaderManager.getInstance(AlarmCreateSOSActivity.this).destroyLoader(1);
                // On failure the button keeps its wait text and stays disabled, since the activity
                // is already finishing.
                if (data == null) {
                    return;
                }

                // Posted sticky so subscribers that register later still learn that an outgoing
                // alarm is pending.
                mEventBus.postSticky(
                        Event.NetworkSyncStatusMessageTransport.wrap(
                                new Event.NetworkSyncOutgoingAlarmsPending(""))
                );
                sendSos.setText(getString(R.string.alarm_sos));
                sendSos.setEnabled(true);

                // Starts a sync right away so the stored alarm is sent without waiting for the
                // next scheduled run.
                SyncAdapter.forceSync(AlarmCreateSOSActivity.this, "CREATE_SOS", TAG);
                alarmCreated();
            }

            @Override
            public void onLoaderReset(Loader<DbAlarmCreate> loader) {
            }
        });
    }

    public final void alarmCreated() {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The OK button posts SOSAlarmCreated before closing; cancelling with back closes the
            // activity without posting it.
            builder.setTitle(R.string.sos_sended_title)
                    .setMessage(R.string.sos_sended_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mEventBus.post(new Event.SOSAlarmCreated());

                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                            }
                            finish();
                            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            // Kept in a field so onDestroy can dismiss a dialog that is still showing when the
            // activity goes away.
            mAlertDialog = builder.show();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
        android.os.Vibrator v1 = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v1 != null && v1.hasVibrator()) {
            // No initial delay, 500 ms of vibration, then nothing; repeat index -1 plays the
            // pattern once.
            long[] pattern = {0, 500, 0};
            try {
                v1.vibrate(pattern, -1);
            } catch (Throwable e) {
                LogWrapper.e(TAG, "vibrate", e);
            }
        }
        // Set before the dialog closes, so the caller receives RESULT_OK whichever way the user
        // dismisses it.
        setResult(RESULT_OK);
    }

    /**
     * The positive button closes the activity with the slide-out animation; the negative button
     * only dismisses the dialog.
     */
    public DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    AlarmCreateSOSActivity.this.finish();
                    AlarmCreateSOSActivity.this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };
}
