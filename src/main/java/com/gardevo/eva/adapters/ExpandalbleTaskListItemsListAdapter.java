/*
 * Feeds an expandable list with task items grouped by DbTaskItem_State.ItemStatus. Each status key
 * in listDataHeader maps, through listDataChild, to a list of DbTaskItem_State shown as
 * TaskListItemCell rows. Group headers pick the badge and title by status. The counter differs by
 * group: the REMINDER group counts read items against totalReminder, and every other group counts
 * all its children against totalTask.
 */
package com.gardevo.eva.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.tasks.DbTaskItem_State;
import com.gardevo.eva.widgets.TaskListItemCell;
import com.gardevo.eva.widgets.TaskListItemCell_;

import java.util.HashMap;
import java.util.List;

public class ExpandalbleTaskListItemsListAdapter extends BaseExpandableListAdapter {

	public final Context context;
	public List listDataHeader;
	public HashMap listDataChild;
	/**
	 * Denominator of every non-REMINDER group counter.
	 */
	public int totalTask;
	/**
	 * Denominator of the REMINDER group counter only.
	 */
	public int totalReminder;


	public ExpandalbleTaskListItemsListAdapter(Context ctx,List listDataHeader, HashMap listChildData, 
			int totalTask, int totalReminder) {
		this.context = ctx;
		this.listDataHeader = listDataHeader;
		this.listDataChild = listChildData;
		this.totalTask = totalTask;
		this.totalReminder = totalReminder;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Throws NullPointerException if the group's status has no list in listDataChild.
		return ((List) this.listDataChild.get(this.listDataHeader.get(groupPosition))).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		TaskListItemCell cell = TaskListItemCell_.build(context);
		cell.setData((DbTaskItem_State) getChild(groupPosition, childPosition));

		return cell;

	}
	
	
	/**
	 * Counts children whose read flag is READ. If anything fails, the failure is caught and the
	 * count so far is returned. A missing list makes the loop throw at once, which yields 0.
	 */
	public final int getReadRemindersCount(int groupPosition){
		int numbers = 0;
		try {
			List<DbTaskItem_State> reminders = (List<DbTaskItem_State>)listDataChild.get(listDataHeader.get(groupPosition));
			for (DbTaskItem_State state : reminders) {
				// Enum identity comparison, e.g. 4 reminders with 2 READ returns 2.
				if (state.read == DbTaskItem_State.ItemRead.READ){
					numbers++;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return numbers;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Counts every child regardless of its read flag; only the REMINDER counter uses the
		// read-only count instead.
		return ((List) listDataChild.get(listDataHeader.get(groupPosition))).size();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean hasStableIds() {
		return false;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return listDataHeader.size();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		// Header elements must be ItemStatus values, or this cast throws ClassCastException.
		final DbTaskItem_State.ItemStatus state =
				(DbTaskItem_State.ItemStatus) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.expandable_participation_group, null);
		}

		final ImageView imageViewState = (ImageView) convertView.findViewById(R.id.state);
		final TextView textViewTitle = (TextView) convertView.findViewById(R.id.title);
		final TextView textViewCounter = (TextView) convertView.findViewById(R.id.counter);

		
		imageViewState.setImageDrawable(ContextCompat.getDrawable(context, getStateDrawable(state)));
		textViewTitle.setText(convertGroupState(state));
		
		// For example, a REMINDER group with 5 items, 2 of them read, and totalReminder 5 shows
		// "(2/5)", while a DONE group with 3 items and totalTask 8 shows "(3/8)".
		if (state ==DbTaskItem_State.ItemStatus.REMINDER  ){
			textViewCounter.setText("("+getReadRemindersCount(groupPosition)+"/" + totalReminder + ")");
		}else{
			textViewCounter.setText("("+getChildrenCount(groupPosition)+"/" + totalTask + ")");
		}

		return convertView;

	}

	public final int getStateDrawable(DbTaskItem_State.ItemStatus taskState){
		int resource;
		// DONE is green, TO_DO is red, and any other status, including REMINDER, gets the
		// transparent badge.
		switch (taskState) {
		case DONE:
			resource = R.drawable.badge_green;
			break;
		case TO_DO:
			resource = R.drawable.badge_red;
			break;
		default:
			resource = R.drawable.badge_transparent;
			break;
		}
		return resource;
	}

	public final String convertGroupState(DbTaskItem_State.ItemStatus taskState){
		String data;
		// TO_DO takes R.string.alarm_tab_tasks as its title; any status that is neither DONE nor
		// TO_DO takes the reminders label.
		switch (taskState) {
		case DONE:
			data = context.getString(R.string.alarm_task_list_task_done);
			break;
		case TO_DO:
			data = context.getString(R.string.alarm_tab_tasks);
			break;
		default:
			data = context.getString(R.string.alarm_task_list_reminders);
		}
		return data;
	}

}
