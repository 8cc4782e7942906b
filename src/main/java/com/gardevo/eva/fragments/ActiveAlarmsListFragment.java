/*
 * Builds ORMLite queries for the alarm list and adds a long-press toggle for multi-select. Both
 * queries drop external, hidden and archived alarms and any alarm whose id is in the hidden-alarm
 * table, then keep either announcements or everything else. One query yields a count and the other
 * yields ordered rows. When building a query fails, each method logs the error, finishes the host
 * activity if it is attached, and returns null.
 */
package com.gardevo.eva.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbHiddenAlarm;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActiveAlarmsListFragment extends AlarmsListFragment {

    /**
     * A single static thread shared by every instance of this fragment, so long-press checks run
     * one at a time in the order they were pressed.
     */
    private static final ExecutorService LONG_PRESS_EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public PreparedQuery getHotAlarmsListPreparedQuery(Dao dao, boolean isAnnouncements) {
        PreparedQuery preparedQuery = null;
        try {
            QueryBuilder queryBuilder = dao.queryBuilder();
            // This subquery selects only the id column of the hidden-alarm table, and notIn below
            // drops any alarm whose id appears there.
            QueryBuilder hqb = mDbHelper.getDao(DbHiddenAlarm.class).queryBuilder();
            hqb.selectColumns("id");
            Where where = queryBuilder.where();
            where.eq("is_external", false);
            where.and().eq("is_external", false);
            where.and().eq("is_hidden", false);
            where.and().eq("is_archived", false);
            where.and().in("current_status", DbAlarm.State.UNCONFIRMED, DbAlarm.State.CONFIRMED, DbAlarm.State.AUTOCLOSED);
            where.and().notIn("id", hqb);
            if (isAnnouncements) {
                where.and().in("alarm_category", DbAlarm.Category.ANNOUNCEMENT);
            } else {
                where.and().notIn("alarm_category", DbAlarm.Category.ANNOUNCEMENT);
            }
            // Turns the query into a COUNT, so callers get a number rather than alarm rows, and no
            // ordering is set because only the total matters.
            queryBuilder.setCountOf(true);
            preparedQuery = queryBuilder.prepare();
            return preparedQuery;
        } catch (Exception e) {
            LogWrapper.e("ActiveAlarmList", "getQuery", e);
            // The catch returns null, and finishing the activity is skipped when the fragment is
            // detached and getActivity gives null.
            Activity activity = getActivity();
            if (activity == null) {
                return preparedQuery;
            }
            activity.finish();
            return preparedQuery;
        }
    }

    @Override
    public PreparedQuery getAlarmsListPreparedQuery(Dao dao, boolean z) {
        PreparedQuery preparedQuery;
        preparedQuery = null;
        try {
            QueryBuilder queryBuilder = dao.queryBuilder();
            QueryBuilder hqb = mDbHelper.getDao(DbHiddenAlarm.class).queryBuilder();
            hqb.selectColumns("id");
            Where where = queryBuilder.where();
            where.eq("is_external", false);
            where.and().eq("is_hidden", false);
            where.and().eq("is_archived", false);
            where.and().notIn("id", hqb);
            // Announcements count only when CONFIRMED, and when announcements are hidden only
            // those still NOT_READ remain. Other alarms use three states.
            if (z) {
                where.and().in("alarm_category", DbAlarm.Category.ANNOUNCEMENT);
                where.and().in("current_status", DbAlarm.State.CONFIRMED);
                if (isAnnouncementsHidden()) {
                    where.and().in("alarm_read_confirmation_state", DbAlarm.AlarmReadConfirmationState.NOT_READ);
                }
            } else {
                where.and().notIn("alarm_category", DbAlarm.Category.ANNOUNCEMENT);
                where.and().in("current_status", DbAlarm.State.UNCONFIRMED, DbAlarm.State.CONFIRMED, DbAlarm.State.AUTOCLOSED);
            }
            // The order of the orderBy calls sets sort precedence. By default prio_key ascending
            // decides first, so a prio 1 alarm updated earlier still comes before a prio 2 alarm
            // updated later. In reverse mode the newest update comes first.
            if (isReverseOrderBy()) {
                queryBuilder.orderBy("updatedAt", false);
                queryBuilder.orderBy("prio_key", true);
            } else {
                queryBuilder.orderBy("prio_key", true);
                queryBuilder.orderBy("updatedAt", false);
            }
            LogWrapper.d("sql", "alarms list: " + queryBuilder.prepareStatementString());
            preparedQuery = queryBuilder.prepare();
        } catch (Throwable e) {
            LogWrapper.e("ActiveAlarmList", "getQuery", e);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
        return preparedQuery;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle extras = getActivity().getIntent().getExtras();
        // True when there are no extras or is_announcements is false, so only the non-announcement
        // list gets multi-select and long press.
        if (extras != null ? !extras.getBoolean("is_announcements", false) : true) {
            // 2 is ListView.CHOICE_MODE_MULTIPLE, which lets several rows stay checked at once.
            this.list.setChoiceMode(2);
            this.list.setItemsCanFocus(false);
            this.list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, final View v, int position, long id) {
                    final Runnable onLongPressAction = new Runnable() {
                        @Override
                        public void run() {
                            // Toggles selection mode. Entering it redraws the rows through the
                            // adapter, and leaving it clears the app-wide checked alarms. The
                            // wizard, if present, is told the new mode.
                            if (!ActiveAlarmsListFragment.this.isSelectedMode) {
                                ActiveAlarmsListFragment.this.isSelectedMode = true;
                                ActiveAlarmsListFragment.this.mAdapter.notifyDataSetChanged();
                            } else {
                                ActiveAlarmsListFragment.this.isSelectedMode = false;
                            }
                            if (!ActiveAlarmsListFragment.this.isSelectedMode) {
                                EVApplication.mInstance.resetCheckedAlarmsFromList();
                            }
                            if (ActiveAlarmsListFragment.this.wizard != null) {
                                ActiveAlarmsListFragment.this.wizard.setSelectMode(ActiveAlarmsListFragment.this.isSelectedMode);
                            }
                        }
                    };
                    // The database check runs off the UI thread, the toggle back on it
                    LONG_PRESS_EXECUTOR.execute(() -> {
                        // Runs on the executor thread, and v.post hands the result back to the UI
                        // thread, where the toggle happens only if the check returned true.
                        boolean areRunningAlarmsPrio3Available = mDbHelper.areRunningAlarmsPrio3Available();
                        v.post(() -> {
                            if (areRunningAlarmsPrio3Available) {
                                onLongPressAction.run();
                            }
                        });
                    });
                    // Returns true to consume the long press even before the check finishes.
                    return true;
                }
            });
        }
    }
}
