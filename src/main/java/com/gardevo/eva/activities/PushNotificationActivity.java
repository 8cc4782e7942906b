/*
 * Abstract screen that shows one push notification about an alarm: its kind as a status line, the
 * alarm's type name and icon, and a timestamp. The push comes from the base class field, or else
 * from the "push" intent extra; without one the screen closes at once. Alarm details come from a
 * database lookup by push.alarmId, and the see-more view opens the alarm list. The newest instance
 * is published in mInstance until it is destroyed.
 */
package com.gardevo.eva.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.utils.AlarmUtils;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class PushNotificationActivity extends BaseNotificationActivity {

    /**
     * Points to the most recently created instance; onDestroy clears it only if it still refers to
     * the instance being destroyed, so an older instance cannot wipe a newer one.
     */
    public static PushNotificationActivity mInstance;

    /**
     * Produces day.month.year, hours:minutes in the default locale.
     */
    public SimpleDateFormat mDateFormater = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_notification);
        mInstance = this;
        TextView alarmTypeName = findViewById(R.id.alarm_type_name);
        TextView alarmState = findViewById(R.id.alarm_status);
        TextView time = findViewById(R.id.time_value);
        RelativeLayout header = findViewById(R.id.push_header);

        // A subclass may already have set push before this runs; the extra is read only as a
        // fallback.
        if (push == null) {
            push = (DbPushNotification) getIntent().getSerializableExtra("push");
        }

        // the push can be null
        if (push == null) {
            finish();
            return;
        }

        header.setBackgroundColor(AlarmUtils.getStatusColorActionBar(this, push));
        ImageView typeIcon = findViewById(R.id.type);

        View seeMore = findViewById(R.id.see_more_push);

        seeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the alarm list on top of a cleared task stack and closes this screen.
                AlarmsListActivity_.intent(PushNotificationActivity.this)
                        .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .start();
                finish();
            }
        });

        // Kinds 1, 2 and 3 map to new, updated and completed; any other kind leaves the layout's
        // default status text.
        switch (push.kind) {
            case 1:
                alarmState.setText(getString(R.string.alarm_state_new));
                break;
            case 2:
                alarmState.setText(getString(R.string.alarm_state_updated));
                break;
            case 3:
                alarmState.setText(getString(R.string.alarm_state_completed));
                break;
        }
        Date alarmDate = null;
        try {
            // Any lookup failure is logged and the screen still shows, using the fallback time
            // below.
            EVABaseDaoImpl<DbAlarm, Object> alarmsDao = (EVABaseDaoImpl<DbAlarm, Object>) EVApplication.mInstance.getDatabaseHelper().getDao(DbAlarm.class);
            DbAlarm alarm = alarmsDao.queryForFirst(alarmsDao.queryBuilder().where().eq("id", push.alarmId).prepare());
            if (alarm != null) {
                // Prefers the update time; with updatedAt null, the creation time is shown.
                alarmDate = alarm.updatedAt == null ? alarm.createdAt : alarm.updatedAt;
                typeIcon.setImageDrawable(AlarmUtils.getAlarmIconActionBar(this, alarm.alarmTypeIcon));
                alarmTypeName.setText(alarm.alarmTypeName);
            } else {
                // When no alarm matches, the header shows the generic active-alarm label in upper
                // case and the icon is left unchanged.
                alarmTypeName.setText(getString(R.string.active_alarm).toUpperCase());
            }
        } catch (Throwable e) {
            LogWrapper.e("PushNotificationActivity", "sql error", e);
        }
        if (alarmDate == null) {
            // Falls back to the current time when the alarm is missing, has no dates, or the query
            // failed.
            alarmDate = new Date(EVAUtils.getCurrentTime());
        }

        time.setText(EVAUtils.convertDate(this, mDateFormater, alarmDate));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mInstance == this) {
            mInstance = null;
        }
    }
}
