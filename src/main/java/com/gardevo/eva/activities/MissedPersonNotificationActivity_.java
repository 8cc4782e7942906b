/*
 * Concrete subclass of the missed-person screen built on AndroidAnnotations. It reads "push",
 * "notificationId" and "fromNotification" from the intent extras, requests a window without a
 * title bar and sets the layout. Through an OnViewChangedNotifier it binds the two answer buttons
 * to the base onClick once content is set. Extras are read again whenever setIntent is called, so
 * a new intent refreshes them. The static intent builder writes the same three extras and can
 * start the screen from an activity, a fragment or another context.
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

public final class MissedPersonNotificationActivity_ extends MissedPersonNotificationActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Collects the view-changed listener registered during onCreate so the layout binding runs
     * when setContentView fires.
     */
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The own notifier is installed only while init_ runs, so the listener registration lands
        // in it; the previous global notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the base onCreate so push, notificationId and fromNotification are already
        // set when the base class checks them, and the no-title request precedes any content.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers notifyViewChanged, which calls onViewChanged to look up and
        // wire the buttons.
        setContentView(R.layout.activity_missed_person_notification);
    }

    @Override
    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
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

    public static MissedPersonNotificationActivity_.IntentBuilder_ intent(Context context) {
        return new MissedPersonNotificationActivity_.IntentBuilder_(context);
    }

    /**
     * Each button is wired only when found in the layout; both clicks go to the base onClick,
     * which tells them apart by view id.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        yesDanger = ((Button) hasViews.internalFindViewById(R.id.yes_danger));
        noFine = ((Button) hasViews.internalFindViewById(R.id.no_fine));
        if (yesDanger != null) {
            yesDanger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MissedPersonNotificationActivity_.this.onClick(view);
                }
            });
        }
        if (noFine != null) {
            noFine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MissedPersonNotificationActivity_.this.onClick(view);
                }
            });
        }
    }

    /**
     * Only keys present in the extras overwrite fields, so a later intent without a key keeps the
     * earlier value, for example notificationId.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("push")) {
                push = ((DbPushNotification) extras_.getSerializable("push"));
            }
            if (extras_.containsKey("notificationId")) {
                notificationId = extras_.getInt("notificationId");
            }
            if (extras_.containsKey("fromNotification")) {
                fromNotification = extras_.getBoolean("fromNotification");
            }
        }
    }

    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        injectExtras_();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<MissedPersonNotificationActivity_.IntentBuilder_> {

        public Fragment fragmentSupport_;


        public IntentBuilder_(Context context) {
            super(context, MissedPersonNotificationActivity_.class);
        }

        /**
         * Prefers the fragment when set; an Activity context starts for a result with the last
         * options, and any other context falls back to a plain start that returns no result.
         */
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

        /**
         * Extra keys here match those read by injectExtras_; changing one side alone would leave
         * the field unset.
         */
        public MissedPersonNotificationActivity_.IntentBuilder_ push(DbPushNotification push) {
            return super.extra("push", push);
        }

        public MissedPersonNotificationActivity_.IntentBuilder_ notificationId(int notificationId) {
            return super.extra("notificationId", notificationId);
        }

        public MissedPersonNotificationActivity_.IntentBuilder_ fromNotification(boolean fromNotification) {
            return super.extra("fromNotification", fromNotification);
        }

    }

}
