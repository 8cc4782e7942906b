/*
 * Adds view binding and extra injection to the SOS notification screen through a view-changed
 * notifier. onCreate makes this instance's notifier the current one while init_ registers the
 * activity on it, reads the "push" extra and drops the title bar, then restores the previous
 * notifier. Each setContentView variant then fires the notifier, whose callback onViewChanged
 * looks up the text views and the button and wires the button to seeMore. The nested builder
 * stores the same "push" key that injectExtras_ reads, and setIntent reads it again.
 */
package com.gardevo.eva.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbPushNotification;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * AndroidAnnotations subclass of the SOS notification screen. It injects the "push" extra, binds
 * the views after setContentView and builds intents for this screen.
 */
public final class SOSNotificationActivity_
    extends SOSNotificationActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; listeners registered while it is the current one, as in init_, are
     * attached here.
     */
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // push is injected and the window feature requested before the base onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs while this notifier is current, so the registration inside it lands on this
        // instance.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier keeps later registrations elsewhere from reaching this
        // activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The view fields stay null until this call fires onViewChanged.
        setContentView(R.layout.activity_sos_notification);
    }

    @Override
    public View internalFindViewById(int id) {
        // Returns null for an id the current layout lacks, which leaves the matching field null.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
        // The title feature is requested here because window features must be set before any
        // content view is added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // All three overloads notify after the content is in place, so whichever one is used binds
        // the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SOSNotificationActivity_.IntentBuilder_ intent(Context context) {
        return new SOSNotificationActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // If a view of another type sits under one of these ids, its cast throws
        // ClassCastException.
        notificationNewAlarm = (TextView) hasViews.internalFindViewById(R.id.notification_new_alarm);
        userName = (TextView) hasViews.internalFindViewById(R.id.user_name);
        userTitle = (TextView) hasViews.internalFindViewById(R.id.user_title);
        userPositionDepartment = (TextView) hasViews.internalFindViewById(R.id.user_position_department);
        message = (TextView) hasViews.internalFindViewById(R.id.message);
        timeValue = (TextView) hasViews.internalFindViewById(R.id.time_value);
        seeMore = (Button) hasViews.internalFindViewById(R.id.see_more);
        // Without a see_more button in the layout, no click handler is attached.
        if (seeMore!= null) {
            seeMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SOSNotificationActivity_.this.seeMore();
                }

            }
            );
        }
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // An intent with no extras at all leaves push unchanged.
        if (extras_!= null) {
            // An intent without "push" keeps the previous notification.
            if (extras_.containsKey("push")) {
                push = ((DbPushNotification) extras_.getSerializable("push"));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Each setIntent call reads push again from the new intent.
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<SOSNotificationActivity_.IntentBuilder_>
    {

        /**
         * When set, the screen is started from this fragment, so the result returns there.
         */
        public Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SOSNotificationActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Fragment first, then an Activity context with the builder's options; any other
            // context starts the screen plainly and the requestCode is not used.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

        public SOSNotificationActivity_.IntentBuilder_ push(DbPushNotification push) {
            // Uses the same "push" key that injectExtras_ reads.
            return super.extra("push", push);
        }

    }

}
