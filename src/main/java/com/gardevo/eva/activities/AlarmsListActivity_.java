/*
 * Subclass of AlarmsListActivity that binds the alarms-list layout's views to the parent's fields,
 * routes their clicks to parent methods, and copies the "fromNotification" intent extra into the
 * parent. In onCreate the activity registers itself with its own OnViewChangedNotifier. Each
 * setContentView overload then fires that notifier, which runs onViewChanged to look up views,
 * attach listeners and finally call afterViews. Extras are read at creation and again whenever
 * setIntent replaces the intent. The nested IntentBuilder_ builds intents aimed at this class and
 * starts them from a fragment, an activity or a plain context.
 */
package com.gardevo.eva.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.gardevo.eva.ui.SlidingLayer;
import com.gardevo.eva.ui.TextViewAbel;
import com.gardevo.eva.widgets.InlineNotificationCell;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AlarmsListActivity_ extends com.gardevo.eva.activities.AlarmsListActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds this activity as its listener after init_; every setContentView overload fires it, so
     * views are rebound after each layout change.
     */
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier so the static register call in init_ attaches to it;
        // the previous one is restored right after super.onCreate, so the swap covers only init_
        // and the parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so fromNotification is already set when the parent's
        // onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the notifier is restored, but the override below notifies
        // onViewChangedNotifier_ directly, so view binding and afterViews still run, after the
        // parent's onCreate has finished.
        setContentView(com.telrinix.evalarm.prod.R.layout.activity_alarms_list);
    }

    @Override
    public View internalFindViewById(int id) {
        // Lets onViewChanged resolve ids through HasViews; this is a plain activity lookup, so an
        // id missing from the current layout yields null.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Super is called first so the new views exist before the listener looks them up.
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

    public static AlarmsListActivity_.IntentBuilder_ intent(Context context) {
        return new AlarmsListActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any lookup can return null when the layout lacks that id; a view of another type under
        // the same id makes the cast throw ClassCastException.
        alarmsListSyncStatus = ((InlineNotificationCell) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.alarms_list_sync_status));
        alarmsListAddAlarm = ((Button) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.alarms_list_add_alarm));
        mSyncBtn = ((ImageButton) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.alarms_list_sync_btn));
        mSlidingMenu = ((SlidingLayer) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.sliding_menu));
        ivSelectAll = ((ImageView) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.checkBoxImage));
        menuList = ((ListView) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.menu_list));
        dimmedLayer = ((View) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.dimmed_layer));
        viewPager = ((ViewPager) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.pager));
        hideMessage = ((TextViewAbel) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.hide_message));
        pageTitleStripOverlay = ((View) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.pager_title_strip_overlay));
        orderView = ((View) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.alarms_list_order_view));
        orderButton = ((ImageButton) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.alarms_list_order_btn));
        orderButtonPrioLabel = ((TextViewAbel) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.alarms_list_order_btn_prio_label));
        orderButtonTimeLabel = ((TextViewAbel) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.alarms_list_order_btn_time_label));
        buttonArea = ((ViewGroup) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.button_area));
        wastBinContainer = ((ViewGroup) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.wast_bin_container));
        hideReadAnnouncementsView = ((ViewGroup) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.hide_read_announcements_view));
        readSwitch = ((Switch) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.read_switch));
        pagerTitleStrip = ((TabLayout) hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.pager_title_strip));
        // These two views are needed only to attach click handlers, so they stay local instead of
        // becoming fields.
        View view_deleteMessage = hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.delete_message);
        View view_wastBinCancel = hasViews.internalFindViewById(com.telrinix.evalarm.prod.R.id.wast_bin_cancel);
        // The null checks let binding go on with layouts that omit a view; the field then stays
        // null and gets no listener.
        if (readSwitch!= null) {
            readSwitch.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AlarmsListActivity_.this.readSwitch(view);
                }

            }
            );
        }
        // Delete, hide and cancel all call wastBinAction with the clicked view, so that method
        // must tell them apart by the view it receives.
        if (view_deleteMessage!= null) {
            view_deleteMessage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AlarmsListActivity_.this.wastBinAction(view);
                }

            }
            );
        }
        if (hideMessage!= null) {
            hideMessage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AlarmsListActivity_.this.wastBinAction(view);
                }

            }
            );
        }
        if (view_wastBinCancel!= null) {
            view_wastBinCancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AlarmsListActivity_.this.wastBinAction(view);
                }

            }
            );
        }
        // Unlike the waste-bin handlers, these two parent methods take no view argument.
        if (alarmsListAddAlarm!= null) {
            alarmsListAddAlarm.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AlarmsListActivity_.this.alarmsListAddAlarm();
                }

            }
            );
        }
        if (mSyncBtn!= null) {
            mSyncBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AlarmsListActivity_.this.mSyncBtn();
                }

            }
            );
        }
        // Called only after every field and listener is set, and again on each later
        // setContentView call.
        afterViews();
    }

    private void injectExtras_() {
        // With no bundle or no key, fromNotification keeps its current value, so a replacement
        // intent without the key does not reset it.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("fromNotification")) {
                fromNotification = extras_.getBoolean("fromNotification");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads extras so a replaced intent can update fromNotification.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<AlarmsListActivity_ .IntentBuilder_>
    {

        /**
         * When set, the activity is started from this fragment, so the result is delivered to it
         * rather than to the host activity.
         */
        public Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AlarmsListActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Precedence: fragment first, then an activity context through ActivityCompat with
            // lastOptions, else a plain startActivity.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A non-activity context cannot receive a result, so requestCode is dropped on
                    // this path.
                    context.startActivity(intent);
                }
            }
            // Returned so callers can chain a step after the start on the same context.
            return new PostActivityStarter(context);
        }

    }

}
