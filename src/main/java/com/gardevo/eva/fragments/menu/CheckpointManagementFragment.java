/*
 * Lists checkpoint task items from the local database, lets the user filter them by text, and
 * opens a details dialog for a tapped, created or scanned checkpoint. On each resume, initList
 * restarts a loader whose background query fetches items that require a scan and did not come from
 * an alarm. The loader hands those rows to initListView on the UI thread, which builds the adapter
 * and toggles between the empty view and the search bar. Scan results arrive as CheckpointResponse
 * events; setCheckpointData counts the items matching the code within the scan type and shows a
 * not-found alert, pre-fills the search field with a filter mode, or opens the single match. The
 * view fields are filled by the subclass before onActivityCreated calls initViews, and the event
 * bus is registered in onCreate and unregistered in onDestroy.
 */
package com.gardevo.eva.fragments.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.CheckpointAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.tasks.DbTaskItem;
import com.gardevo.eva.database.model.tasks.DbTaskList;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.fragments.TaskDetailsDialogFragment;
import com.gardevo.eva.fragments.TaskDetailsDialogFragment_;
import com.gardevo.eva.interfaces.IMenuParent;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CheckpointManagementFragment extends Fragment {
    public static final String TAG = CheckpointManagementFragment.class.getSimpleName();
    public TextView emptyView;

    public ImageButton searchBarButton;

    public ImageButton searchBarCancel;

    public EditText searchText;

    public ListView checkpointsList;

    public ViewGroup searchBar;

    public Button createCheckpoint;

    /**
     * Sent as the position argument of each UpdateMenuData event this fragment posts.
     */
    public int fragmentPosition;

    /**
     * Holds the most recently opened details dialog so onDestroy can dismiss it if it is still
     * visible; each open path replaces it with a new instance.
     */
    public TaskDetailsDialogFragment taskDetailsDialogFragment;

    /**
     * Not-found alert; set back to null when its OK button or onDestroy dismisses it.
     */
    public AlertDialog mAlertDialog;

    /**
     * Set in initViews; daoItem backs the scan-code queries in setCheckpointData and
     * showSingleCheckpoint.
     */
    public Dao daoItem,daoList;

    public EventBus mEventBus;
    public IMenuParent wizard;
    /**
     * Created and shown in initViews, shown again on every resume, and dismissed when a load
     * finishes.
     */
    public MyProgressDialog progressDialog;
    /**
     * Dismissed after each load and in onDestroy whenever it is non-null.
     */
    public Dialog mDialog;
    /**
     * A fixed id lets restartLoader replace any earlier checkpoint load rather than start a second
     * one, and lets destroyLoader remove it by the same id.
     */
    public final int LOADER_ID_LOAD_CHECKPOINTS = 121;
    /**
     * Built only when a load returns a non-empty list, so it stays null until the first such load.
     */
    public CheckpointAdapter adapter;

    /**
     * Loaded once in onActivityCreated and swapped onto searchBarButton as the search field fills
     * or empties.
     */
    public Drawable clearIcon,searchIcon;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventBus = EVApplication.mInstance.getEventBus();
        // Registering here lets GetMenuData, scan and update events reach this fragment until
        // onDestroy unregisters it.
        mEventBus.register(this);
        try {
            // Announces this screen's title and key to the menu parent right away; a failure is
            // only logged, so creation still completes.
            mEventBus
                    .post(new Event.UpdateMenuData(getString(R.string.patrol_round_title),"CheckpointManagement", fragmentPosition));
        } catch (Throwable t) {
            LogWrapper.e("Imprint",
                    "Imprint",
                    t);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The host activity is expected to implement IMenuParent; if the cast fails, wizard
            // stays null and the error is only logged.
            wizard = (IMenuParent) getActivity();
        } catch (Throwable t) {
            LogWrapper.e(TAG,
                    "IMenuParent",
                    t);
        }
        // These must be loaded before initViews runs, because its text watcher swaps them onto the
        // search button.
        clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.search_delete_icon);
        searchIcon = ContextCompat.getDrawable(getContext(), R.drawable.lupe);

        initViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.GetMenuData responseMenu) {
        if (isAdded()) {
            try {
                mEventBus
                        .post(new Event.UpdateMenuData(getString(R.string.patrol_round_title), "CheckpointManagement",fragmentPosition));
            } catch (Throwable t) {
                LogWrapper.e("Imprint",
                        "Imprint",
                        t);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the progress dialog until the list has reloaded. The reload runs on every resume,
        // so edits made in the details dialog show up.
        if (progressDialog != null) {
            progressDialog.show();
        }
        initList();

    }

    /**
     * Starts a fresh load on each call, because restartLoader discards any load with the same id
     * that is still running. onResume and UpdateInformationEvent call it.
     */
    private void initList() {

        if (isAdded()) {
            try {
                LoaderManager.getInstance(this).restartLoader(LOADER_ID_LOAD_CHECKPOINTS,
                        null,
                        new LoaderManager.LoaderCallbacks() {

                            @Override
                            public void onLoadFinished(Loader loader, Object data) {
                                // Bridges the raw-typed callback to the List overload below.
                                onLoadFinished(loader, (List) data);
                            }

                            @Override
                            public Loader onCreateLoader(int id, final Bundle args) {
                                return new AsyncTaskLoader(getContext()) {

                                    @Override
                                    public void onStartLoading() {
                                        super.onStartLoading();
                                        // The loader caches no result, so forceLoad is needed to
                                        // make every start run loadInBackground.
                                        forceLoad();
                                    }

                                    @Override
                                    public List loadInBackground() {
                                        try {
                                            // Keeps rows with scan_required true and from_alarm
                                            // false, ordered by sort_key descending and then by
                                            // name ignoring case. For example, (1,"c"), (2,"b")
                                            // and (2,"A") come out as A, b, c.
                                            final List items = EVApplication.mInstance.getDatabaseHelper().getDao(DbTaskItem.class)
                                                    .queryBuilder()
                                                    .orderBy("sort_key",
                                                            false)
                                                    .orderByRaw("name COLLATE NOCASE")
                                                    .where()
                                                    .eq("scan_required", true)
                                                    .and()
                                                    .eq("from_alarm", false)
                                                    .query();
                                            // The rows reach the view from here and not through
                                            // the loader result. They are posted to the UI thread
                                            // because the adapter and views must only be touched
                                            // there.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    initListView(items);
                                                }
                                            });
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        return null;
                                    }
                                };
                            }

                            // Runs on the UI thread after each load: it closes the progress and
                            // extra dialogs and destroys the loader, so the next initList starts
                            // from scratch.
                            public void onLoadFinished(Loader loader, List data) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                if(mDialog!=null) {
                                    mDialog.dismiss();
                                }

                                try {
                                    // Removing the loader keeps LoaderManager from redelivering a
                                    // finished result; the next initList call creates it again.
                                    LoaderManager.getInstance(CheckpointManagementFragment.this).destroyLoader(LOADER_ID_LOAD_CHECKPOINTS);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }

                            @Override
                            public void onLoaderReset(Loader loader) {
                                LogWrapper.e(TAG, "onLoaderReset");
                            }
                        });
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Wires the search field and its button, shows the progress dialog and fetches the DAOs. It
     * relies on the view fields already being bound and does nothing while the fragment is
     * detached.
     */
    public void initViews() {
        if (isAdded()) {
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // A scan sets customSearch just before it writes its code into the field,
                        // so that one change keeps the scan's filter type. Any other edit resets
                        // the type to 0, and the flag is cleared either way.
                        if (!customSearch)
                            adapter.setFilterType(0);
                        customSearch = false;
                        // Non-empty text filters the adapter and turns the button into a clear
                        // button; empty text passes a null constraint and restores the search
                        // icon.
                        if (!TextUtils.isEmpty(editable)) {
                            setupSearchFieldClearButton();
                            adapter.getFilter().filter(editable.toString());
                        } else {
                            setupSearchFieldSearchButton();
                            adapter.getFilter().filter(null);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });

            searchBarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears only non-empty text, so a tap does nothing while the field is empty;
                    // the watcher then resets the filter and the icon.
                    if (!searchText.getText().toString().isEmpty()) {
                        searchText.setText("");
                    }
                }
            });

            try {
                // Shown right away so the first load is covered; onResume shows it again on each
                // later resume.
                progressDialog = new MyProgressDialog(getContext()).getDialog();
                progressDialog.show();
            } catch (Throwable t) {
                LogWrapper.e(TAG,
                        "showDialog",
                        t);
            }
            try {
                // A failure here leaves daoItem null and is only logged, while the scan queries
                // later read daoItem.
                daoItem = EVApplication.mInstance.getDatabaseHelper().getDao(DbTaskItem.class);
                daoList = EVApplication.mInstance.getDatabaseHelper().getDao(DbTaskList.class);
            } catch (Throwable t) {
                LogWrapper.e(TAG,
                        "sql",
                        t);
            }
        }
    }

    private void setupSearchFieldSearchButton() {
        searchBarButton.setImageDrawable(searchIcon);
    }

    private void setupSearchFieldClearButton() {
        searchBarButton.setImageDrawable(clearIcon);
    }

    /**
     * Called by the create button's click listener; passing null data opens the details dialog
     * with no item.
     */
    public void createCheckpoint(View view) {
        taskDetailsDialogFragment = TaskDetailsDialogFragment_.builder().build();
        taskDetailsDialogFragment.setData(null);
        taskDetailsDialogFragment.show(getChildFragmentManager(),
                "checkpoint");
    }

    /**
     * Replaces the adapter and click handler on each load. A null or empty list keeps the previous
     * adapter and instead shows the empty view and hides the search bar.
     */
    public final void initListView(final List result) {
        try {
            if ((result != null) && !result.isEmpty()) {
                adapter = new CheckpointAdapter(getContext(),
                        result);
                checkpointsList.setAdapter(adapter);
                checkpointsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView aav,
                                            View v,
                                            int i,
                                            long l) {
                        taskDetailsDialogFragment = TaskDetailsDialogFragment_.builder().build();
                        // The item comes from the adapter, so it matches the filtered rows shown.
                        taskDetailsDialogFragment.setData((DbTaskItem) aav.getItemAtPosition(i));
                        taskDetailsDialogFragment.show(getChildFragmentManager(),
                                "checkpoint");
                    }
                });
                // Writing back the current text fires the watcher, which applies the existing
                // search to the new adapter with filter type 0; the cursor is then moved to the
                // end.
                if (!searchText.getText().toString().isEmpty()) {
                    searchText.setText(searchText.getText().toString());
                    searchText.setSelection(searchText.getText().toString().length());
                }

                emptyView.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.GONE);
            }
            // Runs for both the empty and the non-empty case.
            hideKeyboard();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void hideKeyboard() {
        try {
            // SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the keyboard down when the window gains focus,
            // and the clearFocus call below takes focus off the search field as well.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (IllegalArgumentException e) {
            LogWrapper.e(TAG,
                    "hideKeyboard",
                    e);
        }
        searchText.clearFocus();
    }

    @Override
    public void onDestroy() {
        // Unregisters from the bus and dismisses every dialog still showing; each dismissal has
        // its own try block, so one failure does not skip the rest.
        super.onDestroy();
        if (mEventBus != null) {
            mEventBus.unregister(this);
        }
        try {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG,
                    "dismiss",
                    e);
        }

        try {
            if ((mAlertDialog != null) && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG,
                    "dismiss",
                    e);
        }

        try {
            if ((mDialog != null) && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG,
                    "dismiss",
                    e);
        }

        try {
            // dismissAllowingStateLoss is used because the fragment may already have saved its
            // state at this point.
            if ((taskDetailsDialogFragment != null) && taskDetailsDialogFragment.isVisible()) {
                taskDetailsDialogFragment.dismissAllowingStateLoss();
                taskDetailsDialogFragment = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG,
                    "dismiss",
                    e);
        }
    }

    /**
     * One-shot flag shared by setCheckpointData, which sets it, and the text watcher, which reads
     * it and clears it.
     */
    public boolean customSearch = false;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.CheckpointResponse event) {
        if (isAdded()) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setCheckpointData(event);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Throwable t) {
                LogWrapper.e(TAG,
                        "setVisitorData",
                        t);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Event.UpdateInformationEvent event) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initList();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the items whose scan_id matches the code within the event's scan type group. None
     * shows the not-found alert; more than one writes the code into the search field with filter
     * type 2 (barcode and QR) or 1 (NFC); exactly one opens its details. For example, a code
     * shared by two QR items gives a count of 2, so the list is filtered instead of a dialog
     * opening.
     */
    public final void setCheckpointData(Event.CheckpointResponse event) throws SQLException {
        long count;
        // type 2 is a barcode / QR code scan, anything else is treated as NFC
        if (event.type == 2) {
            count = daoItem.queryBuilder().
                    where().
                    in("scan_type", DbTaskItem.ScanType.BARCODE,
                            DbTaskItem.ScanType.QR_CODE).
                    and().
                    eq("scan_id", event.code).countOf();
            if (count == 0) {
                noCheckpointFound();
            } else if (count > 1) {
                adapter.setFilterType(2);
                // Set before setText so the watcher keeps filter type 2 for this one change.
                customSearch = true;
                searchText.setText(event.code.trim());
                searchText.setSelection(event.code.trim().length());
            } else {
                showSingleCheckpoint(event);
            }
        } else {
            count = daoItem.queryBuilder().
                    where().
                    eq("scan_type", DbTaskItem.ScanType.NFC).
                    and().
                    eq("scan_id", event.code).countOf();
            if (count == 0) {
                noCheckpointFound();
            } else if (count > 1) {
                adapter.setFilterType(1);
                // Set before setText so the watcher keeps filter type 1 for this one change.
                customSearch = true;
                searchText.setText(event.code.trim());
                searchText.setSelection(event.code.trim().length());
            } else {
                showSingleCheckpoint(event);
            }
        }
    }

    /**
     * Fetches the first item whose scan_id equals the code: type 1 searches NFC items, and any
     * other type searches barcode and QR items. If the query fails, i stays null and the dialog
     * opens with no item.
     */
    public final void showSingleCheckpoint(Event.CheckpointResponse event) {
        DbTaskItem i = null;
        try {
            if (event.type == 1) {
                i = (DbTaskItem) daoItem.queryBuilder().
                        where().
                        eq("scan_type", DbTaskItem.ScanType.NFC).
                        and().
                        eq("scan_id", event.code).queryForFirst();
            } else {
                i = (DbTaskItem) daoItem.queryBuilder().
                        where().
                        in("scan_type", DbTaskItem.ScanType.BARCODE,
                                DbTaskItem.ScanType.QR_CODE).
                        and().
                        eq("scan_id", event.code).queryForFirst();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        taskDetailsDialogFragment = TaskDetailsDialogFragment_.builder().build();
        taskDetailsDialogFragment.setData(i);
        taskDetailsDialogFragment.show(getChildFragmentManager(),
                "checkpoint");
    }

    /**
     * The OK handler sets mAlertDialog to null, so onDestroy does not try to dismiss an alert that
     * is already closed.
     */
    public final void noCheckpointFound() {
        try {
            mAlertDialog = new AlertDialog.Builder(getContext()).setMessage(getString(R.string.no_checkpoints_found))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface,
                                                    int i) {
                                    if (mAlertDialog != null) {
                                        mAlertDialog.dismiss();
                                        mAlertDialog = null;
                                    }
                                }
                            })
                    .show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
