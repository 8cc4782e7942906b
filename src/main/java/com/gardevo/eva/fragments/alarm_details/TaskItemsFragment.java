/*
 * Shows the task items of one alarm's task list in an expandable list, grouped into to-do,
 * reminder and done sections. The user can mark items done or undone, add a comment or report a
 * problem, either after tapping an item or after scanning its barcode, QR or NFC code. On resume,
 * loadTaskItems finds the list state and hands it to setData, which loads the item states through
 * reloadTaskData or, for external alarms, loadExternalTaskData; both feed processDataForView,
 * which fills the adapter and the scan code lists. Scan results arrive as EventBus events and go
 * through doTaskAction (and chooseTaskFromResult when several items match) into a result dialog.
 * That dialog's buttons store the item in sendingObject and restart the send loader handled by
 * TaskItemsSendLoaderCallback. Dialogs, callbacks and loaders share public fields such as
 * lastItemState, sendingObject and the dialog references, so each must be set before the step that
 * reads it.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.ExpandalbleTaskListItemsListAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.AttachmentController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.tasks.DbTaskItem;
import com.gardevo.eva.database.model.tasks.DbTaskItem_State;
import com.gardevo.eva.database.model.tasks.DbTaskList_State;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.fragments.NfcDialog;
import com.gardevo.eva.fragments.menu.BarcodeQRScanDialogFragment;
import com.gardevo.eva.fragments.menu.BarcodeQRScanDialogFragment_;
import com.gardevo.eva.interfaces.OnAttachmentSelectionErrorListener;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.alarm.encapsulated.NetAlarmEncapsulated;
import com.gardevo.eva.network.model.response.tasks.NetTaskItem;
import com.gardevo.eva.network.model.response.tasks.NetTaskItemsList;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaskItemsFragment extends Fragment implements IAlarmDetails {
    public static final String TAG = TaskItemsFragment.class.getSimpleName();
    /**
     * Shared by reloadTaskData and loadExternalTaskData, so restarting either one replaces a load
     * still running under this ID from the other.
     */
    public final int LOADER_ID_ITEMS = 3344322;
    public DbTaskList_State listState;
    public DbAlarm alarm;
    @ViewById(R.id.list_title) public TextView listTitle;
    @ViewById(R.id.list) public ExpandableListView list;
    public IAlarmDetailsWizard wizard;
    public EVADatabaseHelper mHelper;
    /**
     * Set by processDataForView when a scan-required item of that kind is found and not reset to
     * false by this class; both flags are posted as Event.UpdateTaskInfo.
     */
    public boolean hasNFCTask = false;
    public boolean hasScanTask = false;
    public BarcodeQRScanDialogFragment dialogScanFragment;
    public TaskItemsDialogFragment taskListItemsDialog;
    public NfcDialog nfcScanDialog;
    /**
     * Trimmed, English-lower-cased NFC IDs of scan-required items, filled by the first
     * processDataForView call and handed to the NFC dialog when no single ID is expected.
     */
    public List<String> resultNFCCodeList = new ArrayList<>();
    /**
     * Trimmed barcode and QR IDs, filled the same way and handed to the camera scan dialog when no
     * single code is expected.
     */
    public List<String> resultCAMCodeList = new ArrayList<>();
    /**
     * True between onResume and onStop; the EventBus handlers ignore events while it is false.
     */
    public boolean isActive = false;
    /**
     * Whether each section is currently counted as expanded, so processDataForView calls
     * expandGroup only when a section first appears or moves.
     */
    public boolean todoOpen = false, doneOpen = false, reminderOpen = false;
    /**
     * Group index at which the done and reminder sections were last expanded; a change of index
     * forces a new expandGroup call.
     */
    public int doneState, reminderState;
    /**
     * Every loaded item state, including those with a null status, searched by doTaskAction for
     * items matching a scan value.
     */
    public List<DbTaskItem_State> fullTaskList;
    public ExpandalbleTaskListItemsListAdapter expandableListAdapter;
    /**
     * sendingObject is the item handed to the send loader; lastItemState is the item shown in the
     * result dialog and is cleared whenever that dialog or the description dialog closes.
     */
    public DbTaskItem_State sendingObject, lastItemState;
    public EVABaseDaoImpl itemStateDao;
    public MyProgressDialog progressDialog;
    /**
     * Takes camera photos for the result dialog and reports the saved path back through the
     * listeners set in onCreate.
     */
    public AttachmentController attachmentController;
    /**
     * Label of the result dialog's add-image control; its text doubles as state, since the
     * add-image string means no photo is attached yet.
     */
    public TextView addImgDialog;
    /**
     * Path of the photo taken in the result dialog, passed to the send loader as the attachment;
     * null means no attachment.
     */
    public String lastImagePath;
    /**
     * mDialog is the scan result dialog and mChooseTaskDialog the chooser shown for several
     * matches; both are set to null when closed by their own buttons.
     */
    public Dialog mDialog, mChooseTaskDialog;
    public EventBus mEventBus;

    @Override
    public void updateAlarmDetails() {
        // mHelper is set in onCreate; without it there is no database to load from.
        if(mHelper == null){
            return;
        }
        final Activity activity = getActivity();
        if(activity == null || activity.isFinishing() || !isAdded()){
            return;
        }
        final TaskItemsFragment f = this;
        // The checks are repeated inside the posted action, since the fragment may be detached or
        // the activity finishing by the time it runs.
        activity.runOnUiThread(() -> {
            if(!f.isAdded() || activity.isFinishing()){
                return;
            }
            try {
                // External alarms take their items from the first embedded task list, converted
                // without localization.
                if(!alarm.isExternal){
                    reloadTaskData();
                } else {
                    loadExternalTaskData();
                }
            } catch (Throwable e) {
                LogWrapper.e(TAG, "updateAlarmDetails - restartLoader", e);
            }
        });
    }

    @Override
    public String getClassName() {
        return TaskItemsFragment.class.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // wizard stays null unless the hosting activity implements IAlarmDetailsWizard;
        // onViewCreated reads the alarm from it.
        if(activity instanceof IAlarmDetailsWizard) {
            wizard = (IAlarmDetailsWizard) activity;
        }
        mHelper = EVApplication.mInstance.getDatabaseHelper();
        attachmentController = new AttachmentController(getContext());
        attachmentController.initialize(this);
        // Called when a photo was saved: the path is kept for the send arguments and, while the
        // result dialog is open, its label shows the short attachment name plus .jpg with a bin
        // icon, which the label's click handler reads as a photo being attached.
        attachmentController.setOnAttachmentSelectionFinished((path, attachmentID) -> {
            lastImagePath = path;
            if(addImgDialog != null && lastItemState != null) {
                String shortAttachmentName = lastItemState.getAttachmentShortName(listState);
                addImgDialog.setText(shortAttachmentName + ".jpg");
                addImgDialog.setCompoundDrawablesWithIntrinsicBounds(R.drawable.waste_bin_blue, 0, 0, 0);
            }
        });
        // Attachment errors are only logged; the label and lastImagePath keep their current
        // values.
        attachmentController.setOnAttachmentSelectionError(new OnAttachmentSelectionErrorListener() {
            @Override
            public void OnError(String text) {
                LogWrapper.e(TAG, "Error selecting attachment: " + text);
            }

            @Override
            public void OnFileSizeTooBig(String text) {
                LogWrapper.e(TAG, "File too big: " + text);
            }

            @Override
            public void OnFileInInaccessibleDirectory(String text) {
                LogWrapper.e(TAG, "File in inaccessible directory: " + text);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The alarm comes from the wizard, so the host activity must implement IAlarmDetailsWizard
        // before the view is created.
        alarm = wizard.getDbAlarm();
        mEventBus = EVApplication.mInstance.getEventBus();
        // EventBus rejects a second registration of the same subscriber, which a recreated view
        // would otherwise attempt; unregistering happens only in onDestroy.
        if(!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
        // Falls back to findViewById when the annotation-injected field has not been set.
        if(list == null) {
            list = (ExpandableListView) view.findViewById(R.id.list);
        }
        if(list != null) {
            final TaskItemsFragment f = this;
            list.setOnChildClickListener((parent, view1, groupPosition, childPosition, id) -> {
                // Children are item states from the adapter; listItemClicked ignores anything
                // else. Returning false leaves the click unconsumed.
                f.listItemClicked(parent.getExpandableListAdapter().getChild(groupPosition,  childPosition));
                return false;
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.CheckpointResponse event) {
        if(isAdded() && isActive && dialogScanFragment != null) {
            try {
                final TaskItemsFragment f = this;
                getActivity().runOnUiThread(() -> {
                    try {
                        f.doTaskAction(event.code, TaskItemsDialogFragment.ScanType.CAM, false, event.autoScan);
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "showDialog", e);
                    }
                });
            } catch (Throwable e) {
                LogWrapper.e(TAG, "setVisitorData", e);
            }
        }
    }

    /**
     * Finds the item a scan value belongs to and opens the result dialog for it. When
     * lastItemState is already set, the search is skipped and that item is used. Otherwise each
     * scan-required item whose trimmed scanID equals value matches; an NFC scan matches only NFC
     * items, any other scan type matches regardless of the item's scan type. A null scanType finds
     * nothing. No match does nothing, several open chooseTaskFromResult, one becomes
     * lastItemState.
     */
    public final void doTaskAction(String value, TaskItemsDialogFragment.ScanType scanType, boolean isReport, boolean isAutoScan){
        List<DbTaskItem_State> result = new ArrayList<>();
        if(lastItemState == null) {
            if(scanType != null) {
                for (DbTaskItem_State state : fullTaskList) {
                    if(state != null && state.getTaskItem() != null && state.getTaskItem().scanRequired) {
                        if (scanType == TaskItemsDialogFragment.ScanType.NFC) {
                            if (state.getTaskItem().scanType == DbTaskItem.ScanType.NFC) {
                                if(state.getTaskItem().scanID.trim().equals(value)) {
                                    result.add(state);
                                }
                            }
                        } else {
                            if(state.getTaskItem().scanID.trim().equals(value)) {
                                result.add(state);
                            }
                        }
                    }
                }
            }
        }
        // A photo from an earlier dialog is dropped before a new dialog opens.
        lastImagePath = null;
        boolean showReport = isReport;
        if(!result.isEmpty() || lastItemState != null) {
            // The chooser calls back into this method after setting lastItemState, so that second
            // call skips the search and takes the single-item path.
            if(result.size() > 1) {
                chooseTaskFromResult(result, value, scanType, showReport, isAutoScan);
                return;
            }
            if(!result.isEmpty()) {
                lastItemState = result.get(0);
            }
            // Outside a report a done item offers UNDONE and any other status DONE; in a report a
            // done item gives DONE and any other UNDONE. Example: a TO_DO item scanned normally
            // gives DONE, the same item reported gives UNDONE.
            TaskItemsDialogFragment.TaskAction action = TaskItemsDialogFragment.TaskAction.DONE;
            if (showReport) {
                if(lastItemState.status == DbTaskItem_State.ItemStatus.DONE){
                    action = TaskItemsDialogFragment.TaskAction.DONE;
                } else {
                    action = TaskItemsDialogFragment.TaskAction.UNDONE;
                }
            } else  if (lastItemState.status == DbTaskItem_State.ItemStatus.DONE) {
                action = TaskItemsDialogFragment.TaskAction.UNDONE;
            }
            try {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View dialogLayout = inflater.inflate(R.layout.dialog_scan_results, null);
                mDialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
                mDialog.setContentView(dialogLayout);
                mDialog.setCancelable(false);
                final TaskItemsFragment f = this;
                // Runs on every dismissal, including from the close and send buttons, so this
                // dialog's item, photo and label do not carry over to the next scan.
                mDialog.setOnDismissListener(dialog -> {
                    f.lastImagePath = null;
                    f.lastItemState = null;
                    f.addImgDialog = null;
                });
                DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
                // The window takes 95% of the screen width and 95% (auto scan) or 53% of the
                // height; on a 1080 x 2340 screen that is 1026 x 2223 or 1026 x 1240 pixels.
                int width = (int) (displayMetrics.widthPixels * 0.95);
                int height = (int) (displayMetrics.heightPixels * (isAutoScan ? 0.95 : 0.53));
                mDialog.getWindow().setLayout(width, height);
                ImageButton closeBtn = mDialog.findViewById(R.id.button_bar_close);
                // Clears the same fields as the dismiss listener, then dismisses and drops the
                // dialog reference.
                closeBtn.setOnClickListener(v -> {
                    f.lastImagePath = null;
                    f.lastItemState = null;
                    f.addImgDialog = null;
                    if(f.mDialog != null) {
                        f.mDialog.dismiss();
                        f.mDialog = null;
                    }
                });
                ImageButton searchBtn =  mDialog.findViewById(R.id.button_bar_search);
                // Starts hidden; the layout listener below shows it only while the soft keyboard
                // is up, and a press only hides the keyboard.
                searchBtn.setVisibility(View.INVISIBLE);
                searchBtn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.check));
                searchBtn.setOnClickListener(v -> {
                    if(f.mDialog != null) {
                        View view = f.mDialog.getCurrentFocus();
                        if(view != null) {
                            InputMethodManager imm =
                                    (InputMethodManager) f.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            //hide soft keyboard
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                });
                final LinearLayout rootLayout = mDialog.findViewById(R.id.nfc_step_1_layout);
                // Treats the keyboard as open when the part of the root view below the visible
                // frame exceeds 15% of its height; for example a root height of 2000 and a visible
                // bottom of 1100 give 900 > 300, so the check button shows.
                rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                    final Rect r = new Rect();
                    rootLayout.getWindowVisibleDisplayFrame(r);
                    final int screenHeight = rootLayout.getRootView().getHeight();
                    final int keypadHeight = screenHeight - r.bottom;
                    if (keypadHeight > screenHeight * 0.15) {
                        searchBtn.setVisibility(View.VISIBLE);
                    } else {
                        searchBtn.setVisibility(View.INVISIBLE);
                    }
                });
                // Only auto scans show the item's description.
                if(isAutoScan && lastItemState != null && lastItemState.getTaskItem() != null) {
                    TextView description = mDialog.findViewById(R.id.description);
                    description.setVisibility(View.VISIBLE);
                    description.setText(lastItemState.getTaskItem().description);
                }
                addImgDialog = mDialog.findViewById(R.id.add_img);
                addImgDialog.setVisibility(View.VISIBLE);
                // While the label reads the add-image string, a tap starts the camera with the
                // item's attachment name; otherwise a tap drops the attached photo and resets the
                // label and icon.
                addImgDialog.setOnClickListener(v -> {
                    if(addImgDialog != null && addImgDialog.getText().toString().equals(getString(R.string.add_image))) {
                        if(lastItemState != null && attachmentController != null) {
                            String attachmentName = lastItemState.getAttachmentName(listState);
                            attachmentController.startCameraPhoto(attachmentName);
                        }
                    } else {
                        lastImagePath = null;
                        addImgDialog.setText(getString(R.string.add_image));
                        addImgDialog.setCompoundDrawablesWithIntrinsicBounds(R.drawable.add, 0, 0, 0);
                    }
                });
                TextView title = (TextView) mDialog.findViewById(R.id.title);
                // lastItemState cannot be null here, since this branch is entered only with a
                // match or a preset item.
                title.setText(lastItemState.name);
                TextView message = (TextView) mDialog.findViewById(R.id.message);
                message.setText(getString(R.string.scan_successfull));
                message.setVisibility(View.GONE);
                EditText comment = (EditText) mDialog.findViewById(R.id.comment);
                comment.setVisibility(View.VISIBLE);
                Button btn_comment = (Button) mDialog.findViewById(R.id.btn_comment);
                btn_comment.setVisibility(View.GONE);
                Button btn = (Button) mDialog.findViewById(R.id.btn);
                btn.setBackgroundResource(R.drawable.blue_btn_stretchable_selector);
                // In a report the main button reports a problem; otherwise it marks done (blue) or
                // undone (yellow), and for DONE a second comment button appears, disabled at
                // first.
                if (showReport) {
                    btn.setText(getString(R.string.report_problem));
                } else {
                    btn.setText(getString((action == TaskItemsDialogFragment.TaskAction.DONE ? R.string.task_list_mark_as_done : R.string.task_list_mark_as_undone)));
                    btn.setBackgroundResource((action == TaskItemsDialogFragment.TaskAction.DONE ? R.drawable.blue_btn_stretchable_selector : R.drawable.yellow_btn_stretchable_selector));
                    if(action == TaskItemsDialogFragment.TaskAction.DONE) {
                        btn_comment.setVisibility(View.VISIBLE);
                        btn_comment.setEnabled(false);
                    }
                }
                btn.setVisibility(View.VISIBLE);
                // For UNDONE and reports the main button stays disabled until the comment has
                // non-blank text, so those need a message; for DONE the main button is enabled at
                // once and only the comment button waits for text.
                if(action == TaskItemsDialogFragment.TaskAction.UNDONE || showReport) {
                    comment.setHint(getString(R.string.message_hint));
                    btn.setEnabled(false);
                    comment.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            btn.setEnabled(comment != null && !comment.getText().toString().trim().isEmpty());
                        }
                    });
                } else {
                    comment.setHint(getString(R.string.message_hint));
                    comment.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            btn_comment.setEnabled(comment != null && !comment.getText().toString().trim().isEmpty());
                        }
                    });
                }
                // Packs the dialog input for TaskItemsSendLoader: message, report flag, comment
                // false and the photo path. sendingObject must be set before restartLoader because
                // the loader reads it from the fragment; the dismissal that follows then clears
                // lastItemState and lastImagePath.
                btn.setOnClickListener(v -> {
                    Bundle args = new Bundle();
                    args.putString("message", comment != null ? comment.getText().toString() : "");
                    args.putBoolean("report", showReport);
                    args.putBoolean("comment", false);
                    args.putString("attachment", f.lastImagePath);
                    f.sendingObject = f.lastItemState;
                    // Loader ID 44455875 is the one TaskItemsSendLoaderCallback destroys when the
                    // send finishes.
                    LoaderManager.getInstance(f).restartLoader(44455875, args, f.sendLoaderCallback);
                    if(f.mDialog != null) {
                        f.mDialog.dismiss();
                        f.mDialog = null;
                    }
                });
                // Same as the main button but with comment true, which makes the loader store the
                // item as TO_DO with the typed text as message.
                btn_comment.setOnClickListener(v -> {
                    Bundle args = new Bundle();
                    args.putString("message", comment != null ? comment.getText().toString() : "");
                    args.putBoolean("report", showReport);
                    args.putBoolean("comment", true);
                    args.putString("attachment", f.lastImagePath);
                    f.sendingObject = f.lastItemState;
                    LoaderManager.getInstance(f).restartLoader(44455875, args, f.sendLoaderCallback);
                    if(f.mDialog != null) {
                        f.mDialog.dismiss();
                        f.mDialog = null;
                    }
                });
                ImageView imageView = mDialog.findViewById(R.id.icon);
                imageView.setVisibility(View.GONE);
                mDialog.show();
            }catch (Throwable e){
                LogWrapper.e(TAG, "doTaskAction", e);
            }
        }
    }

    /**
     * Lets the user pick one of several items sharing a scan value. The picked item becomes
     * lastItemState and doTaskAction is re-entered with the same scan arguments, which then opens
     * the result dialog for it. Closing the chooser picks nothing.
     */
    public final void chooseTaskFromResult(List<DbTaskItem_State> result, String scanValue, TaskItemsDialogFragment.ScanType type, boolean showReport, boolean isAutoScan) {
        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogLayout = inflater.inflate(R.layout.dialog_choose_scan_results, null);
            mChooseTaskDialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
            mChooseTaskDialog.setContentView(dialogLayout);
            mChooseTaskDialog.setCancelable(false);
            final TaskItemsFragment f = this;
            mChooseTaskDialog.setOnDismissListener(dialog -> {
                f.mChooseTaskDialog = null;
            });
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            int width = (int) (displayMetrics.widthPixels * 0.95);
            // Unlike the result dialog, the chooser always takes 70% of the screen height.
            int height = (int) (displayMetrics.heightPixels * 0.7);
            mChooseTaskDialog.getWindow().setLayout(width, height);
            ImageButton closeBtn = mChooseTaskDialog.findViewById(R.id.button_bar_close);
            closeBtn.setOnClickListener(v -> {
                if(f.mChooseTaskDialog != null) {
                    f.mChooseTaskDialog.dismiss();
                    f.mChooseTaskDialog = null;
                }
            });
            TextView title = (TextView) mChooseTaskDialog.findViewById(R.id.title);
            title.setText(getString(R.string.alarm_tab_tasks));
            ExpandableListView listView = mChooseTaskDialog.findViewById(R.id.list);
            if (listView != null) {
                // The chooser is dismissed before the result dialog opens, so only one of the two
                // is shown.
                listView.setOnChildClickListener((expandableListView, view, groupPosition, childPosition, l) -> {
                    Object child = expandableListView.getExpandableListAdapter().getChild(groupPosition,  childPosition);
                    if(child instanceof DbTaskItem_State){
                        if(f.mChooseTaskDialog != null) {
                            f.mChooseTaskDialog.dismiss();
                            f.mChooseTaskDialog = null;
                        }
                        f.lastItemState = (DbTaskItem_State) child;
                        f.doTaskAction(scanValue, type, showReport, isAutoScan);
                    }
                    return false;
                });
            }
            List<DbTaskItem_State.ItemStatus> listDataHeader = new ArrayList<>();
            List<DbTaskItem_State> todoList = new ArrayList<>();
            List<DbTaskItem_State> doneList = new ArrayList<>();
            HashMap<DbTaskItem_State.ItemStatus, List<DbTaskItem_State>> listDataChild = new HashMap<>();
            int totalTask = 0;
            // Only TO_DO and DONE items are listed; a match with any other status is left out of
            // the chooser.
            for(DbTaskItem_State tl : result){
                switch (tl.status) {
                    case TO_DO: {
                        todoList.add(tl);
                        totalTask ++;
                        break;
                    }
                    case DONE: {
                        doneList.add(tl);
                        totalTask ++;
                        break;
                    }
                }
            }
            if(!todoList.isEmpty()) {
                listDataHeader.add(DbTaskItem_State.ItemStatus.TO_DO);
                listDataChild.put(DbTaskItem_State.ItemStatus.TO_DO, todoList);
            }
            if(!doneList.isEmpty()) {
                listDataHeader.add(DbTaskItem_State.ItemStatus.DONE);
                listDataChild.put(DbTaskItem_State.ItemStatus.DONE, doneList);
            }
            // The reminder count is 0 because no reminder group is built here.
            ExpandalbleTaskListItemsListAdapter expandableListAdapter = new ExpandalbleTaskListItemsListAdapter(getContext(), listDataHeader, listDataChild, totalTask, 0);
            listView.setAdapter(expandableListAdapter);
            // Groups follow header order, so DONE is group 1 when TO_DO exists and group 0
            // otherwise.
            if(!todoList.isEmpty()) {
                listView.expandGroup(0);
            }
            if(!doneList.isEmpty()) {
                listView.expandGroup(todoList.isEmpty() ? 0 : 1);
            }
            mChooseTaskDialog.show();
        } catch(Throwable e){
            LogWrapper.e(TAG, "doTaskAction", e);
        }
    }

    /**
     * Opens the camera scan dialog. A non-null resultCode gives it the one expected code; null
     * passes the whole resultCAMCodeList. Its dismissal clears dialogScanFragment, which also
     * stops CheckpointResponse events from being handled.
     */
    public final void openScanDialog(String resultCode, boolean isAutoScan){
        dialogScanFragment = BarcodeQRScanDialogFragment_.builder().build();
        dialogScanFragment.setType(2);
        dialogScanFragment.setAutoScan(isAutoScan);
        if(resultCode != null) {
            dialogScanFragment.setResultCode(resultCode);
        } else {
            dialogScanFragment.setResultCodeList(resultCAMCodeList);
        }
        final TaskItemsFragment f = this;
        dialogScanFragment.setOnDismissListener(() -> {
            f.dialogScanFragment = null;
        });
        try {
            // Shown through the child fragment manager, so it belongs to this fragment; a failure
            // to show is only logged.
            dialogScanFragment.show(getChildFragmentManager(), "qr_visitor");
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    /**
     * Same pattern for NFC: one expected ID or the whole resultNFCCodeList. The dialog is shown
     * through the activity's fragment manager, and nfcIntentDetected forwards NFC intents to it
     * while nfcScanDialog is set.
     */
    public final void openNFCDialog(String scanID, boolean isAutoScan){
        nfcScanDialog = new NfcDialog();
        nfcScanDialog.setContext(getActivity());
        nfcScanDialog.setType(3);
        nfcScanDialog.setAutoScan(isAutoScan);
        if(scanID != null) {
            nfcScanDialog.setResultId(scanID);
        } else {
            nfcScanDialog.setResultCodeList(resultNFCCodeList);
        }
        final TaskItemsFragment f = this;
        nfcScanDialog.setOnDismissListener(() -> {
            f.nfcScanDialog = null;
        });
        nfcScanDialog.show(getActivity().getSupportFragmentManager(), "nfc_writer_dialog");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.StartNewScan event) {
        if(isAdded() && isActive) {
            try {
                final TaskItemsFragment f = this;
                getActivity().runOnUiThread(() -> {
                    try {
                        if (event.hasNFCTask) {
                            f.openNFCDialog(null, true);
                        } else if (event.hasScanTask) {
                            f.openScanDialog(null, true);
                        }
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "showDialog", e);
                    }
                });
            } catch (Throwable e) {
                LogWrapper.e(TAG, "setVisitorData", e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A progress dialog left from before the pause is closed.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The list state is reloaded on every resume, so the shown items are refreshed each time
        // the fragment returns.
        loadTaskItems();
        // Events posted before this point are ignored by the handlers.
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        isActive = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onViewCreated.
        if(mEventBus != null){
            mEventBus.unregister(this);
        }
        dismissDialogs();
    }

    /**
     * Closes every dialog the fragment may hold; each sits in its own try so one failure does not
     * leave the rest open. Fragment dialogs use dismissAllowingStateLoss because this can run
     * after the state was saved.
     */
    private void dismissDialogs(){
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Throwable e){
            LogWrapper.e(TAG, "destroy", e);
        }
        try {
            if (mChooseTaskDialog != null && mChooseTaskDialog.isShowing()) {
                mChooseTaskDialog.dismiss();
                mChooseTaskDialog = null;
            }
        } catch (Throwable e){
            LogWrapper.e(TAG, "destroy", e);
        }
        try {
            if(taskListItemsDialog != null && taskListItemsDialog.isVisible()) {
                taskListItemsDialog.dismissAllowingStateLoss();
                taskListItemsDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismissDialogs", e);
        }
        try {
            if(dialogScanFragment != null && dialogScanFragment.isVisible()) {
                dialogScanFragment.dismissAllowingStateLoss();
                dialogScanFragment = null;
            }
        } catch (Throwable e){
            LogWrapper.e(TAG, "dismiss", e);
        }
        try {
            if(nfcScanDialog != null && nfcScanDialog.isVisible()) {
                nfcScanDialog.dismissAllowingStateLoss();
                nfcScanDialog = null;
            }
        } catch (Throwable e){
            LogWrapper.e(TAG, "dismiss", e);
        }
        try {
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable e){
            LogWrapper.e(TAG, "dismiss", e);
        }
    }

    /**
     * Loads in the background the single list state shown here and passes it to setData. Only the
     * alarm's embedded lists with a positive tasksCount are candidates; of the stored list states
     * for those ids and this alarm's server id, the first by sort_key descending and then list
     * name ignoring case is used. No candidate or no stored row gives null, which setData ignores.
     */
    public final void loadTaskItems(){
        if(!isAdded() || getActivity() == null){
            return;
        }
        LoaderManager.getInstance(TaskItemsFragment.this).restartLoader(54561, null,  new LoaderManager.LoaderCallbacks<DbTaskList_State>() {
            @Override
            public Loader<DbTaskList_State> onCreateLoader(int id, Bundle args) {
                AsyncTaskLoader<DbTaskList_State> loader = new AsyncTaskLoader<DbTaskList_State>(requireActivity()) {
                    @Override
                    protected void onStartLoading() {
                        if (isStarted()) {
                            // forceLoad runs loadInBackground on a worker thread each time the
                            // loader starts.
                            forceLoad();
                        }
                    }

                    @Override
                    public DbTaskList_State loadInBackground() {
                        try {
                            List<String> singleItemTaskListIDs = new ArrayList<>();
                            NetAlarmEncapsulated encapsulated = NetAlarmEncapsulated.fromJson(alarm.encapsulatedEntitiesJSON);
                            if(encapsulated != null && encapsulated.taskList != null) {
                                for (NetTaskItemsList list : encapsulated.taskList) {
                                    if(list.tasksCount > 0) {
                                        singleItemTaskListIDs.add(list.id);
                                    }
                                }
                            }
                            if(singleItemTaskListIDs.isEmpty()){
                                return null;
                            }
                            QueryBuilder<DbTaskList_State, String> qb = mHelper.<Dao<DbTaskList_State, String>, DbTaskList_State>getDao(DbTaskList_State.class).queryBuilder();
                            // The alarm is matched on its server id here, while item states are
                            // matched on the local _id.
                            qb.where().in("task_list_server_id", singleItemTaskListIDs).and().eq("alarm_server_id", alarm.id);
                            qb.orderBy("sort_key",false);
                            qb.orderByRaw("list_name COLLATE NOCASE");
                            return qb.queryForFirst();
                        } catch (Throwable e) {
                            // A database error finishes the host activity and delivers null.
                            LogWrapper.e(TAG, "sql", e);
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.finish();
                            }
                            return null;
                        }
                    }
                };
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<DbTaskList_State> loader, DbTaskList_State data) {
                try {
                    // The loader is destroyed once finished so its result is not kept and
                    // delivered again; the next resume restarts it.
                    LoaderManager.getInstance(TaskItemsFragment.this).destroyLoader(54561);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                setData(data, alarm);
            }

            @Override
            public void onLoaderReset(Loader<DbTaskList_State> loader) {}
        });
    }

    /**
     * Stores the list state, sets the title and gets the item state DAO used by the send loader,
     * then loads the items. A null state or alarm leaves everything unchanged. If the DAO cannot
     * be obtained the activity is finished and nothing is loaded; with no activity the load still
     * runs.
     */
    public void setData(DbTaskList_State state, DbAlarm alarm) {
        if(state == null || alarm == null) {
            return;
        }
        listState = state;
        this.alarm = alarm;
        listTitle.setText(listState.listName);
        try {
            itemStateDao = (EVABaseDaoImpl) mHelper.getDao(DbTaskItem_State.class);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "setData", e);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
                return;
            }
        }

        if(!alarm.isExternal) {
            reloadTaskData();
            //processDataForView() will be called with the returning data list in the onLoadFinished method
        } else {
            loadExternalTaskData();
        }
    }

    /**
     * Only item states open the description; group headers and other objects are ignored.
     */
    public void listItemClicked(Object item) {
        if(item instanceof DbTaskItem_State){
            openDescription((DbTaskItem_State) item);
        }
    }

    /**
     * Opens the item's detail dialog unless one is already visible. On completion lastItemState is
     * cleared, the list is reloaded through updateAlarmDetails and the dialog is closed; a plain
     * dismissal only clears the fields.
     */
    public final void openDescription(DbTaskItem_State itemState) {
        if(taskListItemsDialog != null && taskListItemsDialog.isVisible()){
            return;
        }
        taskListItemsDialog = TaskItemsDialogFragment_.builder().build();
        taskListItemsDialog.setTitle(itemState.listName);
        taskListItemsDialog.setDbHelper(mHelper);
        taskListItemsDialog.setData(itemState, listState, alarm);
        final TaskItemsFragment f = this;
        taskListItemsDialog.setOnCompletionListener(() -> {
            f.lastItemState = null;
            f.updateAlarmDetails();
            if(f.isAdded() && f.getActivity() != null) {
                if (f.taskListItemsDialog != null) {
                    f.taskListItemsDialog.dismissAllowingStateLoss();
                    f.taskListItemsDialog = null;
                }
            }
        });
        taskListItemsDialog.setOnDismissListener(() -> {
                f.lastItemState = null;
                f.taskListItemsDialog = null;
            }
        );
        try {
            taskListItemsDialog.show(getChildFragmentManager(), "task_list_item_dialog");
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    /**
     * Routes an NFC intent to the open NFC scan dialog first; only without one does an active
     * description dialog receive it.
     */
    public void nfcIntentDetected(Intent intent) {
        if(nfcScanDialog != null) {
            nfcScanDialog.nfcIntentDetected(intent);
        } else if(taskListItemsDialog != null && taskListItemsDialog.isActive) {
            try {
                taskListItemsDialog.nfcIntentDetected(intent);
            } catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.ScanResponse event) {
        if(isAdded() && isActive) {
            if(nfcScanDialog != null) {
                nfcScanDialog.dismiss();
                nfcScanDialog = null;
                doTaskAction(event.id, TaskItemsDialogFragment.ScanType.NFC, event.isReport, event.autoScan);
            }
        }
    }

    /**
     * Loads the item states of the alarm's single task list, attaches each one's task item and
     * hands the list to processDataForView. An empty list is delivered when the alarm has no task
     * list ids or no embedded lists, and on any error.
     */
    public final void reloadTaskData(){
        if(!isAdded() || getActivity() == null){
            return;
        }
        LoaderManager.getInstance(TaskItemsFragment.this).restartLoader(LOADER_ID_ITEMS, null,  new LoaderManager.LoaderCallbacks<List<DbTaskItem_State>>() {
            @Override
            public Loader<List<DbTaskItem_State>> onCreateLoader(int id, Bundle args) {
                AsyncTaskLoader<List<DbTaskItem_State>> loader = new AsyncTaskLoader<List<DbTaskItem_State>>(requireActivity()) {
                    @Override
                    protected void onStartLoading() {
                        if (isStarted()) {
                            forceLoad();
                        }
                    }

                    @Override
                    public List<DbTaskItem_State> loadInBackground() {
                        try {
                            QueryBuilder<DbTaskItem_State, String> qb = mHelper.<Dao<DbTaskItem_State, String>, DbTaskItem_State>getDao(DbTaskItem_State.class).queryBuilder();
                            NetAlarmEncapsulated encapsulated = NetAlarmEncapsulated.fromJson(alarm.encapsulatedEntitiesJSON);
                            if(alarm.taskListIds.length == 0 || encapsulated == null || encapsulated.taskList == null || encapsulated.taskList.size() <= 0){
                                return new ArrayList<>();
                            }
                            // Rows match the alarm's local _id and singleTaskListID and come
                            // ordered by status and sort_key, both descending, then by name
                            // ignoring case.
                            qb.where().eq("alarm_id", alarm._id).and().eq("task_list_server_id", alarm.singleTaskListID);
                            qb.orderBy("status", false);
                            qb.orderBy("sort_key",false);
                            qb.orderByRaw("name COLLATE NOCASE");
                            List<DbTaskItem_State> stateList = qb.query();
                            Map<String, DbTaskItem> taskItems = new HashMap<>();
                            // Task items come from the embedded list whose id equals the shown
                            // listState's server id and that has items, converted with the
                            // localizable converter and keyed by item id; the search stops at the
                            // first such list.
                            if(encapsulated.taskList != null) {
                                ModelConverter converter = ModelConverter.getLocalizableInstance();
                                for (NetTaskItemsList list : encapsulated.taskList) {
                                    if (list.id.equals(listState.taskListServerId) && list.tasksCount != 0) {
                                        for (NetTaskItem item : list.items) {
                                            taskItems.put(item.id, converter.fromNetworkObject(item));
                                        }
                                        break;
                                    }
                                }
                            }
                            List<DbTaskItem_State> finalStatesList = new ArrayList<>();
                            if(!stateList.isEmpty()) {
                                for (DbTaskItem_State state : stateList) {
                                    // A state with no matching embedded item gets a null task item
                                    // and still stays in the list.
                                    state.setTaskItem(taskItems.get(state.taskItemServerId));
                                    finalStatesList.add(state);
                                }
                            }
                            return finalStatesList;
                        } catch (Throwable e) {
                            LogWrapper.e(TAG, "error", e);
                        }
                        return new ArrayList<>();
                    }
                };
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<List<DbTaskItem_State>> loader, List<DbTaskItem_State> data) {
                try {
                    // Destroyed for the same reason as in loadTaskItems before the data is shown.
                    LoaderManager.getInstance(TaskItemsFragment.this).destroyLoader(LOADER_ID_ITEMS);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                processDataForView(data);
            }

            @Override
            public void onLoaderReset(Loader<List<DbTaskItem_State>> loader) {}
        });
    }

    /**
     * Variant for external alarms: the first embedded list with a non-zero tasksCount becomes
     * alarm.singleTaskListID, its stored item states for this alarm are loaded in the same order
     * as reloadTaskData, and each state gets its matching embedded item converted without
     * localization and flagged isExternal. With no such list, or on an error, an empty list is
     * delivered. Nothing happens when the alarm has no external bundles.
     */
    public final void loadExternalTaskData() {
        if(alarm.getExternalAlarmBundles() == null){
            return;
        }
        if(!isAdded() || getActivity() == null){
            return;
        }
        LoaderManager.getInstance(TaskItemsFragment.this).restartLoader(LOADER_ID_ITEMS, null,  new LoaderManager.LoaderCallbacks<List<DbTaskItem_State>>() {
            @Override
            public Loader<List<DbTaskItem_State>> onCreateLoader(int id, Bundle args) {
                AsyncTaskLoader<List<DbTaskItem_State>> loader = new AsyncTaskLoader<List<DbTaskItem_State>>(requireActivity()) {
                    @Override
                    protected void onStartLoading() {
                        if (isStarted()) {
                            forceLoad();
                        }
                    }

                    @Override
                    public List<DbTaskItem_State> loadInBackground() {
                        try {
                            NetAlarmEncapsulated alarmEncapsulated = NetAlarmEncapsulated.fromJson(alarm.encapsulatedEntitiesJSON);
                            if (alarmEncapsulated != null && alarmEncapsulated.taskList != null) {
                                for (NetTaskItemsList list : alarmEncapsulated.taskList) {
                                    if (list.tasksCount != 0) {
                                        // Writes the shared alarm from the worker thread; the item
                                        // query below filters on this value.
                                        alarm.singleTaskListID = list.id;
                                        QueryBuilder<DbTaskList_State, String> qb1 = mHelper.<Dao<DbTaskList_State, String>, DbTaskList_State>getDao(DbTaskList_State.class).queryBuilder();
                                        qb1.where().in("task_list_server_id", alarm.singleTaskListID).and().eq("alarm_server_id", alarm.id);
                                        qb1.orderBy("sort_key", false);
                                        qb1.orderByRaw("list_name COLLATE NOCASE");

                                        QueryBuilder<DbTaskItem_State, String> qb = mHelper.<Dao<DbTaskItem_State, String>, DbTaskItem_State>getDao(DbTaskItem_State.class).queryBuilder();
                                        qb.where().eq("alarm_id", alarm._id).and().eq("task_list_server_id", alarm.singleTaskListID);
                                        qb.orderBy("status", false);
                                        qb.orderBy("sort_key", false);
                                        qb.orderByRaw("name COLLATE NOCASE");

                                        List<DbTaskItem_State> stateList = qb.query();
                                        for (DbTaskItem_State state : stateList) {
                                            for (NetTaskItem item : list.items) {
                                                // States whose server id matches no embedded item
                                                // get no task item set here.
                                                if (state.taskItemServerId.equals(item.id)) {
                                                    DbTaskItem taskItem = ModelConverter.getNotLocalizableInstance().fromNetworkObject(item);
                                                    taskItem.isExternal = true;
                                                    state.setTaskItem(taskItem);
                                                    break;
                                                }
                                            }
                                        }
                                        return stateList;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogWrapper.e(TAG, "external taskListIds", e);
                        }
                        return new ArrayList<>();
                    }
                };
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<List<DbTaskItem_State>> loader, List<DbTaskItem_State> data) {
                try {
                    LoaderManager.getInstance(TaskItemsFragment.this).destroyLoader(LOADER_ID_ITEMS);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                processDataForView(data);
            }

            @Override
            public void onLoaderReset(Loader<List<DbTaskItem_State>> loader) {}
        });
    }

    /**
     * Splits the loaded states into groups and shows them. Groups appear in the order TO_DO,
     * REMINDER, DONE, each only when non-empty, so group indexes shift with what is present. TO_DO
     * and DONE count into totalTask, every other non-null status into totalReminder; a state with
     * a null status stays in fullTaskList but is shown in no group.
     */
    public final void processDataForView(List<DbTaskItem_State> taskList) {
        List<DbTaskItem_State.ItemStatus> listDataHeader = new ArrayList<>();
        fullTaskList = new ArrayList<>();
        fullTaskList.addAll(taskList);
        List<DbTaskItem_State> todoList = new ArrayList<>();
        List<DbTaskItem_State> doneList = new ArrayList<>();
        List<DbTaskItem_State> reminderList = new ArrayList<>();
        HashMap<DbTaskItem_State.ItemStatus, List<DbTaskItem_State>> listDataChild = new HashMap<>();
        int totalTask = 0;
        int totalReminder = 0;
        for (DbTaskItem_State tl : taskList) {
            // Scan codes are collected only while the adapter is still null, that is on the first
            // call; the code lists are never cleared here, so later reloads would otherwise add
            // the same codes again.
            if(expandableListAdapter == null && tl != null && tl.getTaskItem() != null && tl.getTaskItem().scanRequired) {
                switch (tl.getTaskItem().scanType) {
                    case BARCODE:
                    case QR_CODE: {
                        hasScanTask = true;
                        resultCAMCodeList.add(tl.getTaskItem().scanID.trim());
                        break;
                    }
                    case NFC: {
                        hasNFCTask = true;
                        resultNFCCodeList.add(tl.getTaskItem().scanID.trim().toLowerCase(Locale.ENGLISH));
                        break;
                    }
                }
            }
            if(tl.status == null){
                continue;
            }
            switch (tl.status) {
                case TO_DO: {
                    todoList.add(tl);
                    totalTask ++;
                    break;
                }
                case DONE: {
                    doneList.add(tl);
                    totalTask ++;
                    break;
                }
                default: {
                    reminderList.add(tl);
                    totalReminder ++;
                    break;
                }
            }
        }

        // Posted on every call while either flag is set, not only on the first.
        if(hasNFCTask || hasScanTask){
            mEventBus.post(new Event.UpdateTaskInfo(hasNFCTask, hasScanTask));
        }

        if(!todoList.isEmpty()) {
            listDataHeader.add(DbTaskItem_State.ItemStatus.TO_DO);
            listDataChild.put(DbTaskItem_State.ItemStatus.TO_DO, todoList);
        }
        if(!reminderList.isEmpty()) {
            listDataHeader.add(DbTaskItem_State.ItemStatus.REMINDER);
            listDataChild.put(DbTaskItem_State.ItemStatus.REMINDER, reminderList);
        }
        if(!doneList.isEmpty()) {
            listDataHeader.add(DbTaskItem_State.ItemStatus.DONE);
            listDataChild.put(DbTaskItem_State.ItemStatus.DONE, doneList);
        }
        // The first call creates the adapter and resets the stored group indexes; later calls put
        // copies of the new data into the same adapter and notify it.
        if(expandableListAdapter == null) {
            expandableListAdapter = new ExpandalbleTaskListItemsListAdapter(getContext(), listDataHeader, listDataChild, totalTask, totalReminder);
            list.setAdapter(expandableListAdapter);
            doneState = 0;
            reminderState = 0;
        } else {
            expandableListAdapter.listDataHeader = new ArrayList<>(listDataHeader);
            expandableListAdapter.listDataChild = new HashMap<>(listDataChild);
            expandableListAdapter.totalTask = totalTask;
            expandableListAdapter.totalReminder = totalReminder;
            expandableListAdapter.notifyDataSetChanged();
        }
        
        // TO_DO is group 0 whenever present and is expanded only when it reappears, so a group the
        // user collapsed is not reopened on each reload.
        if(!todoList.isEmpty()) {
            if(!todoOpen) {
                todoOpen = true;
                list.expandGroup(0);
            }
        } else {
            todoOpen = false;
        }

        if(!reminderList.isEmpty()) {
            // Reminders sit at group 1 after TO_DO or group 0 without it; the group is expanded
            // again when it first appears or its index changes.
            if(!reminderOpen || reminderState != (todoList.isEmpty() ? 0 : 1)) {
                reminderOpen = true;
                reminderState = (todoList.isEmpty() ? 0 : 1);
                list.expandGroup(reminderState);
            }
        } else {
            reminderOpen = false;
        }

        if(!doneList.isEmpty()) {
            int expandState;
            // DONE is group 0 with neither TO_DO nor reminders, 2 with both, and 1 with exactly
            // one of them; for example TO_DO and DONE without reminders put DONE at 1. It is
            // expanded when it first appears or that index changes.
            if((!doneOpen || doneState != ((todoList.isEmpty() && reminderList.isEmpty()) ? 0 : (!todoList.isEmpty() && !reminderList.isEmpty()) ? 2 : 1))) {
                doneOpen = true;
                expandState = (todoList.isEmpty() && reminderList.isEmpty()) ? 0 : (!todoList.isEmpty() && !reminderList.isEmpty()) ? 2 : 1;
                doneState = expandState;
                list.expandGroup(expandState);
            }
        } else {
            doneOpen = false;
        }
    }

    /**
     * One callback instance serves every send and creates a TaskItemsSendLoader bound to this
     * fragment.
     */
    public LoaderManager.LoaderCallbacks<Boolean> sendLoaderCallback = new TaskItemsSendLoaderCallback(this);

}
