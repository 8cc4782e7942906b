/*
 * Dialog that shows alarm levels in a LevelsQuestionnaireListAdapter and returns the levels the
 * user checked. setCheckedItems and setData provide the preselected and available levels.
 * afterViews marks the views ready, sets up the header and builds the adapter, and a later setData
 * call rebuilds it. The done button passes the adapter's checked levels to the completion listener
 * when more are checked than were preselected; otherwise it closes the dialog.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.LevelsQuestionnaireListAdapter;
import com.gardevo.eva.database.model.DbAlarmLevel;

import java.util.ArrayList;
import java.util.List;

public class ChangeAlarmLevelsDialogFragment extends DialogFragment {

    public interface IOnCompletionListener {
        void onApplyDialogResults(List<DbAlarmLevel> q);
    }

    public IOnCompletionListener dialogListener;
    public TextView title;
    public ImageButton btnDone;
    public ListView list;

    //state
    public List levels;
    public List checkedItems;
    /**
     * Set once views are bound; tryToSetDataToUI creates an adapter only after this, because the
     * list view is not available earlier.
     */
    public boolean afterViews;

    public LevelsQuestionnaireListAdapter adapter;
    public int screenHeight;
    public int screenWidth;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Stores 95% of the screen width and 90% of its height, e.g. 1080x1920 pixels gives
        // 1026x1728.
        final DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        double margin = 0.95;
        screenWidth = (int) (displayMetrics.widthPixels * margin);
        screenHeight = (int) (displayMetrics.heightPixels * 0.9);

        return dlg;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void buttonBarClose(View view) {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    public void setData(List levels) {
        this.levels = levels;
        if (isAdded()) {
            tryToSetDataToUI();
        }
    }

    private void tryToSetDataToUI() {
        // Before afterViews only an existing adapter is refreshed; after it the adapter is
        // replaced, or removed when levels is null, and then rechecked with checkedItems.
        if (afterViews) {
            if (levels != null) {
                adapter = new LevelsQuestionnaireListAdapter(this, levels, checkedItems);
            } else {
                adapter = null;
            }
            list.setAdapter(adapter);
        }
        if (adapter != null) {
            adapter.checkItems(checkedItems);
            adapter.notifyDataSetChanged();
        }
    }

    public void afterViews() {
        afterViews = true;
        if (isAdded()) {
            setupUIListeners();
            tryToSetDataToUI();
        }
    }

    private void setupUIListeners() {
        title.setText(getString(R.string.alarm_level));
        btnDone.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.check));
        btnDone.setVisibility(View.VISIBLE);
    }

    public void setOnCompletionListener(IOnCompletionListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    //This is the check-button on the top right of the page. The click on it is listened here
    public void btnDone(View view) {
        // Compares counts only: with 2 preselected levels, checking a third reports all three
        // checked levels, while 2 or fewer just closes. Both the adapter and checkedItems must be
        // set before this runs.
        if (dialogListener != null && adapter.getCheckedItemsCount() > checkedItems.size()) {
            dialogListener.onApplyDialogResults(adapter.getCheckedItems());
        } else {
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }
    }

    public void setCheckedItems(List checkedItems) {
        // A null list becomes an empty one, so btnDone and the adapter can read its size without a
        // null check.
        if (checkedItems == null) {
            this.checkedItems = new ArrayList();
        } else {
            this.checkedItems = checkedItems;
        }
    }
}
