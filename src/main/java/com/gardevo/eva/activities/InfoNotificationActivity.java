/*
 * Shows the alarm that a push notification refers to and then sends the user onward. Each onResume
 * calls init, which takes push from the intent when the field is still null and restarts an
 * AsyncTaskLoader that looks up the alarm by push.alarmId on a background thread. When loading
 * finishes, a found alarm is drawn by setDataToUI, while a missing push, a missing alarm or a
 * query error opens the alarm list and closes this screen. displayedAlarmIds, created once in
 * onCreate, counts the distinct alarms this instance has loaded and decides whether seeMore opens
 * one alarm's details or the whole list.
 */
package com.gardevo.eva.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.dto.AlarmNotificationDTO;
import com.gardevo.eva.utils.AlarmUtils;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class InfoNotificationActivity extends BaseNotificationActivity {
	public static final String TAG = SOSNotificationActivity.class.getSimpleName();

    public ImageView type;
    public TextView message, userName, timeValue;
	public TextView notificationNewInfo, messageTitle;
	/**
	 * Pattern handed to EVAUtils.convertDate; setDataToUI bolds everything from the ", " separator
	 * onward.
	 */
	public SimpleDateFormat mDateFormater = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());
	public AlarmNotificationDTO alarmNotification;
	public Button seeMore;
	/**
	 * Holds hashCodes of the push.alarmId values already loaded; it is synchronized because the
	 * loader thread adds to it while the UI thread reads its size.
	 */
	public List displayedAlarmIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    displayedAlarmIds = Collections.synchronizedList(new ArrayList ());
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
        // Replacing the intent means later getIntent calls, including the fallback in init, see
        // the new one.
        setIntent(intent);
    }

	public void init() {
		// The intent is read only while push is still null, so a value that is already set wins.
		if (push == null) {
			push = (DbPushNotification) getIntent().getSerializableExtra("push");
		}

		// restartLoader discards any earlier loader with this id, so each resume runs a fresh
		// query; onLoadFinished destroys it again under the same id.
		LoaderManager.getInstance(this).restartLoader(12123, null, new LoaderManager.LoaderCallbacks<AlarmNotificationDTO>() {
			@Override
			public Loader onCreateLoader(int arg0, Bundle arg1) {
				return new AsyncTaskLoader<AlarmNotificationDTO>(InfoNotificationActivity.this) {
					@Override
					public void onStartLoading() {
						super.onStartLoading();
						// AsyncTaskLoader does not load on its own; forcing here runs
						// loadInBackground every time loading starts.
						forceLoad();
					}


                    @Override
                    public AlarmNotificationDTO loadInBackground() {
                        try {
                            AlarmNotificationDTO alarmNotification = new AlarmNotificationDTO();

                            BaseDaoImpl<DbAlarm, String> daoAlarm = (EVABaseDaoImpl)helper.getDao(DbAlarm.class);
                            // Returning null here, or after any exception below, is handled in
                            // onLoadFinished the same way as an alarm that was not found.
                            if (push == null)
                                return null;
                            QueryBuilder<DbAlarm, String> queryBuilder = daoAlarm.queryBuilder();
                            Where where = queryBuilder.where();
                            where.eq("id", push.alarmId);
                            PreparedQuery<DbAlarm> preparedQuery = queryBuilder.prepare();

                            DbAlarm alarm = daoAlarm.queryForFirst(preparedQuery);
                            // If no row matches, the DTO is returned with a null alarm, and the
                            // list screen opens.
                            if (alarm != null) {
                                alarmNotification.alarm = alarm;
	                            // The same DTO is returned whether or not the id was seen; the
	                            // check only keeps an id from being counted twice. Example: pushes
	                            // for alarms A, A, B leave two entries.
	                            if (!displayedAlarmIds.contains(push.alarmId.hashCode())) {
	                                displayedAlarmIds.add (push.alarmId.hashCode());
		                            return alarmNotification;
	                            }
                            }
                            return alarmNotification;
                        } catch (Throwable th) {
                            LogWrapper.e(TAG, "sql", th);
                        }
                        return null;
                    }

				};
			}

			@Override
			public void onLoaderReset(Loader arg0) {}

			@Override
			public void onLoadFinished(Loader arg0, AlarmNotificationDTO alarmDTO) {
				alarmNotification = alarmDTO;
				// Destroying the loader once its result has arrived keeps the same result from
				// being delivered again.
				LoaderManager.getInstance(InfoNotificationActivity.this).destroyLoader(12123);
				// More than one distinct alarm seen by this instance shows the list label; zero or
				// one shows the details label.
				seeMore.setText(displayedAlarmIds.size() > 1 ? R.string.notification_see_alarm_list : R.string.alarm_tab_details);

                if (alarmDTO != null && alarmDTO.alarm != null){
                    DbAlarm alarm = alarmDTO.alarm;
                    setDataToUI(alarm);
                } else {
                    AlarmsListActivity_.intent(InfoNotificationActivity.this).start();
                    finish();
                }
			}
		});
    }

    public final void setDataToUI(DbAlarm alarm) {
        if(alarm == null)
            return;
        messageTitle.setText(getString(R.string.sos_message));

        notificationNewInfo.setText(alarm.alarmTypeName);

        Drawable alarmDrawable = AlarmUtils.getAlarmIconActionBar(this, alarm.alarmTypeIcon);
        type.setImageDrawable(alarmDrawable);

        if(TextUtils.isEmpty(alarm.message)) {
        	message.setVisibility(View.GONE);
        } else {
	        message.setText(alarm.message);
	        message.setVisibility(View.VISIBLE);
        }

        userName.setText(alarm.initiatorName);

        // Prefers the last update time and falls back to the creation time; when both are null the
        // unknown-date text is shown.
        Date date = alarm.updatedAt != null ? alarm.updatedAt : alarm.createdAt;

        if (date != null) {
            String dateStr = EVAUtils.convertDate(this, mDateFormater, date);
            Spannable spannable = new SpannableString(dateStr);

            // Bolds from the ", " separator to the end; if the text follows mDateFormater's
            // pattern, it is 17 characters long with ", " at index 10, so characters 10 through
            // 16, the separator and the time, become bold.
            int firstIndexToBold = dateStr.indexOf(", ");
            int lastIndexToBold = dateStr.length();
            spannable.setSpan(new StyleSpan(Typeface.BOLD), firstIndexToBold, lastIndexToBold, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            timeValue.setText(spannable);
        } else {
            timeValue.setText(getString(R.string.unknown_date));
        }

    }

	public void seeMore () {
		if (alarmNotification != null && alarmNotification.alarm != null) {
			HomeActivity mainActivity = HomeActivity.mInstance;

			// Exactly one seen alarm opens its details; any other count opens the list. NEW_TASK
			// with CLEAR_TOP brings an already running target forward and closes the activities
			// above it.
			if (displayedAlarmIds.size() == 1) {
                AlarmDetailsActivity_.intent(this).alarmId(alarmNotification.alarm.id).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
			} else {
				AlarmsListActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
			}

		}
		// Finishes in every case, including when no alarm was loaded.
		finish();
	}

}
