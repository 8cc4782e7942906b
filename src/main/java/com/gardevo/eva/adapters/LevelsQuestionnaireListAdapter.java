/*
 * Shows DbAlarmLevel items as a multi-choice checkable list on top of CheckableItemsBaseAdapter,
 * which supplies isChecked. getView binds each LevelQuestionnaireCell with the level, the shared
 * mCheckedList, the position, its checked flag and the adapter itself.
 */
package com.gardevo.eva.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.gardevo.eva.adapters.checkable.CheckableItemsBaseAdapter;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.widgets.LevelQuestionnaireCell;
import com.gardevo.eva.widgets.LevelQuestionnaireCell_;

import java.util.List;

public class LevelsQuestionnaireListAdapter extends CheckableItemsBaseAdapter{
	
	public Fragment fragment;
	public final List alarmLevels;
	public final List mCheckedList;

	public LevelsQuestionnaireListAdapter(Fragment fragment, List alarmLevels,List mCheckedList){
		this.fragment = fragment;
		this.alarmLevels = alarmLevels;
		this.mCheckedList = mCheckedList;
		// Called in the constructor so the adapter is in multi-choice mode before any row is
		// bound.
		setMultiChoice(true);
	}
	
	public int getCount() {
		return alarmLevels.size();
	}

	public Object getItem(int position) {
		return alarmLevels.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

    public int indexOf(Object item){
        // The cast throws ClassCastException for a non-DbAlarmLevel argument, while null passes
        // through to List.indexOf.
        return indexOf((DbAlarmLevel)item);
    }
	
	public int indexOf(DbAlarmLevel item){
		return this.alarmLevels.indexOf(item);
	}


	public View getView(int position, View convertView, ViewGroup arg2) {
		final LevelQuestionnaireCell cell;
		// Reuses a recycled view only when it is already a LevelQuestionnaireCell. Otherwise it
		// builds one from the fragment's activity, which is null while the fragment is detached.
		if (convertView instanceof LevelQuestionnaireCell){
			cell = (LevelQuestionnaireCell)convertView;
		}else{
			cell = LevelQuestionnaireCell_.build(fragment.getActivity());
		}
		DbAlarmLevel item = (DbAlarmLevel)getItem(position);

		boolean isChecked = isChecked(position);

		cell.setData(item,mCheckedList, position, isChecked,this);

		return cell;
	}

}
