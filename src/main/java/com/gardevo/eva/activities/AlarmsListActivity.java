/*
 * Hosts the alarm lists in a tabbed ViewPager and handles selecting, stopping and archiving
 * checked alarms, plus the inline sync status cell and error dialogs. onCreate fixes the page
 * layout from intent extras and the session role and builds the pager adapter; afterViews wires
 * the views AndroidAnnotations has bound. Each resume replays the sticky sync status and restarts
 * loader 132, whose callback writes create permissions into this activity's fields and then sets
 * up the create button. Checked alarms live in one application-wide list that leaving select mode
 * clears. Sync events arrive through EventBus on the main thread.
 */
package com.gardevo.eva.activities;

import com.gardevo.eva.network.events.NetEvents;
import com.gardevo.eva.events.Event;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.MenuListAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.async.ChangeAlarmStateAsyncTaskLoader;
import com.gardevo.eva.connectivity.fcm.EVAFirebaseMessagingService;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.events.Event.AlarmListSelectModeChanged;
import com.gardevo.eva.events.Event.CreateAlarm;
import com.gardevo.eva.events.Event.CreatedAlarmIsAlreadyExisting;
import com.gardevo.eva.events.Event.FinishPushView;
import com.gardevo.eva.events.Event.LowStorage;
import com.gardevo.eva.events.Event.NetworkConnectivityChanged;
import com.gardevo.eva.events.Event.NetworkSyncCompleted;
import com.gardevo.eva.events.Event.NetworkSyncFailed;
import com.gardevo.eva.events.Event.NetworkSyncOutgoingAlarmsPending;
import com.gardevo.eva.events.Event.NetworkSyncRunning;
import com.gardevo.eva.events.Event.NetworkSyncStatusMessageTransport;
import com.gardevo.eva.events.Event.NewAlarm;
import com.gardevo.eva.events.Event.OkStorage;
import com.gardevo.eva.events.Event.OpenMaintenanceMode;
import com.gardevo.eva.fragments.ActiveAlarmsListFragment_;
import com.gardevo.eva.fragments.AlarmListsPager;
import com.gardevo.eva.fragments.AlarmsListFragment;
import com.gardevo.eva.fragments.ArchivedAlarmsListFragment_;
import com.gardevo.eva.fragments.EditWithHintsDialogFragment;
import com.gardevo.eva.fragments.EditWithHintsDialogFragment_;
import com.gardevo.eva.fragments.ExternalAlarmsListFragment_;
import com.gardevo.eva.interfaces.IAlarmListParent;
import com.gardevo.eva.network.events.NetEvents.APIExpired;
import com.gardevo.eva.network.events.NetEvents.CreateCustomEvent;
import com.gardevo.eva.network.model.request.NetAlarmStatusChangeNote;
import com.gardevo.eva.network.webservices.WSITenantsApplicationServer;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.ui.SlidingLayer;
import com.gardevo.eva.ui.TextViewAbel;
import com.gardevo.eva.utils.ApplicationUtils;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.InlineNotificationCell;
import com.gardevo.eva.widgets.RoundedBackgroundSpan;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class AlarmsListActivity extends SessionAwareBaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, AlarmListsPager, IAlarmListParent {

    public static final String TAG = AlarmsListActivity.class.getSimpleName();

    /**
     * Static, so it holds whatever the most recent onCreate (true) or onDestroy (false) of any
     * instance wrote.
     */
    public static boolean isActive = false;
    /**
     * True from the moment showErrorDialog builds a dialog until that dialog is closed. While
     * it is true, no further sync error dialog is shown or queued.
     */
    public boolean errorDialogIsOpen = false;
    /**
     * Read only at the end of onCreate: when true, a FinishPushView event is posted.
     */
    public boolean fromNotification = false;
    /**
     * Written on the loader's background thread: cleared first, set only once the session has user
     * settings; the loader callback finishes the activity when it stays false outside demo mode.
     */
    public boolean initPermissions = false;
    /**
     * Together with createPermissionCounter == 1 it switches the create button to the red SOS
     * style and the create target to AlarmCreateSOSActivity.
     */
    public boolean onlySOSCreatePermission = false;
    /**
     * Set in onCreate from the session role "GUEST"; if any part of the session chain is missing,
     * the exception is logged and it stays false.
     */
    public boolean isGuestUser = false;
    /**
     * Comes from the "is_announcements" extra; it forces a single page, disables external alarms
     * and skips the side menu.
     */
    public boolean isAnnouncements = false;

    /**
     * Start page handed to the pager in afterViews; click listeners declare a local of the same
     * name, which shadows this field.
     */
    public int currentItem;

    /**
     * Shared by onResume and the sync-completed handler, which both restart loader 132 with it.
     */
    public final LoaderManager.LoaderCallbacks initialChecksLoaderCallback = new InitialChecksLoaderCallback(this);

    public EVADatabaseHelper mHelper;

    public EventBus mEventBus;

    @ViewById
    public SlidingLayer mSlidingMenu;
    @ViewById
    public ListView menuList;
    @ViewById
    public View dimmedLayer;
    @ViewById
    public TabLayout pagerTitleStrip;
    @ViewById
    public View pageTitleStripOverlay;

    @ViewById
    public ImageButton orderButton;

    @ViewById
    public View orderView;

    @ViewById
    public TextViewAbel orderButtonTimeLabel;

    @ViewById
    public TextViewAbel orderButtonPrioLabel;

    @ViewById
    public Switch readSwitch;

    @ViewById
    public ViewPager viewPager;

    @ViewById
    public ImageButton mSyncBtn;

    @ViewById
    public Button alarmsListAddAlarm;

    @ViewById
    public ViewGroup buttonArea;

    @ViewById
    public InlineNotificationCell alarmsListSyncStatus;

    /**
     * Main-looper handler for the delayed pending-alarms dialog; stopErrorHandler removes its
     * callbacks and nulls it, so the sync handler recreates it before posting.
     */
    public Handler handlerErrorDialog;
    @ViewById
    public ViewGroup hideReadAnnouncementsView;

    /**
     * True while the list is in multi-select mode; controls the left button action, the right
     * button action and the select-all view.
     */
    public boolean isSelectedMode = false;
    /**
     * Tracks whether the select-all toggle last checked everything; it is flipped after the click
     * handler has branched on the old value.
     */
    public boolean isSelectAllActive = false;
    @ViewById
    public ImageView ivSelectAll;

    /**
     * Allows one forced resync after a failed sync; it is reset to 0 by a pending-alarms or
     * completed message, so the next failure run may retry once again.
     */
    public int retry = 0;

    /**
     * Decides whether an external alarms page exists; always false for announcements.
     */
    public boolean isExternalAlarmSupport;

    @ViewById
    public ViewGroup wastBinContainer;

    @ViewById
    public TextViewAbel hideMessage;

    /**
     * Both fields are written by InitialChecksLoader on a background thread and read on the main
     * thread once the load has finished.
     */
    public boolean createPermissions;
    public long createPermissionCounter;

    /**
     * Builds every page fragment once in the constructor and keeps it in fragmentsCache. Layouts:
     * regular user 0 archive, 1 active, 2 external; guest 0 active, 1 external; announcements 0
     * active only.
     */
    public class AlarmsListsFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        public AlarmsListFragment[] fragmentsCache;
        public int pagesCount;

        public AlarmsListsFragmentStatePagerAdapter() {
            super(getSupportFragmentManager());

            if (!isAnnouncements) {
                if (isGuestUser) {
                    // Example: a guest with external support gets 2 pages, a regular user without
                    // it also 2, a regular user with it 3.
                    pagesCount = isExternalAlarmSupport ? 2 : 1;
                } else {
                    pagesCount = isExternalAlarmSupport ? 3 : 2;
                }
            } else {
                pagesCount = 1;
            }

            fragmentsCache = new AlarmsListFragment[pagesCount];

            // first entry is the archive, or the active alarms for guests and announcements
            fragmentsCache[0] = isGuestUser || isAnnouncements ? ActiveAlarmsListFragment_.builder().build() : ArchivedAlarmsListFragment_.builder().build();

            if (pagesCount > 1) {
                // for guest user second page is the external alarms

                fragmentsCache[1] = isGuestUser ? ExternalAlarmsListFragment_.builder().build() : ActiveAlarmsListFragment_.builder().build();

                if (pagesCount > 2) {
                    fragmentsCache[2] = ExternalAlarmsListFragment_.builder().build();
                }
            }
        }

        /**
         * Hands back the cached instances, so the activity can cast
         * getItem(viewPager.getCurrentItem()) to reach the live fragment of a page; positions
         * other than 0 to 2 give null.
         */
        @Override
        public Fragment getItem(int position) {
            logMethodCall();

            switch (position) {
                case 0:
                    return fragmentsCache[0];
                case 1:
                    return fragmentsCache[1];
                case 2:
                    return fragmentsCache[2];
            }
            return null;
        }

        /**
         * Builds the tab label and, for a non-zero count, appends the count in a rounded badge
         * span. Example: archive with count 150 gives "<archive title> 99+" with the span over
         * "99+"; count 0 gives the plain title; announcements always get an empty title.
         */
        public CharSequence createTitleWithBadge(int position, long count) {
            String title = "";

            if (isAnnouncements) {
                return title;
            }

            int titleRes = R.string.alarms_list_category_internal;

            switch (position) {
                case 0:
                    // titleRes is assigned only here; cases 1 and 2 call getString directly.
                    titleRes = isGuestUser ? R.string.alarms_list_category_internal : R.string.alarms_list_category_archive;
                    title = getString(titleRes);
                    break;
                case 1:
                    title = isGuestUser ? getString(R.string.alarms_list_category_external) : getString(R.string.alarms_list_category_internal);
                    break;
                case 2:
                    title = getString(R.string.alarms_list_category_external);
                    break;

            }

            if (count != 0) {
                try {
                    SpannableStringBuilder sb = SpannableStringBuilder.valueOf(title).append(" "); //$NON-NLS-1$

                    int startPos = sb.length();
                    String countValue = count > 99 ? "99+" : String.valueOf(count);

                    sb.append(countValue);

                    sb.setSpan(new RoundedBackgroundSpan(
                            ContextCompat.getColor(AlarmsListActivity.this, R.color.badge_background),
                            ContextCompat.getColor(AlarmsListActivity.this, R.color.badge_text_color)), startPos, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    return sb;

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            return title;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The badge count comes from the cached fragment for this position; an out-of-range
            // position or missing fragment leaves it at 0.
            long count = 0l;
            if (position >= 0 && position < fragmentsCache.length) {
                AlarmsListFragment f = fragmentsCache[position];
                if (f != null) {
                    count = f.getBadgeValue();
                }
            }

            return createTitleWithBadge(position, count);
        }

        @Override
        public int getCount() {
            return pagesCount;
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged drop and re-add each page, here the same
         * cached fragments, so their content and titles are redrawn.
         */
        @Override
        public int getItemPosition(Object object) {
            return FragmentStatePagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Built in onCreate once the page layout flags are known.
     */
    public FragmentStatePagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        currentItem = isGuestUser ? 0 : 1;

        // Extras choose the start page; without them, currentItem keeps the default, moved for guests below. The
        // indices follow the regular user layout: 0 is the archive, 2 is external.
        if (getIntent().getExtras() != null) {

            if (getIntent().getExtras().getBoolean("is_announcements", false)) {
                isAnnouncements = true;
                currentItem = 0;

            } else if (getIntent().getExtras().getBoolean("show_external", false)) {
                currentItem = 2;

            } else if (getIntent().getExtras().getBoolean("show_archive", false)) {
                currentItem = 0;
            }

        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Registration failures are only printed; onDestroy wraps its unregister in its
                // own try, so a missing registration does not break teardown.
                registerReceiver(timeChangeBroadcastReceiver, timeChangeIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(timeChangeBroadcastReceiver, timeChangeIntentFilter);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The checked-alarms list is application-wide, so any selection left from an earlier
        // screen is cleared before this list shows.
        EVApplication.mInstance.resetCheckedAlarmsFromList();

        EVAFirebaseMessagingService.stopPlaySound();

        mEventBus = EVApplication.mInstance.getEventBus();

        mHelper = EVApplication.mInstance.getDatabaseHelper();

        // Needs isAnnouncements from the extras above, which is why the extras are read first.
        isExternalAlarmSupport = !isAnnouncements && EVApplication.mInstance.getExternalAlarmSupport();

        try {
            isGuestUser = EVApplication.mInstance.getConnection().getSession().userSettings.role.equals("GUEST");
        } catch (Throwable e) {
            LogWrapper.e(TAG, "NullPointerException", e);
        }

        // A guest's active list is page 0, so the default start page moves there.
        if (isGuestUser && currentItem == 1) {
            currentItem = 0;
        }

        // Must follow the guest, announcements and external-support flags, since the adapter
        // constructor fixes the page count and fragment order from them.
        pagerAdapter = new AlarmsListsFragmentStatePagerAdapter();

        handlerErrorDialog = new Handler(Looper.getMainLooper());

        initActionBar();

        if (fromNotification && mEventBus != null) {
            mEventBus.post(new Event.FinishPushView());
        }
    }

    /**
     * Called by the loader callback once permissions are known. setBackgroundResource resets
     * padding, so the four paddings are saved first and restored. The button stays hidden and
     * disabled unless createPermissions; with exactly one type and onlySOSCreatePermission it is
     * red, reads the SOS text and has no plus icon. The right action bar button, left invisible by
     * initActionBar, becomes visible with this activity as its listener.
     */
    public void setCreateAlarmButtonDrawableWithPaddings() {

        int paddingBottom = alarmsListAddAlarm.getPaddingBottom();
        int paddingTop = alarmsListAddAlarm.getPaddingTop();
        int paddingRight = alarmsListAddAlarm.getPaddingRight();
        int paddingLeft = alarmsListAddAlarm.getPaddingLeft();

        // first create new alarm button
        int resId = createPermissionCounter == 1 && onlySOSCreatePermission ? R.drawable.red_btn_stretchable_selector : R.drawable.blue_btn_stretchable_selector;
        alarmsListAddAlarm.setBackgroundResource(resId);
        alarmsListAddAlarm.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        alarmsListAddAlarm.setEnabled(false);
        alarmsListAddAlarm.setVisibility(View.GONE);
        if (createPermissions) {

            if (createPermissionCounter == 1 && onlySOSCreatePermission) {
                alarmsListAddAlarm.setText(getString(R.string.alarm_sos));
                alarmsListAddAlarm.setContentDescription(getString(R.string.alarm_sos));
            } else {
                alarmsListAddAlarm.setText(getString(isAnnouncements ? R.string.alarm_new_announcement : R.string.alarm_new));
                alarmsListAddAlarm.setContentDescription(getString(R.string.accessibility_alarm_new));
            }

            alarmsListAddAlarm.setCompoundDrawablesWithIntrinsicBounds(createPermissionCounter == 1 && onlySOSCreatePermission ? 0 : R.drawable.plus, 0, 0, 0);
            alarmsListAddAlarm.setEnabled(true);
            alarmsListAddAlarm.setVisibility(View.VISIBLE);
        }

        mActionBarMenuRight.setEnabled(true);
        mActionBarMenuRight.setOnClickListener(this);
        if (!isSelectedMode) {
            mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.refresh_btn));
            mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_refresh));
        }
        mActionBarMenuRight.setVisibility(View.VISIBLE);
    }

    /**
     * false shows the switch_prio icon with the prio label; true shows the switch_time icon with
     * the time label.
     */
    public void updateOrderButton(boolean reverseOrder) {

        if (!reverseOrder) {
            orderButton.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.switch_prio));
            orderButtonTimeLabel.setVisibility(View.GONE);
            orderButtonPrioLabel.setVisibility(View.VISIBLE);
        } else {
            orderButton.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.switch_time));
            orderButtonTimeLabel.setVisibility(View.VISIBLE);
            orderButtonPrioLabel.setVisibility(View.GONE);
        }

    }

    @AfterViews
    public void afterViews() {

        // All setup shares one try, so a failure in any step logs and skips the remaining steps,
        // including setting the pager adapter.
        try {

            pagerTitleStrip.setupWithViewPager(viewPager);
            pagerTitleStrip.setTabTextColors(ContextCompat.getColor(this, R.color.light_blue), ContextCompat.getColor(this, R.color.light_blue));

            ViewGroup.LayoutParams params = pagerTitleStrip.getLayoutParams();
            // The tab strip takes 73% of the display width, e.g. 1080 px gives 788 px.
            params.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.73);

            pagerTitleStrip.setLayoutParams(params);

            alarmsListSyncStatus.hideInDetail();
            alarmsListSyncStatus.isGuest = isGuestUser;

            // The assignment stores isAnnouncements in the cell and branches on the same value.
            if (alarmsListSyncStatus.isAnnouncement = isAnnouncements) {

                orderView.setVisibility(View.GONE);
                hideReadAnnouncementsView.setVisibility(View.VISIBLE);

                pageTitleStripOverlay.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_card_background));
            }
            alarmsListSyncStatus.mActivity = this;
            alarmsListSyncStatus.setConnectionLineVisibility(EVApplication.mInstance.hasInternetConnection());

            alarmsListSyncStatus.setOnStartDownloadListener(new InlineNotificationCell.IOnStartDownloadListener() {
                @Override
                public void onStartDownload() {
                    if (EVApplication.mInstance.hasInternetConnection()) {
                        mapsController.startDownloadAsyncTaskLoader();
                    }

                }
            });

            // Activating enters select mode and checks only alarms on the current page with
            // prioKey 3 that are info alarms or whose type the user may stop; deactivating clears
            // the whole checked list but stays in select mode.
            ivSelectAll.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    final int currentItem = viewPager.getCurrentItem();
                    final AlarmsListFragment f = (AlarmsListFragment) pagerAdapter.getItem(currentItem);

                    if (isSelectAllActive) {
                        ivSelectAll.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.checkbox));
                        EVApplication.mInstance.resetCheckedAlarmsFromList();
                    } else {

                        ivSelectAll.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.checkbox_checked));

                        if (!getSelectMode()) {
                            // Entering select mode does not clear the checked list; only
                            // setSelectMode(false) does.
                            setSelectMode(true);
                        }

                        if (f != null && f.mAdapter != null) {
                            for (int i = 0; i < f.mAdapter.getCount(); i++) {
                                DbAlarm alarm = (DbAlarm) f.mAdapter.getItem(i);

                                if (alarm != null) {

                                    if (alarm.prioKey == 3) {

                                        if (alarm.isInfoAlarm() || EVApplication.mInstance.hasStopPermission(alarm.alarmTypeId)) {

                                            EVApplication.mInstance.setAlarmListCheckState(alarm, true);
                                        }

                                    }
                                }
                            }
                        }
                    }

                    updateRightDrawables();

                    if (f != null && f.mAdapter != null) {
                        f.mAdapter.notifyDataSetChanged();
                    }

                    isSelectAllActive = !isSelectAllActive;
                }

            });

            pagerTitleStrip.setVisibility(View.VISIBLE);

            ivSelectAll.setVisibility(View.GONE);

            orderButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    // Flips the sort order of the current page's fragment and mirrors the new
                    // state on the button.
                    final int currentItem = viewPager.getCurrentItem();
                    final AlarmsListFragment f = (AlarmsListFragment) pagerAdapter.getItem(currentItem);
                    f.setReverseOrderBy(!f.isReverseOrderBy());

                    updateOrderButton(f.isReverseOrderBy());
                }

            });

            // Before setAdapter the pager reports item 0, so this reads the first cached fragment;
            // onPageSelected updates the button again when the start page differs.
            final int currentItem = viewPager.getCurrentItem();
            final AlarmsListFragment f = (AlarmsListFragment) pagerAdapter.getItem(currentItem);
            updateOrderButton(f.isReverseOrderBy());

            if (isAnnouncements) {
                readSwitch.setChecked(f.isAnnouncementsHidden());
            }

            initMenuList();

            // The listener is added before setCurrentItem, so moving to a start page other than 0
            // reaches onPageSelected.
            viewPager.addOnPageChangeListener(this);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(this.currentItem, false);

            // Triggers a connectivity check only when the application flag says there is no
            // internet.
            if (!(EVApplication.mInstance.hasInternet)) {
                EVApplication.mInstance.checkInternetConnectivity(true);
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "afterViews", e);
        }
    }

    /**
     * Passes the switch's new state to the current page's fragment; failures there are only
     * printed.
     */
    @Click
    public void readSwitch(final View view) {
        final int currentItem = viewPager.getCurrentItem();
        final AlarmsListFragment f = (AlarmsListFragment) pagerAdapter.getItem(currentItem);

        try {
            f.setAnnouncementsListState(readSwitch.isChecked());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A sticky sync status is replayed so the status cell matches the last sync. Unless it is a
     * completed message, the permission check (loader 132) runs directly. When a completed message is replayed, that
     * handler restarts the loader itself.
     */
    @Override
    public void onResume() {
        super.onResume();

        Event.NetworkSyncStatusMessageTransport stickyEvent2 = mEventBus.getStickyEvent(Event.NetworkSyncStatusMessageTransport.class);
        if (stickyEvent2 != null) {
            onEventMainThread(stickyEvent2);
        }
        if (stickyEvent2 == null || !(stickyEvent2.message instanceof Event.NetworkSyncCompleted)) {
            LoaderManager.getInstance(this).restartLoader(132, null, initialChecksLoaderCallback);
        }

        // Clears the duplicate-start guard on return, so a new create can start before the 1000 ms
        // reset timer fires.
        isStartingActivity = false;

        if (alarmsListSyncStatus != null) {

            if (!EVApplication.mInstance.isDownloadMarkedAsLater()) {
                alarmsListSyncStatus.hideMapsNotificationView();
            }

            alarmsListSyncStatus.mActivity = this;
            alarmsListSyncStatus.setConnectionLineVisibility(EVApplication.mInstance.hasInternetConnection());
        }

        // Every resume forces a sync, whose status events come back through onEventMainThread.
        SyncAdapter.forceSync(this, "Force Sync", TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a pending delayed dialog so it cannot appear while the activity is paused.
        stopErrorHandler();
    }

    @Override
    public void onDestroy() {
        // Teardown resets the static flag, clears the application-wide checked list, unregisters
        // the time receiver, dismisses open dialogs and unregisters from EventBus, each failure
        // logged on its own.
        super.onDestroy();

        isActive = false;

        EVApplication.mInstance.resetCheckedAlarmsFromList();

        try {
            unregisterReceiver(timeChangeBroadcastReceiver);
        } catch (Exception e) {
            LogWrapper.e(TAG, "onPause: unregisterReceiver", e);
        }

        try {
            if (dialogFragment != null && dialogFragment.isVisible()) {
                dialogFragment.dismissAllowingStateLoss();
                dialogFragment = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dialogFragment.dismiss()", e);
        }

        try {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }

        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }

        if (mEventBus != null) {
            try {
                mEventBus.unregister(this);
            } catch (Throwable e) {
                LogWrapper.e(TAG, "mEventBus.unregister", e);
            }
        }
    }

    /**
     * Announcements have no side menu. Opening the sliding layer dims the list and hides the other
     * views from accessibility; closing restores both.
     */
    public void initMenuList() {

        if (isAnnouncements) {
            return;
        }

        final List<MenuListAdapter.MenuItem> items = EVAUtils.getMenuItems(this);
        final MenuListAdapter adapter = new MenuListAdapter(this, R.layout.cell_filter_item, items);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSlidingMenu.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mSlidingMenu.setLayoutParams(params);
        mSlidingMenu.setOnInteractListener(new SlidingLayer.OnInteractListener() {

            @Override
            public void onOpen() {

                dimmedLayer.setVisibility(View.VISIBLE);
                ApplicationUtils.focusFirstMenuItem(AlarmsListActivity.this, menuList);
                ApplicationUtils.setVisibilityForAccessibility(false, buttonArea, mSyncBtn, viewPager, pageTitleStripOverlay, wastBinContainer, mActionBarTitle, mActionBarMenuRight,
                        alarmsListSyncStatus);
            }

            @Override
            public void onOpened() {
            }

            @Override
            public void onClose() {
                dimmedLayer.setVisibility(View.GONE);
                ApplicationUtils.setVisibilityForAccessibility(true, buttonArea, mSyncBtn, viewPager, pageTitleStripOverlay, wastBinContainer, mActionBarTitle, mActionBarMenuRight,
                        alarmsListSyncStatus);
            }

            @Override
            public void onClosed() {
            }

        });

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                // The click comes from the open menu, so this toggle closes it before acting.
                openMenuList();

                // The logout entry is found by its icon resource; every other entry opens
                // MenuActivity with its position as the "menu" extra.
                if (items.get(position).getIconResId() == R.drawable.menu_ic_logout) {
                    onLogoutClick(false);
                } else {
                    Intent menuIntent = new Intent(AlarmsListActivity.this, MenuActivity.class);
                    menuIntent.putExtra("menu", position);
                    startActivity(menuIntent);
                }

                // Unchecks the row so no item stays highlighted in single-choice mode.
                menuList.setItemChecked(position, false);

            }
        });

        menuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        menuList.setAdapter(adapter);

    }

    /**
     * Toggles the sliding layer and sets the left button to cancel when open, back when closed;
     * without a layer it is treated as closed.
     */
    public void openMenuList() {

        boolean isOpen = false;
        if (mSlidingMenu != null) {
            if (mSlidingMenu.isOpened()) {
                mSlidingMenu.closeLayer(false);
            } else {
                mSlidingMenu.openLayer(false);
            }

            isOpen = mSlidingMenu.isOpened();
        }

        if (isOpen) {
            mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
            mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_cancel));
        } else {
            mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_btn_blue));
            mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_menu));
        }
    }

    private void initActionBar() {

        mActionBarTitle.setText(getResources().getString(isAnnouncements ? R.string.announcements : R.string.alarm_list_title));

        // Stays invisible until the permission check finishes and
        // setCreateAlarmButtonDrawableWithPaddings shows it.
        mActionBarMenuRight.setVisibility(View.INVISIBLE);
        mActionBarMenuLeft.setVisibility(View.VISIBLE);
        mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_btn_blue));
        mActionBarMenuLeft.setContentDescription(getString(isAnnouncements ? R.string.accessibility_back : R.string.accessibility_menu));
        mActionBarMenuLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // In select mode the left button leaves select mode instead of going back;
                // announcements always go back.
                if (isAnnouncements || !isSelectedMode) {
                    onBackPressedFromAlarmCreate();
                } else {
                    setSelectMode(false);
                }
            }

        });
        removeOutlineFromActionBarButtons();
    }

    public void onBackPressed() {
        onBackPressedFromAlarmCreate();
    };

    /**
     * The right button stops the checked alarms in select mode and forces a sync otherwise.
     */
    @Override
    public void onClick(final View v) {

        if (v == mActionBarMenuRight) {
            if (isSelectedMode) {
                stopSelectedAlarms();
            } else {
                mSyncBtn();
            }
        } else if (v == mActionBarMenuLeft) {
            onBackPressed();
        }
    }

    /**
     * Does nothing with an empty selection. If only info alarms are checked it opens the
     * wastBinContainer panel (guests lose the hide option); otherwise it asks for a note in a
     * dialog whose commit runs dialogCallback.
     */
    public void stopSelectedAlarms() {
        if (!EVApplication.mInstance.getCheckedAlarmsFromList().isEmpty()) {

            if (EVApplication.mInstance.onlyInfoAlarmSelected()) {
                if (isGuestUser) {
                    hideMessage.setVisibility(View.GONE);
                }

                wastBinContainer.setVisibility(View.VISIBLE);

            } else {
                try {

                    dialogFragment = EditWithHintsDialogFragment_.builder().build();

                    dialogFragment.setData(ChangeAlarmStateAsyncTaskLoader.RequestType.STOP, null, null, getString(R.string.alarm_change_status_edit), getString(R.string.alarm_stop_title), false, dialogCallback);

                    dialogFragment.show(getSupportFragmentManager(), "input_note");

                } catch (Throwable e) {
                    LogWrapper.e(TAG, "showDialog", e);
                }
            }
        }
    }

    /**
     * For delete_message every checked alarm is marked viewed and hidden; for hide_message it is
     * archived, marked viewed and, unless its type is INFO, stopped. Saving runs on a one-thread
     * executor behind a spinner; the UI steps are posted back to the main thread afterwards.
     */
    public void wastBinAction(final View v) {

        // only delete and hide go on; cancel just closes the bin
        if (v.getId() != R.id.delete_message && v.getId() != R.id.hide_message) {
            // Any other view closes the panel only if it is the cancel button.
            if (v.getId() == R.id.wast_bin_cancel) {
                wastBinContainer.setVisibility(View.GONE);
            }
            return;
        }

        ProgressBar pb = new ProgressBar(v.getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        ViewGroup decor = (ViewGroup) ((Activity) v.getContext()).findViewById(android.R.id.content);
        decor.addView(pb, params);

        pb.setVisibility(View.VISIBLE);

        final int id = v.getId();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            for (DbAlarm alarm : EVApplication.mInstance.getCheckedAlarmsFromList()) {

                if (id == R.id.delete_message) {

                    if (alarm.detailsViewed == DbAlarm.DetailsViewedState.NOT_VIEWED) {
                        alarm.detailsViewed = DbAlarm.DetailsViewedState.VIEWED;
                    }

                    alarm.isHidden = true;

                } else if (id == R.id.hide_message) {

                    // An alarm without a type keeps its current status.
                    if (alarm.alarmType != null && alarm.alarmType.category != DbAlarmType.Category.INFO) {
                        alarm.currentStatus = DbAlarm.State.STOPPED;
                    }
                    alarm.isArchived = true;

                    if (alarm.detailsViewed == DbAlarm.DetailsViewedState.NOT_VIEWED) {
                        alarm.detailsViewed = DbAlarm.DetailsViewedState.VIEWED;
                    }
                }

                try {
                    mHelper.createOrUpdateEntityForId(DbAlarm.class, alarm);
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "wastBinAction", e);
                }

            }

            // Select mode is left only after the loop, because leaving it clears the checked list
            // the loop walks.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                decor.removeView(pb);
                setSelectMode(false);

                wastBinContainer.setVisibility(View.GONE);

                mSyncBtn();
            });

        });
        // Lets the queued task finish, then the executor's thread ends.
        executor.shutdown();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.OpenMaintenanceMode event) {
        startActivity(new Intent(this, MenuActivity.class).putExtra("menu_name", getString(R.string.maintenance_title)));
        overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.CreatedAlarmIsAlreadyExisting event) {

        // Goes through showErrorDialog like a sync error, so its message filters and mapping
        // apply.
        showErrorDialog(getString(R.string.syncadapter_status_error), getString(R.string.alarm_is_existing));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NetEvents.APIExpired event) {

        alarmsListSyncStatus.ApiIsExpired();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.LowStorage event) {
        alarmsListSyncStatus.showLowStorage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.OkStorage event) {
        alarmsListSyncStatus.hideLowStorage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.NetworkSyncStatusMessageTransport transport) {

        LogWrapper.d(TAG, transport.getClass().getSimpleName());
        LogWrapper.d("EVA_" + "EVENT", transport.message.toString(this));

        alarmsListSyncStatus.hideConnectionMapsView();
        alarmsListSyncStatus.hideMaintenanceNotificationView();

        // A new sync run cancels any pending delayed pending-alarms dialog.
        if (transport.message instanceof Event.NetworkSyncRunning) {
            stopErrorHandler();
        }

        // Failure: the cell offers a retry that forces a sync, an error dialog opens unless one is
        // already open (errorException preferred, else details), and one automatic resync is
        // forced per failure run.
        if (transport.message instanceof Event.NetworkSyncFailed) {

            alarmsListSyncStatus.setStatus(transport.message.iconResourceId, getString(transport.message.title), transport.message.details, InlineNotificationCell.ShowMode.RETRY, new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    SyncAdapter.forceSync(AlarmsListActivity.this, "BTN_REFRESH_NOTIFICATION", TAG);
                }
            });

            if (!errorDialogIsOpen) {
                String errorMsg = ((Event.NetworkSyncFailed) transport.message).errorException;
                if (errorMsg == null) {
                    errorMsg = transport.message.details.toString();
                }
                showErrorDialog(getString(R.string.sync_error_title), errorMsg);
            }

            if (retry == 0) {

                retry++;
                SyncAdapter.forceSync(this, "force", TAG);
            }

        } else if (transport.message instanceof Event.NetworkSyncOutgoingAlarmsPending) {

            retry = 0;

            // the first pending notice triggers one more sync before it is shown
            if (!EVApplication.mInstance.retrySendOutAlarmFromList) {

                EVApplication.mInstance.retrySendOutAlarmFromList = true;
                SyncAdapter.forceSync(this, "force", TAG);

            } else {

                final String syncInProgE = getString(transport.message.title);
                final String syncInProg = getString(R.string.alarm_list_sync_outgoing_pending);

                // The dialog is delayed 1500 ms and only when the title is the pending-alarms
                // string; stopErrorHandler first drops any earlier queued runnable, so at most one
                // is pending.
                if (syncInProgE.equals(syncInProg) && !errorDialogIsOpen) {

                    stopErrorHandler();

                    if (handlerErrorDialog == null) {
                        handlerErrorDialog = new Handler(Looper.getMainLooper());
                    }

                    handlerErrorDialog.postDelayed(dialogRunnable, 1500);
                }

                alarmsListSyncStatus.setStatus(transport.message.iconResourceId, getString(transport.message.title), transport.message.details, InlineNotificationCell.ShowMode.USER_CLOSE_MANUALLY, null);

            }

        } else {

            String title = getString(transport.message.title);
            CharSequence details = transport.message.details;

            // While the create button is still disabled, i.e. before the permission check has
            // finished, the cell shows the uploading and please-wait texts instead.
            if (!alarmsListAddAlarm.isEnabled()) {
                title = getString(R.string.location_settings_uploading);
                details = getString(R.string.please_wait);
            }

            alarmsListSyncStatus.setStatus(transport.message.iconResourceId, title, details, InlineNotificationCell.ShowMode.DO_NOT_CLOSE, null);

            // A completed sync replaces the DO_NOT_CLOSE status with a timed one, resets the retry
            // count and re-runs the permission check.
            if (transport.message instanceof Event.NetworkSyncCompleted) {
                retry = 0;

                alarmsListSyncStatus.setStatus(transport.message.iconResourceId, getString(transport.message.title), transport.message.details, InlineNotificationCell.ShowMode.CLOSE_BY_TIMER, null);

                LoaderManager.getInstance(this).restartLoader(132, null, initialChecksLoaderCallback);
            }

            // Only this branch removes the sticky event; failed and pending messages stay sticky
            // and replay in the next onResume.
            mEventBus.removeStickyEvent(transport);
        }

        try {
            alarmsListSyncStatus.show();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    /**
     * Nulls the handler after removing the callback, so the next delayed post needs a new handler.
     */
    public void stopErrorHandler() {

        try {

            if (handlerErrorDialog != null) {
                handlerErrorDialog.removeCallbacks(dialogRunnable);
                handlerErrorDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "stopErrorHandler", e);
        }
    }

    /**
     * Rechecks errorDialogIsOpen when it fires, since a dialog may have opened during the 1500 ms
     * delay. Its message "NetworkSyncOutgoingAlarmsPending" is mapped by showErrorDialog to the
     * no-connection text.
     */
    public Runnable dialogRunnable = new Runnable() {

        @Override
        public void run() {
            try {

                if (!errorDialogIsOpen) {

                    showErrorDialog(getString(R.string.alarm_list_sync_outgoing_pending), "NetworkSyncOutgoingAlarmsPending");
                }
            } catch (Throwable e) {
                LogWrapper.e(TAG, "dialogRunnable", e);
            }
        }
    };

    public AlertDialog mAlertDialog;

    /**
     * Messages with the listed substrings are dropped silently. Otherwise a SYNC_ERROR custom
     * event is posted and the text is mapped in order, first match winning: "503" gives the
     * server-unavailable text, 500 or 502 the internal-server text, SQL exceptions the database
     * text. A timeout, unresolvable host or aborted handshake forces one more sync without a
     * dialog the first time, tracked by the application flag runSyncSecondTime, and shows the
     * no-connection text after that. Unmatched text is shown as it is.
     */
    public void showErrorDialog(final String title, final String errorMsg) {

        if (errorMsg.contains("failed to connect to") || errorMsg.contains("401 Unauthorized") || errorMsg.contains(
                "retrofit.RetrofitError: 409") || errorMsg.contains("interrupted") || errorMsg.contains(
                "java" + ".lang.reflect.UndeclaredThrowableException") || (EVApplication.mInstance.doingRelogin && errorMsg.contains(
                "Unknown error."))) {
            return;
        }

        try {
            mEventBus.post(new NetEvents.CreateCustomEvent("SYNC_ERROR", "???", errorMsg));
        } catch (Throwable e) {
            LogWrapper.e(TAG, "CreateCustomEvent", e);
        }

        String customMsg;

        if (errorMsg.contains("503")) {
            customMsg = getString(R.string.error_server_unavailable);

        } else if (errorMsg.contains("500 Internal Server Error") || errorMsg.contains("502 Bad Gateway")) {
            customMsg = getString(R.string.internal_server_error);

        } else if (errorMsg.contains("java.sql.SQLException") || errorMsg.contains("net.zetetic.database.sqlcipher.SQLiteException")) {
            customMsg = getString(R.string.internal_database_error);

        } else if (errorMsg.contains("RetrofitError: timeout") || errorMsg.contains("RetrofitError: Failed to connect to") || errorMsg.contains("Unable to resolve host") || errorMsg.contains(
                "RetrofitError: SSL handshake aborted")) {

            if (!EVApplication.mInstance.runSyncSecondTime) {
                EVApplication.mInstance.runSyncSecondTime = true;
                SyncAdapter.forceSync(this, "force", TAG);
                return;
            }

            customMsg = getString(R.string.guest_registration_not_successful_no_connection);
        } else if (errorMsg.contains("ConnectException: failed to connect to")) {
            customMsg = getString(R.string.error_server_host);
        } else if (errorMsg.contains("NetworkSyncOutgoingAlarmsPending")) {
            customMsg = getString(R.string.guest_registration_not_successful_no_connection);
        } else {
            customMsg = errorMsg;
        }

        // Set before the dialog is shown and cleared when the dialog is closed.
        errorDialogIsOpen = true;
        try {
            // OK and any dismiss both clear errorDialogIsOpen; OK also drops the mAlertDialog
            // reference.
            mAlertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(customMsg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog, final int which) {
                    errorDialogIsOpen = false;

                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }
                }
            }).setOnDismissListener(dialog -> errorDialogIsOpen = false).show();

        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }

    }

    @Click
    public void alarmsListAddAlarm() {

        LogWrapper.d(TAG, "alarmsListAddAlarm: Button clicked, createPermissions=" + createPermissions);

        // Without create permission the click is only logged; for regular lists it leaves select
        // mode first, which clears the checked alarms.
        if (createPermissions) {

            if (!isAnnouncements) {
                setSelectMode(false);
            }

            startCreateAlarmActivity();

        } else {
            LogWrapper.w(TAG, "alarmsListAddAlarm: No create permissions, ignoring click");
        }
    }

    // Flag to prevent duplicate activity starts
    public volatile boolean isStartingActivity = false;

    /**
     * The guard and 100 ms delay absorb repeated calls. Example: click at 0 ms starts the screen
     * at about 100 ms; a second call at 500 ms is ignored; the flag clears about 1000 ms after the
     * start attempt or on the next onResume. The SOS screen is chosen when exactly one type exists
     * and onlySOSCreatePermission is set.
     */
    public void startCreateAlarmActivity() {

        // Prevent duplicate starts
        if (isStartingActivity) {
            LogWrapper.d(TAG, "startCreateAlarmActivity: Already starting activity, ignoring duplicate call");
            return;
        }
        isStartingActivity = true;
        LogWrapper.d(TAG, "startCreateAlarmActivity: Starting activity");

        // new Handler() binds to the calling thread's looper; callers here run on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isFinishing() && !isDestroyed()) {
                        Class<?> clazz = createPermissionCounter == 1 && onlySOSCreatePermission ? AlarmCreateSOSActivity.class : AlarmCreateActivity.class;

                        Intent intentCreateAlarm = new Intent(AlarmsListActivity.this, clazz);
                        intentCreateAlarm.putExtra("is_announcements", isAnnouncements);
                        intentCreateAlarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentCreateAlarm);
                        overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
                        LogWrapper.d(TAG, "startCreateAlarmActivity: Activity started successfully");
                    } else {
                        LogWrapper.w(TAG, "startCreateAlarmActivity: Activity is finishing or destroyed, skipping start");
                    }
                } catch (Exception e) {
                    LogWrapper.e(TAG, "startCreateAlarmActivity: Error starting activity", e);
                } finally {
                    // Reset flag after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isStartingActivity = false;
                        }
                    }, 1000);
                }
            }
        }, 100);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.CreateAlarm e) {
        // Goes straight to startCreateAlarmActivity, so the duplicate-start guard applies but
        // createPermissions is not consulted.
        startCreateAlarmActivity();
    }

    @Click
    public void mSyncBtn() {
        // Bound by @Click to the sync button and also called directly after bulk actions to push
        // changes.
        SyncAdapter.forceSync(this, "BTN_REFRESH", TAG);
    }

    public final IntentFilter timeChangeIntentFilter = new IntentFilter();

    {
        // This instance initializer fills the filter when the object is built, before onCreate
        // registers the receiver.
        timeChangeIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeChangeIntentFilter.addAction(Intent.ACTION_DATE_CHANGED);
    }

    /**
     * On a time, date or timezone change it refreshes the pager; POSITION_NONE in the adapter
     * makes that redraw every page.
     */
    public final BroadcastReceiver timeChangeBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            logMethodCall();
            final String action = intent.getAction();

            if (pagerAdapter != null) {
                if (Intent.ACTION_TIMEZONE_CHANGED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_DATE_CHANGED.equals(action)) {
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {

        // Changing page leaves select mode, which clears the application-wide checked list, so the
        // right icon falls back to refresh; the order button follows the new page's fragment.
        setSelectMode(false);
        updateRightDrawables();
        final AlarmsListFragment f = (AlarmsListFragment) pagerAdapter.getItem(position);
        updateOrderButton(f.isReverseOrderBy());

    }

    @Override
    public void onBadgeChanged() {
        // Rebuilding the tabs makes them re-read getPageTitle, which picks up the new badge
        // counts.
        pagerTitleStrip.setupWithViewPager(viewPager);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.NewAlarm event) {
        try {
            // Jumps to the external page for external alarms and to the active page otherwise; a
            // guest's pages start one lower.
            viewPager.setCurrentItem(isGuestUser ? (event.isExternal ? 1 : 0) : (event.isExternal ? 2 : 1));
        } catch (Exception e) {
            LogWrapper.e(TAG, "switch to active alarm list", e);
        }
    }

    /**
     * Kept so onDestroy can dismiss the note dialog if it is still showing.
     */
    public EditWithHintsDialogFragment dialogFragment;
    public EditWithHintsDialogFragment.EditStatusDialogCallback dialogCallback = new EditWithHintsDialogFragment.EditStatusDialogCallback() {

        // Builds the note, copies the checked alarms, restarts loader 1221 to stop them in the
        // background and then leaves select mode at once.
        @Override
        public void onCommitStatusEdit(final Object sender, final String text) {

            if (AlarmsListActivity.this == null || AlarmsListActivity.this.isFinishing()) {
                return;
            }

            final NetAlarmStatusChangeNote statusChange = new NetAlarmStatusChangeNote(text);
            // The checked alarms as they are now: leaving select mode below clears the list while the loader works.
            final List<DbAlarm> checkedAlarms = new java.util.ArrayList<>(EVApplication.mInstance.getCheckedAlarmsFromList());

            // In the loader, ALARM-category alarms are stopped on the server with the note and a
            // non-empty error is toasted on the UI thread; other non-INFO alarms are only marked
            // STOPPED locally. Every alarm is then marked viewed and read and saved, each in its
            // own try so one failure does not skip the rest.
            LoaderManager.getInstance(AlarmsListActivity.this).restartLoader(1221, null, new LoaderManager.LoaderCallbacks<Void>() {
                @Override
                public void onLoaderReset(Loader loader) {}

                @Override
                public void onLoadFinished(Loader loader, Void data) {

                    // The finished loader is removed from id 1221 and a sync is forced to send the
                    // changes.
                    LoaderManager.getInstance(AlarmsListActivity.this).destroyLoader(1221);

                    try {
                        mSyncBtn();
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "sync", e);
                    }
                }

                @Override
                public Loader onCreateLoader(int i, Bundle bundle) {
                    AsyncTaskLoader<Void> loader = new AsyncTaskLoader<Void>(AlarmsListActivity.this) {

                        @Override
                        protected void onStartLoading() {
                            super.onStartLoading();
                            // Without a cached result the work has to be started explicitly, so
                            // loading begins as soon as the loader starts.
                            forceLoad();
                        }

                        @Override
                        public Void loadInBackground() {
                            try {

                                final WSITenantsApplicationServer wsTas = WebServicesFactory.getInstance().getWsTas();

                                for (DbAlarm alarm : checkedAlarms) {

                                    try {

                                        if (alarm.category == DbAlarm.Category.ALARM) {
                                            String errorMsg = wsTas.stopAlarm(alarm.id, statusChange);

                                            if (!TextUtils.isEmpty(errorMsg)) {
                                                AsyncTaskLoader<Void> self = this;
                                                AlarmsListActivity.this.runOnUiThread(() -> Toast.makeText(self.getContext(), errorMsg, Toast.LENGTH_SHORT).show());
                                            }

                                        } else if (alarm.category != DbAlarm.Category.INFO) {
                                            alarm.currentStatus = DbAlarm.State.STOPPED;
                                        }

                                        if (alarm.detailsViewed == DbAlarm.DetailsViewedState.NOT_VIEWED) {
                                            alarm.detailsViewed = DbAlarm.DetailsViewedState.VIEWED;
                                        }

                                        if (alarm.alarmReadConfirmationState == DbAlarm.AlarmReadConfirmationState.NOT_READ) {
                                            alarm.alarmReadConfirmationState = DbAlarm.AlarmReadConfirmationState.READ;
                                        }

                                        try {
                                            mHelper.createOrUpdateEntityForId(DbAlarm.class, alarm);
                                        } catch (Throwable e) {
                                            LogWrapper.e(TAG, "moveInfoTOArchive", e);
                                        }

                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }

                                }

                            } catch (Throwable e) {
                                LogWrapper.e(TAG, "closeMultipleAlarm", e);
                            }

                            return null;
                        }
                    };

                    return loader;
                }
            });

            setSelectMode(false);
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.NetworkConnectivityChanged event) {
        alarmsListSyncStatus.setConnectionLineVisibility(event.isConnected);
    }

    /**
     * Both branches reset the right icon to refresh. Entering shows the cancel and select-all
     * views and hides the order view; leaving restores the back icon, resets select-all, shows the
     * order view except for announcements, clears the checked list and posts
     * AlarmListSelectModeChanged. Entering posts no event.
     */
    @Override
    public void setSelectMode(final boolean isSelectedMode) {

        this.isSelectedMode = isSelectedMode;

        mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.refresh_btn));
        mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_refresh));

        if (isSelectedMode) {
            mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
            mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_cancel));
            ivSelectAll.setVisibility(View.VISIBLE);

            orderView.setVisibility(View.GONE);

        } else {
            mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_btn_blue));
            mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_back));
            ivSelectAll.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.checkbox));
            isSelectAllActive = false;
            ivSelectAll.setVisibility(View.GONE);

            orderView.setVisibility(isAnnouncements ? View.GONE : View.VISIBLE);
        }

        if (!this.isSelectedMode) {
            EVApplication.mInstance.resetCheckedAlarmsFromList(); // leaving select mode clears the checked alarms
            if (mEventBus != null)
                mEventBus.post(new Event.AlarmListSelectModeChanged(this.isSelectedMode));
        }
    }

    @Override
    public boolean getSelectMode() {
        return isSelectedMode;
    }

    /**
     * Failures while setting the icon are logged and ignored.
     */
    public void setRightDrawable(final Drawable d) {
        try {
            mActionBarMenuRight.setImageDrawable(d);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "setRightDrawable", e);
        }
    }

    /**
     * Info-only selections get the bin icon, others the stop icon; the empty-list check runs last,
     * so no selection always ends with the refresh icon whatever onlyInfoAlarmSelected returns.
     */
    @Override
    public void updateRightDrawables() {

        if (EVApplication.mInstance.onlyInfoAlarmSelected()) {
            setRightDrawable(ContextCompat.getDrawable(mContext, R.drawable.waste_bin_blue));
            mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_delete));
        } else {
            setRightDrawable(ContextCompat.getDrawable(mContext, R.drawable.stop_end_alarm_btn_red));
            mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_stop));
        }

        if (EVApplication.mInstance.getCheckedAlarmsFromList().isEmpty()) {
            setRightDrawable(ContextCompat.getDrawable(mContext, R.drawable.refresh_btn));
            mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_refresh));
        }
    }
}
