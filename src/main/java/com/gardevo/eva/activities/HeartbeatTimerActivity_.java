/*
 * Concrete heartbeat-timer screen that connects HeartbeatTimerActivity to its layout through the
 * AndroidAnnotations view-notification API. onCreate copies intent extras into inherited fields
 * and requests a window feature before the parent's onCreate runs, then inflates
 * activity_heartbeat_timer. Each setContentView overload fires onViewChangedNotifier_, which calls
 * onViewChanged to look up every view field and attach click handlers that forward to the parent's
 * action methods. setIntent re-reads the same extras, and the nested IntentBuilder_ writes them,
 * so both must agree on the keys "fromPush", "level" and "heartbeatID".
 */
package com.gardevo.eva.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.ui.NumberPickerAble;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HeartbeatTimerActivity_ extends HeartbeatTimerActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; onCreate makes it the current one only while init_ registers this
     * activity as its listener.
     */
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map beans_ = new HashMap();

    public HeartbeatTimerActivity_()
    {
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // replaceNotifier makes this instance's notifier the current one and returns the previous
        // one, so the registration in init_ lands on onViewChangedNotifier_; the old notifier is
        // put back right after super.onCreate, so registrations made elsewhere later are not
        // redirected here.
        OnViewChangedNotifier onviewchangednotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the extras are already in the fields when the parent's
        // onCreate uses them, and so the window feature is requested before any content exists.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(onviewchangednotifier);
        // Inflating here triggers onViewChanged; until this line every view field is still null,
        // including throughout the parent's onCreate.
        setContentView(R.layout.activity_heartbeat_timer);
    }

    public View internalFindViewById(int i)
    {
        // Lookup that onViewChanged reaches through the HasViews interface.
        return findViewById(i);
    }

    private void init_(Bundle bundle)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
        // Window features must be requested before content is set, which is why this sits in init_
        // ahead of setContentView.
        supportRequestWindowFeature(1);
    }

    public void setContentView(int i)
    {
        super.setContentView(i);
        // Notifying after each inflate rebinds all view fields, so replacing the content through
        // any overload refreshes them.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view, android.view.ViewGroup.LayoutParams layoutparams)
    {
        super.setContentView(view, layoutparams);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view)
    {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context)
    {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment)
    {
        return new IntentBuilder_(fragment);
    }

    /**
     * Binds every view field from the current content and then attaches handlers; each handler
     * sits behind a null check, so a layout lacking that id gets no listener instead of a crash.
     */
    public void onViewChanged(HasViews hasviews)
    {
        title = (TextView)hasviews.internalFindViewById(R.id.title);
        timerTitle = (TextView)hasviews.internalFindViewById(R.id.timer_title);
        timer = (TextView)hasviews.internalFindViewById(R.id.timer);
        timerInfo = (TextView)hasviews.internalFindViewById(R.id.timer_info);
        loaderTitle = (TextView)hasviews.internalFindViewById(R.id.loader_title);
        requestInfo = (TextView)hasviews.internalFindViewById(R.id.request_info);
        heartbeatAlarmDate = (TextView)hasviews.internalFindViewById(R.id.heartbeat_alarm_date);
        heartbeatAlarmInfo = (TextView)hasviews.internalFindViewById(R.id.heartbeat_alarm_info);
        heartbeatAlarmTitle = (TextView)hasviews.internalFindViewById(R.id.heartbeat_alarm_title);
        message = (TextView)hasviews.internalFindViewById(R.id.message);
        infoMsg = (TextView)hasviews.internalFindViewById(R.id.info_msg);
        movementInfo = (TextView)hasviews.internalFindViewById(R.id.movement_info);
        buttonBarClose = (ImageButton)hasviews.internalFindViewById(R.id.button_bar_close);
        btnMessage = (ImageButton)hasviews.internalFindViewById(R.id.button_bar_search);
        minutes = (NumberPickerAble)hasviews.internalFindViewById(R.id.minutes);
        requestImg = (ImageView)hasviews.internalFindViewById(R.id.request_img);
        heartbeatAlarmImg = (ImageView)hasviews.internalFindViewById(R.id.heartbeat_alarm_img);
        startBtn = (Button)hasviews.internalFindViewById(R.id.start_btn);
        confirmBtn = (Button)hasviews.internalFindViewById(R.id.confirm_btn);
        stopBtn = (Button)hasviews.internalFindViewById(R.id.stop_btn);
        alarmStopBtn = (Button)hasviews.internalFindViewById(R.id.alarm_stop_btn);
        sendSOS = (Button)hasviews.internalFindViewById(R.id.send_SOS);
        timerWarningContainer = (ViewGroup)hasviews.internalFindViewById(R.id.timer_warning_container);
        loaderContent = (ViewGroup)hasviews.internalFindViewById(R.id.loader_content);
        requestContainer = (ViewGroup)hasviews.internalFindViewById(R.id.request_container);
        alarmContainer = (ViewGroup)hasviews.internalFindViewById(R.id.alarm_container);
        timerContainer = (ViewGroup)hasviews.internalFindViewById(R.id.timer_container);
        alarmLoaderContainer = (ViewGroup)hasviews.internalFindViewById(R.id.alarm_loader_container);
        timerInfoContainer = (ViewGroup)hasviews.internalFindViewById(R.id.timer_info_container);
        confirmBtnContainer = (ViewGroup)hasviews.internalFindViewById(R.id.confirm_btn_container);
        checkSensor = (CheckBox)hasviews.internalFindViewById(R.id.check_sensor);
        checkFallDetection = (CheckBox)hasviews.internalFindViewById(R.id.check_fall_detection);
        if(timerTitle != null)
            timerTitle.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    infoClick(view);
                }

            });
        if(message != null)
            message.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    message(view);
                }

            });
        if(startBtn != null)
            startBtn.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    start(view);
                }

            });
        // Confirm, stop and alarm-stop all call heartbeatAction with the clicked view, which is
        // the only thing that differs between the three calls.
        if(confirmBtn != null)
            confirmBtn.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    heartbeatAction(view);
                }

            });
        if(stopBtn != null)
            stopBtn.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    heartbeatAction(view);
                }

            });
        if(alarmStopBtn != null)
            alarmStopBtn.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    heartbeatAction(view);
                }

            });
        if(buttonBarClose != null)
            buttonBarClose.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    buttonBarClose();
                }

            });
        // SOS responds to a long press only; returning true consumes the event, so no ordinary
        // click follows it.
        if(sendSOS != null)
            sendSOS.setOnLongClickListener(new android.view.View.OnLongClickListener() {

                public boolean onLongClick(View view)
                {
                    sendSOS();
                    return true;
                }

            });
    }

    /**
     * Each key is read only when present, so a missing extra leaves its field at the current value
     * instead of resetting it; with no extras at all nothing changes.
     */
    private void injectExtras_()
    {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            if(bundle.containsKey("push"))
                push = (DbPushNotification)bundle.getSerializable("push");
            if(bundle.containsKey("fromPush"))
                fromPush = bundle.getBoolean("fromPush");
            if(bundle.containsKey("level"))
                level = bundle.getInt("level");
            if(bundle.containsKey("heartbeatID"))
                heartbeatID = bundle.getInt("heartbeatID");
        }
    }

    /**
     * Re-injecting here means any later replacement intent refreshes push, fromPush, level and
     * heartbeatID.
     */
    public void setIntent(Intent intent)
    {
        super.setIntent(intent);
        injectExtras_();
    }


    public static class IntentBuilder_ extends ActivityIntentBuilder
    {

        /**
         * Set only by the fragment constructor; when present it takes priority in startForResult
         * so the result goes back to the fragment.
         */
        public Fragment fragmentSupport_;

        /**
         * Chooses one of three launch paths: through the fragment, through ActivityCompat with
         * lastOptions when the context is an Activity, or a plain startActivity for any other
         * context, where the request code is dropped and no result can come back.
         */
        public PostActivityStarter startForResult(int i)
        {
            if(fragmentSupport_ != null)
            {
                fragmentSupport_.startActivityForResult(intent, i);
            } else
            {
                if(context instanceof Activity)
                {
                    ActivityCompat.startActivityForResult((Activity)context, intent, i, lastOptions);
                    return new PostActivityStarter(context);
                }
                context.startActivity(intent);
            }
            return new PostActivityStarter(context);
        }

        /**
         * The three setters write the keys that injectExtras_ reads; push has no setter here.
         */
        public IntentBuilder_ fromPush(boolean flag)
        {
            return (IntentBuilder_)super.extra("fromPush", flag);
        }

        public IntentBuilder_ level(int i)
        {
            return (IntentBuilder_)super.extra("level", i);
        }

        public IntentBuilder_ heartbeatID(int i)
        {
            return (IntentBuilder_)super.extra("heartbeatID", i);
        }

        public IntentBuilder_(Context context)
        {
            super(context, com.gardevo.eva.activities.HeartbeatTimerActivity_.class);
        }

        public IntentBuilder_(Fragment fragment)
        {
            // The fragment's activity becomes the context, so the fragment has to be attached when
            // the builder is made, otherwise the context is null.
            super(fragment.getActivity(), com.gardevo.eva.activities.HeartbeatTimerActivity_.class);
            fragmentSupport_ = fragment;
        }
    }

}
