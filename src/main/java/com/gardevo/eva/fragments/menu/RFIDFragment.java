/*
 * Lists the stored RFID creations in a ListView and announces the "RFIDClient" menu entry to its
 * host over the application EventBus. A progress dialog is created in onActivityCreated, and each
 * onResume restarts a background loader that queries the database. When the loader delivers, the
 * dialogs are dismissed, the loader is destroyed and the list or its empty view is filled. The
 * fragment stays registered on the bus from onCreate until onDestroy, so it can answer GetMenuData
 * requests in between.
 */
package com.gardevo.eva.fragments.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.AlarmCreateActivity;
import com.gardevo.eva.adapters.RFIDAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbRFIDCreations;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.interfaces.IMenuParent;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RFIDFragment extends Fragment {

    public static final String TAG = RFIDFragment.class.getSimpleName();

    /**
     * The same id is passed to restartLoader and destroyLoader, so both calls act on the one RFID
     * loader.
     */
    public final int LOADER_ID_LOAD_RFIDS = 12431;

    public TextView emptyView;
    public EventBus mEventBus;
    public Button create;
    public IMenuParent wizard;
    public int fragmentPosition;
    public ListView list;
    public RFIDAdapter adapter;
    public AlertDialog mAlertDialog;
    public Dialog mDialog;
    public MyProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventBus = EVApplication.mInstance.getEventBus();
        // This registration is paired with the unregister in onDestroy; without that, the bus
        // would keep delivering GetMenuData to a destroyed fragment.
        mEventBus.register(this);

        try {
            // Tells the host the title, the "RFIDClient" key and this fragment's position as soon
            // as it is created, without waiting for a GetMenuData request.
            mEventBus.post(new Event.UpdateMenuData(getString(R.string.rfid_client_title), "RFIDClient", fragmentPosition));
        } catch (Throwable ex) {
            LogWrapper.e("Imprint", "Imprint", ex);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // If the activity does not implement IMenuParent, the ClassCastException is logged and
            // wizard stays null.
            wizard = (IMenuParent) getActivity();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "IMenuParent", e);
        }

        // The progress dialog is shown here, before onResume starts the first load.
        initViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.GetMenuData event) {
        // getString needs an attached fragment, so requests that arrive while detached get no
        // reply.
        if (isAdded()) {
            try {
                mEventBus.post(new Event.UpdateMenuData(getString(R.string.rfid_client_title), "RFIDClient", fragmentPosition));
            } catch (Throwable e) {
                LogWrapper.e("Imprint", "Imprint", e);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new load, so the dialog is shown until onLoadFinished dismisses it.
        if (progressDialog != null)
            progressDialog.show();

        initList();

    }

    private void initList() {
        if (!isAdded()) return;

        try {

            // restartLoader drops any existing loader with this id and starts a new one with these
            // callbacks, so every resume queries the database again.
            LoaderManager.getInstance(this).restartLoader(LOADER_ID_LOAD_RFIDS, null,
                    new LoaderManager.LoaderCallbacks<List<DbRFIDCreations>>() {

                        @Override
                        public Loader<List<DbRFIDCreations>> onCreateLoader(int i, Bundle arguments) {
                            AsyncTaskLoader<List<DbRFIDCreations>> result = new AsyncTaskLoader<List<DbRFIDCreations>>(getContext()) {

                                @Override
                                public void onStartLoading() {
                                    super.onStartLoading();
                                    // AsyncTaskLoader does not run loadInBackground on its own, so
                                    // forceLoad is needed to start the query.
                                    forceLoad();
                                }

                                @Override
                                public List<DbRFIDCreations> loadInBackground() {

                                    try {
                                        // Rows come back sorted by the "timestamp" column in
                                        // ascending order, oldest first.
                                        return EVApplication.mInstance.getDatabaseHelper().getDao(DbRFIDCreations.class).queryBuilder()
                                                .orderBy("timestamp", true).query();

                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }

                                    // A failed query returns null, which initListView handles the
                                    // same way as an empty result.
                                    return null;
                                }
                            };
                            return result;
                        }

                        @Override
                        public void onLoadFinished(Loader<List<DbRFIDCreations>> loader, List<DbRFIDCreations> data) {
                            if (progressDialog != null)
                                progressDialog.dismiss();

                            if (mDialog != null)
                                mDialog.dismiss();

                            try {
                                // Destroying the loader after delivery keeps it from redelivering
                                // its cached data on later lifecycle changes; the next onResume
                                // builds a new one.
                                LoaderManager.getInstance(RFIDFragment.this).destroyLoader(LOADER_ID_LOAD_RFIDS);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            initListView(data);
                        }

                        @Override
                        public void onLoaderReset(Loader<List<DbRFIDCreations>> loader) {
                            LogWrapper.e(TAG, "onLoaderReset");
                        }
                    });

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    public void initViews() {
        if (!isAdded()) return;

        try {
            // If creating the dialog fails, progressDialog stays null and the null checks in
            // onResume and onLoadFinished skip it.
            progressDialog = new MyProgressDialog(getContext()).getDialog();
            progressDialog.show();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    public void create(View view) {
        // The "RFID" extra set to true is how AlarmCreateActivity receives this request.
        Intent intent = new Intent(getActivity(), AlarmCreateActivity.class);
        intent.putExtra("RFID", true);
        // NEW_TASK together with CLEAR_TOP reuses an existing AlarmCreateActivity in the stack and
        // finishes any activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
    }

    private void initListView(List<DbRFIDCreations> result) {
        try {
            // A null or empty result removes the old adapter, so stale rows are cleared and only
            // the empty view is shown.
            if (result == null || result.isEmpty()) {
                list.setAdapter(null);
                emptyView.setVisibility(View.VISIBLE);
            } else {

                // A new adapter is built on each load, replacing the previous one along with its
                // data.
                adapter = new RFIDAdapter(getContext(), result);
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    }
                });

                emptyView.setVisibility(View.GONE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before onCreate fetched the bus.
        if (mEventBus != null) mEventBus.unregister(this);

        // Each dialog is dismissed in its own try block, so a failure on one still lets the others
        // close; a dialog that is not showing keeps its reference.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }

        try {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }

        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }

    }
}
