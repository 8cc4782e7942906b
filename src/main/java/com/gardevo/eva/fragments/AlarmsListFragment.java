/*
 * Base list screen that shows alarms from the local database in a ListView and keeps them current.
 * Subclasses supply a list query and a count query. refreshData restarts a loader whose background
 * task runs both through mAlarmDao, and onLoadFinished fills the adapter and reports the count
 * through updateBadgeValue. While the fragment is resumed, event bus messages (dataset
 * invalidated, database ready, sync finished, select mode changed) trigger reloads or redraws. A
 * tap either toggles a row's checked state in select mode or opens the alarm's details.
 */
package com.gardevo.eva.fragments;

import com.gardevo.eva.events.Event;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.AlarmDetailsActivity_;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.events.Event.AlarmListSelectModeChanged;
import com.gardevo.eva.events.Event.DatabaseInitCompleted;
import com.gardevo.eva.events.Event.DatasetInvalidated;
import com.gardevo.eva.events.Event.NetworkSyncCompleted;
import com.gardevo.eva.events.Event.NetworkSyncFailed;
import com.gardevo.eva.events.Event.NetworkSyncStatusMessage;
import com.gardevo.eva.events.Event.NetworkSyncStatusMessageTransport;
import com.gardevo.eva.interfaces.IAlarmListParent;
import com.gardevo.eva.utils.DatabaseLockUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.AlarmListCell;
import com.gardevo.eva.widgets.AlarmListCell_;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class AlarmsListFragment extends Fragment {

    public static final String TAG = AlarmsListFragment.class.getSimpleName();

    public EventBus mEventBus;
    public EVADatabaseHelper mDbHelper;
    public EVABaseDaoImpl mAlarmDao;
    /**
     * Untyped adapter holding DbAlarm rows; each finished load replaces its whole content.
     */
    public ArrayAdapter mAdapter;
    /**
     * Must be set from the inflated layout by the concrete subclass before onActivityCreated runs,
     * since that method dereferences both views.
     */
    public ListView list;
    public TextView listEmptyView;

    /**
     * Last count returned by the hot-alarm query; updateBadgeValue compares against it so the
     * pager is only told about changes.
     */
    public long mBadgeValue = 0;
    /**
     * Set only when the hosting activity implements IAlarmListParent; while it is null, taps
     * always open details and cells are never drawn in select mode.
     */
    public IAlarmListParent wizard;
    public boolean isSelectedMode = false;
    /**
     * Taken from the launching intent's is_announcements extra; it is passed to the list query and
     * switches the empty-list text.
     */
    public boolean isAnnouncement = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        FragmentActivity activity = getActivity();
        if (activity instanceof IAlarmListParent) {
            wizard = (IAlarmListParent) activity;
        }

        mEventBus = EVApplication.mInstance.getEventBus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without extras the flag keeps its default of false.
        if (getActivity().getIntent().getExtras() != null) {
            isAnnouncement = getActivity().getIntent().getExtras().getBoolean("is_announcements", false);
        }

        mAdapter = new ArrayAdapter(getActivity(), 0) {
            @Override
            public View getView(final int position, final View cellView, final ViewGroup parent) {
                AlarmListCell view;
                // Reuses the recycled row when ListView passes one; the cast relies on every row
                // of this adapter being an AlarmListCell.
                if (cellView == null) {
                    view = AlarmListCell_.build(getContext());
                } else {
                    view = (AlarmListCell) cellView;
                }
                // Re-read on every bind, so after a mode change a single notifyDataSetChanged
                // redraws all rows in the new mode.
                view.setSelectedMode(wizard != null && wizard.getSelectMode());
                view.setAlarm((DbAlarm) getItem(position));
                return view;
            }
        };

        //adapt list empty view for announcements
        if (isAnnouncement) {
            listEmptyView.setText(getString(R.string.announcements_list_empty_list));
        }
        // ListView shows listEmptyView in place of the rows whenever the adapter has no items.
        list.setEmptyView(listEmptyView);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if (wizard != null && wizard.getSelectMode()) {

                    try {
                        DbAlarm alarm = (DbAlarm) mAdapter.getItem(position);
                        // && binds before ||, so a row toggles either when it has prioKey 3 and
                        // the user may stop its alarm type, or when it is an info alarm; a
                        // non-info row with prioKey 2 is ignored.
                        if (alarm != null && (alarm.prioKey == 3 && EVApplication.mInstance.hasStopPermission(alarm.alarmTypeId) || alarm.isInfoAlarm())) {
                            EVApplication.mInstance.switchAlarmListCheckState((DbAlarm) mAdapter.getItem(position));
                            // Redraws the rows so the check mark follows the new state, then lets
                            // the parent update its toolbar icons.
                            mAdapter.notifyDataSetChanged();
                            wizard.updateRightDrawables();
                        }
                    } catch (Throwable error) {
                        LogWrapper.e(TAG, "alarmNulItemClick", error);
                    }
                } else {
                    try {
                        // Outside select mode the tap opens the details screen for the row's id,
                        // and the slide transition is applied right after the start.
                        AlarmDetailsActivity_.intent(getActivity())
                                .alarmId(((DbAlarm) mAdapter.getItem(position)).id)
                                .start();

                        getActivity().overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);

                    } catch (Throwable error) {
                        LogWrapper.e(TAG, "clickOnAlarmList", error);
                    }
                }
            }
        });


        // The helper can be null before the database is ready; mAlarmDao then stays null, onResume
        // skips the refresh, and Event.DatabaseInitCompleted fills both in later.
        mDbHelper = EVApplication.mInstance.getDatabaseHelper();
        if (mDbHelper != null) {
            try {
                mAlarmDao = (EVABaseDaoImpl) mDbHelper.getDao(DbAlarm.class);
                LogWrapper.d("dao", mAlarmDao.toString());
            } catch (Throwable error) {
                LogWrapper.e(TAG, "", error);
            }
        }
    }

    public void setAnnouncementsListState(boolean isHidden){
        // apply() writes to disk later but updates the in-memory value at once, so the reload
        // started by refreshData already sees the new flag.
        EVApplication.mInstance.getSharedPreferences("announcementsList", Context.MODE_PRIVATE).edit().putBoolean("hide_announcements", isHidden).apply();
        refreshData();
    }

    public boolean isAnnouncementsHidden(){
        return EVApplication.mInstance.getSharedPreferences("announcementsList", Context.MODE_PRIVATE).getBoolean("hide_announcements", false);
    }

    public void setReverseOrderBy(boolean isOrderBy){
        // The key carries the runtime class name, so each list keeps its own order setting; an
        // ArchivedAlarmsListFragment_ instance uses ArchivedAlarmsListFragment__OrderBy.
        EVApplication.mInstance.getAlarmListPref().edit().putBoolean(getClass().getSimpleName() + "_OrderBy", isOrderBy).apply();
        refreshData();
    }

    public boolean isReverseOrderBy() {
        return EVApplication.mInstance.getAlarmListPref().getBoolean(getClass().getSimpleName() + "_OrderBy", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so events arriving while paused
        // are not handled here and the refresh below catches up.
        mEventBus.register(this);
        // A null helper means the database is not ready yet; the DatabaseInitCompleted handler
        // then does the first load.
        if (mDbHelper != null) {
            refreshData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mEventBus != null) {
            mEventBus.unregister(this);
        }
    }

    public void updateBadgeValue(long badgeValue) {
        // Only a change notifies the pager: going from 3 to 3 does nothing, while going from 3 to
        // 4 calls onBadgeChanged.
        if (mBadgeValue != badgeValue) {
            mBadgeValue = badgeValue;

            FragmentActivity parentActivity = getActivity();
            if (parentActivity instanceof AlarmListsPager) {
                ((AlarmListsPager)parentActivity).onBadgeChanged();
            }
        }
    }

    public void refreshData() {
        // Before the fragment is attached there is no usable LoaderManager, so calls arriving from
        // events or preference setters are dropped. restartLoader discards any running load and
        // starts a new one under id 987, the same id that onLoadFinished destroys.
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(987, null, alarmsLoaderCallback);
        }
    }

    /**
     * Result of one background load: the rows to show, plus the count that becomes the badge.
     */
    public static class AlarmsListDTO {
        public List alarms;
        public long hotAlarms;
    }

    public LoaderManager.LoaderCallbacks alarmsLoaderCallback = new LoaderManager.LoaderCallbacks<AlarmsListDTO>() {
        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            return new AsyncTaskLoader(getActivity()) {
                @Override
                public void onStartLoading() {
                    super.onStartLoading();
                    // AsyncTaskLoader does not load by itself, so forceLoad is needed to run
                    // loadInBackground each time the loader starts.
                    forceLoad();
                }

                @Override
                public AlarmsListDTO loadInBackground() {
                    // Execute db queries in loader instead of UI thread
                    AlarmsListDTO alarmsListDto = new AlarmsListDTO();

                    try {
                        // When the subclass returns a null query, alarms stays null and
                        // onLoadFinished leaves the list empty.
                        PreparedQuery preparedQuery = getAlarmsListPreparedQuery(mAlarmDao, isAnnouncement);
                        if (preparedQuery != null) {
                            // The last argument of each executeWithTimeout call is its default
                            // value: an empty list for the rows, 0L for the count.
                            alarmsListDto.alarms = DatabaseLockUtils.executeWithTimeout(
						() -> mAlarmDao.query(preparedQuery),
						"AlarmsListFragment.queryAlarms",
						new ArrayList()
			);

                        }

                        PreparedQuery hotPreparedQuery = getHotAlarmsListPreparedQuery(mAlarmDao, false);
                        // A subclass that returns null for the count query gets a badge of 0.
                        alarmsListDto.hotAlarms = hotPreparedQuery != null ?
				DatabaseLockUtils.executeWithTimeout(
					() -> mAlarmDao.countOf(hotPreparedQuery),
					"AlarmsListFragment.countHotAlarms",
					0L
				) : 0;

                        return alarmsListDto;
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                    return alarmsListDto;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader loader, AlarmsListDTO data) {
            try {
                // The loader is torn down after each delivery, so every refresh runs a fresh query
                // instead of reusing a loader.
                LoaderManager.getInstance(AlarmsListFragment.this).destroyLoader(987);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (data != null) {
                updateBadgeValue(data.hotAlarms);
                // Notifying is switched off so that clear and addAll do not each trigger a redraw;
                // one notifyDataSetChanged at the end covers both.
                mAdapter.setNotifyOnChange(false);
                mAdapter.clear();
                if (data.alarms != null) {
                    mAdapter.addAll(data.alarms);
                }
                mAdapter.setNotifyOnChange(true);
                mAdapter.notifyDataSetChanged();
            } else {
                // Null data empties the list and resets the badge to 0.
                updateBadgeValue(0);
                mAdapter.clear();
                mAdapter.notifyDataSetInvalidated();
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // On reset the rows and badge are cleared so no stale data stays on screen.
            updateBadgeValue(0);
            mAdapter.clear();
            mAdapter.notifyDataSetInvalidated();
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.DatasetInvalidated event) {
        refreshData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.AlarmListSelectModeChanged e) {
        try {
            // Stores the mode and rebuilds the rows, so getView reapplies each cell's selected
            // mode.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isSelectedMode = e.mode;
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (Throwable error) {
            LogWrapper.e(TAG, "AlarmListSelectModeChanged", error);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.DatabaseInitCompleted event) {
        // Takes the now-ready helper and builds a DAO on its connection source. From then on the
        // null check in onResume passes, and the list fills without waiting for a resume.
        mDbHelper = EVApplication.mInstance.getDatabaseHelper();
        try {
            mAlarmDao = new EVABaseDaoImpl(mDbHelper.getConnectionSource(), DbAlarm.class);
            refreshData();
        } catch (Throwable error) {
            LogWrapper.e(TAG, "", error);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.NetworkSyncStatusMessageTransport networkSyncStatusMessageEvent) {
        LogWrapper.d(TAG, networkSyncStatusMessageEvent.getClass().getSimpleName());
        Event.NetworkSyncStatusMessage networkSyncStatusMessage = networkSyncStatusMessageEvent.message;

        // After a failed sync the empty-list message is detached and hidden, so an empty list
        // shows nothing instead of that text; after a completed sync the data is reloaded.
        if (networkSyncStatusMessage instanceof Event.NetworkSyncFailed) {
            list.setEmptyView(null);
            listEmptyView.setVisibility(View.GONE);
        } else if (networkSyncStatusMessage instanceof Event.NetworkSyncCompleted) {
            refreshData();
        }

        // Clears the sticky copy of the message from the bus once it has been handled.
        mEventBus.removeStickyEvent(networkSyncStatusMessageEvent);
    }

    public long getBadgeValue() {
        return mBadgeValue;
    }

    /**
     * Subclasses build both queries from the given DAO; returning null skips that query.
     */
    public abstract PreparedQuery getAlarmsListPreparedQuery(Dao alarmDao, boolean forAnnouncements);
    public abstract PreparedQuery getHotAlarmsListPreparedQuery(Dao alarmDao, boolean forAnnouncements);
}
