/*
 * Wires the notification screen onto AlarmNotificationActivity: it reads the "push" extra, binds
 * the notification cell and the see-more button, and provides an intent builder. onCreate installs
 * this instance's notifier while init_ registers the listener, reads extras and requests a window
 * feature. After the superclass onCreate runs, the previous notifier is restored and setting the
 * layout calls onViewChanged. Each replacement intent is re-read through setIntent.
 */
package com.gardevo.eva.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.widgets.AlarmNotificationCell;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AlarmNotificationActivity_
    extends AlarmNotificationActivity
    implements HasViews, OnViewChangedListener
{

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the superclass onCreate, so push is already set when the superclass later
        // checks it in onResume.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, which assigns notificationCell and seeMore; the
        // superclass's onLoadFinished depends on both.
        setContentView(R.layout.activity_notification);
    }

    @Override
    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
        // Window features have to be requested before any content is set, and the layout is set
        // only after init_ returns.
        supportRequestWindowFeature(1);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    public static AlarmNotificationActivity_ .IntentBuilder_ intent(Context context) {
        return new AlarmNotificationActivity_ .IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        notificationCell = (AlarmNotificationCell) hasViews.internalFindViewById(R.id.notification_cell);
        seeMore = (Button) hasViews.internalFindViewById(R.id.see_more);
        // The button calls seeMore, which finishes this screen whether or not it navigates.
        if (seeMore!= null) {
            seeMore.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(
                    android.view.View view) {
                    AlarmNotificationActivity_.this.seeMore(view);
                }

            }
            );
        }
    }

    /**
     * push is replaced only when the key is present; otherwise the value already held is kept.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("push")) {
                push = ((DbPushNotification) extras_.getSerializable("push"));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // The superclass onNewIntent calls setIntent, so a new notification updates push here
        // before the following onResume starts a load.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<AlarmNotificationActivity_ .IntentBuilder_>
    {

        public Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AlarmNotificationActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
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

        public AlarmNotificationActivity_ .IntentBuilder_ push(DbPushNotification push) {
            // The key must match the "push" read by injectExtras_ and by the intent fallback in
            // the superclass onResume.
            return super.extra("push", push);
        }

    }

}
