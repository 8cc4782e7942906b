/*
 * A wizard page for choosing an alarm type from a grid, with a long press that opens a dialog to
 * raise a quick alarm at once. loadPageDataFromBuilder builds the grid adapter from the
 * AlarmCreateDTO's type list, marks the builder's current type as checked, and pushes every later
 * check straight into the wizard's builder. A tap checks a type. A long press on a suitable type
 * opens a dialog collecting a message or an attachment plus answers to the type's info items, and
 * its yes button hands everything to wizard.doCreateQuickAlarm. commitPageDataToBuilder writes the
 * checked types and the intensity back, and canMoveForward blocks navigation until some type is
 * checked. typeGrid must be bound before onActivityCreated, and loadPageDataFromBuilder must run
 * before canMoveForward.
 */
package com.gardevo.eva.fragments.alarm_create;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.AlarmTypeAdapter;
import com.gardevo.eva.adapters.OnAdapterItemCheckedListener;
import com.gardevo.eva.adapters.checkable.CheckableItemsAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbInfoItem;
import com.gardevo.eva.dto.AlarmCreateDTO;
import com.gardevo.eva.fragments.AttachmentCellView;
import com.gardevo.eva.fragments.EditWithHintsDialogFragment;
import com.gardevo.eva.fragments.EditWithHintsDialogFragment_;
import com.gardevo.eva.ui.EditTextAbel;
import com.gardevo.eva.utils.AlarmUtils;
import com.gardevo.eva.utils.ConversionUtils;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeAndIntensityFragment extends AbsAlarmCreateWizardPageBaseFragment implements IAlarmCreateWizardPage {

    /**
     * Read from the builder in loadPageDataFromBuilder and written back unchanged in
     * commitPageDataToBuilder.
     */
    public int alarmIntensity;
    public GridView typeGrid;
    public AlarmTypeAdapter adapter;
    public DbAlarmType alarmType;
    public AlarmCreateDTO alarmCreateDTO;
    public AlertDialog mAlertDialog;
    /**
     * The quick-alarm dialog currently open; the yes and abort buttons set it to null, and
     * onDestroy dismisses it if it is still showing.
     */
    public Dialog dialogQuickAlarm;
    /**
     * Attachment view of the most recently built quick-alarm dialog; picker results are forwarded
     * to it.
     */
    public AttachmentCellView attachmentCellView;
    public EditWithHintsDialogFragment statusDialogFragment;
    public ActivityResultLauncher attachmentPickerLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity-result launchers have to be registered before the fragment is started, which is
        // why this happens in onCreate; only a RESULT_OK result reaches the attachment cell, so a
        // cancelled pick leaves the attachment as it was.
        attachmentPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    attachmentCellView.handleActivityResult(result.getData());
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The grid keeps no selection of its own; checked state lives only in the adapter, set
        // through checkPosition.
        typeGrid.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        typeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.checkPosition(position);
                adapter.notifyDataSetChanged();
            }
        });
        typeGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // In the RFID-client and announcement flows a long press does nothing, and
                // returning false lets the plain click still happen.
                if (wizard.isRFIDClient() || wizard.isAnnouncements()) {
                    return false;
                }
                Object item = adapter.getItem(position);
                // The type is checked before any of the early returns below, so it stays checked
                // even when no dialog follows.
                adapter.checkPosition(position);
                adapter.notifyDataSetChanged();

                if (!(item instanceof DbAlarmType) || getActivity() == null || getActivity().isFinishing()) {
                    return false;
                }

                DbAlarmType ty = (DbAlarmType) item;
                List<?> alarmLevels = (List<?>) alarmCreateDTO.alarmLevelByTypeMap.get(ty);
                // True only for INFO-category types whose list in alarmLevelByTypeMap is
                // non-empty; an INFO type with two levels, for example, gets no quick dialog.
                boolean hasAlarmLevels = ty.category == DbAlarmType.Category.INFO && alarmLevels != null && !alarmLevels.isEmpty();
                if (DbAlarmType.isSos(ty.id)) {
                    // Location listening starts for SOS before the dialog is built; the abort
                    // button stops it again.
                    EVApplication.mInstance.startLocationListening();
                }
                // Evacuation types and INFO types with levels never get a quick dialog; only the
                // check made above remains.
                if (DbAlarmType.isEvacuation(ty.id) || hasAlarmLevels) {
                    return false;
                }
                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null && v.hasVibrator()){
                    // Pattern {0, 200, 0} means no delay, then 200 ms of vibration; repeat index
                    // -1 plays it once.
                    long[] pattern = { 0, 200, 0 };
                    try {
                        v.vibrate(pattern, -1);
                    }catch(Throwable t){
                        LogWrapper.e("TypeAndIntensityFragment", "vibrate", t);
                    }
                }

                try {

                    final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_quick_alarm_create, null);
                    dialogQuickAlarm = new MyDialog(getContext(), R.style.Dialog_No_Border);
                    dialogQuickAlarm.setContentView(dialogContent);
                    // Back and outside taps cannot close the dialog; it closes only through the
                    // yes or abort buttons.
                    dialogQuickAlarm.setCancelable(false);

                    final EditTextAbel message = dialogQuickAlarm.findViewById(R.id.message);

                    // Answers keyed by info item; the editor callback fills this map and the yes
                    // button passes it to doCreateQuickAlarm.
                    final Map<DbInfoItem, String> infoItemsAnswerMap = new HashMap<>();
                    final AdditionalInfoListFragment.InfoItemAdapter infoAdapter;
                    attachmentCellView = dialogQuickAlarm.findViewById(R.id.attachmentCellView);

                    ListView list = dialogQuickAlarm.findViewById(R.id.list);
                    // Non-info types get the attachment cell and the info-item list, while info
                    // alarms hide the attachment and use the free-text message instead.
                    if (!ty.isInfoAlarm()) {
                        attachmentCellView.setAttachmentPickerLauncher(attachmentPickerLauncher);
                        attachmentCellView.setFragment(TypeAndIntensityFragment.this);
                        attachmentCellView.setAlarmType(ty);
                        attachmentCellView.updateAttachment(null);

                        List<DbInfoItem> itemsList = (List<DbInfoItem>) alarmCreateDTO.infoItemByAlarmTypeMap.get(ty);
                        if(itemsList != null) {
                            infoAdapter = new AdditionalInfoListFragment.InfoItemAdapter(getActivity(), itemsList, infoItemsAnswerMap);
                            // With more than three items the list is fixed at 215 dp (converted to
                            // pixels) and scrolls inside the dialog; five items therefore still
                            // take 215 dp, while three or fewer wrap their content.
                            if (itemsList.size() > 3) {
                                list.getLayoutParams().height = (int) ConversionUtils.convertDpToPixel(215, list.getContext());
                            } else {
                                list.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            }
                            // An empty item list takes no space in the dialog.
                            list.setVisibility(itemsList.isEmpty() ? View.GONE : View.VISIBLE);
                        }else{
                            infoAdapter = null;
                        }

                        if(list != null) {
                            list.setAdapter(infoAdapter);
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    showDialog(parent, position);
                                }

                                private void showDialog(AdapterView<?> parent, int position) {
                                    try {
                                        // Reads the tapped item from the list's adapter; a click
                                        // implies at least one item, so infoAdapter used in the
                                        // callback below is non-null.
                                        final DbInfoItem itemInfoItem = (DbInfoItem) parent.getAdapter().getItem(position);

                                        // A new editor is built for each tap and replaces the
                                        // field, which onDestroy uses to dismiss it.
                                        statusDialogFragment = EditWithHintsDialogFragment_.builder().build();

                                        final List<String> expectedAnswers = new ArrayList<>();
                                        // Hint answers become suggestions; a null or empty array
                                        // yields an empty list.
                                        if (itemInfoItem.hintAnswers != null && itemInfoItem.hintAnswers.length != 0) {
                                            expectedAnswers.addAll(Arrays.asList(itemInfoItem.hintAnswers));
                                        }

                                        // The earlier answer for this item, or null, prefills the
                                        // editor.
                                        final String answer = infoItemsAnswerMap.get(itemInfoItem);

                                        statusDialogFragment.setData(itemInfoItem,
                                                expectedAnswers,
                                                answer,
                                                itemInfoItem.name,
                                                getString(R.string.alarm_info_edit),
                                                true,
                                                (infoItem, result) -> {
                                                    // A non-empty result is stored and an empty one
                                                    // deletes the answer, then the list is redrawn to
                                                    // show the change.
                                                    if (!TextUtils.isEmpty(result)) {
                                                        infoItemsAnswerMap.put((DbInfoItem) infoItem, result);
                                                    } else {
                                                        infoItemsAnswerMap.remove((DbInfoItem) infoItem);
                                                    }
                                                    infoAdapter.notifyDataSetChanged();
                                                });
                                        // The item id serves as the fragment tag.
                                        statusDialogFragment.show(getChildFragmentManager(), itemInfoItem.id);
                                    } catch (Throwable t) {
                                        LogWrapper.e("AdditionalInformation", "showDialog", t);
                                    }
                                }
                            });
                        }

                        if(infoAdapter != null){
                            infoAdapter.notifyDataSetChanged();
                        }
                    } else {
                        attachmentCellView.setVisibility(View.GONE);
                    }

                    final TextView title = dialogQuickAlarm.findViewById(R.id.title);

                    String newText = getString(R.string.create_quick_alarm, ty.name);
                    // The title is rendered as HTML built from a string resource that contains the
                    // type name.
                    title.setText(EVAUtils.fromHtml(newText));

                    if (ty.isInfoAlarm()) {
                        // Info alarms take a message of at most 2500 characters, which the hint
                        // also states, and the soft keyboard is forced open.
                        message.setHint(getString(R.string.alarm_create_message_hint, 2500));
                        message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2500)});
                        message.setVisibility(View.VISIBLE);
                        message.setFocusable(true);
                        if(inputManager != null){
                            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    } else {
                        // For other types the message is hidden and unfocused and the keyboard is
                        // closed; msg is then empty.
                        message.setVisibility(View.GONE);
                        message.clearFocus();
                        title.setFocusable(true);
                        if(inputManager != null){
                            inputManager.hideSoftInputFromWindow(message.getWindowToken(), 0);
                        }
                    }

                    Drawable topIcon = AlarmUtils.getBlueAlarmIcon(getContext(), ty.icon);
                    int newSize = (int) ConversionUtils.convertDpToPixel(50f, title.getContext());
                    // setCompoundDrawables uses the drawable's bounds, so the icon is sized to 50
                    // dp square first and then placed at the right of the title.
                    topIcon.setBounds(0, 0, newSize, newSize);
                    title.setCompoundDrawables(null, null, topIcon, null);


                    final TextView yes = dialogQuickAlarm.findViewById(R.id.yes);
                    yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String msg = message.getText().toString();
                            // INFO-category alarms need a message: with an empty one a toast is
                            // shown and the dialog stays open.
                            if(ty.category == DbAlarmType.Category.INFO && TextUtils.isEmpty(msg)){
                                Toast.makeText(getContext(), getString(R.string.alarm_message_empty), Toast.LENGTH_LONG).show();
                                return;
                            }
                            if(inputManager != null){
                                inputManager.hideSoftInputFromWindow(message.getWindowToken(), 0);
                            }
                            if(dialogQuickAlarm != null) {
                                dialogQuickAlarm.dismiss();
                            }

                            // The keyboard is hidden and the dialog dismissed before the wizard
                            // creates the alarm from the type, message, chosen attachment file and
                            // collected answers.
                            wizard.doCreateQuickAlarm(ty,
                                    message.getText().toString(),
                                    attachmentCellView.getAttachmentFile(),
                                    infoItemsAnswerMap);
                            dialogQuickAlarm = null;
                        }
                    });

                    TextView abort = dialogQuickAlarm.findViewById(R.id.abort);
                    abort.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Listening is stopped on abort for every type, not only the SOS types
                            // that started it.
                            EVApplication.mInstance.stopLocationListening();
                            if(inputManager != null){
                                inputManager.hideSoftInputFromWindow(message.getWindowToken(), 0);
                            }
                            if(dialogQuickAlarm != null) {
                                dialogQuickAlarm.dismiss();
                            }
                            dialogQuickAlarm = null;
                        }
                    });

                    dialogQuickAlarm.show();
                } catch (Throwable t) {
                    LogWrapper.e("TypeAndIntensity", "showDialog", t);
                }
                // The long press is never reported as consumed.
                return false;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void commitPageDataToBuilder(String pageKey, AlarmCreateBuilder builder) {
        // The superclass commits first; each checked type is then appended, and if no adapter was
        // ever built only the intensity is written.
        super.commitPageDataToBuilder(pageKey, builder);
        // copy alarm type and alarm level (=intensity) from adapter to builder
        if(adapter != null){
            List<DbAlarmType> checked = adapter.getCheckedItems();
            for(DbAlarmType type : checked) {
                builder.appendType(type, true);
            }
        }
        builder.appendIntensity(alarmIntensity);
    }

    @Override
    public void loadPageDataFromBuilder(String pageKey, AlarmCreateDTO alarmCreateDTO, AlarmCreateBuilder builder) {
        super.loadPageDataFromBuilder(pageKey, alarmCreateDTO, builder);
        this.alarmCreateDTO = alarmCreateDTO;
        // A fresh adapter is built on every load, and the builder's current type, if any, starts
        // checked.
        adapter = new AlarmTypeAdapter(getActivity(), this.alarmCreateDTO.alarmTypesList);
        final DbAlarmType type = builder.getAlarmType();
        if(type != null){
            adapter.checkItem(type);
        }
        // The grid may not be bound yet; onActivityCreated does not set the adapter itself.
        if(typeGrid != null) {
            typeGrid.setAdapter(adapter);
        }
        adapter.setOnAdapterItemCheckedListener(new OnAdapterItemCheckedListener() {
            public boolean onAdapterItemChecked(CheckableItemsAdapter adapter, Object item, int position, boolean isChecked, boolean fromUserInteraction) {
                // Each check is pushed straight into the wizard's builder, not only at commit
                // time.
                wizard.getAlarmCreateBuilder().appendType((DbAlarmType) item, true);
                return true;
            }

            public boolean onSecondaryAreaClicked(int adapterPosition, CheckableItemsAdapter adapter, Object item, int secondaryIndex, boolean checked) {
                return false;
            }
        });
        alarmType = builder.getAlarmType();
        alarmIntensity = builder.getIntensity();
        adapter.checkItem(alarmType);
        adapter.notifyDataSetChanged();
        // With exactly one type the page acts on its own once the grid has laid out its first
        // child: a quick alarm simulates the long press that opens the dialog, and any other flow
        // skips forward.
        if(alarmCreateDTO.alarmTypesList.size() == 1 && typeGrid != null){
            // only one type to choose: open the quick alarm dialog or skip this page
            typeGrid.post(new Runnable() {
                @Override
                public void run() {
                    // Posting waits for layout, and the child count check covers a grid that still
                    // has no children.
                    if(typeGrid.getChildCount()>0) {
                        View v = typeGrid.getChildAt(0);
                        if(wizard.isQuickAlarm()) {
                            v.performLongClick();
                        }else {
                            wizard.moveForward();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each dismissal has its own try, so a failure in one does not keep the others from
        // running.
        try {
            if(mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } catch (Throwable t) {
            LogWrapper.e("TypeAndIntensity", "dismiss", t);
        }

        try {
            if(dialogQuickAlarm != null && dialogQuickAlarm.isShowing()) {
                dialogQuickAlarm.dismiss();
            }
        } catch (Throwable t) {
            LogWrapper.e("dialogQuickAlarm", "dismiss", t);
        }
        try {
            if(statusDialogFragment != null && statusDialogFragment.isVisible()) {
                statusDialogFragment.dismissAllowingStateLoss();
                statusDialogFragment = null;
            }
        } catch (Throwable t) {
            LogWrapper.e("LoginMain", "dismiss", t);
        }
    }

    @Override
    public boolean canMoveForward() {
        // Needs loadPageDataFromBuilder to have created the adapter; with nothing checked the
        // wizard is given a warning text to show and navigation is refused.
        List<DbAlarmType> checked = adapter.getCheckedItems();
        boolean canMove = !checked.isEmpty();
        if(!canMove){
            // tell the wizard to show an error message for the user
            wizard.reportNavigationMessage(getActivity().getString(R.string.alarm_create_select_type_warning));
        }
        return canMove;
    }


    @Override
    public String getPageTitle() {
        return getString(R.string.alarm_type_title);
    }

    @Override
    public boolean canMoveBackward() {
        return true;
    }

    @Override
    public boolean isAlarmTypeView() {
        return true;
    }

    @Override
    public boolean isSpecifyLocationView() {
        return false;
    }

    @Override
    public boolean isInfoMessageView() {
        return false;
    }

    @Override
    public long getPageId() {
        return 0;
    }


}
