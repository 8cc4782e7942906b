/*
 * Concrete home screen that connects HomeActivity to the activity_home layout. onCreate swaps in
 * this instance's notifier so init_ can register the activity as a listener, restores the previous
 * notifier after the parent's onCreate, and then inflates the layout. Every setContentView
 * overload notifies, and onViewChanged fills the single customNotification field. No intent extras
 * are read, and the nested builder starts the screen from a Context only.
 */
package com.gardevo.eva.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.widgets.CustomNotificationCell;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HomeActivity_ extends HomeActivity
    implements HasViews, OnViewChangedListener
{

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map beans_ = new HashMap();

    public HomeActivity_()
    {
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // The previous notifier is kept so it can be restored once super.onCreate returns;
        // registration in init_ must happen while this instance's notifier is current.
        OnViewChangedNotifier onviewchangednotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(onviewchangednotifier);
        // customNotification stays null until this inflate triggers onViewChanged, so the parent's
        // onCreate cannot rely on it.
        setContentView(R.layout.activity_home);
    }

    public View internalFindViewById(int i)
    {
        return findViewById(i);
    }

    private void init_(Bundle bundle)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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

    public static IntentBuilder_ intent(Context context)
    {
        return new IntentBuilder_(context);
    }

    public void onViewChanged(HasViews hasviews)
    {
        customNotification = (CustomNotificationCell)hasviews.internalFindViewById(R.id.custom_notification);
    }


    public static class IntentBuilder_ extends ActivityIntentBuilder
    {

        public Fragment fragmentSupport_;

        /**
         * With only a Context constructor, fragmentSupport_ is never set by this class, so an
         * Activity context goes through ActivityCompat and any other context falls back to
         * startActivity, dropping the request code.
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

        public IntentBuilder_(Context context)
        {
            super(context, com.gardevo.eva.activities.HomeActivity_.class);
        }
    }

}
