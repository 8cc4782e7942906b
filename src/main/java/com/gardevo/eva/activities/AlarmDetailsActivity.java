/*
 * Shows one alarm from the local database as a tabbed detail screen, keeps chosen lists fresh from
 * the server, and runs the action-bar buttons for stopping, aborting, muting, archiving and
 * scanning. onCreate starts a background loader that opens the DAOs, reads the alarm, restores its
 * type and reads its RBAC permissions. When that loader finishes, a TabHost and a ViewPager are
 * built from two parallel lists of tab tags and TabInfo entries, so tab index and page index
 * match. Each server list (evacuations, confirmations, task statuses, conference members) is
 * polled by a Handler that reposts a Runnable every 5 seconds; each run restarts a numbered loader
 * that writes results to the database and asks the current page to refresh. Tab changes, resume
 * and regained connectivity start only the poller the shown page needs, while tab changes, pause
 * and failing loads stop pollers by removing callbacks and nulling the Handler; EventBus events
 * update the alarm, the scan flags and the upload state.
 */
package com.gardevo.eva.activities;

import com.gardevo.eva.events.Event;
import static android.view.View.GONE;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.AlarmPagerAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.connectivity.fcm.EVAFirebaseMessagingService;
import com.gardevo.eva.controllers.EncapsulatedAlarmEntitiesController;
import com.gardevo.eva.controllers.MapsController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbAlarmUser;
import com.gardevo.eva.database.model.DbEvacuation;
import com.gardevo.eva.database.model.DbParticipationOption;
import com.gardevo.eva.database.model.DbRBAC;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.database.model.location.DbLocation;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.database.model.maps.DbFireDepartmentPlan;
import com.gardevo.eva.database.model.tasks.DbTaskItem_Comments;
import com.gardevo.eva.database.model.tasks.DbTaskItem_State;
import com.gardevo.eva.database.model.tasks.DbTaskList_State;
import com.gardevo.eva.events.Event.AbortAlarm;
import com.gardevo.eva.events.Event.DisplayRotation;
import com.gardevo.eva.events.Event.FinishPushView;
import com.gardevo.eva.events.Event.NetworkConnectivityChanged;
import com.gardevo.eva.events.Event.ReloadTaskView;
import com.gardevo.eva.events.Event.StartImagePickerActivity;
import com.gardevo.eva.events.Event.StartNewScan;
import com.gardevo.eva.events.Event.StopAlarm;
import com.gardevo.eva.events.Event.UpdateInformationEvent;
import com.gardevo.eva.events.Event.UpdateTaskInfo;
import com.gardevo.eva.events.Event.UploadAttachmentDone;
import com.gardevo.eva.fragments.alarm_details.AlarmDetailsTabFragment;
import com.gardevo.eva.fragments.alarm_details.AlarmDetailsTabFragment_;
import com.gardevo.eva.fragments.alarm_details.AlarmUserTabFragment;
import com.gardevo.eva.fragments.alarm_details.AlarmUserTabFragment_;
import com.gardevo.eva.fragments.alarm_details.ArrayContactsListsFragment_;
import com.gardevo.eva.fragments.alarm_details.ArrayContactsListsListFragment_;
import com.gardevo.eva.fragments.alarm_details.ConferenceCallTabFragment;
import com.gardevo.eva.fragments.alarm_details.ConferenceCallTabFragment_;
import com.gardevo.eva.fragments.alarm_details.DatabaseContactsListFragment_;
import com.gardevo.eva.fragments.alarm_details.DatabaseContactsListsListFragment_;
import com.gardevo.eva.fragments.alarm_details.FireDepartmentTabFragment;
import com.gardevo.eva.fragments.alarm_details.FireDepartmentTabFragment_;
import com.gardevo.eva.fragments.alarm_details.IAlarmDetails;
import com.gardevo.eva.fragments.alarm_details.IAlarmDetailsWizard;
import com.gardevo.eva.fragments.alarm_details.RouteMapsFragment;
import com.gardevo.eva.fragments.alarm_details.RouteMapsFragment_;
import com.gardevo.eva.fragments.alarm_details.TaskItemsFragment;
import com.gardevo.eva.fragments.alarm_details.TaskItemsFragment_;
import com.gardevo.eva.fragments.alarm_details.TaskListsFragment;
import com.gardevo.eva.fragments.alarm_details.TaskListsFragment_;
import com.gardevo.eva.fragments.evacuation_process.EvacuateViaQRFragment;
import com.gardevo.eva.fragments.evacuation_process.EvacuateViaQRFragment_;
import com.gardevo.eva.fragments.evacuation_process.EvacuationListFragment;
import com.gardevo.eva.fragments.evacuation_process.EvacuationListFragment_;
import com.gardevo.eva.fragments.evacuation_process.MissedPersonsFragment;
import com.gardevo.eva.fragments.evacuation_process.MissedPersonsFragment_;
import com.gardevo.eva.interfaces.ITelco;
import com.gardevo.eva.interfaces.SensorOrientationChangeNotifier;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.alarm.NetAlarmConfirmation;
import com.gardevo.eva.network.model.response.alarm.NetAlarmConfirmationList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmTelcoMember;
import com.gardevo.eva.network.model.response.alarm.NetAlarmTelcoMemberList;
import com.gardevo.eva.network.model.response.alarm.NetAnnouncementsConfirmation;
import com.gardevo.eva.network.model.response.alarm.NetAnnouncementsReadList;
import com.gardevo.eva.network.model.response.alarm.encapsulated.NetAlarmEncapsulated;
import com.gardevo.eva.network.model.response.evacuation_process.NetEvacuation;
import com.gardevo.eva.network.model.response.evacuation_process.NetEvacuationList;
import com.gardevo.eva.network.model.response.tasks.NetTaskStatus;
import com.gardevo.eva.network.model.response.tasks.NetTaskStatusList;
import com.gardevo.eva.network.model.response.user.NetUser;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.AlarmUtils;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;

import helper.IFDPlan;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.RetrofitError;

/**
 * Abstract, so it is only instantiated through a subclass; it listens to both the tab host and the
 * pager to keep them in step, and serves as the wizard, fire-department-plan and orientation
 * callback interface through which its fragments and the orientation notifier reach the activity.
 */
public abstract class AlarmDetailsActivity extends SessionAwareBaseActivity
        implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener,
        IAlarmDetailsWizard, IFDPlan, SensorOrientationChangeNotifier.Listener {
    public static final String TAG = "AlarmDetailsActivity";
    /**
     * Loader ids, one per polled list. They must differ from each other and from 11232, the id of
     * the alarm loader in initViewForAlarm, because restartLoader and destroyLoader address a
     * loader only by its id.
     */
    public final int LOADER_ID_EVACUATIONLIST = 343;
    public final int LOADER_ID_CONFIRMATIONLIST = 454;
    public final int LOADER_ID_TASKLIST = 565;
    public final int LOADER_ID_TELCO_MEMBER_LIST = 314;
    /**
     * Intent extra key: relaunchActivity stores the last selected tab tag under it, and the
     * restarted instance reads it in its alarm loader's onLoadFinished to reopen the same tab.
     */
    public final String CURRENT_TAB = "current_tab_tag";
    public TabHost mTabHost;
    /**
     * TabInfo entries in the same order as the tabs added to mTabHost. AlarmPagerAdapter is built
     * from this list, so tab index i and pager page i show the same content, and its size tells
     * whether the tab bar is worth showing.
     */
    public List listTabInfo;
    public ViewPager mViewPager;
    /**
     * Starts as an empty DbRBAC so permission fields can be read before the alarm loader runs;
     * that loader replaces it with the row for the alarm type, or with a new object carrying only
     * the type id.
     */
    public DbRBAC mAlarmPermission = new DbRBAC();
    /**
     * Position of the tasks tab in the tab widget: the standard host counts Details and, when
     * present, Receivers before adding Tasks, and updateTaskBadge reads the widget child at this
     * index.
     */
    public int taskTabIndex;
    public TabWidget mTabWidget;
    public View bottomAnchor;
    public TextView emptyView;
    public TextView internetInfo;
    public TextView hideMessage;
    /**
     * Tab tag strings parallel to listTabInfo; indexOf on a tag gives the matching pager page,
     * which onLoadFinished uses to jump to the tab named by CURRENT_TAB.
     */
    public ArrayList initTabs;
    /**
     * Class name of the fragment on the current page, set in onTabChanged and compared by
     * isTabActive; unlike mLastSelectedTabTag it is not the tab's title string.
     */
    public String mSelectedTabTag;
    /**
     * Tag of the last selected tab, which is its localized title; several checks compare it with
     * getString of a tab-title resource, and relaunchActivity hands it to the restarted instance.
     */
    public String mLastSelectedTabTag;
    public AlarmPagerAdapter mPagerAdapter;
    @Nullable
    public EVABaseDaoImpl mAlarmDao;
    public DbAlarm alarm;
    public String alarmId;
    /**
     * Static reference to the shown instance, set at the end of onCreate. onDestroy clears it only
     * when it still points to this object, so destroying an older instance leaves a newer one
     * registered.
     */
    public static AlarmDetailsActivity mInstance;
    /**
     * When true, onResume finishes and restarts the activity with the same intent after setting
     * its "fromNotification" extra to false.
     */
    public boolean fromNotification;
    /**
     * Id of the alarm the last loaded instance shows; onDestroy resets it to the empty string.
     */
    public static String lastAlarmId = "";
    public ViewGroup rootView;
    public ViewGroup content;
    /**
     * Set by startAttachmentUpload and cleared when an UploadAttachmentDone event arrives;
     * fragments read it through isAttachmentUploading.
     */
    public boolean isAttachmentUploading = false;
    public ViewGroup scanTypeContainer;
    public ViewGroup wastBinContainer;
    public EvacuateViaQRFragment dialogEvakuationFragment;
    /**
     * The helper and task and contact DAOs are set by the alarm loader in initViewForAlarm; the
     * list loaders then use them from their background threads.
     */
    public EVADatabaseHelper mDbHelper;
    public EVABaseDaoImpl daoTaskItem_State;
    public EVABaseDaoImpl daoTaskList_State;
    public EVABaseDaoImpl daoTaskComments;
    public EVABaseDaoImpl daoContacts;
    /**
     * Each flag records that a list was fetched once. For tasks, confirmations and evacuations the
     * timer repost needs an active alarm or a false flag, so an ended alarm gets one fetch; the
     * telco list uses telcoState instead of activity.
     */
    public boolean tasksListLoaded = false;
    public boolean confirmationListLoaded = false;
    public boolean telcoMemberListLoaded = false;
    public boolean evacuationListLoaded = false;
    public DbLocationSettings dbLocationSettings;
    public ModelConverter modelConverter;
    public NotificationManager notificationManager;
    /**
     * A null Handler means polling for that list is stopped: the load methods do nothing while it
     * is null, the stop methods set it to null, and callers create a new main-looper Handler
     * before loading again.
     */
    @Nullable
    public Handler handlerEvacuation;
    @Nullable
    public Handler handlerConfirmation;
    // list loading
    public Runnable confirmationRunnable = new Runnable() {
        public void run() {
            try {
                loadConfirmationList();
            } catch (Exception e) {
                LogWrapper.e(TAG, "confirmationRun", e);
            }
        }
    };
    public Handler handlerTasks;
    /**
     * Same self-reposting loop as confirmationRunnable, driven by loadTaskList.
     */
    public Runnable taskRunnable = new Runnable() {
        public void run() {
            try {
                loadTaskList();
            } catch (Exception e) {
                LogWrapper.e(TAG, "taskRun", e);
            }
        }
    };
    public Handler handlerTelco;
    /**
     * Same loop for the evacuation list, driven by loadEvacuationList.
     */
    public Runnable evacuationRunnable = new Runnable() {
        public void run() {
            try {
                loadEvacuationList();
            } catch (Exception e) {
                LogWrapper.e(TAG, "evacuationRun", e);
            }
        }
    };
    /**
     * Same loop for the conference member list, driven by loadTelcoMemberList, which stops
     * reposting once the alarm's telcoState is INACTIVE.
     */
    public Runnable telcoRunnable = new Runnable() {
        public void run() {
            try {
                loadTelcoMemberList();
            } catch (Exception e) {
                LogWrapper.e(TAG, "telcoRunnable", e);
            }
        }
    };
    /**
     * Hint view that showRelaunchActivity makes visible when a reload found changes that need a
     * different set of tabs.
     */
    public TextView tabUpdate;
    /**
     * True for any session role other than "UI" and "GUEST"; recomputed each time a tab host is
     * built.
     */
    public boolean mRoleAccess = false;
    /**
     * hasFDTab and hasRMTab record whether the fire-department-plan and route-maps tabs were
     * added; alarmHasNewChanges asks for a relaunch once the alarm stops being active while either
     * exists.
     */
    public boolean hasFDTab = false;
    public boolean hasRMTab = false;
    /**
     * True while an evacuation or missed-persons tab is selected; it suppresses stop-button
     * requests and makes wastBinClick open the QR evacuation scan.
     */
    public boolean isEvacuationOrMissedList = false;
    /**
     * Archive age in milliseconds, set in onCreate as the location setting times 1000 and added to
     * the alarm's updatedAt in isAlarmArchived; a setting of 3600 gives 3,600,000.
     */
    public long archiveTime = 0;
    /**
     * hasScanTask and hasNFCTask come from the latest UpdateTaskInfo event and choose the scan
     * button's icon, its description and which scan wastBinClick or the chooser starts.
     */
    public boolean hasScanTask = false;
    public boolean hasNFCTask = false;

    /**
     * Each tab gets a TabFactory that returns an empty view, because the visible content is the
     * ViewPager page at the same index; activity.new is needed because TabFactory is an inner
     * class bound to an activity instance.
     */
    public static void AddTab(AlarmDetailsActivity activity, TabHost tabHost,
            TabHost.TabSpec tabSpec) {
        tabSpec.setContent(activity.new TabFactory(activity));
        tabHost.addTab(tabSpec);
    }

    /**
     * Runs on the main thread because it changes action-bar views. The flags are stored before any
     * check, so a later onTabChanged to the tasks tab also sees them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.UpdateTaskInfo event) {
        try {
            hasScanTask = event.hasScanTask;
            hasNFCTask = event.hasNFCTask;
            if (mLastSelectedTabTag != null) {
                // The scan button belongs to the tasks tab only when there is exactly one task
                // list, where the tab shows TaskItemsFragment_; on other tabs the flags are stored
                // but the button is left as it is.
                if (mLastSelectedTabTag.equals(getString(R.string.alarm_tab_tasks)) && alarm.taskListsCount == 1) {
                    if ((hasNFCTask || hasScanTask) && alarm.isActive()) {
                        mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(this, getNavDrawableId()));
                        setRightDescription();
                        mActionBarMenuRight.setClickable(true);
                        mActionBarMenuRight.setVisibility(View.VISIBLE);
                    } else {
                        mActionBarMenuRight.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivered on a background thread, from which updateTabs calls updateAlarmDetails on the
     * current page.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(final Event.ReloadTaskView event) {
        updateTabs();
    }

    /**
     * Rereads the alarm row after another component reports new data: restores its encapsulated
     * type, refreshes type and initiator, lets the current page refresh, then on the UI thread
     * recolors the action bar, updates the task badge and shows the relaunch hint when the tab set
     * no longer fits.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(final Event.UpdateInformationEvent event) {
        try {
            // A finishing activity skips the reload, since its views are going away.
            if (isFinishing())
                return;

            // Helper and dao are filled lazily because this event can arrive before the alarm
            // loader in initViewForAlarm has set them.
            if (mDbHelper == null)
                mDbHelper = EVApplication.mInstance.getDatabaseHelper();

            if (mAlarmDao == null)
                mAlarmDao = (EVABaseDaoImpl) mDbHelper.getDao(DbAlarm.class);

            if (alarm == null)
                alarm = getDbAlarm();
            // Keeps the object as it was before the reload so alarmHasNewChanges can compare old
            // counts and flags with the freshly read row.
            final DbAlarm lastAlarm = alarm;

            if (lastAlarm != null) {
                // Replaces the cached alarm with a new read of the row with the same id; if the
                // row is gone the result is null and everything below is skipped.
                alarm = (DbAlarm) mAlarmDao.queryForSameId(lastAlarm);
                if (alarm != null) {
                    // Ensure that the Encapsulated Alarm Type is correctly restored before tabs are updated.
                    if (!TextUtils.isEmpty(alarm.encapsulatedEntitiesJSON)) {
                        // When modelConverter is still null, the restoration from JSON is skipped
                        // and the type read with the row stays.
                        final NetAlarmEncapsulated netAlarmEncapsulated = NetAlarmEncapsulated.fromJson(alarm.encapsulatedEntitiesJSON);
                        if (netAlarmEncapsulated != null && netAlarmEncapsulated.alarmType != null && modelConverter != null) {
                            alarm.alarmType = EncapsulatedAlarmEntitiesController.restoreAlarmType(mDbHelper, modelConverter, netAlarmEncapsulated.alarmType);
                        }
                    }

                    try {
                        // A type with no name is treated as an unfilled foreign reference and
                        // refreshed from its table; the initiator is refreshed whenever present.
                        // SQL errors are logged without stopping the reload.
                        if (alarm.alarmType == null || TextUtils.isEmpty(alarm.alarmType.name)) {
                            mDbHelper.getDao(DbAlarmType.class).refresh(alarm.alarmType);
                        }
                        if (alarm.initiator != null) {
                            mDbHelper.getDao(DbUser.class).refresh(alarm.initiator);
                        }
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "sql", e);
                    }

                    // The current page refreshes from this background thread before the UI work
                    // below is queued.
                    updateTabs();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int color = 0;
                                // INFO uses the not-verified color, ALARM a status-based color
                                // from AlarmUtils, ANNOUNCEMENT light blue; any other category
                                // leaves the color at 0.
                                switch (alarm.category) {
                                    case INFO:
                                        color = ContextCompat.getColor(mContext, R.color.alarm_state_not_verified_action_bar);
                                        break;
                                    case ALARM:
                                        color = AlarmUtils.getStatusColorActionBar(mContext, alarm);
                                        break;
                                    case ANNOUNCEMENT:
                                        color = ContextCompat.getColor(mContext, R.color.light_blue);
                                        break;
                                }
                                setActionBarBackgroundColor(color);
                                setActionBarViewColor(alarm.currentStatus);
                                updateTabHost();

                                // Only the hint is shown here; the relaunch itself happens in
                                // relaunchActivity, reached through tabUpdate.
                                if (alarmHasNewChanges(lastAlarm, alarm)) {
                                    showRelaunchActivity();
                                }
                            } catch (Throwable e) {
                                LogWrapper.e(TAG, "Runnable", e);
                            }
                        }
                    });
                }
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "NullPointerException", e);
        }
    }

    /**
     * Finds the tasks tab by comparing each tab's title text with the tasks title, so it works
     * wherever that tab sits; the badge shows the undone count, for example "3", and is hidden at
     * 0. Any failure, such as no tab host yet, is only printed.
     */
    public final void updateTabHost() {
        try {
            for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
                TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.tab_title);
                if (tv.getText().equals(getString(R.string.alarm_tab_tasks))) {
                    TextView effectiveTabBadge = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.tab_badge);

                    int undoneTasks = (int) mDbHelper.getUndoneTasksFromAlarm(alarmId);
                    if (undoneTasks != 0) {
                        effectiveTabBadge.setText(String.valueOf(undoneTasks));
                        effectiveTabBadge.setVisibility(View.VISIBLE);
                    } else {
                        effectiveTabBadge.setVisibility(GONE);
                    }
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void showRelaunchActivity() {
        tabUpdate.setVisibility(View.VISIBLE);
    }

    /**
     * Entry point that rebuilds the screen through relaunchActivity.
     */
    public void tabUpdate() {
        relaunchActivity();
    }

    /**
     * Decides whether the tabs built for lastAlarm no longer fit newAlarm; the first matching rule
     * returns true. Contacts or tasks going from none to some, or from exactly one to several,
     * change the tab's fragment class: taskListsCount 1 to 3 needs TaskListsFragment_ instead of
     * TaskItemsFragment_, while 2 to 3 returns false because the same class still fits.
     */
    public final boolean alarmHasNewChanges(DbAlarm lastAlarm, DbAlarm newAlarm) {

        // has contacts
        if (lastAlarm.contactListsCount == 0 && newAlarm.contactListsCount != 0) {
            return true;
        } else if (lastAlarm.contactListsCount == 1 && newAlarm.contactListsCount > 1) {
            return true;
        }

        // has task
        if (lastAlarm.taskListsCount == 0 && newAlarm.taskListsCount != 0) {
            return true;
        } else if (lastAlarm.taskListsCount == 1 && newAlarm.taskListsCount > 1) {
            return true;
        }

        // has Maps
        if (mAlarmPermission.showRM && !this.alarm.isExternal && !lastAlarm.hasMaps && newAlarm.hasMaps) {
            // Reached when route maps are allowed, the alarm is internal and maps appeared since
            // the last read; this.alarm here is already newAlarm, set by the caller before this
            // check.
            return true;
        }

        // lat lon changed
        if (this.alarm.alarmLocation_changed) {
            // The location flag is read from the new alarm. After this rule, an alarm that stopped
            // being active needs a relaunch only when a fire-department-plan or route-maps tab
            // exists, since both are added for active alarms only.
            return true;
        }

        // no longer active
        return !newAlarm.isActive() && (hasFDTab || hasRMTab);
    }

    /**
     * Restarts the same intent with the last tab tag under CURRENT_TAB, building the parent back
     * stack through TaskStackBuilder, and finishes this instance; the new instance jumps back to
     * that tab when it uses the standard tab host.
     */
    @Override
    public void relaunchActivity() {
        final Intent intent = getIntent();
        intent.putExtra(CURRENT_TAB, mLastSelectedTabTag);
        TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(intent).startActivities();
        finish();//finishing activity
    }

    @Override
    public boolean isAttachmentUploading() {
        return isAttachmentUploading;
    }

    @Override
    public void startAttachmentUpload() {
        isAttachmentUploading = true;
    }

    /**
     * Clears the upload flag on the main thread once the upload reports completion.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(@NonNull Event.UploadAttachmentDone event) {
        isAttachmentUploading = false;
    }

    /**
     * Returns the cached alarm or loads it: alarmId comes from the "alarmId" extra when empty, the
     * encapsulated type is restored and type and initiator refreshed. If no row is found the
     * activity is finished and null returned, so callers must stop on null; it can run on
     * background threads, as from the UpdateInformationEvent handler.
     */
    @Override
    public DbAlarm getDbAlarm() {
        if (alarm != null)
            return alarm;
        LogWrapper.e("ALARM", "IS NULL");
        if (TextUtils.isEmpty(alarmId))
            try {
                alarmId = getIntent().getStringExtra("alarmId");
            } catch (NullPointerException e) {
                LogWrapper.e(TAG, "getDbAlarm", e);
            }


        // Without any id nothing is queried, alarm stays null and the activity finishes below.
        if (!TextUtils.isEmpty(alarmId)) {
            if (mDbHelper == null)
                mDbHelper = EVApplication.mInstance.getDatabaseHelper();

            try {
                alarm = mDbHelper.queryEntityForId(DbAlarm.class,
                        alarmId);

                if (alarm != null) {
                    if (!TextUtils.isEmpty(alarm.encapsulatedEntitiesJSON)) {
                        final NetAlarmEncapsulated netAlarmEncapsulated = NetAlarmEncapsulated.fromJson(alarm.encapsulatedEntitiesJSON);
                        if (netAlarmEncapsulated != null && netAlarmEncapsulated.alarmType != null) {
                            // The converter is built lazily from the first location-settings row
                            // when the alarm loader has not created it yet.
                            if (modelConverter == null) {
                                modelConverter = ModelConverter.getLocalizableInstance((DbLocationSettings) mDbHelper.getDao(DbLocationSettings.class).queryBuilder().queryForFirst());
                            }
                            alarm.alarmType = EncapsulatedAlarmEntitiesController.restoreAlarmType(mDbHelper, modelConverter, netAlarmEncapsulated.alarmType);
                        }
                    }
                    try {
                        if (alarm.alarmType == null ||
                                TextUtils.isEmpty(alarm.alarmType.name)) {
                            mDbHelper.getDao(DbAlarmType.class).refresh(alarm.alarmType);
                        }
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "sql", e);
                    }

                    if (alarm.initiator != null) {
                        mDbHelper.getDao(DbUser.class)
                                .refresh(alarm.initiator);
                    }


                }

            } catch (Throwable e) {
                LogWrapper.e(TAG, "NullPointerException", e);
            }
        }
        // finish() only schedules the close; null is still returned to the caller.
        if (alarm == null) {
            finish();
        }
        return alarm;
    }

    /**
     * Map downloads go to the inherited mapsController; without one an empty DownloadResult is
     * returned.
     */
    @Override
    public MapsController.DownloadResult startDownload(Context context,
            MapsController.DownloadType downloadType, final String alarmId) {
        MapsController.DownloadResult result = new MapsController.DownloadResult();
        if (mapsController != null) {
            result = mapsController.download(context, downloadType, alarmId, null, null);
        }
        return result;
    }

    /**
     * Only ever hides hideMessage: for an archived alarm when the bin is being shown, and for
     * external or announcement alarms whatever the argument; other combinations leave the views
     * unchanged.
     */
    @Override
    public void setWastBinVisibility(int visibility) {
        recheckAlarmObject();
        if (alarm == null) {
            return; // Skip the logic if alarm is null
        }

        if ((visibility == View.VISIBLE && alarm.isArchived) || alarm.isExternal || alarm.isAnnouncementAlarm()) {
            hideMessage.setVisibility(GONE);
        }
    }

    /**
     * Loads the alarm again if it is not set.
     */
    public final void recheckAlarmObject() {
        if (alarm == null) {
            alarm = getDbAlarm();
        }
    }

    /**
     * On evacuation and missed-persons tabs the right button is the QR scan button, so requests to
     * show or hide the stop button are ignored there.
     */
    @Override
    public void setStopButtonVisibility(final int visibility) {
        // hidden for evac view
        if (!isEvacuationOrMissedList)
            mActionBarMenuRight.setVisibility(visibility);
    }

    /**
     * Requires a loaded alarm; the abort button changes only for internal alarms for which
     * isFromAmWin() holds and whose participation state is TRUE.
     */
    @Override
    public void setAbortButtonVisibility(final int visibility) {
        if (!isEvacuationOrMissedList && alarm.isFromAmWin() && !alarm.isExternal && alarm.alarmParticipationState == DbAlarm.AlarmParticipationState.TRUE) {
            mActionBarMenuAbort.setVisibility(visibility);
        }
    }

    @Override
    public void setSoundButtonVisibility(final int visibility) {
        mActionBarMenuLeftRight.setVisibility(visibility);
    }

    /**
     * Maps each sound drawable to its accessibility text; an unknown id keeps the previous text
     * but still sets the image.
     */
    @Override
    public void setSoundButtonIcon(final int resourceId) {
        switch (resourceId) {
            case R.drawable.silent_alarm:
                mActionBarMenuLeftRight.setContentDescription(getString(R.string.accessibility_silent_alarm));
                break;
            case R.drawable.sound_alarm:
                mActionBarMenuLeftRight.setContentDescription(getString(R.string.accessibility_sound_alarm));
                break;
            case R.drawable.vibrate_alarm:
                mActionBarMenuLeftRight.setContentDescription(getString(R.string.accessibility_vibrate_alarm));
                break;
        }
        mActionBarMenuLeftRight.setImageDrawable(ContextCompat.getDrawable(this, resourceId));
    }

    @Override
    public boolean isTabActive(String tabTag) {
        return mSelectedTabTag != null && mSelectedTabTag.equals(tabTag);
    }

    /**
     * Cycles the sound state LOUD to VIBRATE to MUTE to LOUD, giving a short vibration or the
     * default notification sound as feedback, saves the alarm and updates the icon. newIconRes
     * starts at vibrate_alarm, which is the LOUD result and also what a null state shows.
     */
    public void alarmSoundClick() {
        recheckAlarmObject();
        int newIconRes = R.drawable.vibrate_alarm;
        if (alarm == null) {
            return;
        }
        if (alarm.alarmSoundState != null) {
            switch (alarm.alarmSoundState) {
                case VIBRATE:
                    alarm.alarmSoundState = DbAlarm.AlarmSoundState.MUTE;
                    newIconRes = R.drawable.silent_alarm;
                    break;
                case LOUD:
                    alarm.alarmSoundState = DbAlarm.AlarmSoundState.VIBRATE;
                    // vibration
                    try {
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (v != null) {
                            if (v.hasVibrator()) {
                                // No initial delay, then 500 ms of vibration; repeat index -1
                                // plays the pattern once.
                                long[] pattern = {0, 500, 0};
                                try {
                                    v.vibrate(pattern, -1);
                                } catch (Throwable e) {
                                    LogWrapper.e(TAG, "vibrate", e);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    break;
                case MUTE:
                    alarm.alarmSoundState = DbAlarm.AlarmSoundState.LOUD;
                    // play the default notification sound
                    try {
                        // The default notification sound plays once as a preview of the LOUD
                        // state.
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    newIconRes = R.drawable.sound_alarm;
                    break;
                default:
                    break;
            }
        }
        // A failed save is logged and the icon still changes, so screen and stored state can then
        // differ.
        try {
            mAlarmDao.update(alarm);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "update Sound", e);
        }

        setSoundButtonIcon(newIconRes);
    }

    /**
     * Posts AbortAlarm only for an active alarm whose RBAC allows stopping; another subscriber of
     * that event acts on it.
     */
    public void alarmAbortClick() {
        recheckAlarmObject();
        if (alarm == null || !alarm.isActive() || !mAlarmPermission.stop) {
            return;
        }
        mEventBus.post(new Event.AbortAlarm());
    }

    public void wastBinClick() {
        recheckAlarmObject();
        if (alarm == null) {
            return; // Avoid further execution if alarm is null
        }

        // The branches are checked in order, and the first match wins. An active announcement that
        // the user may stop asks for confirmation and posts Event.StopAlarm, so it never reaches
        // the bin toggle below.
        if (alarm.isAnnouncementAlarm() && alarm.isActive() && mAlarmPermission.stop) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_announcement)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mEventBus.post(new Event.StopAlarm());
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
        // Start new scan
        else if (mLastSelectedTabTag != null && mLastSelectedTabTag.equals(getString(R.string.alarm_tab_tasks)) && alarm.taskListsCount == 1) {
            // With both scan kinds the chooser opens and typeChoose picks one; with a single kind
            // its scan starts at once, for example NFC only posts StartNewScan(true, false).
            if (hasNFCTask && hasScanTask) {
                scanTypeContainer.setVisibility(View.VISIBLE);
            } else {
                mEventBus.post(new Event.StartNewScan(hasNFCTask, hasScanTask));
            }
        } else if (alarm.category == DbAlarm.Category.INFO || alarm.isAnnouncementAlarm()) { // Info or Announcement hide/show the wast bin container
            // Info and announcement alarms toggle the hide/delete container; while it is open the
            // tab bar is hidden, and showTabBar brings it back only when there is more than one
            // tab.
            if (wastBinContainer.getVisibility() == View.VISIBLE) {
                wastBinContainer.setVisibility(GONE);
                showTabBar();
            } else {
                wastBinContainer.setVisibility(View.VISIBLE);
                mTabWidget.setVisibility(GONE);
            }
        } else if (isEvacuationOrMissedList) {
            // The QR scan needs the camera; without permission, request code 12345 is used, and
            // onRequestPermissionsResult opens the scan dialog once that code comes back granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 12345);
            } else {
                openEvacuateViaQRFragment();
            }
        } else if (alarm.isActive() && mAlarmPermission.stop) {
            // Last rule: an active alarm the user may stop gets a StopAlarm event; in all
            // remaining cases the click does nothing.
            mEventBus.post(new Event.StopAlarm());
        }
    }

    /**
     * The barcode/QR button starts a camera-only scan and the NFC button an NFC-only scan; the
     * chooser is hidden after any click, including ids that match neither.
     */
    public void typeChoose(@NonNull final View v) {
        switch (v.getId()) {
            case R.id.type_barcode_qr:
                //CAMERA
                mEventBus.post(new Event.StartNewScan(false, true));
                break;
            case R.id.type_nfc:
                mEventBus.post(new Event.StartNewScan(true, false));
                break;
            default:
                break;
        }
        scanTypeContainer.setVisibility(View.GONE);
    }

    /**
     * 412 posts StartImagePickerActivity whatever the result; 12345 opens the QR dialog only when
     * the first result is granted; for 12613 and 12614, a denial with no rationale to show means
     * the user chose not to be asked again, which the application records. A cancelled request
     * delivers empty arrays and changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 412:
                mEventBus.post(new Event.StartImagePickerActivity());
                break;

            case 12345:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openEvacuateViaQRFragment();
                }
                break;
            case 12613:
            case 12614:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (!showRationale){
                        // denied, never ask again
                        EVApplication.mInstance.doNotAskLocationPermission();
                    }
                }
                break;
        }
    }

    /**
     * Builds the QR evacuation dialog, hands it the current alarm and shows it; the fragment is
     * kept so dismissDialogs can close it in onDestroy. A failure to show is only logged.
     */
    public final void openEvacuateViaQRFragment() {
        recheckAlarmObject();
        if (alarm != null) {
            dialogEvakuationFragment = EvacuateViaQRFragment_.builder()
                    .build();
            dialogEvakuationFragment.setAlarm(alarm);
            try {
                dialogEvakuationFragment.show(getSupportFragmentManager(), "qr_evacuation");
            } catch (Throwable e) {
                LogWrapper.e(TAG, "showDialog", e);
            }
        }
    }

    /**
     * Delegates to wastBinClick.
     */
    public void wastBinContainer() {
        wastBinClick();
    }

    /**
     * Hide marks the alarm archived and, when its type category is not INFO, STOPPED; delete marks
     * it hidden. Both save and finish the activity only if the save succeeded. Cancel runs
     * wastBinClick again, which for info alarms closes the container.
     */
    public void wastBinAction(@NonNull View view) {
        recheckAlarmObject();
        if (alarm == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.hide_message:
                if (alarm.alarmType != null && alarm.alarmType.category != DbAlarmType.Category.INFO) {
                    alarm.currentStatus = DbAlarm.State.STOPPED;
                }
                alarm.isArchived = true;
                try {
                    mDbHelper.createOrUpdateEntityForId(DbAlarm.class, alarm);
                    finish();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
            case R.id.delete_message:
                // set as hidden
                alarm.isHidden = true;
                try {
                    mDbHelper.createOrUpdateEntityForId(DbAlarm.class, alarm);
                    finish();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
            case R.id.wast_bin_cancel:
                wastBinClick();
                break;
            default:
                break;
        }
    }

    /**
     * Asks the page currently shown to refresh from its data; every page is cast to IAlarmDetails,
     * so each fragment class used in the tab lists must implement it.
     */
    public final void updateTabs() {
        if (mPagerAdapter != null && mViewPager != null) {
            // Update the fragment displayed
            final int index = mViewPager.getCurrentItem();
            final IAlarmDetails currentFragment = (IAlarmDetails) mPagerAdapter.getItem(index);
            currentFragment.updateAlarmDetails();
        }
    }

    /**
     * Passes a fetched member list to the current page only while the telco tab is selected; that
     * page must then implement ITelco.
     */
    public final void updateTabs(NetAlarmTelcoMemberList telcoMemberList) {
        if (mPagerAdapter != null && mViewPager != null) {
            // Update the fragment displayed
            final int index = mViewPager.getCurrentItem();
            final Fragment currentFragment = (Fragment) mPagerAdapter.getItem(index);
            if (mLastSelectedTabTag != null && mLastSelectedTabTag.equals(getString(R.string.alarm_tab_telco))) {
                ((ITelco) currentFragment).updateTelcoMemberList(telcoMemberList);
            }
        }
    }

    /**
     * Fetches the evacuation list for the shown alarm and stores each entry as DbEvacuation.
     * onStartLoading forces a load, so each restartLoader triggers a fresh network call. A failing
     * entry is skipped; a RetrofitError or null pointer stops evacuation polling and the list
     * created first is returned.
     */
    public LoaderManager.LoaderCallbacks<NetEvacuationList> evacuationListCallback = new LoaderManager.LoaderCallbacks<NetEvacuationList>() {

        @Override
        public Loader<NetEvacuationList> onCreateLoader(int id, Bundle args) {
            return new AsyncTaskLoader<NetEvacuationList>(AlarmDetailsActivity.this) {
                @Override
                public void onStartLoading() {
                    super.onStartLoading();
                    forceLoad();
                }

                @Override public NetEvacuationList loadInBackground() {
                    NetEvacuationList netEvacuationList = new NetEvacuationList();
                    try {
                        netEvacuationList = WebServicesFactory.getInstance().getWsTas().getEvacuationList(alarm.id);
                        if (netEvacuationList != null) {
                            if (netEvacuationList.getItemsList() != null && !netEvacuationList.getItemsList().isEmpty()) {
                                // got data, save to DB
                                for (NetEvacuation netEvacuation : netEvacuationList.getItemsList()) {
                                    try {
                                        DbEvacuation dbEvacuation = modelConverter.fromNetworkObject(netEvacuation, alarm);
                                        mDbHelper.createOrUpdateEntityForId(DbEvacuation.class, dbEvacuation);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (RetrofitError ex) {
                        LogWrapper.e(TAG, "RetrofitError", ex);
                        stopLoadingEvacuationList();
                    } catch (NullPointerException ex) {
                        LogWrapper.e(TAG, "sendAlarmParticipation", ex);
                        stopLoadingEvacuationList();
                    }
                    return netEvacuationList;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<NetEvacuationList> loader, NetEvacuationList data) {
            // The loader is destroyed as soon as its result arrives; the next poll creates a fresh
            // one through restartLoader.
            LoaderManager.getInstance(AlarmDetailsActivity.this).destroyLoader(LOADER_ID_EVACUATIONLIST);
            // The page refreshes only when entries arrived; an empty or failed fetch leaves it as
            // it is.
            if (data != null && data.getItemsList() != null &&
                    !data.getItemsList().isEmpty()) {
                updateTabs();
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    };
    /**
     * Fetches who confirmed or read the alarm and stores each entry as DbAlarmUser. External
     * archived alarms use the external archive; external live ones the live call, falling back to
     * the archive when it fails or has no items; internal live announcements the read list; other
     * internal live alarms the confirmations with the same archive fallback; internal archived
     * alarms the archive.
     */
    public LoaderManager.LoaderCallbacks<NetAlarmConfirmationList> confirmationListCallback = new LoaderManager.LoaderCallbacks<NetAlarmConfirmationList>() {

        @Override
        public Loader<NetAlarmConfirmationList> onCreateLoader(int id, Bundle args) {
            return new AsyncTaskLoader<NetAlarmConfirmationList>(AlarmDetailsActivity.this) {

                @Override
                public void onStartLoading() {
                    super.onStartLoading();
                    forceLoad();
                }

                @Override
                public NetAlarmConfirmationList loadInBackground() {
                    NetAlarmConfirmationList alarmConfirmationList = new NetAlarmConfirmationList();
                    NetAnnouncementsReadList netAnnouncementsReadList = new NetAnnouncementsReadList();
                    try {
                        if (alarm.isExternal) { // external list
                            if (alarm.isArchived) {
                                alarmConfirmationList = WebServicesFactory.getInstance().getWsTas().getExternalArchiveAlarmConfirmations(alarm.id);
                            } else {
                                try {
                                    alarmConfirmationList = WebServicesFactory.getInstance().getWsTas().getExternalAlarmConfirmations(alarm.id);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                // A throwing live call is only printed; this check then decides
                                // from whatever the list holds whether to ask the archive
                                // endpoint.
                                if (alarmConfirmationList == null || alarmConfirmationList.getItemsList() == null || alarmConfirmationList.getItemsList().isEmpty()) {
                                    alarmConfirmationList = WebServicesFactory.getInstance().getWsTas().getExternalArchiveAlarmConfirmations(alarm.id);
                                }
                            }
                        } else if (!alarm.isArchived) {
                            try {
                                if (alarm.isAnnouncementAlarm()) {
                                    netAnnouncementsReadList = WebServicesFactory.getInstance().getWsTas().getAnnouncementsReadList(alarm.id);
                                } else {
                                    alarmConfirmationList = WebServicesFactory.getInstance().getWsTas().getAlarmConfirmations(alarm.id);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            // Announcements skip the fallback, since their data come from the read
                            // list, not from the confirmation list.
                            if (!alarm.isAnnouncementAlarm() && (alarmConfirmationList == null || alarmConfirmationList.getItemsList() == null || alarmConfirmationList.getItemsList().isEmpty())) {
                                alarmConfirmationList = WebServicesFactory.getInstance().getWsTas().getAlarmArchiveConfirmations(alarm.id);
                            }
                        } else {
                            alarmConfirmationList = WebServicesFactory.getInstance().getWsTas().getAlarmArchiveConfirmations(alarm.id);
                        }

                        // Read entries of announcements are converted and stored one by one; a
                        // null conversion is skipped and a failing entry is logged without
                        // stopping the rest.
                        if (alarm.isAnnouncementAlarm()) { // announcement list
                            if (netAnnouncementsReadList != null) {
                                if (netAnnouncementsReadList.getItemsList() != null && !netAnnouncementsReadList.getItemsList().isEmpty()) {
                                    for (NetAnnouncementsConfirmation netAlarmConfirmation : netAnnouncementsReadList.getItemsList()) {
                                        try {
                                            // create user
                                            DbAlarmUser alarmUser = modelConverter.fromNetworkObject(netAlarmConfirmation, alarm);
                                            if (alarmUser != null) {
                                                mDbHelper.createOrUpdateEntityForId(DbAlarmUser.class, alarmUser);
                                            }
                                        } catch (Throwable e) {
                                            LogWrapper.e(TAG, "NetAlarmConfirmation", e);
                                        }
                                    }
                                }
                            }
                        } else if (alarmConfirmationList != null) {
                            if (alarmConfirmationList.getItemsList() != null && !alarmConfirmationList.getItemsList().isEmpty()) {
                                // got data, save to DB
                                for (NetAlarmConfirmation netAlarmConfirmation : alarmConfirmationList.getItemsList()) {
                                    try {
                                        // Confirmations that belong to another alarm id are
                                        // skipped; each entry has its own try, so one bad entry
                                        // does not stop the others.
                                        if (netAlarmConfirmation.alarm.equals(alarm.id)) {
                                            // create user
                                            DbAlarmUser alarmUser = modelConverter.fromNetworkObject(netAlarmConfirmation, alarm);
                                            // For external alarms the participation option is
                                            // rebuilt from the encapsulated JSON by its id, and
                                            // when a stored option has the same server id its
                                            // local _id is copied, so that stored row is reused.
                                            if (alarm.isExternal) {
                                                if (netAlarmConfirmation.participationOptionId != null) {
                                                    alarmUser.optionId = netAlarmConfirmation.participationOptionId;
                                                    alarmUser.option = modelConverter.getExternalParticipationOption(netAlarmConfirmation.participationOptionId, alarm.encapsulatedEntitiesJSON);
                                                    final DbParticipationOption optionFromDb = (DbParticipationOption) mDbHelper.getDao(DbParticipationOption.class).queryBuilder().where().eq("id", alarmUser.option.id).queryForFirst();
                                                    if (optionFromDb != null) {
                                                        // option already exists, set the _id
                                                        alarmUser.option._id = optionFromDb._id;
                                                    }
                                                }
                                            }
                                            mDbHelper.createOrUpdateEntityForId(DbAlarmUser.class, alarmUser);
                                        }
                                    } catch (Throwable e) {
                                        LogWrapper.e(TAG, "NetAlarmConfirmation", e);
                                    }
                                }
                            }
                        }
                    } catch (RetrofitError ex) {
                        LogWrapper.e(TAG, "RetrofitError", ex);
                        stopLoadingConfirmationList();
                    } catch (NullPointerException ex) {
                        LogWrapper.e(TAG, "sendAlarmParticipation", ex);
                        stopLoadingConfirmationList();
                    }
                    // For announcements this is still the list created at the top, not null, so
                    // onLoadFinished refreshes the page after the read list was stored.
                    return alarmConfirmationList;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<NetAlarmConfirmationList> loader, NetAlarmConfirmationList data) {
            LoaderManager.getInstance(AlarmDetailsActivity.this).destroyLoader(LOADER_ID_CONFIRMATIONLIST);
            // Any non-null result refreshes the page, even one with no items.
            if (data != null) {
                updateTabs();
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    };
    /**
     * Builds the conference member lists in two steps: first from all confirmations of the alarm,
     * then from the conference provider's live status. Any error is logged, stops telco polling,
     * and the lists built so far are returned.
     */
    public LoaderManager.LoaderCallbacks<NetAlarmTelcoMemberList> telcoMemberListCallback = new LoaderManager.LoaderCallbacks<NetAlarmTelcoMemberList>() {

        @Override
        public Loader<NetAlarmTelcoMemberList> onCreateLoader(int id, Bundle args) {
            return new AsyncTaskLoader<NetAlarmTelcoMemberList>(AlarmDetailsActivity.this) {

                @Override
                public void onStartLoading() {
                    super.onStartLoading();
                    forceLoad();
                }

                @Override
                public NetAlarmTelcoMemberList loadInBackground() {
                    NetAlarmTelcoMemberList result = new NetAlarmTelcoMemberList();
                    try {
                        NetAlarmConfirmationList netAlarmConfirmationList = WebServicesFactory.getInstance().getWsTas().getAllAlarmConfirmations(alarm.id);
                        EvaDbEntity location = EVApplication.mInstance.getLocation();
                        if (netAlarmConfirmationList != null) {
                            if (netAlarmConfirmationList.getItemsList() != null && !netAlarmConfirmationList.getItemsList().isEmpty()) {
                                for (NetAlarmConfirmation alarmConfirmation : netAlarmConfirmationList.getItemsList()) {
                                    // Only confirmations whose origin location equals the current
                                    // location become members; those with telco access go into the
                                    // offline list, and every one into allMemberList, which the
                                    // live step below matches against.
                                    if (alarmConfirmation.origLocationId.equals(location.id)) {
                                        final NetAlarmTelcoMember member = mDbHelper.createMemberFromAlarmUser(alarmConfirmation);

                                        // call type 3 is split into one member with call type 1 and one with call type 2
                                        if (member.callType == 3) {
                                            // A type-3 member yields two entries: the original
                                            // changed to type 1 and a clone with type 2, each
                                            // added under the same access rule.
                                            member.callType = 1;
                                            if (alarmConfirmation.hasTelcoAccess()) {
                                                result.addTelcoOfflineList(member);
                                            }
                                            result.addAllMemberList(member);
                                            final NetAlarmTelcoMember memberClone = new NetAlarmTelcoMember(member);
                                            memberClone.callType = 2;
                                            if (alarmConfirmation.hasTelcoAccess()) {
                                                result.addTelcoOfflineList(memberClone);
                                            }
                                            result.addAllMemberList(memberClone);
                                        } else {
                                            if (alarmConfirmation.hasTelcoAccess()) {
                                                result.addTelcoOfflineList(member);
                                            }
                                            result.addAllMemberList(member);
                                        }
                                    }
                                }
                            }
                        }


                        // now get the actual status from telco
                        String endpoint = dbLocationSettings.telcoUrl + (dbLocationSettings.telcoUrl.endsWith("/") ? "" : "/");
                        // The configured telco base gets a slash only when it lacks one, then the
                        // account id, "/Conference/" and the alarm id follow, so bases "x" and
                        // "x/" give the same URL.
                        URL url = new URL(endpoint + dbLocationSettings.telcoAccountId + "/Conference/" + alarmId);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        // Basic authentication: Base64 of "accountId:apiKey" without line
                        // wrapping.
                        String credentialsString = dbLocationSettings.telcoAccountId + ":" + dbLocationSettings.telcoApiKey;
                        String auth = Base64.encodeToString(credentialsString.getBytes(), Base64.NO_WRAP);
                        urlConnection.setRequestProperty("Authorization", "Basic " + auth);
                        // Connect and read each time out after 30 seconds; a timeout throws into
                        // the outer catch.
                        urlConnection.setConnectTimeout(30 * 1000); // 30 sec timeout
                        urlConnection.setReadTimeout(30 * 1000); // 30 sec timeout
                        int responseCode;

                        JSONObject telcoResponse = null;

                        try {
                            // Only an HTTP 200 body is read and parsed; any other code leaves
                            // telcoResponse null, and the connection is disconnected in every
                            // case.
                            responseCode = urlConnection.getResponseCode();

                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                String inputLine;
                                StringBuilder response = new StringBuilder();

                                try {
                                    while ((inputLine = in.readLine()) != null) {
                                        response.append(inputLine);
                                    }
                                } finally {
                                    in.close();
                                }
                                telcoResponse = new JSONObject(response.toString());
                            }
                        } finally {
                            urlConnection.disconnect();
                        }

                        // A response without "members" changes nothing; with it, the run time is
                        // taken and each member JSON is matched by the helper against
                        // allMemberList, which may return several entries.
                        if (telcoResponse != null) {
                            if (telcoResponse.has("members")) {
                                result.runTime = telcoResponse.getString("conference_run_time");
                                JSONArray membersJSONArray = telcoResponse.getJSONArray("members");
                                for (int i = 0; i < membersJSONArray.length(); i++) {
                                    final List<NetAlarmTelcoMember> currentSdkMembers = mDbHelper.createMemberFromJSON(membersJSONArray.getJSONObject(i), result.allMemberList);
                                    if (currentSdkMembers != null && !currentSdkMembers.isEmpty()) {
                                        for (NetAlarmTelcoMember member : currentSdkMembers) {
                                            // If the app user is already in the conference,
                                            // ableToJoin is cleared; the comparison uses the raw
                                            // id, before the call number is appended below.
                                            if (member.id.equals(EVApplication.mInstance.getAppUser().id)) {
                                                result.ableToJoin = false;
                                            }
                                            // Appending the call number gives one person joined on
                                            // two call numbers two different ids; the entry then
                                            // goes into the online list and is removed from the
                                            // offline list by that list's equality rule.
                                            member.id = member.id + member.getCallNumber();
                                            result.addTelcoOnlineList(member);
                                            // remove from offline List
                                            result.telcoMemberOfflineList.remove(member);
                                        }
                                    }
                                }
                            }
                        } else if (!alarm.isActive() && responseCode == 404 && alarm.telcoState != DbAlarm.TelcoState.INACTIVE) {
                            // An ended alarm whose conference the provider answers with 404 is
                            // marked INACTIVE and saved; loadTelcoMemberList then stops reposting.
                            alarm.telcoState = DbAlarm.TelcoState.INACTIVE;
                            mAlarmDao.update(alarm);
                        }
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "ERROR loading telco List", e);
                        stopLoadingTelcoMemberList();
                    }
                    return result;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<NetAlarmTelcoMemberList> loader, NetAlarmTelcoMemberList data) {
            // The result, even one partly filled before an error, goes to updateTabs, which uses
            // it only while the telco tab is selected.
            LoaderManager.getInstance(AlarmDetailsActivity.this).destroyLoader(LOADER_ID_TELCO_MEMBER_LIST);
            updateTabs(data);
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    };
    /**
     * Fetches task item statuses changed since the last sync and writes them into stored task item
     * states and comments. Archived alarms use the archive endpoint without a start time; others
     * use the external or internal endpoint with since. Any error is printed and stops task
     * polling.
     */
    public LoaderManager.LoaderCallbacks<NetTaskStatusList> taskListCallback = new LoaderManager.LoaderCallbacks<NetTaskStatusList>() {

        @Override
        public Loader<NetTaskStatusList> onCreateLoader(int id, Bundle args) {
            return new AsyncTaskLoader<NetTaskStatusList>(AlarmDetailsActivity.this) {
                @Override public void onStartLoading() {
                    super.onStartLoading();
                    forceLoad();
                }

                @Override public NetTaskStatusList loadInBackground() {
                    NetTaskStatusList netTaskStatusList = new NetTaskStatusList();
                    try {
                        // since is the last sync in whole seconds, 0 when never synced; a
                        // lastTasksSync of 90,500 ms gives 90.
                        long since = 0;
                        if (alarm.lastTasksSync != null && alarm.lastTasksSync.getTime() != 0) {
                            since = alarm.lastTasksSync.getTime() / 1000;
                        }
                        if (alarm.isArchived) {
                            netTaskStatusList = WebServicesFactory.getInstance().getWsTas()
                                    .getTaskItemsStatusOfAlarmArchiveUpdated(alarm.id);
                        } else {
                            if (alarm.isExternal) { // external list
                                netTaskStatusList = WebServicesFactory.getInstance().getWsTas()
                                        .getExternalTaskItemsStatusOfAlarmUpdated(alarm.id, since);
                            } else {
                                netTaskStatusList = WebServicesFactory.getInstance().getWsTas()
                                        .getTaskItemsStatusOfAlarmUpdated(alarm.id, since);
                            }
                        }
                        // got data, save to DB
                        if (netTaskStatusList != null) {
                            if (netTaskStatusList.getItemsList() != null && !netTaskStatusList.getItemsList().isEmpty()) {

                                // Two prepared queries with SelectArg placeholders are built once
                                // and reused for each status by setting arguments by position: 0
                                // is the alarm id, 1 the task list id, 2 the task item id.
                                PreparedQuery<DbTaskList_State> prepareListStateQuery =
                                        daoTaskList_State.queryBuilder()
                                                .where()
                                                .eq( "alarm_server_id", new SelectArg("alarm_server_id", null))
                                                .and()
                                                .eq("task_list_server_id", new SelectArg("task_list_server_id", null))
                                                .prepare();

                                PreparedQuery<DbTaskItem_State> prepareItemStateQuery = daoTaskItem_State.queryBuilder()
                                        .where()
                                        .eq( "alarm_server_id", new SelectArg("alarm_server_id", null))
                                        .and()
                                        .eq("task_list_server_id", new SelectArg("task_list_server_id", null))
                                        .and()
                                        .eq("task_item_server_id", new SelectArg("task_item_server_id", null))
                                        .prepare();


                                for (NetTaskStatus netTaskStatus : netTaskStatusList.getItemsList()) {
                                    DbTaskItem_State dbTaskItem;

                                    prepareItemStateQuery.setArgumentHolderValue(0, alarm.id);
                                    prepareItemStateQuery.setArgumentHolderValue(1, netTaskStatus.taskListId);
                                    prepareItemStateQuery.setArgumentHolderValue(2, netTaskStatus.id);

                                    // On a RuntimeException the dao is fetched again from the
                                    // helper before the query is repeated.
                                    try {
                                        dbTaskItem = (DbTaskItem_State) daoTaskItem_State.queryForFirst(prepareItemStateQuery);
                                    } catch (RuntimeException e) {
                                        daoTaskItem_State = (EVABaseDaoImpl) mDbHelper.getDao(DbTaskItem_State.class);
                                        dbTaskItem = null;
                                    }

                                    // The query runs a second time whenever the first attempt
                                    // failed or found nothing; a second failure reaches the outer
                                    // catch.
                                    if (dbTaskItem == null) {
                                        dbTaskItem = (DbTaskItem_State) daoTaskItem_State.queryForFirst(prepareItemStateQuery);
                                    }

                                    // Statuses without a stored item state are skipped. Done maps
                                    // to DONE and READ, otherwise TO_DO and NOT_READ, with doneAt
                                    // taken from the status.
                                    if (dbTaskItem != null) {
                                        dbTaskItem.status = netTaskStatus.done ? DbTaskItem_State.ItemStatus.DONE : DbTaskItem_State.ItemStatus.TO_DO;
                                        dbTaskItem.read = netTaskStatus.done ? DbTaskItem_State.ItemRead.READ : DbTaskItem_State.ItemRead.NOT_READ;
                                        dbTaskItem.doneAt = netTaskStatus.doneAt;
                                        // The first statuses entry names the acting user and sets
                                        // doneAt, preferring its doneAt over its createdAt and
                                        // overriding the value set just above.
                                        if (netTaskStatus.statuses != null && !netTaskStatus.statuses.isEmpty()) {
                                            final NetUser statusUser = netTaskStatus.statuses.get(0).initiatorInfo;
                                            dbTaskItem.doneByUser = statusUser.firstName + " " + statusUser.lastName;
                                            dbTaskItem.doneByUserContact = modelConverter.getContactFromNetUser(statusUser);
                                            dbTaskItem.doneAt = netTaskStatus.statuses.get(0).doneAt != null ? netTaskStatus.statuses.get(0).doneAt : netTaskStatus.statuses.get(0).createdAt;
                                        }
                                        // For done items readAt copies the status's own doneAt,
                                        // not the one from the statuses entry.
                                        if (netTaskStatus.done) {
                                            dbTaskItem.readAt = netTaskStatus.doneAt;
                                        }

                                        // First save; the comments below point at this row through
                                        // its _id.
                                        daoTaskItem_State.update(dbTaskItem);

                                        if (netTaskStatus.statuses != null && !netTaskStatus.statuses.isEmpty()) {
                                            for (final NetTaskStatus.NetTaskStatuses comment : netTaskStatus.statuses) {
                                                // An entry is stored as a comment only when none
                                                // with the same item, time, initiator and message
                                                // exists, so repeated polls do not duplicate it;
                                                // null message and doneAt are normalized the same
                                                // way here and in the insert so the match holds.
                                                final long count = daoTaskComments.queryBuilder().where()
                                                        .eq("task_item_id", dbTaskItem._id)
                                                        .and()
                                                        .eq("done_at", comment.doneAt != null ? comment.doneAt : comment.createdAt)
                                                        .and()
                                                        .eq("initiator_id", comment.initiator)
                                                        .and()
                                                        .eq("message", comment.message != null ? comment.message : "")
                                                        .countOf();
                                                if (count == 0) {
                                                    DbTaskItem_Comments taskItemComment = new DbTaskItem_Comments();
                                                    taskItemComment.setItem(dbTaskItem);
                                                    taskItemComment.initiatorId = comment.initiator;
                                                    taskItemComment.message = comment.message != null ? comment.message : "";
                                                    taskItemComment.doneAt = comment.doneAt != null ? comment.doneAt : comment.createdAt;
                                                    // isDone is true only when the entry's action is
                                                    // exactly "done".
                                                    taskItemComment.isDone = comment.action.equals("done");
                                                    taskItemComment.doneByUser = comment.initiatorInfo.firstName + " " + comment.initiatorInfo.lastName;
                                                    taskItemComment.doneByUserContact = modelConverter.getContactFromNetUser(comment.initiatorInfo);
                                                    try {
                                                        daoTaskComments.create(taskItemComment);
                                                    } catch (Throwable e) {
                                                        LogWrapper.e(TAG, "create Task Comment", e);
                                                    }
                                                    // A new comment with text sets hasComments, as does
                                                    // any status with more than one entry.
                                                    if (!TextUtils.isEmpty(taskItemComment.message) || netTaskStatus.statuses.size() > 1)
                                                        dbTaskItem.hasComments = true;
                                                }
                                            }
                                        }

                                        // The newest stored comment by done_at becomes
                                        // lastComment; any comment at all marks the item as having
                                        // comments and triggers a second save.
                                        dbTaskItem.lastComment = (DbTaskItem_Comments) daoTaskComments.queryBuilder().orderBy("done_at", false).where()
                                                .eq("task_item_id", dbTaskItem._id).queryForFirst();
                                        if (dbTaskItem.hasComments || dbTaskItem.lastComment != null) {
                                            dbTaskItem.hasComments = true;
                                            daoTaskItem_State.update(dbTaskItem);
                                        }
                                        prepareListStateQuery.setArgumentHolderValue(0, alarm.id);
                                        prepareListStateQuery.setArgumentHolderValue(1, netTaskStatus.taskListId);
                                    }
                                }
                            }
                        }
                        // The response timestamp becomes lastTasksSync even when no items came
                        // back, so the next poll asks only for later changes.
                        if (netTaskStatusList != null) { // set Timestamp
                            try {
                                alarm.lastTasksSync = netTaskStatusList.timestamp;
                                mAlarmDao.update(alarm);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        stopLoadingTaskList();
                    }
                    return netTaskStatusList;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<NetTaskStatusList> loader, NetTaskStatusList data) {
            LoaderManager.getInstance(AlarmDetailsActivity.this).destroyLoader(LOADER_ID_TASKLIST);
            // Badge and page refresh only when statuses arrived.
            if (data != null && data.getItemsList() != null && !data.getItemsList().isEmpty()) {
                updateTaskBadge();
                updateTabs();
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    };

    /**
     * Creates the evacuation and confirmation handlers, converts the archive age to milliseconds,
     * starts the background alarm load, and asks a shown push view to close through
     * FinishPushView; mInstance is set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logMethodCall();


        // Both handlers run on the main looper, so the polling runnables and the loader restarts
        // they trigger happen on the UI thread.
        handlerEvacuation = new Handler(Looper.getMainLooper());
        handlerConfirmation = new Handler(Looper.getMainLooper());

        try {
            // If the settings cannot be read, archiveTime stays 0 and every alarm that is no
            // longer running counts as archived once its update time has passed.
            archiveTime = EVApplication.mInstance.getLocationSettings().getAlarmArchiveAge();
            archiveTime = archiveTime * 1000;
        } catch (Throwable e) {
            LogWrapper.e(TAG, "getArchiveTime", e);
        }
        initViewForAlarm(savedInstanceState);

        // This is for the pushActivity
        if (mEventBus != null) {
            mEventBus.post(new Event.FinishPushView());
        }

        mInstance = this;
    }

    /**
     * Loads the alarm and its permissions in loader 11232 and builds the screen when it finishes;
     * onNewIntent calls it again with a null bundle, so no saved tab is restored then.
     */
    public final void initViewForAlarm(final Bundle savedInstanceState) {
        LogWrapper.d(TAG, "Showing Details for Alarm: " + alarmId);

        LoaderManager.getInstance(AlarmDetailsActivity.this)
                .restartLoader(11232, null, new LoaderManager.LoaderCallbacks<DbAlarm>() {

                    @Override
                    public Loader<DbAlarm> onCreateLoader(int id, Bundle args) {
                        return new AsyncTaskLoader<DbAlarm>(AlarmDetailsActivity.this) {
                            @Override
                            public void onStartLoading() {
                                super.onStartLoading();
                                forceLoad();
                            }

                            @Override
                            public DbAlarm loadInBackground() {
                                // get PDF Lib
                                EVApplication.mInstance.initPDFLib(AlarmDetailsActivity.this);
                                DbAlarm result = null;
                                try {
                                    // All DAOs, the location settings and the model converter used
                                    // by the list loaders are set here, so those loaders depend on
                                    // this load having run.
                                    mDbHelper = EVApplication.mInstance.getDatabaseHelper();
                                    mAlarmDao = (EVABaseDaoImpl) mDbHelper
                                            .getDao(DbAlarm.class);

                                    dbLocationSettings = (DbLocationSettings) mDbHelper.getDao(DbLocationSettings.class).queryBuilder().queryForFirst();
                                    modelConverter = ModelConverter.getLocalizableInstance(dbLocationSettings);

                                    daoTaskItem_State = (EVABaseDaoImpl) mDbHelper
                                            .getDao(DbTaskItem_State.class);
                                    daoTaskList_State = (EVABaseDaoImpl) mDbHelper
                                            .getDao(DbTaskList_State.class);
                                    daoTaskComments = (EVABaseDaoImpl) mDbHelper
                                            .getDao(DbTaskItem_Comments.class);
                                    daoContacts = (EVABaseDaoImpl) mDbHelper
                                            .getDao(DbContact.class);

                                    // The intent id is used only when no id is set yet; a string
                                    // extra that is literally "null" counts as absent.
                                    if (TextUtils.isEmpty(alarmId) && getIntent() != null && getIntent().hasExtra("alarmId")) {
                                        final String sid = getIntent().getStringExtra("alarmId");
                                        if (sid != null && !sid.equals("null")) {
                                            alarmId = getIntent().getStringExtra("alarmId");
                                        }
                                    }

                                    result = mDbHelper.queryEntityForId(DbAlarm.class,
                                            alarmId);

                                    // Reset on every load; external alarms and alarms whose type
                                    // has no id keep this empty object.
                                    mAlarmPermission = new DbRBAC();

                                    if (result != null) {

                                        // Ensure that the Encapsulated Alarm Type is correctly restored before tabs are updated.
                                        if (!TextUtils.isEmpty(result.encapsulatedEntitiesJSON)) {
                                            final NetAlarmEncapsulated netAlarmEncapsulated = NetAlarmEncapsulated.fromJson(result.encapsulatedEntitiesJSON);
                                            if (netAlarmEncapsulated != null && netAlarmEncapsulated.alarmType != null) {
                                                result.alarmType = EncapsulatedAlarmEntitiesController.restoreAlarmType(mDbHelper, modelConverter, netAlarmEncapsulated.alarmType);
                                            }
                                        }

                                        // Type and initiator are refreshed in separate tries, so a
                                        // failure in one still lets the other be filled.
                                        try {
                                            mDbHelper.getDao(DbAlarmType.class)
                                                    .refresh(result.alarmType);
                                        } catch (Throwable e) {
                                            LogWrapper.e(TAG, "sql", e);
                                        }

                                        try {
                                            mDbHelper.getDao(DbUser.class)
                                                    .refresh(result.initiator);
                                        } catch (Throwable e) {
                                            LogWrapper.e(TAG, "sql", e);
                                        }

                                        // result.alarmType must be set here; an exception anywhere
                                        // in this block is logged and the alarm found so far is
                                        // still returned.
                                        if (!result.isExternal && result.alarmType.id != null) {
                                            // get permission
                                            mAlarmPermission = (DbRBAC) mDbHelper.getDao(DbRBAC.class)
                                                    .queryBuilder().where().eq("alarm_type", result.alarmType.id)
                                                    .queryForFirst();

                                            // The first RBAC row for the type is used; one without
                                            // a type id gets it filled in, and when no row exists
                                            // a new object carries only the type id.
                                            if (mAlarmPermission != null && TextUtils.isEmpty(mAlarmPermission.alarmTypeId)) {
                                                mAlarmPermission.alarmTypeId = result.alarmType.id;
                                            } else if (mAlarmPermission == null) {
                                                mAlarmPermission = new DbRBAC();
                                                mAlarmPermission.alarmTypeId = result.alarmType.id;
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    LogWrapper.e(TAG, "load alarm data", e);
                                }
                                return result;
                            }
                        };
                    }

                    @Override
                    public void onLoadFinished(Loader<DbAlarm> loader, DbAlarm data) {
                        // Destroyed at once so later restarts of 11232 start with a new loader.
                        LoaderManager.getInstance(AlarmDetailsActivity.this).destroyLoader(11232);

                        // Only the standard tab host honours CURRENT_TAB below.
                        boolean isStandardTabHost = false; // set when the standard tabs are shown

                        if (data != null) {
                            // The loaded alarm replaces any cached one, and lastAlarmId records
                            // it.
                            alarm = data;
                            lastAlarmId = alarm.id;

                            mTabWidget.setVisibility(View.VISIBLE);
                            mViewPager.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);

                            initActionBar();

                            // init Tab host
                            initTabs = new ArrayList();
                            listTabInfo = new ArrayList(10);
                            // Default selected tab is the details fragment class name until
                            // onTabChanged sets another.
                            mSelectedTabTag = AlarmDetailsTabFragment.class.getName();

                            // The evacuation tab layout is chosen only when the type id equals
                            // this fixed literal, the user may update and the alarm is internal;
                            // every other alarm gets the standard tabs.
                            if ("8000000000".equals(alarm.alarmTypeId) && mAlarmPermission.update && !alarm.isExternal) {
                                initTabHostEvacuationExperimentActionBar(savedInstanceState);
                            } else {
                                initTabHostStandard(savedInstanceState);
                                isStandardTabHost = true;
                            }


                            invalidateOptionsMenu();

                            // After recreation the tab saved under "tab" in onSaveInstanceState is
                            // selected again.
                            if (savedInstanceState != null) {
                                mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); // set the tab as per the saved state
                            }

                            // An adapter from an earlier load is detached before the pager is
                            // looked up again and given a new adapter built from the new
                            // listTabInfo.
                            if (mViewPager != null)
                                mViewPager.setAdapter(null);
                            mViewPager = (ViewPager) findViewById(R.id.viewpager);
                            mViewPager.addOnPageChangeListener(AlarmDetailsActivity.this);

                            if (mPagerAdapter != null) {
                                mPagerAdapter = null;
                            }
                            mPagerAdapter = new AlarmPagerAdapter(getSupportFragmentManager(),
                                    listTabInfo);

                            mViewPager.setAdapter(mPagerAdapter);


                            // indexOf in initTabs equals the pager index because both lists grow
                            // in the same order; a tag not built this time is ignored.
                            if (isStandardTabHost && getIntent().hasExtra(CURRENT_TAB)) { // Jump to current_tab is not null
                                final String currentTab = getIntent().getStringExtra(CURRENT_TAB);
                                if (initTabs.contains(currentTab)) {
                                    mViewPager.setCurrentItem(initTabs
                                            .indexOf(currentTab));
                                }
                            }

                            // dismiss push message
                            final int notificationID = alarm.getNotificationID();
                            // The push notification of this alarm is dismissed once its details
                            // are on screen.
                            EVAFirebaseMessagingService.dismissNotification(AlarmDetailsActivity.this,
                                    notificationID);

                            // update badge counter
                            try {
                                // Sets the launcher badge to the count of unread alarms through
                                // ShortcutBadger; failures are logged.
                                int counter = mDbHelper
                                        .getUnreadAlarmsBadgeCount();

                                ShortcutBadger.applyCount(getApplicationContext(), counter);
                            } catch (Throwable e) {
                                LogWrapper.e(TAG, "ShortcutBadger", e);
                            }
                            // Starts the poller the page now shown needs.
                            loadAdditionalLists();

                        } else {
                            // alarm not found
                            mTabWidget.setVisibility(View.GONE);
                            // Without an alarm the tabs and pager are hidden and the empty view
                            // names the id that was looked up.
                            mViewPager.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText(getString(R.string.cant_find_alarm, alarmId));
                        }
                        // When the application believes it is offline, a connectivity check is
                        // requested.
                        if (!EVApplication.mInstance.hasInternet) {
                            EVApplication.mInstance.checkInternetConnectivity(true);
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader loader) {

                    }
                });
    }

    /**
     * NFC tag intents go to the page that can use them, chosen by the current page's pager tag; on
     * other pages the intent replaces the activity's and processIntent handles it. Any other
     * intent replaces the activity's, may supply a new alarm id, and rebuilds the screen without
     * saved state.
     */
    @Override
    public void onNewIntent(final Intent newnewIntent) {
        logMethodCall();

        // if it's a scan - pass the intent to the fragment in order to make scanning possible
        if (newnewIntent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            try {
                final int i = mViewPager.getCurrentItem();
                if ("evacuation_list".equals(mPagerAdapter.getTag(i))) {
                    final EvacuationListFragment currentFragment = (EvacuationListFragment) mPagerAdapter.getItem(i);
                    currentFragment.nfcIntentDetected(newnewIntent);
                } else if ("task_item_list".equals(mPagerAdapter.getTag(i))) {
                    final TaskItemsFragment currentFragment = (TaskItemsFragment) mPagerAdapter.getItem(i);
                    currentFragment.nfcIntentDetected(newnewIntent);
                } else if ("task_list".equals(mPagerAdapter.getTag(i))) {
                    final TaskListsFragment currentFragment = (TaskListsFragment) mPagerAdapter.getItem(i);
                    currentFragment.nfcIntentDetected(newnewIntent);
                } else {
                    this.setIntent(newnewIntent);
                    processIntent();
                }
            } catch (Exception e) {
                LogWrapper.e("onNewIntent", "", e);
            }
        } else { // reload data
            this.setIntent(newnewIntent);

            if (newnewIntent.hasExtra("alarmId")) {
                final String sid = newnewIntent.getStringExtra("alarmId");
                // A "null" string or missing value keeps the previous alarmId.
                if (sid != null && !sid.equals("null"))
                    alarmId = newnewIntent.getStringExtra("alarmId");
            }

            initViewForAlarm(null);
        }
    }

    /**
     * Closes the QR dialog, resets lastAlarmId, unregisters from the event bus, and clears
     * mInstance only if it still points here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDialogs();
        lastAlarmId = "";
        try {
            if (mEventBus != null)
                mEventBus.unregister(this);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "mEventBus.unregister", e);
        }
        if (mInstance == this) {
            mInstance = null;
        }
    }

    /**
     * Only a visible dialog is dismissed, allowing state loss because the activity is going away.
     */
    private void dismissDialogs() {
        try {
            if (dialogEvakuationFragment != null &&
                    dialogEvakuationFragment.isVisible()) {
                dialogEvakuationFragment
                        .dismissAllowingStateLoss();
                dialogEvakuationFragment = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismissDialogs", e);
        }
    }

    /**
     * The orientation listener added here is removed in onPause. A fromNotification launch
     * restarts with the flag extra cleared; otherwise pollers for the current page start again,
     * which does nothing while alarm is still null, as before the alarm loader finishes.
     */
    @Override
    public void onResume() {
        super.onResume();
        SensorOrientationChangeNotifier.getInstance().addListener(this);

        if (fromNotification) {
            final Intent i = getIntent();
            i.putExtra("fromNotification", false);
            finish();
            startActivity(i);
        } else {
            try {
                loadAdditionalLists();
            } catch (Throwable e) {
                LogWrapper.e(TAG, "onResume", e);
            }
        }
    }

    /**
     * Starts or stops each poller for the current page: evacuation for evacuation types,
     * confirmations when recipients are visible, conference members with telco access, tasks when
     * the alarm has task lists. A poller runs only while its page is shown and is stopped
     * otherwise.
     */
    public final void loadAdditionalLists() {
        if (alarm != null) {
            // start or stop the list loading depending on the currently shown tab
            if (alarm.alarmType != null && DbAlarmType.isEvacuation(alarm.alarmType.id)) {
                // Handlers are recreated before use because each stop method sets its handler to
                // null.
                if (handlerEvacuation == null) {
                    handlerEvacuation = new Handler(Looper.getMainLooper());
                }
                if (mPagerAdapter != null && mViewPager != null) {
                    final int i = mViewPager.getCurrentItem();
                    final IAlarmDetails currentFragment = ((IAlarmDetails) mPagerAdapter.getItem(i));
                    // Evacuation-list and missed-persons pages both keep the evacuation poller
                    // running.
                    if (currentFragment != null && DbAlarmType.isEvacuation(alarm.alarmType.id)
                            && (currentFragment.getClassName().equals(EvacuationListFragment.class.getName())
                            || currentFragment.getClassName().equals(MissedPersonsFragment.class.getName()))) {
                        loadEvacuationList();
                    } else {
                        stopLoadingEvacuationList();
                    }
                }
            }

            if (canViewRecipients()) {
                if (handlerConfirmation == null) {
                    handlerConfirmation = new Handler(Looper.getMainLooper());
                }
                if (mPagerAdapter != null && mViewPager != null) {
                    final int i = mViewPager.getCurrentItem();
                    final IAlarmDetails currentFragment = ((IAlarmDetails) mPagerAdapter.getItem(i));
                    // Recipients of an alarm archived by age are not polled; both the fragment
                    // class name and its underscore-suffixed variant count.
                    if (!isAlarmArchived() && currentFragment != null
                            && (currentFragment.getClassName().equals(AlarmUserTabFragment.class.getName()) || currentFragment.getClassName().equals(AlarmUserTabFragment_.class.getName()))) {
                        loadConfirmationList();
                    } else {
                        stopLoadingConfirmationList();
                    }
                }
            }

            if (alarm.hasTelcoAccess) {
                if (handlerTelco == null) {
                    handlerTelco = new Handler(Looper.getMainLooper());
                }
                if (mPagerAdapter != null && mViewPager != null) {
                    final int i = mViewPager.getCurrentItem();
                    final IAlarmDetails currentFragment = ((IAlarmDetails) mPagerAdapter.getItem(i));
                    // Same rule for the conference page: not for archived alarms, either class
                    // name.
                    if (!isAlarmArchived() && currentFragment != null
                            && (currentFragment.getClassName().equals(ConferenceCallTabFragment.class.getName()) || currentFragment.getClassName().equals(ConferenceCallTabFragment_.class.getName()))) {
                        loadTelcoMemberList();
                    } else {
                        stopLoadingTelcoMemberList();
                    }
                }
            }

            if (alarm.taskListsCount != 0) {
                if (handlerTasks == null) {
                    handlerTasks = new Handler(Looper.getMainLooper());
                }
                if (mPagerAdapter != null && mViewPager != null) {
                    final int i = mViewPager.getCurrentItem();
                    final IAlarmDetails currentFragment = ((IAlarmDetails) mPagerAdapter.getItem(i));
                    // Any of the four task fragment names, with or without the underscore suffix,
                    // counts as the tasks page.
                    if ((currentFragment != null)
                            && ((currentFragment.getClassName() != null && ((currentFragment.getClassName().equals(TaskListsFragment.class.getName())) || (currentFragment.getClassName().equals(TaskItemsFragment.class.getName())))) || (currentFragment.getClassName().equals(TaskItemsFragment_.class.getName()))
                            || (currentFragment.getClassName().equals(TaskListsFragment_.class.getName())))) {
                        //  if the task tab was selected, directly actualize the contents
                        loadTaskList();
                    } else {
                        stopLoadingTaskList();
                    }
                }
            }
        }
    }

    /**
     * Internal alarms use the RBAC viewRecipients flag, external ones the alarm's own flag;
     * requires a loaded alarm.
     */
    public final boolean canViewRecipients() {
        if (!alarm.isExternal) {
            return mAlarmPermission.viewRecipients;
        } else {
            return alarm.externalCanViewRecipients;
        }
    }

    /**
     * Archived by age means not running and at least archiveTime past the last update: updatedAt
     * 1,000,000 ms with archiveTime 3,600,000 is archived from 4,600,000 ms on. This differs from
     * the stored isArchived flag that wastBinAction sets.
     */
    public final boolean isAlarmArchived() {
        return (!alarm.isRunning() &&
                //currentTime >= endTime + archivingPeriod
                EVAUtils.getCurrentTime() >= alarm.updatedAt.getTime() + archiveTime);
    }

    /**
     * Title by category, dark blue text and blue back icon for cancelled alarms, white otherwise;
     * the left button and the system back both run onBackPressedFromDetails.
     */
    private void initActionBar() {
        recheckAlarmObject();
        if (alarm != null) {
            boolean isCancelled = (alarm.currentStatus == DbAlarm.State.CANCELLED);
            mActionBarTitle
                    .setText(getString((alarm.category == DbAlarm.Category.ALARM) ? R.string.active_alarm : ((alarm.category == DbAlarm.Category.INFO) ? R.string.alarm_category_info : R.string.announcements)));
            mActionBarMenuLeft
                    .setImageDrawable(isCancelled ? ContextCompat.getDrawable(this,
                            R.drawable.back_btn_blue)
                            : ContextCompat.getDrawable(this,
                            R.drawable.back_btn_white));
            mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_back));
            mActionBarTitle
                    .setTextColor(isCancelled ? ContextCompat
                            .getColor(this, R.color.dark_blue) : ContextCompat
                            .getColor(this, R.color.white));
        }
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBarMenuLeft.setVisibility(View.VISIBLE);
        mActionBarMenuLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                onBackPressedFromDetails();
            }
        });
        // initial right menu button
        initRightMenuButton();

        removeOutlineFromActionBarButtons();
    }

    @Override
    public void onBackPressed() {
        onBackPressedFromDetails();
    }

    /**
     * INFO alarms get the delete icon; active internal alarms the user may stop get a check-close
     * icon when isFromAmWin() holds, else a stop icon; all others hide the abort and right buttons
     * and color the bar by announcement or activity. The first two cases leave the right button's
     * visibility to the caller.
     */
    public final void initRightMenuButton() {
        recheckAlarmObject();
        if (alarm != null) {
            if (alarm.category == DbAlarm.Category.INFO) {
                setActionBarBackgroundColor(ContextCompat.getColor(this,
                        R.color.alarm_state_not_verified_action_bar));
                mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_delete_info));
                mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_delete));
                mActionBarMenuRight.setClickable(true);
            } else if (mAlarmPermission != null && mAlarmPermission.stop && alarm.isActive() && !alarm.isExternal) {
                setActionBarBackgroundColor(ContextCompat.getColor(this,
                        alarm.isAnnouncementAlarm() ? R.color.light_blue : R.color.alarm_state_new_action_bar));
                if (alarm.isFromAmWin()) {
                    mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(this,
                            R.drawable.check_close_btn));
                    mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_check_close));
                } else {
                    mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(
                            this, R.drawable.stop_end_alarm_btn));
                    mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_stop));
                }
                mActionBarMenuRight.setClickable(true);
            } else {
                mActionBarMenuAbort.setVisibility(View.GONE);
                mActionBarMenuRight.setVisibility(View.INVISIBLE);
                int colorId;
                if (alarm.isAnnouncementAlarm()) {
                    colorId = R.color.light_blue;
                } else {
                    colorId = alarm.isActive() ? R.color.alarm_state_new_action_bar : R.color.alarm_state_completed_action_bar;
                }
                setActionBarBackgroundColor(ContextCompat.getColor(this,
                        colorId));
            }

            // The sound button exists only for active ALARM alarms; otherwise it is hidden, and
            // announcements get the delete icon on the right.
            if (alarm.isActive() && alarm.category == DbAlarm.Category.ALARM) {
                mActionBarMenuLeftRight.setVisibility(View.VISIBLE);
                mActionBarMenuLeftRight.setClickable(true);
            } else {
                mActionBarMenuLeftRight.setVisibility(View.GONE);
                if (alarm.isAnnouncementAlarm()) {
                    mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_delete_info));
                    mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_delete));
                    mActionBarMenuRight.setClickable(true);
                }
            }
        }
    }

    /**
     * CANCELLED gets a dark blue title and blue back icon; every other state a white title and the
     * arrow icon.
     */
    public void setActionBarViewColor(DbAlarm.State alarmState) {
        switch (alarmState) {
            case CANCELLED:
                mActionBarTitle.setTextColor(ContextCompat.getColor(this, R.color.dark_blue));
                mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_btn_blue));
                break;
            default:
                mActionBarTitle.setTextColor(ContextCompat.getColor(this, R.color.white));
                mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_back_arrow));
                break;
        }
        mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_back));
    }

    /**
     * Forwarded only when the current page's class name is the fire-department-plan fragment;
     * errors are logged.
     */
    @Override
    public void onMapPositionClick(int x, int y) {
        try {
            final int i = mViewPager.getCurrentItem();
            final IAlarmDetails currentFragment = ((IAlarmDetails) mPagerAdapter.getItem(i));
            if (currentFragment.getClassName().equals(
                    FireDepartmentTabFragment.class.getName())) {
                final FireDepartmentTabFragment fireFragment = (FireDepartmentTabFragment) mPagerAdapter.getItem(i);
                fireFragment.onMapPositionClick(x, y);
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "mapPositionClick", e);
        }
    }

    @Override
    public void showBlinkingArea() {
        try {
            final int i = mViewPager.getCurrentItem();
            final IAlarmDetails currentFragment = ((IAlarmDetails) mPagerAdapter.getItem(i));
            if (currentFragment.getClassName().equals(
                    FireDepartmentTabFragment.class.getName())) {
                final FireDepartmentTabFragment fireFragment = (FireDepartmentTabFragment) mPagerAdapter.getItem(i);
                fireFragment.showBlinkingArea();
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showBlinkingArea", e);
        }
    }

    /**
     * Saves the current tab tag under "tab", which the alarm loader's onLoadFinished selects again
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("tab", mTabHost.getCurrentTabTag()); // save the tab selected

        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the standard tabs in a fixed order, Details, Receivers, Tasks, Telco, Contacts, Fire
     * Department Plan, Route Maps, skipping any whose conditions fail. Each added tab puts a
     * TabHost entry, a TabInfo and a tag into initTabs together, keeping all three in one order.
     */
    public final void initTabHostStandard(final Bundle savedInstanceState) {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);

        mTabHost.setup();
        // Removes tabs of an earlier build, since onNewIntent can rebuild inside the same
        // activity.
        mTabHost.clearAllTabs();

        taskTabIndex = 0;

        AddTab(
                this,
                this.mTabHost,
                this.mTabHost
                        .newTabSpec(getString(R.string.alarm_tab_details))
                        .setIndicator(
                                makeTabIndicator(R.drawable.btn_details,
                                        R.string.alarm_tab_details)));
        TabInfo tabInfo = new TabInfo("Details", AlarmDetailsTabFragment_.class,
                savedInstanceState);

        listTabInfo.add(tabInfo);
        initTabs.add(getString(R.string.alarm_tab_details));
        // After Details, and Receivers when allowed, taskTabIndex is 1 or 2, the index where the
        // tasks tab lands.
        taskTabIndex++;

        mRoleAccess = false;
        try {
            // A missing session or role throws and is logged, leaving mRoleAccess false and
            // hideMessage untouched.
            String role = EVApplication.mInstance.getConnection().getSession().userSettings.role;
            if (!role.equals("UI") && !role.equals("GUEST")) {
                mRoleAccess = true;
            }

            // Guests and announcements lose the hide action.
            if (role.equals("GUEST") || alarm.isAnnouncementAlarm()) {
                hideMessage.setVisibility(GONE);
            }

        } catch (Throwable e) {
            LogWrapper.e(TAG, "getSession", e);
        }

        // Other Tabs

        // get db object
        recheckAlarmObject();

        if (alarm != null) {

            // user Tab
            if (canViewRecipients()) {

                AddTab(
                        this,
                        this.mTabHost,
                        this.mTabHost
                                .newTabSpec(getString(R.string.alarm_tab_user))
                                .setIndicator(
                                        makeTabIndicator(R.drawable.btn_user,
                                                R.string.alarm_tab_user)));

                tabInfo = new TabInfo("Receivers", AlarmUserTabFragment_.class, savedInstanceState);

                listTabInfo.add(tabInfo);
                initTabs.add(getString(R.string.alarm_tab_user));
                taskTabIndex++;
            }

            // The tasks tab needs a current location and update rights: externalCanUpdate for a
            // user who is not a guest UI user, or RBAC update for internal alarms.
            DbLocation dbLocation = EVApplication.mInstance.getLocation();
            Class<? extends Fragment> taskFragmentClass = null;
            String tag = null;

            if (dbLocation != null) {
                if ((this.alarm.externalCanUpdate && !EVApplication.mInstance.isGuestUIUser()) || (!this.alarm.isExternal && mAlarmPermission.update)) {
                    // task tab
                    if (this.alarm.taskListsCount > 1) {
                        // The tags "task_list" and "task_item_list" are what onNewIntent checks to
                        // route NFC scans.
                        taskFragmentClass = TaskListsFragment_.class;
                        tag = "task_list";
                    } else if (this.alarm.taskListsCount == 1) {
                        taskFragmentClass = TaskItemsFragment_.class;
                        tag = "task_item_list";
                    }
                }
            }

            if (taskFragmentClass != null) {
                AddTab(
                        this,
                        this.mTabHost,
                        this.mTabHost
                                .newTabSpec(getString(R.string.alarm_tab_tasks))
                                .setIndicator(
                                        makeTabIndicator(R.drawable.btn_tasks,
                                                R.string.alarm_tab_tasks)));
                tabInfo = new TabInfo(tag, taskFragmentClass,
                        savedInstanceState);
                listTabInfo.add(tabInfo);
                initTabs.add(getString(R.string.alarm_tab_tasks));
            }

            // telco Tab
            if (alarm != null && !alarm.isExternal
                    && alarm.hasTelcoAccess && mAlarmPermission.update && !alarm.isArchived(EVApplication.mInstance.getLocationSettings().getAlarmArchiveAge())) {
                // Conference tab only for internal alarms with telco access and update rights that
                // are not archived by the configured age.
                AddTab(
                        this,
                        this.mTabHost,
                        this.mTabHost
                                .newTabSpec(getString(R.string.alarm_tab_telco))
                                .setIndicator(
                                        makeTabIndicator(R.drawable.btn_telco,
                                                R.string.alarm_tab_telco)));
                tabInfo = new TabInfo("Telco", ConferenceCallTabFragment_.class,
                        savedInstanceState);
                listTabInfo.add(tabInfo);
                initTabs.add(getString(R.string.alarm_tab_telco));
            }

            // contact Tab
            if (alarm != null && alarm.isActive() && alarm.contactListsCount != 0) {
                // More than one contact list gets a list of lists, exactly one a single list;
                // external alarms use the Array variants, internal ones the Database variants.
                Class<? extends Fragment> contactFragmentClass = null;
                if (alarm.contactListsCount > 1) {
                    contactFragmentClass = alarm.isExternal ? ArrayContactsListsListFragment_.class : DatabaseContactsListsListFragment_.class;
                } else if (alarm.contactListsCount == 1) {
                    contactFragmentClass = alarm.isExternal ? ArrayContactsListsFragment_.class : DatabaseContactsListFragment_.class;
                }

                AddTab(
                        this,
                        this.mTabHost,
                        this.mTabHost
                                .newTabSpec(
                                        getString(R.string.alarm_tab_contacts))
                                .setIndicator(
                                        makeTabIndicator(R.drawable.btn_contact,
                                                R.string.alarm_tab_contacts)));
                tabInfo = new TabInfo("Contacts",
                        contactFragmentClass,
                        savedInstanceState);
                listTabInfo.add(tabInfo);
                initTabs.add(getString(R.string.alarm_tab_contacts));
            }

            try {
                // FD-Plan Tab
                if (mAlarmPermission.showFDP) {
                    if (alarm != null && !alarm.isExternal && alarm.isActive()) {
                        // Only the first building sector's fdpID is checked.
                        boolean fdpIDExists = false;
                        if (!TextUtils.isEmpty(alarm.encapsulatedEntitiesJSON)) {
                            final NetAlarmEncapsulated netAlarmEncapsulated = NetAlarmEncapsulated.fromJson(alarm.encapsulatedEntitiesJSON);
                            if (netAlarmEncapsulated != null && netAlarmEncapsulated.buildingSectors != null && !netAlarmEncapsulated.buildingSectors.isEmpty()) {
                                fdpIDExists = !TextUtils.isEmpty(netAlarmEncapsulated.buildingSectors.get(0).fdpID);
                            }
                        }
                        // Without that id the tab still appears when the default plan row exists
                        // and is marked existing.
                        DbFireDepartmentPlan dbFireDepartmentPlan = (DbFireDepartmentPlan) mDbHelper.getDao(DbFireDepartmentPlan.class)
                                .queryBuilder().where().eq("is_default", true).queryForFirst();
                        if (alarm != null && !alarm.isAnnouncementAlarm() && (fdpIDExists || (dbFireDepartmentPlan != null && dbFireDepartmentPlan.isExisting))) {
                            AddTab(
                                    this,
                                    this.mTabHost,
                                    this.mTabHost
                                            .newTabSpec(
                                                    getString(R.string.alarm_tab_fd_plan))
                                            .setIndicator(
                                                    makeTabIndicator(
                                                            R.drawable.btn_fire_department_plan,
                                                            R.string.alarm_tab_fd_plan)));
                            tabInfo = new TabInfo("Fire Department Plan",
                                    FireDepartmentTabFragment_.class,
                                    savedInstanceState);
                            listTabInfo.add(tabInfo);
                            initTabs.add(getString(R.string.alarm_tab_fd_plan));
                            // hasFDTab is only updated when showFDP holds and the alarm is
                            // internal and active; otherwise it keeps its earlier value.
                            hasFDTab = true;
                        } else {
                            hasFDTab = false;
                        }
                    }
                }
            } catch (Throwable e) {
                LogWrapper.e(TAG, "sql", e);
            }
        }

        // route maps tab
        if (alarm != null && alarm.hasMaps && mAlarmPermission.showRM && !alarm.isExternal && alarm.isActive()
                && !alarm.isAnnouncementAlarm()) {
            AddTab(
                    this,
                    this.mTabHost,
                    this.mTabHost
                            .newTabSpec(
                                    getString(R.string.alarm_tab_route_maps))
                            .setIndicator(
                                    makeTabIndicator(
                                            R.drawable.btn_route_maps,
                                            R.string.alarm_tab_route_maps)));
            tabInfo = new TabInfo("Route Maps",
                    RouteMapsFragment_.class,
                    savedInstanceState);
            listTabInfo.add(tabInfo);
            initTabs.add(getString(R.string.alarm_tab_route_maps));
            // Recorded so alarmHasNewChanges can request a relaunch when the alarm stops being
            // active.
            hasRMTab = true;
        } else {
            hasRMTab = false;
        }

        // With only Details the tab bar is hidden and no tab-change listener is registered.
        if (listTabInfo.size() == 1) {
            mTabWidget.setVisibility(GONE);
        } else {
            mTabHost.setOnTabChangedListener(this);
        }
    }

    public final void initTabHostEvacuationExperimentActionBar(final Bundle savedInstanceState) {
        // Evacuation tabs: Details, Receivers when allowed, Evacuation list, Missed persons, and
        // Telco when allowed; the tab-change listener is registered here whatever the tab count.
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);

        mTabHost.setup();
        mTabHost.clearAllTabs();

        AddTab(
                this,
                this.mTabHost,
                this.mTabHost
                        .newTabSpec(getString(R.string.alarm_tab_details))
                        .setIndicator(
                                makeTabIndicator(R.drawable.btn_details,
                                        R.string.alarm_tab_details)));
        TabInfo tabInfo = new TabInfo("Details", AlarmDetailsTabFragment_.class,
                savedInstanceState);

        listTabInfo.add(tabInfo);
        initTabs.add(getString(R.string.alarm_tab_details));

        mRoleAccess = false;
        try {
            String role = EVApplication.mInstance.getConnection().getSession().userSettings.role;
            if (!role.equals("UI") && !role.equals("GUEST")) {
                mRoleAccess = true;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "getSession", e);
        }

        // Other Tabs

        // get db object
        recheckAlarmObject();

        // user Tab
        if (alarm != null && canViewRecipients()) {
            AddTab(
                    this,
                    this.mTabHost,
                    this.mTabHost
                            .newTabSpec(getString(R.string.alarm_tab_user))
                            .setIndicator(
                                    makeTabIndicator(R.drawable.btn_user,
                                            R.string.alarm_tab_user)));

            tabInfo = new TabInfo("Receivers", AlarmUserTabFragment_.class, savedInstanceState);

            listTabInfo.add(tabInfo);
            initTabs.add(getString(R.string.alarm_tab_user));
        }

        // Evacuation List Tab
        AddTab(
                this,
                this.mTabHost,
                this.mTabHost
                        .newTabSpec(getString(R.string.alarm_tab_ev_list))
                        .setIndicator(
                                makeTabIndicator(R.drawable.btn_evacuation,
                                        R.string.alarm_tab_ev_list)));

        // The tag "evacuation_list" is what onNewIntent checks to route NFC scans to this page.
        tabInfo = new TabInfo("evacuation_list", EvacuationListFragment_.class,
                savedInstanceState);
        listTabInfo.add(tabInfo);
        initTabs.add(getString(R.string.alarm_tab_ev_list));

        // Missed Persons Tab
        AddTab(
                this,
                this.mTabHost,
                this.mTabHost
                        .newTabSpec(
                                getString(R.string.alarm_tab_ev_missed_persons))
                        .setIndicator(
                                makeTabIndicator(R.drawable.btn_missed,
                                        R.string.alarm_tab_ev_missed_persons)));

        tabInfo = new TabInfo("Missed Persons", MissedPersonsFragment_.class,
                savedInstanceState);
        listTabInfo.add(tabInfo);

        mTabHost.setOnTabChangedListener(this);
        initTabs.add(getString(R.string.alarm_tab_ev_missed_persons));

        // telco Tab
        if (alarm != null && alarm.hasTelcoAccess && mAlarmPermission.update && !alarm.isArchived(EVApplication.mInstance.getLocationSettings().getAlarmArchiveAge())) {
            AddTab(
                    this,
                    this.mTabHost,
                    this.mTabHost
                            .newTabSpec(getString(R.string.alarm_tab_telco))
                            .setIndicator(
                                    makeTabIndicator(R.drawable.btn_telco,
                                            R.string.alarm_tab_telco)));
            tabInfo = new TabInfo("Telco", ConferenceCallTabFragment_.class,
                    savedInstanceState);
            listTabInfo.add(tabInfo);
            initTabs.add(getString(R.string.alarm_tab_telco));
            taskTabIndex++;
        }
    }

    /**
     * Inflates one tab indicator with icon and title; only the tasks tab sets its badge, from the
     * undone count, which needs mDbHelper already set by the alarm loader.
     */
    @NonNull
    public final View makeTabIndicator(final int res,
            final int title) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View tabIndicator = inflater.inflate(R.layout.tab_layout, null,
                false);

        final ImageView tabImg = (ImageView) tabIndicator
                .findViewById(R.id.tab_img);
        tabImg.setImageDrawable(ContextCompat.getDrawable(this, res));
        final TextView tabTitle = (TextView) tabIndicator
                .findViewById(R.id.tab_title);
        tabTitle.setText(title);

        TextView effectiveTabBadge = (TextView) tabIndicator.findViewById(R.id.tab_badge);
        if (title == R.string.alarm_tab_tasks) {
            int undoneTasks = (int) mDbHelper.getUndoneTasksFromAlarm(alarmId);
            if (undoneTasks != 0) {
                effectiveTabBadge.setText(String.valueOf(undoneTasks));
                effectiveTabBadge.setVisibility(View.VISIBLE);
            } else {
                effectiveTabBadge.setVisibility(GONE);
            }
        }
        return tabIndicator;
    }

    /**
     * Updates the badge of the widget child at taskTabIndex; the text is set even for 0 but then
     * hidden, and errors are logged.
     */
    public void updateTaskBadge() {
        try {
            int undoneTasks = (int) mDbHelper.getUndoneTasksFromAlarm(alarmId);
            ViewGroup tabContent = (ViewGroup) mTabWidget
                    .getChildAt(taskTabIndex);
            TextView effectiveTabBadge = (TextView) tabContent.findViewById(R.id.tab_badge);
            effectiveTabBadge.setText(String.valueOf(undoneTasks));
            effectiveTabBadge.setVisibility(undoneTasks != 0 ? View.VISIBLE : GONE);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "updateTaskBadge", e);
        }
    }

    /**
     * Called when a tab has been selected.
     */
    @Override
    public void onTabChanged(String tabId) {
        // Keeps pager, action bar and pollers in step with the selected tab: moves the pager to
        // the tab's index, records tag and page class name, allows rotation only on the map pages,
        // stops all pollers and then starts only the one the new tab needs.
        int cur = mTabHost.getCurrentTab();
        mViewPager.setCurrentItem(cur);
        mLastSelectedTabTag = tabId;
        if (mPagerAdapter != null && mViewPager != null) {
            final int index = mViewPager.getCurrentItem();
            final IAlarmDetails currentFragment = (IAlarmDetails) mPagerAdapter.getItem(index);
            mSelectedTabTag = currentFragment.getClassName();

            if (currentFragment instanceof FireDepartmentTabFragment || currentFragment instanceof RouteMapsFragment) {
                // Fire-department-plan and route-maps pages follow the sensor; every other page is
                // locked to portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Stop all old loaders
        stopLoadingLists();

        // Task to start loading active lists
        // Evacuation list tab
        isEvacuationOrMissedList = false;
        // alarm can still be null here, so the checks below test it.
        recheckAlarmObject();
        // Sound and abort buttons are hidden first and shown again below only for an active ALARM
        // on the details tab.
        mActionBarMenuLeftRight.setVisibility(View.GONE);
        mActionBarMenuAbort.setVisibility(View.GONE);
        if (alarm != null && alarm.alarmType != null &&
                DbAlarmType.isEvacuation(alarm.alarmType.id) &&
                (tabId.equals(getString(R.string.alarm_tab_ev_missed_persons)) ||
                        tabId.equals(getString(R.string.alarm_tab_ev_list)))) {
            isEvacuationOrMissedList = true;
            if (alarm.isActive()) {
                setActionBarBackgroundColor(ContextCompat.getColor(this, R.color.alarm_state_new_action_bar));
                mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(
                        this, R.drawable.scan_cam_btn));
                mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_cam));
                mActionBarMenuRight.setClickable(true);
                mActionBarMenuRight.setVisibility(View.VISIBLE);
            }
            // Because the flag is set before the call, loadEvacuationList posts no repeat for an
            // ended alarm, and later visits to these tabs do not fetch it again.
            if (alarm.isActive() || !evacuationListLoaded) {
                evacuationListLoaded = true;
                if (handlerEvacuation == null) {
                    handlerEvacuation = new Handler(Looper.getMainLooper());
                }
                loadEvacuationList();
            }
        }

        if (tabId.equals(getString(R.string.alarm_tab_user))) {
            // An active alarm not archived by age is fetched and polled; an ended alarm is fetched
            // on the first visit only, since both clauses then need the flag to be false.
            if (((alarm != null && alarm.isActive()) || !confirmationListLoaded) && (!isAlarmArchived() || !confirmationListLoaded)) {
                confirmationListLoaded = true;
                if (handlerConfirmation == null) {
                    handlerConfirmation = new Handler(Looper.getMainLooper());
                }
                loadConfirmationList();
            }
        } else {
            // On any tab but Receivers, a fire-department-plan page flashes its marked area.
            if (mPagerAdapter != null && mViewPager != null) {
                final IAlarmDetails currentFragment = ((IAlarmDetails) mPagerAdapter.getItem(mViewPager.getCurrentItem()));
                if (currentFragment != null && currentFragment.getClassName().equals(FireDepartmentTabFragment.class.getName())) {
                    ((FireDepartmentTabFragment) currentFragment).showBlinkingArea();
                }
            }
        }

        // Outside evacuation tabs the right button is reset and made invisible; the rules below
        // decide whether it shows.
        if (isEvacuationOrMissedList == false) {
            initRightMenuButton();
            mActionBarMenuRight.setVisibility(View.INVISIBLE);
        }

        // details tab
        if (alarm != null && tabId.equals(getString(R.string.alarm_tab_details))) {
            // On details it shows for INFO alarms and for active internal alarms the user may
            // stop; when isFromAmWin() holds, isReadyForAmWin() must also hold.
            if (alarm.category == DbAlarm.Category.INFO || (!alarm.isExternal && mAlarmPermission.stop && alarm.isActive())) {
                if (alarm.isFromAmWin()) {
                    if (alarm.isReadyForAmWin()) {
                        mActionBarMenuRight.setVisibility(View.VISIBLE);
                    }
                } else {
                    mActionBarMenuRight.setVisibility(View.VISIBLE);
                }
            }
        }

        // Sound button for an active ALARM on details; abort too when isFromAmWin() holds, the
        // alarm is internal and participation is TRUE.
        if (alarm != null && tabId.equals(getString(R.string.alarm_tab_details)) && alarm.category == DbAlarm.Category.ALARM && alarm.isActive()) {
            mActionBarMenuLeftRight.setVisibility(View.VISIBLE);
            if (alarm.isFromAmWin() && !alarm.isExternal && alarm.alarmParticipationState == DbAlarm.AlarmParticipationState.TRUE) {
                mActionBarMenuAbort.setVisibility(View.VISIBLE);
            }
        } else {
            mActionBarMenuLeftRight.setVisibility(View.GONE);
        }

        // task tab
        if (tabId.equals(getString(R.string.alarm_tab_tasks))) {
            // Same one-time rule as the evacuation list: ended alarms are fetched on the first
            // visit only.
            if ((alarm != null && alarm.isActive()) || !tasksListLoaded) {
                tasksListLoaded = true;
                if (handlerTasks == null) {
                    handlerTasks = new Handler(Looper.getMainLooper());
                }
                loadTaskList();
            }

            // The scan or NFC button appears once the task list has reported scan or NFC tasks
            // through Event.UpdateTaskInfo, and only while the alarm is active.
            if ((hasNFCTask || hasScanTask) && alarm.isActive()) {
                mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(this, getNavDrawableId()));
                setRightDescription();
                mActionBarMenuRight.setClickable(true);
                mActionBarMenuRight.setVisibility(View.VISIBLE);
            }
        }
        // telco tab
        else if (tabId.equals(getString(R.string.alarm_tab_telco))) {
            // Loads when the alarm has telco access and is either not archived by age or not yet
            // loaded.
            if ((alarm != null && alarm.hasTelcoAccess)
                    && (!alarm.isArchived(EVApplication.mInstance.getLocationSettings().getAlarmArchiveAge())
                    || !telcoMemberListLoaded)) {
                telcoMemberListLoaded = true;
                if (handlerTelco == null) {
                    handlerTelco = new Handler(Looper.getMainLooper());
                }
                loadTelcoMemberList();
            }
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    /**
     * A swipe selects the matching tab; TabHost calls onTabChanged only when the index changes,
     * which ends the back-and-forth with onTabChanged moving the pager.
     */
    @Override
    public void onPageSelected(int i) {
        mTabHost.setCurrentTab(i);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (ActionBar.NAVIGATION_MODE_TABS == actionBar.getNavigationMode()) {
                actionBar.setSelectedNavigationItem(i);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Loads the evacuation list and repeats it every 5 seconds while the alarm is active.
     */
    public void loadEvacuationList() {
        recheckAlarmObject();
        // With a null handler polling is stopped and nothing happens; otherwise the loader
        // restarts now and the next run is posted only while the alarm is active or before the
        // first load.
        if (handlerEvacuation != null && alarm != null) {
            LoaderManager.getInstance(AlarmDetailsActivity.this)
                    .restartLoader(LOADER_ID_EVACUATIONLIST, null, evacuationListCallback);
            if (alarm.isActive() || !evacuationListLoaded) {
                evacuationListLoaded = true;
                // load evacuation list every 5 sec
                handlerEvacuation.postDelayed(evacuationRunnable,
                        5000L);
            }
        }
    }

    /**
     * Loads the confirmation list and repeats it every 5 seconds while the
     * alarm is active.
     */
    public void loadConfirmationList() {
        recheckAlarmObject();
        // Same pattern as loadEvacuationList, for the confirmation loader.
        if (handlerConfirmation != null && alarm != null) {
            LoaderManager.getInstance(AlarmDetailsActivity.this)
                    .restartLoader(LOADER_ID_CONFIRMATIONLIST, null, confirmationListCallback);
            if (alarm.isActive() || !confirmationListLoaded) {
                confirmationListLoaded = true;
                // load confirmation list every 5 sec
                handlerConfirmation.postDelayed(confirmationRunnable,
                        5000L);
            }
        }
    }

    public void loadTelcoMemberList() {
        recheckAlarmObject();
        // Reposting continues until telcoState is INACTIVE, which the loader sets on a 404 for an
        // ended alarm, or once before the first load.
        if (handlerTelco != null && alarm != null && alarm.hasTelcoAccess) {
            LoaderManager.getInstance(AlarmDetailsActivity.this)
                    .restartLoader(LOADER_ID_TELCO_MEMBER_LIST, null, telcoMemberListCallback);
            if (alarm.telcoState != DbAlarm.TelcoState.INACTIVE || !telcoMemberListLoaded) {
                telcoMemberListLoaded = true;
                // load telco member list every 5 sec
                handlerTelco.postDelayed(telcoRunnable,
                        5000L);
            }
        }
    }

    /**
     * Loads the task list and repeats it every 5 seconds while the alarm is
     * active.
     */
    public void loadTaskList() {
        recheckAlarmObject();
        // Same pattern as loadEvacuationList, for the task status loader.
        if (handlerTasks != null && alarm != null) {
            LoaderManager.getInstance(AlarmDetailsActivity.this)
                    .restartLoader(LOADER_ID_TASKLIST, null, taskListCallback);
            // load task list every 5 sec
            if (alarm.isActive() || !tasksListLoaded) {
                tasksListLoaded = true;
                handlerTasks.postDelayed(taskRunnable, 5000L);
            }
        }
    }

    /**
     * Stops the periodic loading of the evacuation list.
     */
    public void stopLoadingEvacuationList() {
        // Removing the pending run, destroying the loader and nulling the handler together end the
        // loop; load methods stay inert until a caller creates a new handler. The loaders also
        // call this from their background threads after errors.
        try {
            if (handlerEvacuation != null) {
                handlerEvacuation.removeCallbacks(evacuationRunnable);
                LoaderManager.getInstance(AlarmDetailsActivity.this).destroyLoader(LOADER_ID_EVACUATIONLIST);
                handlerEvacuation = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "destroyLoader", e);
        }
    }

    /**
     * Stops the periodic loading of the confirmation list.
     */
    public void stopLoadingConfirmationList() {
        try {
            if (handlerConfirmation != null) {
                handlerConfirmation.removeCallbacks(confirmationRunnable);
                LoaderManager.getInstance(AlarmDetailsActivity.this)
                        .destroyLoader(LOADER_ID_CONFIRMATIONLIST);
                handlerConfirmation = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "destroyLoader", e);
        }
    }

    public void stopLoadingTelcoMemberList() {
        try {
            if (handlerTelco != null) {
                handlerTelco.removeCallbacks(telcoRunnable);
                LoaderManager.getInstance(AlarmDetailsActivity.this)
                        .destroyLoader(LOADER_ID_TELCO_MEMBER_LIST);
                handlerTelco = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "destroyLoader", e);
        }
    }

    /**
     * Stops the periodic loading of the task list.
     */
    public void stopLoadingTaskList() {
        try {
            if (handlerTasks != null) {
                handlerTasks.removeCallbacks(taskRunnable);
                LoaderManager.getInstance(AlarmDetailsActivity.this).destroyLoader(LOADER_ID_TASKLIST);
                handlerTasks = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "destroyLoader", e);
        }
    }

    /**
     * Scan only gives the camera icon, NFC only the NFC icon, and both, or neither, the combined
     * icon.
     */
    public final int getNavDrawableId() {
        if (hasScanTask && !hasNFCTask) {
            return R.drawable.scan_cam_btn;
        } else if (!hasScanTask && hasNFCTask) {
            return R.drawable.ic_navbar_nfc;
        }
        return R.drawable.ic_navbar_nfc_cam;
    }

    /**
     * The NFC-only icon has no case here and keeps whatever description it had.
     */
    public final void setRightDescription() {
        switch (getNavDrawableId()) {
            case R.drawable.scan_cam_btn:
                mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_cam));
                break;
            case R.drawable.ic_navbar_nfc_cam:
                mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_nfc_cam));
                break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(@NonNull Event.NetworkConnectivityChanged event) {
        // Reconnecting restarts the poller for the current page and hides the offline banner;
        // losing the connection only shows the banner.
        if (event.isConnected) {
            // Resume all stopped loadings
            loadAdditionalLists();
            internetInfo.setVisibility(GONE);
        } else {
            internetInfo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        // Pollers stop while the activity is in the background; onResume starts the one the
        // current page needs.
        super.onPause();
        SensorOrientationChangeNotifier.getInstance().remove(this);
        stopLoadingLists();
    }

    /**
     * In this function we stop all loading (timer) tasks
     */
    public final void stopLoadingLists() {
        // stop evacuation list loader
        stopLoadingEvacuationList();
        // stop confirmation list loader
        stopLoadingConfirmationList();
        // stop task list loader
        stopLoadingTaskList();

        stopLoadingTelcoMemberList();
    }

    @Override
    public void onOrientationChange(int orientation) {
        // Device rotation is passed on to the fragments as a DisplayRotation event.
        mEventBus.post(new Event.DisplayRotation(orientation));
    }

    @Override
    public void showActionBar() {
        if (mActionBar != null) {
            mActionBar.show();
        }
    }

    @Override
    public void hideActionBar() {
        if (mActionBar != null) {
            mActionBar.hide();
        }
    }

    @Override
    public void showTabBar() {
        // Shown only with more than one tab, matching the single-tab case of initTabHostStandard.
        if (mTabWidget != null && listTabInfo != null && listTabInfo.size() > 1) {
            mTabWidget.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideTabBar() {
        if (mTabWidget != null) {
            mTabWidget.setVisibility(GONE);
        }
    }

    @Override
    public int getBottomAnchorYPosition() {
        // getLocationOnScreen fills x at index 0 and y at index 1; the anchor's y on screen is
        // returned.
        int[] location = new int[2];
        bottomAnchor.getLocationOnScreen(location);
        return location[1];
    }

    @Override
    public int getCurrentFragment() {
        // Page index of the pager, or 0 before the pager exists.
        if (mViewPager != null) {
            return mViewPager.getCurrentItem();
        }
        return 0;
    }

    @Override
    public DbRBAC getAlarmPermission() {
        return mAlarmPermission;
    }

    /**
     * This class is used to add tab to the TabHost
     */
    public class TabFactory implements TabHost.TabContentFactory {
        /**
         * Context used to create the empty tab views.
         */
        public final Context mContext;

        /**
         * @param context to get resources
         */
        public TabFactory(Context context) {
            mContext = context;
        }

        /**
         * Create dummy view for tab
         */
        @Override
        public View createTabContent(@NonNull String tag) {
            // A plain view with zero minimum size, since the tab's real content is the pager page
            // at the same index.
            final View view = new View(mContext);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }

    }
}
