/*
 * Shows a dialog for creating or editing one task item, with name, description, sort key and
 * optional scan fields, plus a second mode that swaps that form for the task lists the item is
 * linked to. setData and afterViews each record their half of the state, and both lead to
 * tryToSetDataToUI, which fills the form only once afterViews has run and the fragment is added.
 * Saving, linking and unlinking run in AsyncTaskLoaders that call the task web service and then
 * force a "load_tasks" sync. Scan results and refresh notices arrive through an EventBus that is
 * registered in onCreateDialog and unregistered in onDestroy. The shared progressDialog field is
 * shown before each network call and dismissed by loader callbacks, lifecycle hooks or an
 * UpdateInformationEvent.
 */
package com.gardevo.eva.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.TaskListAdapter;
import com.gardevo.eva.adapters.TaskListDialogAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.relation.LnkTaskItem_TaskList;
import com.gardevo.eva.database.model.tasks.DbTaskItem;
import com.gardevo.eva.database.model.tasks.DbTaskList;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.network.model.request.NetIDListModify;
import com.gardevo.eva.network.model.request.NetTaskItemCreate;
import com.gardevo.eva.network.model.response.EvaNetIdResponse;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.FocusUtils;
import com.gardevo.eva.utils.InsetsUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaskDetailsDialogFragment extends DialogFragment {

    /**
     * Serves as the log tag and is also passed as the last argument to every SyncAdapter.forceSync
     * call here.
     */
    public final String TAG = TaskDetailsDialogFragment.class.getSimpleName();

    //UI
    public EditText name, description, sortKey, scanId;
    public RecyclerView taskList;
    public TextView title;
    public TextView emptyView;
    public Spinner scanType;
    public CheckBox scanRequired;
    public ImageButton buttonBarClose, startScan, buttonBarSearch;
    public ViewGroup detailsContainer, taskListContainer, scanIdContainer, scanTypeContainer;
    public Button taskListAdd;

    //Data
    public DbTaskItem taskItem;
    /**
     * Holds the server id returned when a new item is created. It is cleared when a link succeeds
     * or when the user declines linking. UpdateInformationEvent uses it to load taskItem from the
     * database, and buttonBarSearch falls back to it when taskItem is still null.
     */
    public String taskItemId;
    public EventBus mEventBus;
    /**
     * Shared by every network step; each assignment replaces the previous reference, so only the
     * latest progress dialog can be dismissed through this field.
     */
    public Dialog progressDialog;
    public NfcDialog nfcScanDialog;
    public EVADatabaseHelper mHelper;
    /**
     * The task-list picker built by buttonBarSearch in list mode; it is set to null whenever it is
     * closed here.
     */
    public Dialog mDialog;
    public TaskListAdapter adapter;

    /**
     * Set only by afterViews; until then tryToSetDataToUI returns without touching views, because
     * they may not be bound yet.
     */
    public boolean afterViews;

    /**
     * Computed in onCreateDialog from InsetsUtils.dialogSize and applied to the window in onStart.
     */
    public int screenHeight, screenWidth;
    /**
     * When true, the list container is shown instead of the form, and the two bar buttons act as
     * "back" and "add to list" instead of "cancel" and "save".
     */
    public boolean editListMode = false;

    @Override
    public void onResume() {
        super.onResume();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering stops the bus from delivering scan or refresh events to a destroyed
        // fragment whose views and activity are gone.
        if (mEventBus != null)
            mEventBus.unregister(this);

        // Each dismissal is wrapped in a catch-all, because the window or fragment manager may
        // already be torn down at this point.
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (final Throwable t) {
            LogWrapper.e(TAG, "destroy", t);
        }

        try {
            if (nfcScanDialog != null && nfcScanDialog.isVisible()) {
                // Allowing state loss lets the dismissal go ahead even after the activity has
                // saved its state.
                nfcScanDialog.dismissAllowingStateLoss();
                nfcScanDialog = null;
            }
        } catch (final Throwable t) {
            LogWrapper.e(TAG, "dismiss", t);
        }
    }

    /**
     * Uses the window token of whichever view currently has focus; with no dialog or no focused
     * view it does nothing, and any failure is only logged.
     */
    private void hideKeyboard() {
        try {
            Dialog dialog = getDialog();
            if (dialog != null) {
                View view = dialog.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Throwable th) {
            LogWrapper.e(TAG, "hideKeyboard", th);
        }
    }

    /**
     * Only changes the window's soft input mode to always visible rather than opening the keyboard
     * directly; before a dialog exists the exception is logged.
     */
    public final void showKeyboard() {
        try {
            Dialog dialog = getDialog();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Throwable th) {
            LogWrapper.e(TAG, "showKeyboard", th);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The window exists by onStart, so this is where the size from onCreateDialog is
            // applied; a null dialog or window is caught here.
            getDialog().getWindow().setLayout(screenWidth, screenHeight);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A custom style without a title must be set in onCreate, before the dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.CustomDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        mEventBus = EVApplication.mInstance.getEventBus();
        // The check avoids registering twice when the dialog is recreated for the same fragment
        // instance, which EventBus would reject.
        if (!mEventBus.isRegistered(this))
            mEventBus.register(this);

        mHelper = EVApplication.mInstance.getDatabaseHelper();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Stored rather than applied here, because the window is laid out later, in onStart.
        final Point p = InsetsUtils.dialogSize(getActivity());
        screenWidth = p.x;
        screenHeight = p.y;
        return dialog;
    }

    /**
     * Plays two roles. In form mode it asks for confirmation before closing the whole dialog. In
     * list mode it acts as "back" and restores the form view.
     */
    public void buttonBarClose(View view) {
        // Views and string resources need an attached fragment, so a detached instance ignores the
        // click.
        if (!isAdded()) return;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Form mode: "yes" closes the fragment even after state was saved; "no" closes only the
        // confirmation.
        if (!editListMode) {
            try {
                new AlertDialog.Builder(getContext())
                        .setCancelable(true)
                        .setMessage(getString(R.string.abort_task_create))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dismissAllowingStateLoss();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        }).show();
            } catch (Throwable t) {
                LogWrapper.e(TAG, "showDialog", t);
            }
        } else {
            // Clearing the adapter drops the loaded links, so the next taskListAdd rebuilds the
            // list from a fresh query.
            taskList.setAdapter(null);
            editListMode = false;

            // Restores the icons and accessibility text that taskListAdd swapped out, so the bar
            // reads "save" and "cancel" again.
            buttonBarSearch.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.save));
            buttonBarSearch.setContentDescription(getString(R.string.accessibility_check));
            buttonBarClose.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.cancel));
            buttonBarClose.setContentDescription(getString(R.string.accessibility_cancel));
            taskListAdd.setVisibility(View.VISIBLE);
            detailsContainer.setVisibility(View.VISIBLE);
            taskListContainer.setVisibility(View.GONE);
        }
    }

    /**
     * May be called before or after the views exist; the item is kept either way and shown as soon
     * as both the view and attach conditions hold.
     */
    public void setData(DbTaskItem item) {
        this.taskItem = item;
        if (isAdded()) {
            tryToSetDataToUI();
        }
    }

    private void tryToSetDataToUI() {
        if (!afterViews) return;

        // Every time the form is filled, the save button is made visible and given its save icon.
        buttonBarSearch.setVisibility(View.VISIBLE);
        buttonBarSearch.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.save));
        buttonBarSearch.setContentDescription(getString(R.string.accessibility_check));
        title.setText(getString(R.string.patrol_round_title));

        // New items start with scanning required; when editing, this is overwritten below by the
        // stored flag.
        scanRequired.setChecked(true);

        // Spinner position 0 shows the NFC icon, and any other position shows the camera icon.
        // This matches startScan, which posts an NFC event only for position 0.
        scanType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 0) {
                    startScan.setBackgroundResource(R.drawable.ic_nfc_blue);
                    startScan.setContentDescription(getString(R.string.accessibility_nfc));
                } else {
                    startScan.setBackgroundResource(R.drawable.scan_cam_btn_blue);
                    startScan.setContentDescription(getString(R.string.accessibility_cam));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        if (taskItem != null) {
            taskListAdd.setVisibility(View.VISIBLE);
            name.setText(taskItem.name);
            name.setSelection(name.getText().length());
            // Concatenation with an empty string turns the stored sort key into text. The cursor
            // is then moved to the end, as for the other fields.
            sortKey.setText("" + taskItem.sortKey);
            sortKey.setSelection(sortKey.getText().length());

            scanRequired.setChecked(taskItem.scanRequired);

            // Both scan rows are hidden first and shown again only when the stored item requires a
            // scan, so no row is left over from a previous item.
            scanIdContainer.setVisibility(View.GONE);
            scanTypeContainer.setVisibility(View.GONE);

            if (taskItem.scanRequired) {
                scanIdContainer.setVisibility(View.VISIBLE);
                scanTypeContainer.setVisibility(View.VISIBLE);

                scanId.setText(taskItem.scanID);
                // The enum ordinal is used directly as the spinner position, so the spinner
                // entries must stay in the same order as the scan type enum.
                if (taskItem.scanType != null)
                    scanType.setSelection(taskItem.scanType.ordinal());
            }

            description.setText(taskItem.description);
            description.setSelection(description.getText().length());

        } else {
            // An item that does not exist yet has no id to link, so the add-to-list button is
            // hidden and the keyboard closed.
            taskListAdd.setVisibility(View.GONE);
            hideKeyboard();
        }


        // Installed after the setChecked calls above, so those initial assignments never toggle
        // the containers; only later user changes show or hide both scan rows.
        scanRequired.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                scanIdContainer.setVisibility(checked ? View.VISIBLE : View.GONE);
                scanTypeContainer.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        });

        // Focus goes to the name field and the window is asked to keep the keyboard up, so typing
        // can start at once.
        FocusUtils.safeRequestFocus(name);
        showKeyboard();
    }

    /**
     * Marks the views as ready and retries filling the form, which covers the case where setData
     * ran first.
     */
    public void afterViews() {
        afterViews = true;
        if (isAdded()) {
            tryToSetDataToUI();
        }
    }

    /**
     * Enters list mode, then posts ShowTaskLists. Its handler calls buttonBarSearch, which,
     * because editListMode is now true, opens the list picker instead of saving.
     */
    public void taskListAddNew() {
        taskListAdd(null);
        mEventBus.post(new Event.ShowTaskLists());
    }

    /**
     * Switches the dialog into list mode by swapping the icons to add and back, hiding the form
     * and showing the list container, then loads the item's current links.
     */
    public void taskListAdd(View view) {
        buttonBarSearch.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.add));
        buttonBarSearch.setContentDescription(getString(R.string.accessibility_add));
        buttonBarClose.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.back_btn_blue));
        buttonBarClose.setContentDescription(getString(R.string.accessibility_back));
        emptyView.setVisibility(View.GONE);
        taskListAdd.setVisibility(View.GONE);
        detailsContainer.setVisibility(View.GONE);
        taskListContainer.setVisibility(View.VISIBLE);
        editListMode = true;

        // restartLoader discards any earlier loader with this id, so each call runs a fresh query
        // instead of reusing a cached result.
        LoaderManager.getInstance(getActivity()).restartLoader(R.id.load_task_list_items, null, new LoaderManager.LoaderCallbacks<List>() {

            @Override
            public Loader<List> onCreateLoader(int id, Bundle args) {
                return new AsyncTaskLoader<List>(getActivity()) {
                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();
                        // AsyncTaskLoader does not start work on its own when loading starts, so
                        // forceLoad is needed to run loadInBackground.
                        forceLoad();
                    }

                    @Override
                    public List loadInBackground() {
                        List<LnkTaskItem_TaskList> list = new ArrayList<>();
                        try {
                            QueryBuilder<LnkTaskItem_TaskList, ?> qb = mHelper.getDao(LnkTaskItem_TaskList.class).queryBuilder();
                            // Selects the link rows whose related_id equals the item's local _id.
                            // Each link's task list is then refreshed from its table, so the
                            // adapter sees full rows rather than objects holding only a foreign
                            // key.
                            list = qb.where().eq("related_id", taskItem._id).query();
                            for (LnkTaskItem_TaskList element : list) {
                                mHelper.getDao(DbTaskList.class).refresh(element.getMainEntity());
                            }
                        } catch (final Throwable e) {
                            // On any failure the method still returns a list, either empty or the
                            // rows read before the error, so onLoadFinished never receives null
                            // from here.
                            e.printStackTrace();
                        }

                        return list;
                    }
                };
            }

            @Override
            public void onLoadFinished(final Loader<List> loader, final List data) {
                // The loader is destroyed once its result is used, so it cannot deliver the same
                // list again later.
                LoaderManager.getInstance(getActivity()).destroyLoader(R.id.load_task_list_items);

                adapter = new TaskListAdapter(getContext(), data);
                taskList.setLayoutManager(new LinearLayoutManager(getContext()));
                taskList.setHasFixedSize(true);
                taskList.setItemViewCacheSize(20);
                taskList.setAdapter(adapter);

                // The empty view was hidden in taskListAdd and is shown again only when there are
                // no links.
                if (data.isEmpty()) emptyView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoaderReset(final Loader<List> loader) {
            }
        });
    }

    /**
     * Position 0 requests an NFC read, and any other position a barcode scan. The result returns
     * through ScanResponse or BarcodeResponse, which fill scanId.
     */
    public void startScan(View view) {
        hideKeyboard();
        if (scanType.getSelectedItemPosition() == 0) {
            mEventBus.post(new Event.StartNFCScan());
        } else {
            mEventBus.post(new Event.StartBarcodeScan());
        }

    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(final Event.ShowTaskLists event) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonBarSearch(null);
                }
            });
        } catch (final Throwable t) {
            t.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(final Event.UpdateInformationEvent event) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (taskItemId != null && taskItem == null) {
                        try {
                            taskItem = (DbTaskItem) mHelper.getDao(DbTaskItem.class).queryBuilder().where().eq("id", taskItemId).queryForFirst();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    if (editListMode && taskItemId == null)
                        taskListAdd(null);

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            });

        } catch (final Throwable t) {
            t.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.ScanResponse event) {
        if (event.id != null && !event.id.isEmpty()) {
            scanId.setText(event.id);
            try {
                // The text is at least one character long here, so length - 1 is a valid index; it
                // puts the cursor before the last character.
                scanId.setSelection(scanId.getText().length() - 1);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                // The MAIN thread mode already runs on the UI thread, so runOnUiThread executes
                // this runnable at once, in line.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FocusUtils.safeRequestFocus(description);
                        description.setFocusableInTouchMode(true);
                        showKeyboard();
                    }
                });
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.BarcodeResponse event) {
        if (event.id != null && !event.id.isEmpty()) {
            scanId.setText(event.id);
            try {
                scanId.setSelection(scanId.getText().length() - 1);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FocusUtils.safeRequestFocus(description);
                        description.setFocusableInTouchMode(true);
                        showKeyboard();
                    }
                });
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.RemoveTaskList event) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog = new MyProgressDialog(getContext()).getDialog();
                        progressDialog.show();
                    } catch (Throwable t) {
                        LogWrapper.e(TAG, "showDialog", t);
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            });
        } catch (final Throwable t) {
            t.printStackTrace();
        }

        try {
            // Refreshing fills the related task item and the main task list from the database;
            // their id fields are read in loadInBackground below.
            EVApplication.mInstance.getDatabaseHelper().getDao(DbTaskItem.class).refresh(event.item.getRelatedEntity());
            EVApplication.mInstance.getDatabaseHelper().getDao(DbTaskList.class).refresh(event.item.getMainEntity());
        } catch (Throwable t) {
            LogWrapper.e(TAG, "sql", t);
        }

        // Uses its own loader id, so an unlink can run alongside the list-load, save and add
        // loaders without replacing them.
        LoaderManager.getInstance(getActivity()).restartLoader(R.id.load_task_list, null, new LoaderManager.LoaderCallbacks<Boolean>() {

            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                return new AsyncTaskLoader<Boolean>(getActivity()) {
                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();
                        forceLoad();
                    }

                    @Override
                    public Boolean loadInBackground() {
                        try {
                            // Sends 1 as the first argument, where addTaskToList sends 0, together
                            // with the task item's id, addressed to the task list's id.
                            NetIDListModify model = new NetIDListModify(1, event.item.getRelatedEntity().id);
                            WebServicesFactory.getInstance().getWsTas().modifyTaskToListLink(event.item.getMainEntity().id, model.getArray());
                            return true;
                        } catch (final Throwable e) {
                            LogWrapper.e(TAG, "createTask", e);
                        }
                        return false;
                    }
                };
            }

            @Override
            public void onLoadFinished(final Loader<Boolean> loader, final Boolean data) {
                LoaderManager.getInstance(getActivity()).destroyLoader(R.id.load_task_list);
                // On success the progress dialog stays open until something else dismisses it,
                // such as UpdateInformationEvent, onStop or onResume; on failure it is closed
                // here.
                if (data) {
                    SyncAdapter.forceSync(getActivity(), "load_tasks", TAG);
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }

            @Override
            public void onLoaderReset(final Loader<Boolean> loader) {
            }
        });
    }

    /**
     * In list mode it opens a picker of task lists this item could join. In form mode it checks
     * the fields and creates or updates the task on the server.
     */
    public void buttonBarSearch(View view) {
        hideKeyboard();

        if (editListMode) {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View dialog_view = inflater.inflate(R.layout.dialog_task_lists, null);

            // A new picker dialog is built on every call and replaces the earlier mDialog
            // reference.
            mDialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
            mDialog.setContentView(dialog_view);
            mDialog.setCancelable(true);

            DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
            // The picker is sized from the display: for example, a 1080 by 1920 screen gives 1026
            // by 1152 pixels.
            int width = (int) (dm.widthPixels * 0.95);
            int height = (int) (dm.heightPixels * 0.6);
            mDialog.getWindow().setLayout(width, height);

            ImageButton buttonBar = ((ImageButton) mDialog.findViewById(R.id.button_bar_close));
            buttonBar.setOnClickListener(v -> {
                if (mDialog != null)
                    mDialog.dismiss();
                mDialog = null;
            });

            TextView title = ((TextView) mDialog.findViewById(R.id.title));
            title.setText(getString(R.string.task_lists));

            RecyclerView taskLists = (RecyclerView) mDialog.findViewById(R.id.list);

            try {
                List<LnkTaskItem_TaskList> list = new ArrayList<>();
                // Without a loaded item there are no link rows, so usedId stays empty and no list
                // is filtered out as already joined.
                if(taskItem != null)
                    list = EVApplication.mInstance.getDatabaseHelper().getDao(LnkTaskItem_TaskList.class).queryBuilder()
                        .where().eq("related_id", taskItem._id).query();

                List<String> usedId = new ArrayList<String>();
                for (LnkTaskItem_TaskList aList : list) {
                    usedId.add(aList.getMainEntityServerId());
                }

                List<DbTaskList> taskitems;
                // Only lists with from_location true are offered. With an item loaded, rows whose
                // id equals the item's id are also excluded.
                if(taskItem != null)
                    taskitems = EVApplication.mInstance.getDatabaseHelper().getDao(DbTaskList.class).queryBuilder()
                        .where().notIn("id", taskItem.id).and().eq("from_location", true).query();
                else
                    taskitems = EVApplication.mInstance.getDatabaseHelper().getDao(DbTaskList.class).queryBuilder()
                            .where().eq("from_location", true).query();

                final List<DbTaskList> finalTaskItems = new ArrayList<>();
                final List<String> names = new ArrayList<>();

                // Skips lists the item already belongs to. names and finalTaskItems are filled in
                // step, so row index i from the adapter points at the same list in both.
                for (DbTaskList item : taskitems) {
                    if (!usedId.contains(item.id)) {
                        names.add(item.name);
                        finalTaskItems.add(item);
                    }
                }

                taskLists.setLayoutManager(new LinearLayoutManager(getActivity()));

                taskLists.setAdapter(new TaskListDialogAdapter(names, i -> {
                    hideKeyboard();
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setMessage(getActivity().getString(R.string.add_task_list, name.getText().toString(), names.get(i)))
                            .setPositiveButton(R.string.yes, (dialog, id) -> {
                                // Uses the loaded item's id, or the id returned by creation when
                                // only that is known, then closes both the confirmation and the
                                // picker.
                                addTaskToList(finalTaskItems.get(i).id, taskItem != null ? taskItem.id : taskItemId);
                                if (dialog != null)
                                    dialog.dismiss();
                                if (mDialog != null) {
                                    mDialog.dismiss();
                                    mDialog = null;
                                }
                            })
                            .setNegativeButton(R.string.no, (dialog, id) -> {
                                if (dialog != null)
                                    dialog.dismiss();
                            }).show();
                }));

            } catch (Throwable th) {
                // A failed query leaves the picker without an adapter, but it is still shown
                // below.
                th.printStackTrace();
            }

            try {
                mDialog.show();
            } catch (Throwable t) {
                t.printStackTrace();
            }

        } else {

            // The name is always required; the scan id is required only while scanning is checked.
            // A missing field gets a red border and a toast, and nothing is sent.
            if (name.getText().toString().isEmpty()) {
                name.setBackgroundResource(R.drawable.red_border_btn);
                Toast.makeText(getContext(), getString(R.string.fill_it), Toast.LENGTH_SHORT).show();
                return;
            }

            if (scanRequired.isChecked() && scanId.getText().toString().isEmpty()) {
                scanId.setBackgroundResource(R.drawable.red_border_btn);
                Toast.makeText(getContext(), getString(R.string.fill_it), Toast.LENGTH_SHORT).show();
                return;
            }

            NetTaskItemCreate task = new NetTaskItemCreate();
            // Only the de entries of the title and description are set from the form.
            task.title.de = name.getText().toString();
            task.descr.de = description.getText().toString();

            // Any text that does not parse as an int falls back to 1 and is shown as 1. For
            // example "", "abc" or "99999999999", which overflows an int, all give 1.
            try {
                task.sortKey = Integer.parseInt(sortKey.getText().toString());
            } catch (Throwable e) {
                task.sortKey = 1;
                sortKey.setText("1");
            }

            task.scanRequired = scanRequired.isChecked();
            // type, scanType and scanID are set only when scanning is required; the spinner
            // position is sent unchanged as scanType.
            if (task.scanRequired) {
                task.type = 2;
                task.scanType = scanType.getSelectedItemPosition();
                task.scanID = scanId.getText().toString();
            }

            try {
                progressDialog = new MyProgressDialog(getContext()).getDialog();
                progressDialog.show();
            } catch (Throwable t) {
                LogWrapper.e(TAG, "showDialog", t);
                if (progressDialog != null)
                    progressDialog.dismiss();
                progressDialog = null;
            }

            // Without taskItem the loader creates the task and returns the new server id. With
            // taskItem it calls the external or the regular update endpoint, depending on
            // isExternal, and returns the id of a freshly built EvaNetIdResponse. Any exception
            // gives null.
            LoaderManager.getInstance(getActivity()).restartLoader(R.id.load_task_create, null, new LoaderManager.LoaderCallbacks<String>() {
                @Override
                public Loader<String> onCreateLoader(int id, Bundle args) {
                    return new AsyncTaskLoader<String>(getActivity()) {
                        @Override
                        protected void onStartLoading() {
                            super.onStartLoading();
                            forceLoad();
                        }

                        @Override
                        public String loadInBackground() {
                            try {
                                if (taskItem == null)
                                    return WebServicesFactory.getInstance().getWsTas().createTask(task).id;
                                else {
                                    if (taskItem.isExternal) {
                                        WebServicesFactory.getInstance().getWsTas().updateExternalTask(taskItem.id, task);
                                    } else {
                                        WebServicesFactory.getInstance().getWsTas().updateTask(taskItem.id, task);
                                    }
                                    return new EvaNetIdResponse("").id;
                                }

                            } catch (final Throwable e) {
                                LogWrapper.e(TAG, "createTask", e);
                            }
                            return null;
                        }
                    };
                }

                @Override
                public void onLoadFinished(final Loader<String> loader, final String content) {
                    // Destroyed so the result is delivered only once; the progress dialog is
                    // closed whatever the outcome.
                    LoaderManager.getInstance(getActivity()).destroyLoader(R.id.load_task_create);

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // A non-null result counts as success: the id is stored and a sync forced.
                    // Editing then closes the dialog. Creating asks whether to add the new task to
                    // a list, where "yes" enters list mode and "no" clears the id and closes.
                    if (content != null) {
                        taskItemId = content;
                        SyncAdapter.forceSync(getActivity(), "load_tasks", TAG);

                        if (taskItem != null) {
                            dismissAllowingStateLoss();
                            return;
                        } else

                            try {

                                new AlertDialog.Builder(getActivity())
                                        .setCancelable(false)
                                        .setMessage(getActivity().getString(R.string.add_to_task_list))
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                taskListAddNew();
                                                if (dialog != null)
                                                    dialog.dismiss();
                                                if (mDialog != null) {
                                                    mDialog.dismiss();
                                                    mDialog = null;
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                taskItemId = null;
                                                if (dialog != null)
                                                    dialog.dismiss();
                                                dismissAllowingStateLoss();
                                            }
                                        }).show();
                            } catch (Throwable t) {
                                LogWrapper.e(TAG, "showDialog", t);
                            }

                        // Runs after the prompt is shown and sets the window's keyboard mode to
                        // always hidden, replacing the always-visible mode set by showKeyboard.
                        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }

                @Override
                public void onLoaderReset(final Loader<String> loader) {
                }
            });

        }
    }

    /**
     * Links a task item to a task list on the server. It sends 0 together with the item id,
     * addressed to the list id. On success it clears taskItemId and forces a sync, leaving the
     * progress dialog open; on failure it dismisses the dialog.
     */
    public final void addTaskToList(final String taskListID, final String taskItemID) {
        try {
            progressDialog = new MyProgressDialog(getContext()).getDialog();
            progressDialog.show();
        } catch (Throwable t) {
            LogWrapper.e(TAG, "showDialog", t);
            if (progressDialog != null) progressDialog.dismiss();
            progressDialog = null;
        }

        // restartLoader with a fixed id means a second call before the first finishes replaces
        // that loader and its callbacks.
        LoaderManager.getInstance(getActivity()).restartLoader(R.id.load_task_task_list_add, null, new LoaderManager.LoaderCallbacks<Boolean>() {

            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                return new AsyncTaskLoader<Boolean>(getActivity()) {
                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();
                        forceLoad();
                    }

                    @Override
                    public Boolean loadInBackground() {
                        try {
                            NetIDListModify model = new NetIDListModify(0, taskItemID);
                            WebServicesFactory.getInstance().getWsTas().modifyTaskToListLink(taskListID, model.getArray());
                            return true;
                        } catch (final Throwable e) {
                            LogWrapper.e(TAG, "createTask", e);
                        }
                        return false;
                    }
                };
            }

            @Override
            public void onLoadFinished(final Loader<Boolean> loader, final Boolean data) {
                LoaderManager.getInstance(getActivity()).destroyLoader(R.id.load_task_task_list_add);
                if (data) {
                    // Clearing the id is what lets the next UpdateInformationEvent, while list
                    // mode is active, reload the links through taskListAdd.
                    taskItemId = null;
                    SyncAdapter.forceSync(getActivity(), "load_tasks", TAG);
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }

            @Override
            public void onLoaderReset(final Loader<Boolean> loader) {
            }
        });
    }

}
