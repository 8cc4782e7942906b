/*
 * Wires the alarm details screen's views, click handlers and launch extras onto
 * AlarmDetailsActivity. In onCreate, init_ registers this activity with its own notifier, fetches
 * the notification manager and reads the intent extras before the superclass onCreate runs. The
 * layout is then set, and each setContentView override fires the notifier, which calls
 * onViewChanged to bind the view fields and attach click listeners that call the superclass
 * handlers. Extras are read again whenever setIntent replaces the intent. IntentBuilder_ puts the
 * same extra keys into an intent and starts the activity from a Context or a support Fragment.
 */
package com.gardevo.eva.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AlarmDetailsActivity_
    extends AlarmDetailsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered in init_; each setContentView overload fires it so
     * onViewChanged runs only once a layout exists.
     */
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the current static one so that
        // registerOnViewChangedListener in init_ attaches to it, and restores the previous
        // notifier afterwards so later registrations elsewhere are not captured here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the superclass onCreate, so notificationManager, alarmId and
        // fromNotification are already set when that code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored; the setContentView override below still notifies
        // this instance's own notifier, which binds the views.
        setContentView(R.layout.activity_alarm_details);
    }

    @Override
    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    public final void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Obtained once per onCreate from the system service; the superclass reads it through the
        // inherited field.
        notificationManager = ((NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // All three overloads notify after the superclass call, so fields are rebound whichever
        // overload sets the content.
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

    public static AlarmDetailsActivity_ .IntentBuilder_ intent(Context context) {
        // Starting point for callers: chain alarmId and fromNotification on the returned builder,
        // then start it.
        return new AlarmDetailsActivity_ .IntentBuilder_(context);
    }

    public static AlarmDetailsActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        // The builder takes the fragment's host activity as its context and also keeps the
        // fragment, so startForResult returns the result to the fragment.
        return new AlarmDetailsActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any of these fields stays null if the layout lacks the id; the superclass must tolerate
        // that.
        mTabHost = (TabHost) hasViews.internalFindViewById(android.R.id.tabhost);
        mTabWidget = (TabWidget) hasViews.internalFindViewById(android.R.id.tabs);
        content = (ViewGroup) hasViews.internalFindViewById(android.R.id.tabcontent);
        mViewPager = (ViewPager) hasViews.internalFindViewById(R.id.viewpager);
        bottomAnchor = hasViews.internalFindViewById(R.id.bottom_anchor);
        rootView = (ViewGroup) hasViews.internalFindViewById(R.id.root_view);
        emptyView = (TextView) hasViews.internalFindViewById(android.R.id.empty);
        hideMessage = (TextView) hasViews.internalFindViewById(R.id.hide_message);
        tabUpdate = (TextView) hasViews.internalFindViewById(R.id.tab_update);
        internetInfo = (TextView) hasViews.internalFindViewById(R.id.internet_info);
        wastBinContainer = (ViewGroup) hasViews.internalFindViewById(R.id.wast_bin_container);
        scanTypeContainer = (ViewGroup) hasViews.internalFindViewById(R.id.scan_type_container);
        View view_action_bar_menu_left_right = hasViews.internalFindViewById(R.id.action_bar_menu_left_right);
        View view_action_bar_abort = hasViews.internalFindViewById(R.id.action_bar_abort);
        View view_action_bar_menu_right = hasViews.internalFindViewById(R.id.action_bar_menu_right);
        View view_type_barcode_qr = hasViews.internalFindViewById(R.id.type_barcode_qr);
        View view_type_nfc = hasViews.internalFindViewById(R.id.type_nfc);
        View view_cancel_type = hasViews.internalFindViewById(R.id.cancel_type);
        View view_delete_message = hasViews.internalFindViewById(R.id.delete_message);
        View view_wast_bin_cancel = hasViews.internalFindViewById(R.id.wast_bin_cancel);
        if (tabUpdate!= null) {
            tabUpdate.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(
                    android.view.View view) {
                    AlarmDetailsActivity_.this.tabUpdate();
                }

            }
            );
        }
        if (view_action_bar_menu_left_right!= null) {
            view_action_bar_menu_left_right.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(
                    android.view.View view) {
                    AlarmDetailsActivity_.this.alarmSoundClick();
                }

            }
            );
        }
        if (view_action_bar_abort!= null) {
            view_action_bar_abort.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(
                    android.view.View view) {
                    AlarmDetailsActivity_.this.alarmAbortClick();
                }

            }
            );
        }
        if (view_action_bar_menu_right!= null) {
            view_action_bar_menu_right.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(
                    android.view.View view) {
                    AlarmDetailsActivity_.this.wastBinClick();
                }

            }
            );
        }
        // The barcode/QR, NFC and cancel views share typeChoose and pass the clicked view, so that
        // handler tells the choices apart by the view it receives.
        if (view_type_barcode_qr!= null) {
            view_type_barcode_qr.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(
                    android.view.View view) {
                    AlarmDetailsActivity_.this.typeChoose(view);
                }

            }
            );
        }
        if (view_type_nfc!= null) {
            view_type_nfc.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(
                    android.view.View view) {
                    AlarmDetailsActivity_.this.typeChoose(view);
                }

            }
            );
        }
        if (view_cancel_type!= null) {
            view_cancel_type.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(
                    android.view.View view) {
                    AlarmDetailsActivity_.this.typeChoose(view);
                }

            }
            );
        }
        // The container itself is clickable and calls the no-argument wastBinContainer method,
        // separate from the buttons inside it, which use wastBinAction.
        if (wastBinContainer!= null) {
            wastBinContainer.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(
                    android.view.View view) {
                    AlarmDetailsActivity_.this.wastBinContainer();
                }

            }
            );
        }
        // Delete, hide and cancel all go to wastBinAction with the clicked view, which tells that
        // handler which action was chosen.
        if (view_delete_message!= null) {
            view_delete_message.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(
                    android.view.View view) {
                    AlarmDetailsActivity_.this.wastBinAction(view);
                }

            }
            );
        }
        if (hideMessage!= null) {
            hideMessage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(
                    android.view.View view) {
                    AlarmDetailsActivity_.this.wastBinAction(view);
                }

            }
            );
        }
        if (view_wast_bin_cancel!= null) {
            view_wast_bin_cancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(
                    android.view.View view) {
                    AlarmDetailsActivity_.this.wastBinAction(view);
                }

            }
            );
        }
    }

    /**
     * Only keys present in the extras overwrite the fields. An intent without "fromNotification"
     * leaves the earlier value in place instead of resetting it to false, and a null extras bundle
     * changes nothing.
     */
    public final void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("alarmId")) {
                alarmId = extras_.getString("alarmId");
            }
            if (extras_.containsKey("fromNotification")) {
                fromNotification = extras_.getBoolean("fromNotification");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<AlarmDetailsActivity_ .IntentBuilder_>
    {

        public Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AlarmDetailsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), AlarmDetailsActivity_.class);
            fragmentSupport_ = fragment;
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

        public AlarmDetailsActivity_ .IntentBuilder_ alarmId(String alarmId) {
            // The key must match the one injectExtras_ reads, otherwise the detail screen opens
            // with alarmId unset.
            return super.extra("alarmId", alarmId);
        }

        public AlarmDetailsActivity_ .IntentBuilder_ fromNotification(boolean fromNotification) {
            return super.extra("fromNotification", fromNotification);
        }

    }

}
