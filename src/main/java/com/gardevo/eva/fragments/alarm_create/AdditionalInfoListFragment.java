/*
 * Wizard page that lists the info items defined for the selected alarm type and lets the user
 * enter an answer for each item in a dialog prefilled with hint answers. Answers live in
 * storedComments, keyed by item; the list adapter reads that same map. Loading from the builder
 * picks the item list out of the DTO's per-type map and reuses the adapter and answers only while
 * the alarm type is unchanged. Committing writes the answers back to the builder and, for non-RFID
 * clients, the chosen attachment file. The attachment picker's result is passed to the attachment
 * cell view.
 */
package com.gardevo.eva.fragments.alarm_create;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbInfoItem;
import com.gardevo.eva.dto.AlarmCreateDTO;
import com.gardevo.eva.fragments.AttachmentCellView;
import com.gardevo.eva.fragments.EditWithHintsDialogFragment;
import com.gardevo.eva.fragments.EditWithHintsDialogFragment_;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.StatusListCell;
import com.gardevo.eva.widgets.StatusListCell_;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdditionalInfoListFragment extends AbsAlarmCreateWizardPageBaseFragment implements IAlarmCreateWizardPage {

    public ListView list;
    public AttachmentCellView attachmentCellView;

    public InfoItemAdapter adapter;

    @Override
    public boolean canMoveForward() {
        return true;
    }

    @Override
    public boolean canMoveBackward() {
        return true;
    }

    @Override
    public String getPageTitle() {
        return getString(R.string.alarm_info);
    }

    public DbAlarmType alarmType;

    public AlarmCreateDTO alarmCreateDTO;

    public EditWithHintsDialogFragment statusDialogFragment;

    /**
     * Shared by reference with InfoItemAdapter, so a dialog callback's put becomes visible after
     * notifyDataSetChanged. A null value means the item has no answer yet.
     */
    public final Map<DbInfoItem, String> storedComments = new HashMap<>();
    public ActivityResultLauncher<Intent> attachmentPickerLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is registered in onCreate because AndroidX requires result launchers to be
        // registered early in the lifecycle, not when the picker is opened. Cancelled or failed
        // picks are ignored.
        attachmentPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        attachmentCellView.handleActivityResult(result.getData());
                    }
                });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because the list and attachment cell are bound in onViewCreated, which happens
        // before onActivityCreated.
        afterViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Only a dialog that is still showing is dismissed. dismissAllowingStateLoss avoids
            // failing if state was already saved. Any error is logged and swallowed so destruction
            // continues.
            if (statusDialogFragment != null && statusDialogFragment.isVisible()) {
                statusDialogFragment.dismissAllowingStateLoss();
                statusDialogFragment = null;
            }
        } catch (Throwable thr) {
            LogWrapper.e("LoginMain", "dismiss", thr);
        }
    }

    public void afterViews() {
        // RFID clients get no fragment or launcher on the attachment cell, so picking attachments
        // is only wired for other clients.
        if (!wizard.isRFIDClient()) {
            attachmentCellView.setFragment(this);
            attachmentCellView.setAttachmentPickerLauncher(attachmentPickerLauncher);
        }

        list.setOnItemClickListener((parent, view, position, id) -> {
            try {
                final DbInfoItem infoItem = (DbInfoItem) parent.getAdapter().getItem(position);
                // A new dialog is built on every click. The field keeps only the latest one so
                // onDestroy can dismiss it.
                statusDialogFragment = EditWithHintsDialogFragment_.builder().build();
                final List<String> answers = new ArrayList<>();
                // Hint answers are copied into a mutable list. A null or empty array yields an
                // empty list rather than an error.
                if (infoItem.hintAnswers != null && infoItem.hintAnswers.length != 0) {
                    answers.addAll(Arrays.asList(infoItem.hintAnswers));
                }
                // The dialog opens with the item's current stored answer, which is null when none
                // has been entered.
                statusDialogFragment.setData(infoItem, answers, storedComments.get(infoItem), infoItem.name, getString(R.string.alarm_info_edit),
                        true,
                        (info, status) -> {
                            // TextUtils.isEmpty covers both null and "". A cleared answer is
                            // stored as null rather than removed, so the item's key stays in the
                            // map; create() later skips it.
                            if (!TextUtils.isEmpty(status)) {
                                storedComments.put((DbInfoItem) info, status);
                            } else {
                                storedComments.put((DbInfoItem) info, null);
                            }
                            adapter.notifyDataSetChanged();
                        });
                // The dialog tag is the item's id. Any failure while building or showing the
                // dialog is logged and the click is ignored.
                statusDialogFragment.show(getChildFragmentManager(), infoItem.id);
            } catch (Throwable t) {
                LogWrapper.e("AdditionalInformation", "showDialog", t);
            }
        });
    }

    /**
     * Serves the info items in order. Each row shows the item's name and its current answer from
     * the shared comments map. Item ids are simply row positions.
     */
    public static class InfoItemAdapter extends BaseAdapter {

        public final Context context;
        public final List<DbInfoItem> items;
        public final Map<DbInfoItem, String> comments;

        public InfoItemAdapter(final Context context, final List<DbInfoItem> items, final Map<DbInfoItem, String> comments) {
            this.context = context;
            this.items = items;
            this.comments = comments;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StatusListCell cell;
            // Only a recycled StatusListCell is reused; any other view type causes a fresh cell to
            // be built.
            if (convertView instanceof StatusListCell) {
                cell = (StatusListCell) convertView;
            } else {
                cell = StatusListCell_.build(context);
            }

            final DbInfoItem info = (DbInfoItem) getItem(position);
            // An unanswered item passes null as the status text.
            cell.setData(info.name, comments.get(info));
            return cell;
        }
    }

    @Override
    public void commitPageDataToBuilder(String page, AlarmCreateBuilder builder) {
        super.commitPageDataToBuilder(page, builder);
        // A null adapter means no info items were loaded for the current type, and then the
        // builder is left untouched. Otherwise attachments are rebuilt from scratch, so at most
        // the cell's single current file ends up in the builder, and only if it exists on disk.
        if (adapter != null) {
            builder.setAdditionalInfoMap(storedComments);
            builder.clearAttachments();
            if (!wizard.isRFIDClient()) {
                if (attachmentCellView != null && attachmentCellView.getAttachmentFile() != null) {
                    builder.addAttachment(attachmentCellView.getAttachmentFile());
                }
            }
        }
    }

    @Override
    public void loadPageDataFromBuilder(String page, AlarmCreateDTO alarmCreateDTO, AlarmCreateBuilder builder) {
        super.loadPageDataFromBuilder(page, alarmCreateDTO, builder);

        // A detached fragment cannot reach its activity or resources, so loading is skipped
        // entirely.
        if (!isAdded()) return;

        this.alarmCreateDTO = alarmCreateDTO;
        boolean adapterReused = false;
        final DbAlarmType alarmType = builder.getAlarmType();
        // A type with no entry in the map gives null, which leaves the page with no adapter and an
        // empty list.
        List<DbInfoItem> infos = (List<DbInfoItem>) alarmCreateDTO.infoItemByAlarmTypeMap.get(alarmType);
        if (infos != null) {
            // The adapter, and with it the typed answers, is kept only if one exists and the alarm
            // type equals the last loaded one. Returning to this page without changing type
            // therefore keeps in-progress answers, even if the builder's map differs.
            if (adapter == null || !alarmType.equals(this.alarmType)) {
                adapter = new InfoItemAdapter(getActivity(), infos, storedComments);
            } else {
                adapterReused = true;
            }
        } else {
            adapter = null;
        }
        // The list is null while the view is destroyed; the adapter is attached once the view
        // exists again.
        if (list != null) list.setAdapter(adapter);
        if (!adapterReused) {
            // On a fresh load the answers restart from the builder's map, and each item of the
            // type not yet present gets a null entry. For example, builder {A:"x"} with items [A,
            // B] gives {A:"x", B:null}.
            storedComments.clear();

            storedComments.putAll(builder.getAdditionalInfoMap());
            if (infos != null) {
                for (DbInfoItem info : infos) {
                    if (!storedComments.containsKey(info)) {
                        storedComments.put(info, null);
                    }
                }
            }
        }
        this.alarmType = alarmType;
        // Only the first builder attachment is shown in the cell.
        if (!wizard.isRFIDClient()) {
            attachmentCellView.setAlarmType(this.alarmType);
            if (!builder.getAttachments().isEmpty()) {
                attachmentCellView.updateAttachment((File) builder.getAttachments().get(0));
            }
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public long getPageId() {
        return 3;
    }

    @Override
    public boolean isAlarmTypeView() {
        return false;
    }

    @Override
    public boolean isInfoMessageView() {
        return false;
    }

    @Override
    public boolean isSpecifyLocationView() {
        return false;
    }
}
