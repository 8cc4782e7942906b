/*
 * Concrete info-notification screen that connects InfoNotificationActivity to
 * activity_info_notification. Before the parent's onCreate runs, init_ registers this activity
 * with its own notifier, copies the "push" extra into the inherited field and requests a window
 * feature. The layout is then inflated, and onViewChanged fills the message, user, time, title,
 * type and button fields and wires seeMore. setIntent re-reads the extra, so a new intent replaces
 * push before the parent's init runs on the following resume.
 */
package com.gardevo.eva.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbPushNotification;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InfoNotificationActivity_ extends InfoNotificationActivity
    implements HasViews, OnViewChangedListener
{

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map beans_ = new HashMap();

    public InfoNotificationActivity_()
    {
    }

    public void onCreate(Bundle savedInstanceState)
    {
        OnViewChangedNotifier onviewchangednotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(onviewchangednotifier);
        // The view fields stay null until this inflate; the parent first touches them when loading
        // finishes after onResume, and by then they are bound.
        setContentView(R.layout.activity_info_notification);
    }

    public View internalFindViewById(int i)
    {
        return findViewById(i);
    }

    private void init_(Bundle bundle)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
        supportRequestWindowFeature(1);
    }

    public void setContentView(int i)
    {
        super.setContentView(i);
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

    public void onViewChanged(HasViews hasviews)
    {
        message = (TextView)hasviews.internalFindViewById(R.id.message);
        userName = (TextView)hasviews.internalFindViewById(R.id.user_name);
        timeValue = (TextView)hasviews.internalFindViewById(R.id.time_value);
        notificationNewInfo = (TextView)hasviews.internalFindViewById(R.id.notification_new_info);
        messageTitle = (TextView)hasviews.internalFindViewById(R.id.message_title);
        seeMore = (Button)hasviews.internalFindViewById(R.id.see_more);
        type = (ImageView)hasviews.internalFindViewById(R.id.type);
        // The button calls seeMore without passing the view; a layout lacking see_more gets no
        // listener.
        if(seeMore != null)
            seeMore.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    seeMore();
                }

            });
    }

    private void injectExtras_()
    {
        Bundle bundle = getIntent().getExtras();
        // A missing key leaves push unchanged, so an earlier push survives a new intent that does
        // not carry one.
        if(bundle != null && bundle.containsKey("push"))
            push = (DbPushNotification)bundle.getSerializable("push");
    }

    public void setIntent(Intent intent)
    {
        super.setIntent(intent);
        injectExtras_();
    }
}
