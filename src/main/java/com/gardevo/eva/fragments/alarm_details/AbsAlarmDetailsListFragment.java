/*
 * Fragment base for the alarm details list screens, which shows a list with an empty view for the
 * alarm supplied by its hosting wizard activity. Subclasses supply the adapter, the click handling
 * and the reload step, and must set the list and emptyContactList views. The adapter is built once
 * the activity exists; after that, every resume and every updateAlarmDetails call reloads the data
 * through restartLoader on the UI thread.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.utils.LogWrapper;

import org.greenrobot.eventbus.EventBus;

public abstract class AbsAlarmDetailsListFragment extends Fragment implements IAlarmDetails {

    public IAlarmDetailsWizard wizard;
    public DbAlarm alarm;
    public EventBus mEventBus;
    public ListView list;
    public TextView emptyContactList;
    public ListAdapter listAdapter;

    /**
     * Called once from onActivityCreated; if it throws, the hosting activity is finished.
     */
    public abstract ListAdapter createListAdapter();

    public abstract void onListItemClick(Object item);

    /**
     * Runs only on the UI thread and only while the fragment is still added, through
     * updateAlarmDetails.
     */
    public abstract void restartLoader();

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventBus = EVApplication.mInstance.getEventBus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity=getActivity();

        if(activity instanceof IAlarmDetailsWizard)
            wizard=((IAlarmDetailsWizard)activity);

        // The alarm comes from the wizard activity, so it is always read after the activity
        // exists, never in onCreate.
        alarm=wizard.getDbAlarm();

        // A null list or a failing adapter throws here; the error is logged and the whole activity
        // closes.
        try {
            listAdapter = createListAdapter();
            list.setEmptyView(emptyContactList);
            list.setAdapter(listAdapter);
        }
        catch (Exception e){
            LogWrapper.e("AlarmDetails", "getListAdapter", e);
            activity.finish();
        }
    }

    public void listItemClicked(Object item) {
        onListItemClick(item);
    }

    @Override
    public void updateAlarmDetails() {
        Activity activity = getActivity();
        if (activity != null) {
            // Callers may be on any thread, so the reload is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the task runs, because the fragment may be detached after
                    // the task is posted.
                    if (AbsAlarmDetailsListFragment.this.isAdded()) {
                        restartLoader();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAlarmDetails();
    }

    @Override
    public String getClassName() {
        return AbsAlarmDetailsListFragment.class.getName();
    }

}
