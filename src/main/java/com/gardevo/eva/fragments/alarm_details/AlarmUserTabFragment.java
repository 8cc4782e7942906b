/*
 * Shows the users of one alarm in an expandable list, grouped by how they responded. On each
 * resume, setData builds a query only to check that an alarm is available, then reloadUserData
 * restarts a loader. The loader queries the alarm's DbAlarmUser rows on a background thread. On
 * the main thread, onLoadFinished splits the rows into groups, creates or refreshes one of two
 * adapters, and expands groups. The alarm comes from the hosting activity through
 * IAlarmDetailsWizard. The view fields list and listEmptyView are assigned from outside this class
 * and may be null.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.ExpandableAlarmUserListAdapter;
import com.gardevo.eva.adapters.ExpandableInfoAlarmUserListAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmUser;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlarmUserTabFragment extends Fragment implements IAlarmDetails {

    public static final String TAG = "AlarmUserTabFragment";

    /**
     * The same id is used to restart the loader and to destroy it after each delivery, so at most
     * one load of this kind is active.
     */
    public final int LOADER_ID_ITEMS = 1;

    /**
     * Set in onCreate only when the hosting activity implements IAlarmDetailsWizard; otherwise it
     * stays null.
     */
    public IAlarmDetailsWizard wizard;

    /**
     * Alarm whose users are listed; when null it is fetched from wizard in onActivityCreated, in
     * loadInBackground and in getPreparedQuery, so the background thread may also write it.
     */
    public DbAlarm alarm;
    /**
     * Dialog opened by the last child click; kept so that onDestroy can dismiss it.
     */
    public ContactDetailsDialogFragment detailsDialog;

    public ExpandableListView list;

    public TextView listEmptyView;

    /**
     * Used for plain alarms; info and announcement alarms use expandableInfoListAdapter, and the
     * child click listener picks between them by category.
     */
    public ExpandableAlarmUserListAdapter expandableListAdapter;
    public ExpandableInfoAlarmUserListAdapter expandableInfoListAdapter;

    /**
     * Set once a group has been expanded, so a group the user later collapsed is not reopened at
     * the same position.
     */
    public boolean trueUserOpen = false;
    public boolean falseUserOpen = false;

    public boolean nonUserOpen  = false;

    /**
     * Group index at which the FALSE or NON group was last expanded; when earlier groups appear or
     * vanish the index changes and the group is expanded again at its new position.
     */
    public int falseUserState;
    public int nonUserState;

    public EVADatabaseHelper mHelper;
    /**
     * Only checked for null in setData; the loader builds its own query.
     */
    public PreparedQuery preparedQuery;

    /**
     * Counts empty info or announcement loads since the last setData; the empty text is set only
     * once this reaches 2.
     */
    public int runs = 0;

    /**
     * Total user count from the database helper for announcement alarms; passed to the info
     * adapter instead of the number of rows loaded.
     */
    public long maxUser = 0;

    /**
     * Lets the host ask for a reload from any thread; the work is posted to the UI thread, and
     * isAdded is checked again inside the runnable because the fragment may detach before it runs.
     */
    @Override
    public void updateAlarmDetails() {
        if (mHelper != null) {
            final Activity a = this.getActivity();
            if (a != null && AlarmUserTabFragment.this.isAdded()) {
                a.runOnUiThread(
                        () -> {
                            if (AlarmUserTabFragment.this.isAdded()) {
                                try {
                                    reloadUserData();
                                } catch (final Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * restartLoader drops any running load with this id and starts a new one with these callbacks,
     * so only the newest result reaches onLoadFinished on the main thread.
     */
    public final void reloadUserData() {
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(LOADER_ID_ITEMS, null, new LoaderManager.LoaderCallbacks<List<DbAlarmUser>>() {

                @Override
                public Loader<List<DbAlarmUser>> onCreateLoader(int arg0, Bundle arg1) {
                    return new AsyncTaskLoader<List<DbAlarmUser>>(getContext()) {

                        @Override
                        public void onStartLoading() {
                            super.onStartLoading();
                            // forceLoad is needed because the loader keeps no cached result; every
                            // start runs the query again.
                            forceLoad();
                        }

                        @Override
                        public List<DbAlarmUser> loadInBackground() {
                            try {
                                if (alarm == null && wizard != null) {
                                    alarm = wizard.getDbAlarm();
                                }

                                // With no alarm an empty list is returned, and onLoadFinished then
                                // stops at its own alarm null check.
                                if (alarm == null) {
                                    return new ArrayList<>();
                                }

                                if (alarm.isAnnouncementAlarm()) {
                                    maxUser = mHelper.getUserCount();
                                }

                                QueryBuilder<DbAlarmUser, ?> builder = mHelper.getDao(DbAlarmUser.class).queryBuilder();
                                builder.where().eq("alarm_id", alarm._id);

                                // Plain alarms sort by state descending, others by has_seen
                                // descending, then by last name case-insensitively; splitting into
                                // groups later keeps this order inside each group.
                                if (alarm.category == DbAlarm.Category.ALARM) {
                                    builder.orderBy("state", false);
                                } else {
                                    builder.orderBy("has_seen", false);
                                }

                                builder.orderByRaw("last_name COLLATE NOCASE");

                                return builder.query();
                            } catch (final Throwable e) {
                                e.printStackTrace();
                            }

                            // Any failure yields an empty list instead of propagating to the
                            // loader.
                            return new ArrayList<>();
                        }
                    };
                }

                @Override
                public void onLoadFinished(Loader<List<DbAlarmUser>> loader, List<DbAlarmUser> data) {
                    try {
                        // The loader is destroyed once its result arrives, so the next reload
                        // always starts a new one.
                        LoaderManager.getInstance(AlarmUserTabFragment.this).destroyLoader(LOADER_ID_ITEMS);
                    } catch (final Throwable e) {
                        e.printStackTrace();
                    }

                    if (alarm == null) {
                        return;
                    }

                    // Headers are added in the order TRUE, FALSE, NON and only for non-empty
                    // groups, so a group's index depends on which groups before it exist.
                    List<DbAlarm.AlarmParticipationState> listDataHeader = new ArrayList<>();

                    // Plain alarms group by participation state; any state other than TRUE or
                    // FALSE falls into the NON group.
                    if (!alarm.isInfoAlarm() && !alarm.isAnnouncementAlarm()) {
                        List<DbAlarmUser> listDataTrue = new ArrayList<>();
                        List<DbAlarmUser> listDataFalse = new ArrayList<>();
                        List<DbAlarmUser> listDataNon = new ArrayList<>();

                        HashMap<DbAlarm.AlarmParticipationState, List<DbAlarmUser>> listDataChild = new HashMap<>();

                        for (DbAlarmUser user : data) {
                                switch (user.state) {
                                    case TRUE:
                                        listDataTrue.add(user);
                                        break;
                                    case FALSE:
                                        listDataFalse.add(user);
                                        break;
                                    default:
                                        listDataNon.add(user);
                                }
                        }

                        if (!listDataTrue.isEmpty()) {
                            listDataHeader.add(DbAlarm.AlarmParticipationState.TRUE);
                            listDataChild.put(DbAlarm.AlarmParticipationState.TRUE, listDataTrue);
                        }

                        if (!listDataFalse.isEmpty()) {
                            listDataHeader.add(DbAlarm.AlarmParticipationState.FALSE);
                            listDataChild.put(DbAlarm.AlarmParticipationState.FALSE, listDataFalse);
                        }

                        if (!listDataNon.isEmpty()) {
                            listDataHeader.add(DbAlarm.AlarmParticipationState.NON);
                            listDataChild.put(DbAlarm.AlarmParticipationState.NON, listDataNon);
                        }
                        // The first result creates and attaches the adapter and resets the
                        // remembered positions; later results replace the adapter's data with
                        // copies and notify the list, which keeps the adapter's expanded state.
                        if (expandableListAdapter == null) {
                            expandableListAdapter = new ExpandableAlarmUserListAdapter(getContext(), listDataHeader, listDataChild,
                                    alarm.category, data.size());
                            list.setAdapter(expandableListAdapter);
                            falseUserState = 0;
                            nonUserState = 0;
                        } else {
                            expandableListAdapter.listDataHeader = new ArrayList<>(listDataHeader);
                            expandableListAdapter.listDataChild = new HashMap<>(listDataChild);
                            expandableListAdapter.maxUser = data.size();

                            expandableListAdapter.notifyDataSetChanged();
                        }

                        // Group positions depend on which of the preceding groups are present
                        if (!listDataTrue.isEmpty() && !trueUserOpen) {
                            trueUserOpen = true;
                            list.expandGroup(0);
                        }
                        // Example: only FALSE users at first gives index 0 and falseUserState 0;
                        // once a TRUE user appears, FALSE moves to index 1, 0 ≠ 1, so group 1 is
                        // expanded and falseUserState becomes 1.
                        if (!listDataFalse.isEmpty() && (!falseUserOpen || falseUserState != (listDataTrue.isEmpty() ? 0 : 1))) {
                            falseUserOpen = true;
                            falseUserState = listDataTrue.isEmpty() ? 0 : 1;
                            list.expandGroup(falseUserState);
                        }
                        // The NON index is 0 when TRUE and FALSE are both empty, 2 when both are
                        // present and 1 when exactly one is, e.g. TRUE empty and FALSE non-empty
                        // gives 1.
                        if (!listDataNon.isEmpty() && (!nonUserOpen || nonUserState != ((listDataTrue.isEmpty() && listDataFalse.isEmpty()) ? 0 : (!listDataTrue.isEmpty() && !listDataFalse.isEmpty() ? 2 : 1)))) {
                            nonUserOpen = true;
                            nonUserState = (listDataTrue.isEmpty() && listDataFalse.isEmpty()) ? 0 : (!listDataTrue.isEmpty() && !listDataFalse.isEmpty() ? 2 : 1);
                            list.expandGroup(nonUserState);
                        }
                    } else {
                        List<DbAlarmUser> listDataTrue = new ArrayList<>();
                        List<DbAlarmUser> listDataFalse = new ArrayList<>();

                        HashMap<DbAlarm.AlarmParticipationState, List<DbAlarmUser>> listDataChild = new HashMap<>();


                        // Info and announcement alarms: an empty result leaves the adapter
                        // unchanged, so the previous groups stay visible; the empty text is set
                        // only from the third empty load since setData.
                        if (data == null || data.isEmpty()) {
                            if (runs >= 2) {
                                listEmptyView.setText(getString(R.string.alarm_user_empty));
                            }
                            runs++;
                            return;
                        }

                        // Users who have seen the alarm go to the TRUE group, all others to the
                        // FALSE group.
                        for (DbAlarmUser user : data) {
                            if (user.hasSeen) {
                                listDataTrue.add(user);
                            } else {
                                listDataFalse.add(user);
                            }
                        }

                        if (!listDataTrue.isEmpty()) {
                            listDataHeader.add(DbAlarm.AlarmParticipationState.TRUE);
                            listDataChild.put(DbAlarm.AlarmParticipationState.TRUE, listDataTrue);
                        }

                        if (!listDataFalse.isEmpty()) {
                            listDataHeader.add(DbAlarm.AlarmParticipationState.FALSE);
                            listDataChild.put(DbAlarm.AlarmParticipationState.FALSE, listDataFalse);
                        }

                        if (expandableInfoListAdapter == null) {
                            expandableInfoListAdapter = new ExpandableInfoAlarmUserListAdapter(getContext(), listDataHeader, listDataChild,
                                    alarm.category, alarm.isAnnouncementAlarm() ? maxUser : data.size());
                            list.setAdapter(expandableInfoListAdapter);
                            falseUserState = 0;
                        } else {
                            expandableInfoListAdapter.listDataHeader = new ArrayList<>(listDataHeader);
                            expandableInfoListAdapter.listDataChild = new HashMap<>(listDataChild);
                            expandableInfoListAdapter.maxUser = alarm.isAnnouncementAlarm() ? maxUser : data.size();

                            expandableInfoListAdapter.notifyDataSetChanged();
                        }

                        // Same reopen rule as for plain alarms, with only two groups.
                        if (!listDataTrue.isEmpty() && !trueUserOpen) {
                            trueUserOpen = true;
                            list.expandGroup(0);
                        }
                        if (!listDataFalse.isEmpty() && (!falseUserOpen || falseUserState != (listDataTrue.isEmpty() ? 0 : 1))) {
                            falseUserOpen = true;
                            falseUserState = listDataTrue.isEmpty() ? 0 : 1;
                            list.expandGroup(falseUserState);
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<DbAlarmUser>> loader) {

                }
            });
        }
    }

   /**
    * Returns the name of this base class, even when the instance is a subclass.
    */
   @Override
    public String getClassName() {
        return AlarmUserTabFragment.class.getName();
    }

    /**
     * mHelper comes from the application instance and must be set before setData or the loader use
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();

        if (activity instanceof IAlarmDetailsWizard) {
            wizard = (IAlarmDetailsWizard)activity;
        }

        mHelper = EVApplication.mInstance.getDatabaseHelper();
    }

    /**
     * wizard is dereferenced here without a null check, so the host activity must implement
     * IAlarmDetailsWizard.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        alarm = wizard.getDbAlarm();
    }

    /**
     * Runs setData on every resume, so the list is reloaded whenever the screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        setData();
    }

    /**
     * If the query cannot be built, the error is logged and the activity finished; if no alarm is
     * available, the query is null, so nothing loads and no click listener is set.
     */
    public void setData() {
        try {
            runs = 0;
            preparedQuery = getPreparedQuery();
        } catch (final Throwable e) {
            LogWrapper.e(TAG, "setData", e);

            final Activity a = this.getActivity();

            // Without an activity there is no return, and preparedQuery keeps its previous value.
            if (a != null) {
                a.finish();

                return;
            }
        }

        if (preparedQuery != null) {
            if (list != null) {
                list.setEmptyView(listEmptyView);
            }

            try {
                reloadUserData();
            } catch (final Throwable e) {
                e.printStackTrace();
            }

            if (list != null) {
                final AlarmUserTabFragment fragment = this;
                // A child click picks the adapter by alarm category, converts that user to a
                // contact and shows it in a dialog; for any other category the user stays null.
                // Errors are logged, and returning false leaves the click unconsumed.
                list.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
                    try {
                        DbAlarmUser user = null;
                        switch (fragment.alarm.category) {
                            case ALARM:
                                user = (DbAlarmUser) fragment.expandableListAdapter.getChild(groupPosition, childPosition);
                                break;
                            case INFO:
                               user = (DbAlarmUser) fragment.expandableInfoListAdapter.getChild(groupPosition, childPosition);
                               break;
                            case ANNOUNCEMENT:
                                user = (DbAlarmUser) fragment.expandableInfoListAdapter.getChild(groupPosition, childPosition);
                                break;
                        }

                        DbContact contact = ModelConverter.convertAlarmUserToContact(user);

                        // The dialog is kept in a field so that onDestroy can dismiss it.
                        detailsDialog = ContactDetailsDialogFragment_.builder().build();
                        detailsDialog.setContact(contact);
                        detailsDialog.show(getFragmentManager(), "contact_details");
                    } catch (final Throwable e) {
                        LogWrapper.e(TAG, "showDialog", e);
                    }

                    return false;
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDialogs();
    }

    /**
     * Only a visible dialog is dismissed, and its reference is cleared only then;
     * dismissAllowingStateLoss avoids an exception when the fragment state has already been saved.
     */
    private void dismissDialogs() {
        try {
            if (detailsDialog != null && detailsDialog.isVisible()) {
                detailsDialog.dismissAllowingStateLoss();
                detailsDialog = null;
            }
        } catch (final Throwable e) {
            LogWrapper.e(TAG, "dismissDialogs", e);
        }
    }

    /**
     * Builds the same filter and ordering as the loader and logs the SQL at debug level; returns
     * null when no alarm is available from the field or the wizard, and DAO errors surface as
     * SQLException.
     */
    public final PreparedQuery getPreparedQuery() throws SQLException {
        if (alarm == null) {
            if (wizard != null) {
                alarm = wizard.getDbAlarm();
            }
        }

        if (alarm == null) {
            return null;
        }

        QueryBuilder<DbAlarmUser, ?> builder = mHelper.getDao(DbAlarmUser.class).queryBuilder();
        builder.where().eq("alarm_id", alarm._id);

        if (alarm.category == DbAlarm.Category.ALARM) {
            builder.orderBy("state", false);
        } else {
            builder.orderBy("has_seen", false);
        }

        builder.orderByRaw("last_name COLLATE NOCASE");

        PreparedQuery preparedQuery = builder.prepare();

        LogWrapper.d("sql" , preparedQuery.getStatement());

        return preparedQuery;
    }
}
