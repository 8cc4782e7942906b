/*
 * Shows the task lists of one alarm from a cursor loaded in the background, and opens a task-items
 * dialog for a chosen list. onCreate fetches the database helper and DAO. onActivityCreated takes
 * the alarm from the host wizard, builds a prepared query limited to that alarm, and attaches an
 * adapter that starts without a cursor. Each onResume, or any call to updateAlarmDetails, restarts
 * loader 123; onLoadFinished swaps the fresh cursor into the adapter and refreshes an open dialog.
 * taskListItemsDialog tracks the one dialog this fragment opened and is cleared on dismiss or
 * completion; NFC intents are forwarded to it.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.tasks.DbTaskList_State;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.TaskListCell;
import com.gardevo.eva.widgets.TaskListCell_;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.support.extras.OrmliteCursorAdapter;
import com.j256.ormlite.android.support.extras.OrmliteCursorLoader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

/**
 * Fragment to show task lists for alarm
 */
public class TaskListsFragment extends Fragment implements IAlarmDetails{

    public static final String TAG = "TaskListsFragment";

    /**
     * Assigned by TaskListsFragment_.onViewChanged before onActivityCreated sets its adapter, and
     * nulled in that subclass's onDestroyView.
     */
    public ListView list;


    public View listEmptyView;

    /**
     * Set in onCreate only when the host activity implements IAlarmDetailsWizard;
     * onActivityCreated reads it without a null check, so the host must implement it.
     */
    public IAlarmDetailsWizard wizard;

    public DbAlarm alarm;
    public TasksCursorAdapter tasksCursorAdapter;

    public EVADatabaseHelper mHelper;
    public EVABaseDaoImpl mTaskListDao;
    /**
     * One query shared by the adapter, the loader and getTaskFromCursor, so cursor rows and row
     * mapping always agree on columns.
     */
    public PreparedQuery taskPreparedQuery;

    /**
     * Null when no dialog is open; the dismiss and completion listeners reset it so the next click
     * can open a fresh one.
     */
    public TaskItemsDialogFragment taskListItemsDialog;


    @Override
    public void updateAlarmDetails() {
        // mHelper stays null when onCreate could not obtain the database helper, and reloading is
        // then skipped.
        if (mHelper == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null && isAdded()) {
            // Posting to the UI thread lets this be called from any thread; isAdded is checked
            // again inside because the fragment may detach before the runnable runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        // restartLoader drops any running load for id 123 and reruns the query, so
                        // changes made in the dialog show up in the list.
                        LoaderManager.getInstance(TaskListsFragment.this).restartLoader(123, null, cursorLoaderCallback);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (activity instanceof IAlarmDetailsWizard) {
            wizard = (IAlarmDetailsWizard) activity;
        }

        try {
            mHelper = EVApplication.mInstance.getDatabaseHelper();
            mTaskListDao = mHelper.getDao(DbTaskList_State.class);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "getQuery", e);
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDialogs();
    }

    private void dismissDialogs() {
        try {
            // Only a visible dialog is dismissed; the state-loss variant avoids the
            // IllegalStateException thrown once state has been saved, which can be the case by
            // onDestroy.
            if (taskListItemsDialog != null && taskListItemsDialog.isVisible()) {
                taskListItemsDialog.dismissAllowingStateLoss();
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "dismissDialogs", t);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // alarm must be set before getTaskListPreparedQuery, which reads alarm.id.
        alarm = wizard.getDbAlarm();

        taskPreparedQuery = getTaskListPreparedQuery(mTaskListDao);
        // The adapter starts with a null cursor; rows appear only after the loader delivers one in
        // onLoadFinished.
        tasksCursorAdapter = new TasksCursorAdapter(getActivity(), null, taskPreparedQuery);

        list.setAdapter(tasksCursorAdapter);
        list.setEmptyView(listEmptyView);
    }

    public PreparedQuery getTaskListPreparedQuery(Dao dao) {
        PreparedQuery preparedQuery = null;
        try {
            QueryBuilder<DbTaskList_State, String> queryBuilder = dao.queryBuilder();
            // Keeps rows of this alarm whose general_counter is non-zero; rows are then sorted by
            // sort_key descending (false), with ties ordered by list_name compared
            // case-insensitively.
            queryBuilder.where()
                    .not().eq("general_counter", 0)
                    .and().eq("alarm_server_id", alarm.id);
            queryBuilder.orderBy("sort_key", false);
            queryBuilder.orderByRaw("list_name COLLATE NOCASE");
            LogWrapper.d("sql", "task list: " + queryBuilder.prepareStatementString());
            preparedQuery = queryBuilder.prepare();
        } catch (Exception e) {
            LogWrapper.e(TAG, "getTaskListPreparedQuery", e);
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // Null when building the query failed, in which case the activity has already been asked
        // to finish.
        return preparedQuery;
    }


    public void listItemClicked(Cursor cursor) {
        try {
            openTaskItems(getTaskFromCursor(cursor));
        } catch (Throwable th) {
            LogWrapper.e(TAG, "listItemClicked: ", th);
        }
    }

    public final void openTaskItems(DbTaskList_State task) {

        // A second click while the dialog is visible does nothing; a tracked dialog that is no
        // longer visible is replaced by a new one.
        if (taskListItemsDialog == null || !taskListItemsDialog.isVisible()) {

            taskListItemsDialog = TaskItemsDialogFragment_.builder().build();
            taskListItemsDialog.setTitle(task.listName);
            taskListItemsDialog.setDbHelper(this.mHelper);
            taskListItemsDialog.setData(task, alarm);

            // Clearing the reference on dismiss lets the next row click open a new dialog.
            taskListItemsDialog.setOnDismissListener(() -> {
                if (taskListItemsDialog != null) {
                    taskListItemsDialog = null;
                }
            });
            // On completion the lists are reloaded first, then the dialog is closed only if this
            // fragment is still attached.
            taskListItemsDialog.setOnCompletionListener(() -> {
                updateAlarmDetails();
                if (taskListItemsDialog != null && isAdded()) {
                    taskListItemsDialog.dismissAllowingStateLoss();
                    taskListItemsDialog = null;
                }
            });
            try {
                taskListItemsDialog.show(getChildFragmentManager(), "task_list_item_dialog");
            } catch (Throwable t) {
                LogWrapper.e(TAG, "showDialog", t);
            }
        }
    }

    public DbTaskList_State getTaskFromCursor(Cursor cursor) throws SQLException {
        // Wraps the cursor at its current position; mapRow uses taskPreparedQuery's mapper, so the
        // cursor must come from that same query.
        DatabaseResults results = new AndroidDatabaseResults(cursor, null, false);
        return (DbTaskList_State) taskPreparedQuery.mapRow(results);
    }

    public class TasksCursorAdapter extends OrmliteCursorAdapter<DbTaskList_State> {

        public TasksCursorAdapter(Context context, Cursor c, PreparedQuery<DbTaskList_State> prepare) {
            super(context, c, prepare);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // Every row view is a TaskListCell built by TaskListCell_.build; bindView then fills
            // it.
            return TaskListCell_.build(context);
        }

        /**
         * The row arrives already mapped to DbTaskList_State; alarm.id is passed along, so alarm
         * must be set before any row is bound.
         */
        @Override
        public void bindView(View view, Context context, DbTaskList_State dbTaskList) {
            ((TaskListCell)view).setData(dbTaskList, alarm.id);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume keeps counts current after returning from other screens.
        updateAlarmDetails();
    }

    /**
     * Function invoked when NFC Intent has been detected
     *
     * @param intent - NFC intent
     */
    public void nfcIntentDetected(Intent intent) {
        // Forwarded only while the dialog is attached; any failure is printed and swallowed so it
        // cannot crash the host.
        if (taskListItemsDialog != null && taskListItemsDialog.isAdded()) {
            try {
                taskListItemsDialog.nfcIntentDetected(intent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getClassName() {
        return TaskListsFragment.class.getName();
    }

    public final LoaderManager.LoaderCallbacks<Cursor> cursorLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
            // Called through restartLoader in updateAlarmDetails; the loader runs
            // taskPreparedQuery against the task-list DAO.
            return new OrmliteCursorLoader<>(getActivity(), mTaskListDao, taskPreparedQuery);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor hands back the previous cursor without closing it, so it is closed here
            // to avoid leaking it.
            Cursor oldCursor = tasksCursorAdapter.swapCursor(data);
            if (oldCursor != null && !oldCursor.isClosed()) {
                oldCursor.close();
            }

            // An open dialog is refreshed too, so it reflects the newly loaded data.
            if (taskListItemsDialog != null && taskListItemsDialog.isAdded()) {
                taskListItemsDialog.updateList();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Only detaches the cursor from the adapter; it is not closed here.
            tasksCursorAdapter.swapCursor(null);
        }
    };
}
