/*
 * Shows a pushed alarm notification as an inline banner with a title, subtitle and alarm icon, and
 * hides it six seconds after the latest setNotification. The hide is posted to a Handler on the
 * main looper, so it runs on the UI thread. The views must be bound before setNotification is
 * called.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.connectivity.fcm.EVAFirebaseMessagingService;
import com.gardevo.eva.controllers.PushNotificationController;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.utils.AlarmUtils;
import com.gardevo.eva.utils.LogWrapper;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.custom_notification_inline)
public class CustomNotificationCell extends RelativeLayout{
    @ViewById
    public TextView title;
    @ViewById
    public TextView subTitle;
    @ViewById
    public ImageView type;

    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * There is a single instance, so removeCallbacks finds the one posted earlier.
     */
    public final HideMeRunnable hideMeRunnable = new HideMeRunnable();

    public CustomNotificationCell(Context context) {
        super(context);
    }

    public CustomNotificationCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Notifications of kind 2 show the alarm type name directly; other kinds get a state string
     * from PushNotificationController.
     */
    public void setNotification(DbPushNotification notification, DbAlarm alarm) {
        title.setText(notification.kind == 2 ?
                alarm.alarmTypeName :
                PushNotificationController.getPushStateString(getContext(), notification, alarm.alarmTypeName));
        subTitle.setText(EVAFirebaseMessagingService.getNotificationSubtitle(getContext(), notification, alarm));

        type.setImageDrawable(AlarmUtils.getBlueAlarmIcon(getContext(), alarm.alarmTypeIcon));

        // Removing the pending hide before posting a new one restarts the timer, so notifications
        // at 0 s and 4 s hide the banner at 10 s.
        handler.removeCallbacks(hideMeRunnable);
        handler.postDelayed(hideMeRunnable, 6000);
        show();
    }

    public class HideMeRunnable implements Runnable {

        private HideMeRunnable() {}

        @Override
        public void run() {
            try {
                // A failure while hiding is logged rather than thrown on the main thread.
                hide();
            } catch (Exception e) {
                LogWrapper.e("CustomNotificationCell", "postDelayed", e);
            }
        }
    }

    public void hide() {
        this.setVisibility(View.GONE);
    }

    public void show() {
        this.setVisibility(View.VISIBLE);
    }
}
