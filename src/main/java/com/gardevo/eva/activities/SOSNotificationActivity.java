/*
 * Abstract screen for SOS alarm notifications. Each onResume restarts loader 13578, which on a
 * background thread looks up the alarm for push.alarmId, resolves the initiating user and records
 * the hash of the alarm id in displayedAlarmIds. onLoadFinished stores the result, destroys the
 * loader, and either fills the views or falls back to the alarm list. displayedAlarmIds lives as
 * long as the instance, so its size counts the distinct alarms this screen has shown; that count
 * picks the see-more label and whether seeMore opens one alarm or the list. dbUser is written on
 * the loader thread and read on the main thread in setDataToUI.
 */
package com.gardevo.eva.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.dto.AlarmNotificationDTO;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class SOSNotificationActivity extends BaseNotificationActivity {

    public final static String TAG = SOSNotificationActivity.class.getSimpleName();

    public SimpleDateFormat mDateFormater = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());

    public AlarmNotificationDTO alarmNotification;
    /**
     * Written on the loader thread and read on the main thread after the load finishes.
     */
    public DbUser dbUser;

    public TextView notificationNewAlarm;

    public TextView userName;
    public TextView userTitle;
    public TextView userPositionDepartment;

    public TextView message;

    public TextView timeValue;

    public Button seeMore;

    /**
     * Hash codes of the alarm ids shown by this instance, without duplicates; it is synchronized
     * because the loader adds to it off the main thread while the main thread reads its size.
     */
    public List displayedAlarmIds;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per instance, so ids survive resumes and new intents and keep accumulating.
        displayedAlarmIds = Collections.synchronizedList(new ArrayList<Integer>());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        init();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so getIntent returns it; the onResume that follows reloads.
        setIntent(intent);
    }


    public void init() {

        // restartLoader drops any running load with this id, so each resume loads fresh data for
        // the current push.
        LoaderManager.getInstance(this).restartLoader(13578, null, new LoaderManager.LoaderCallbacks<AlarmNotificationDTO>() {
            @Override
            public Loader<AlarmNotificationDTO> onCreateLoader(int id, Bundle args) {
                return new AsyncTaskLoader<AlarmNotificationDTO>(SOSNotificationActivity.this) {

                    @Override
                    public void onStartLoading() {
                        super.onStartLoading();
                        // AsyncTaskLoader does not start loading by itself, so the load is forced.
                        forceLoad();
                    }

                    @Override
                    public AlarmNotificationDTO loadInBackground() {
                        try {

                            AlarmNotificationDTO alarmNotification = new AlarmNotificationDTO();
                            EVABaseDaoImpl<DbAlarm, Object> alarmsDao = (EVABaseDaoImpl<DbAlarm, Object>) helper.getDao(DbAlarm.class);
                            EVABaseDaoImpl<DbUser, Object> usersDao = (EVABaseDaoImpl<DbUser, Object>) helper.getDao(DbUser.class);

                            // When no alarm is found, the returned DTO has a null alarm, and
                            // onLoadFinished treats that like a failure.
                            DbAlarm alarm = alarmsDao.queryForFirst(alarmsDao.queryBuilder().where().eq("id", push.alarmId).prepare());
                            if (alarm != null) {
                                alarmNotification.alarm = alarm;
                                try {
                                    // The user embedded in the alarm's initiator JSON is used
                                    // first; the users table is queried by initiatorId only when
                                    // the conversion yields null. A failure here is logged and the
                                    // alarm is still returned.
                                    dbUser = ModelConverter.convertInitiatorInfoToUser(alarm.initiatorInfoJSON);
                                    if (dbUser == null) {
                                        dbUser = usersDao.queryBuilder().where().eq("id", alarmNotification.alarm.initiatorId).queryForFirst();
                                    }
                                } catch (Throwable e) {
                                    LogWrapper.e(TAG, "affectedPersonCell", e);
                                }

                                try {
                                    synchronized (displayedAlarmIds) {
                                        // Adds the hash only once, so a repeat push for the same
                                        // alarm leaves the size unchanged; a null alarmId throws
                                        // here and is logged.
                                        if (!displayedAlarmIds.contains(push.alarmId.hashCode()))
                                            displayedAlarmIds.add(push.alarmId.hashCode());
                                    }
                                } catch (NullPointerException ex) {
                                    LogWrapper.e(TAG, "NullPointer", ex);
                                }
                            }
                            return alarmNotification;
                        } catch (Throwable ex) {
                            LogWrapper.e(TAG, "sql", ex);
                            // Any database failure yields null, which sends the user to the alarm
                            // list.
                            return null;
                        }
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<AlarmNotificationDTO> loader, AlarmNotificationDTO data) {
                alarmNotification = data;
                // Destroyed right away so the finished loader does not deliver the same data
                // again, for example when the activity is recreated.
                LoaderManager.getInstance(SOSNotificationActivity.this).destroyLoader(13578);

                // Example: after pushes for two different alarms the size is 2 and the button
                // offers the alarm list; with one alarm it offers that alarm's details.
                seeMore.setText(displayedAlarmIds.size() > 1 ? R.string.notification_see_alarm_list : R.string.notification_see_alarm_details);

                // A failed load and a missing alarm both open the alarm list and close this
                // screen.
                if (data == null || data.alarm == null) {
                    AlarmsListActivity_.intent(SOSNotificationActivity.this).start();
                    finish();
                } else {
                    setDataToUI(data.alarm);
                }
            }

            @Override
            public void onLoaderReset(Loader<AlarmNotificationDTO> loader) {

            }
        });
    }

    private void setDataToUI(DbAlarm alarm) {
        userTitle.setText(getString(R.string.sos_affected_person) + ": ");

        // Kinds 1, 2 and 3 select the new, updated and finished SOS headline; other kinds keep the
        // current text.
        switch (push.kind) {
            case 1:
                notificationNewAlarm.setText(getString(R.string.notification_new_sos_alarm));
                break;

            case 2:
                notificationNewAlarm.setText(getString(R.string.notification_update_sos_alarm));
                break;

            case 3:
                notificationNewAlarm.setText(getString(R.string.notification_finish_sos_alarm));
                break;
        }

        if (TextUtils.isEmpty(alarm.message)) {
            message.setVisibility(View.GONE);
        } else {
            message.setText(alarm.message);
            message.setVisibility(View.VISIBLE);
        }

        if (dbUser != null) {

            // Shown as last name, then first name.
            userName.setText(dbUser.lastName + " " + dbUser.firstName);


            StringBuilder craftedString = null;
            // Empty values and the literal "undefined" are skipped. Example: department Sales with
            // position undefined gives "Sales"; both set gives "Sales, Manager"; neither hides the
            // view.
            if (!TextUtils.isEmpty(dbUser.department) && !dbUser.department.equals("undefined")) {
                craftedString = new StringBuilder().append(dbUser.department);
            }

            if (!TextUtils.isEmpty(dbUser.position) && !dbUser.position.equals("undefined")) {
                if (craftedString == null) {
                    craftedString = new StringBuilder().append(dbUser.position);
                } else {
                    craftedString.append(", ").append(dbUser.position);
                }
            }

            if (craftedString == null) {
                userPositionDepartment.setVisibility(View.GONE);
            } else {
                userPositionDepartment.setText(craftedString.toString());
                userPositionDepartment.setVisibility(View.VISIBLE);
            }
        }

        // Update time first, then creation time; with neither, the unknown-date text is shown.
        Date alarmDate = alarm.updatedAt == null ? alarm.createdAt : alarm.updatedAt;
        if (alarmDate == null) {
            timeValue.setText(getString(R.string.unknown_date));
        } else {
            String dateStr = EVAUtils.convertDate(this, mDateFormater, alarmDate);


            Spannable spannable = new SpannableString(dateStr);
            // Bolds from the first ", " to the end, which in the pattern's output is the time
            // part.
            spannable.setSpan(
                    new StyleSpan(Typeface.BOLD), // Span to make text bold
                    dateStr.indexOf(", "), // Start
                    dateStr.length(), // End
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            timeValue.setText(spannable);
        }


    }

    public void seeMore() {
        // Without a loaded alarm, nothing is opened and the screen just closes.
        if (alarmNotification.alarm != null) {
            try {
                // Exactly one shown alarm opens its details and more open the list; if starting
                // that screen throws, home is opened instead.
                if (displayedAlarmIds.size() == 1) {
                    AlarmDetailsActivity_.intent(this).alarmId(alarmNotification.alarm.id).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                } else {
                    AlarmsListActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                }

            } catch (Throwable e) {
                LogWrapper.e(TAG, "start UI", e);
                HomeActivity_.intent(this).start();
            }
        }
        finish();
    }


}
