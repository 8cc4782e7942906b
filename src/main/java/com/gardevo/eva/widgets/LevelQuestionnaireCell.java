/*
 * A checkbox row for one alarm level, showing its name and an info icon when the level has a
 * description. setData stores the level and its context, and afterViews marks the views as ready.
 * Both then call trySetDataToUI, which writes to the views only once both have happened, so the
 * two calls may come in either order. Checking the box marks the row's position in the adapter.
 * Levels that are already in the checked list are drawn grey, and unchecking them leaves their
 * adapter position marked.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.BaseActivity;
import com.gardevo.eva.adapters.checkable.CheckableItemsAdapter;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.fragments.InfoDialogFragment;
import com.gardevo.eva.utils.LogWrapper;

import java.util.List;

public class LevelQuestionnaireCell extends RelativeLayout implements Checkable {

    public InfoDialogFragment infoDialogFragment;

    public CheckBox check;
    public ImageView openInfo;
    public TextView text;

    public DbAlarmLevel alarmLevel;
    public int position;
    public boolean initialState;
    public boolean viewsInitialized = false;
    public CheckableItemsAdapter adapter;
    /**
     * Levels that count as already checked. contains() compares entries by DbAlarmLevel equality.
     */
    public List mCheckedList;

    public LevelQuestionnaireCell(Context context) {
        super(context);

        init();
    }

    private void init() {
        this.setBackgroundResource(R.drawable.alarm_level_cell);
    }

    /**
     * The cast requires the cell's context to be a BaseActivity. Any failure, including a null
     * level, is logged rather than thrown.
     */
    public void openInfo(View ignored){
        try{

            infoDialogFragment = InfoDialogFragment.newInstance(alarmLevel.name, alarmLevel.description);
            infoDialogFragment.show(((BaseActivity)getContext()).getSupportFragmentManager(), "info_dialog");
        }catch (Throwable ex){
            LogWrapper.e("LevelQuestion", "showDialog", ex);
        }
    }

    public void text(View ignored){
        // Tapping the label acts like tapping the box. It does nothing while the box is disabled,
        // which is the case when no adapter was given.
        if (check.isEnabled()) check.performClick();
    }

    /**
     * Checking marks the position. Unchecking clears it only when the level is not in
     * mCheckedList, so pre-checked levels stay marked. Without an adapter, nothing happens.
     */
    public void check(CompoundButton buttonView, boolean isChecked) {
        if(adapter != null) {
            if (isChecked) {
                adapter.checkPosition(position);
            } else if (!mCheckedList.contains(alarmLevel)) {
                adapter.unCheckPosition(position);
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void setData(DbAlarmLevel alarmLevel, List checkedAlarmLevels, int position, boolean checked, CheckableItemsAdapter adapter) {
        this.position = position;
        this.initialState = checked;
        this.adapter = adapter;
        this.alarmLevel = alarmLevel;
        this.mCheckedList = checkedAlarmLevels;

        trySetDataToUI();
    }

    public void afterViews() {
        viewsInitialized = true;
        trySetDataToUI();
    }

    private void trySetDataToUI(){
        try {
        	if (viewsInitialized && alarmLevel != null) {
        		text.setText(alarmLevel.name);

                // If this changes the box, it fires the check listener, so check() passes the
                // initial state on to the adapter as well.
                setChecked(initialState);
                check.setEnabled(adapter != null);
        		
        		if (!TextUtils.isEmpty(alarmLevel.description)) {
        			openInfo.setVisibility(VISIBLE);
        		}
        		else {
        			// INVISIBLE rather than GONE keeps the icon's space, so the label does not
        			// shift between rows.
        			openInfo.setVisibility(View.INVISIBLE);
        		}
        		
                // Levels that are already checked get a greyed label and a grey checked drawable,
                // and the label is disabled.
                if (mCheckedList.contains(alarmLevel)) {
                    text.setEnabled(false);
                    text.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_hint));
                    check.setButtonDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_checked_grey));
                } else {
                    text.setEnabled(true);
                    text.setTextColor(ContextCompat.getColor(getContext(), R.color.sector_list_text));
                    check.setButtonDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_selector_blue_wireframe));
                }
        	}
        } catch (Throwable ex) {
            LogWrapper.e(getClass().getSimpleName(), "AfterViews", ex);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Calls made before the views are bound are ignored. The stored initialState is applied
        // later through trySetDataToUI.
        if(viewsInitialized) {
            check.setChecked(checked);
            invalidateCheckedState();
        }
    }

    @Override
    public boolean isChecked() {
        return check.isChecked();
    }

    @Override
    public void toggle() {
        check.toggle();
        invalidateCheckedState();
    }

    public final void invalidateCheckedState(){
        // Copies the checked state into the activated state, so drawables that depend on state,
        // such as the cell background, follow the checkbox.
        setActivated(isChecked());
    }
}
