/*
 * Feeds an expandable list with alarm users grouped by participation state. listDataHeader holds
 * the group keys in display order, and listDataChild maps each key to the list of DbAlarmUser rows
 * shown under it. Each group header shows a badge, a title from convertGroupState and a
 * "(count/maxUser)" counter. Each child row is an AlarmUserListItemCell bound with the alarm
 * category. Every header key must have a list in listDataChild, because getChild and
 * getChildrenCount dereference that list with no null check.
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
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmUser;
import com.gardevo.eva.widgets.AlarmUserListItemCell;
import com.gardevo.eva.widgets.AlarmUserListItemCell_;

import java.util.HashMap;
import java.util.List;

public class ExpandableInfoAlarmUserListAdapter extends BaseExpandableListAdapter {

    public Context mContext;
    /**
     * Group keys in display order; getGroupView casts each element to
     * DbAlarm.AlarmParticipationState, so any other type throws ClassCastException.
     */
    public List listDataHeader;
    /**
     * Maps each header key to a List of DbAlarmUser; lookup goes through the key object itself, so
     * key equality decides which list a group gets.
     */
    public HashMap listDataChild;
    public DbAlarm.Category alarmCategory;
    /**
     * Denominator of every group counter: 3 users in a group with maxUser 10 shows "(3/10)".
     */
    public long maxUser;

    public ExpandableInfoAlarmUserListAdapter(Context context, List listDataHeader, HashMap listChildData, DbAlarm.Category alarmCategory, long maxUser) {
        this.mContext = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
        this.alarmCategory = alarmCategory;
        this.maxUser = maxUser;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves the group key first, then indexes that key's list; a header with no entry in
        // listDataChild throws NullPointerException here.
        return ((List) this.listDataChild.get(this.listDataHeader.get(groupPosition))).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // IDs are plain positions, so a user's ID changes whenever rows shift; hasStableIds
        // reports false to match.
        return childPosition;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // convertView is not reused; a new cell is built for each child bind.
        AlarmUserListItemCell cell = AlarmUserListItemCell_.build(mContext);
        cell.setData((DbAlarmUser) getChild(groupPosition, childPosition), alarmCategory);

        return cell;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same lookup as getChild, so the same missing-key rule applies; this count also
        // fills the group counter.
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

        final DbAlarm.AlarmParticipationState alarmParticipationState =
                (DbAlarm.AlarmParticipationState) getGroup(groupPosition);


        // Inflates only when no recycled header is passed in; a recycled one is simply rebound by
        // the lines below.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_participation_group, null);
        }

        final ImageView imageViewState = (ImageView) convertView.findViewById(R.id.state);
        final TextView textViewTitle = (TextView) convertView.findViewById(R.id.title);
        final TextView textViewCounter = (TextView) convertView.findViewById(R.id.counter);

        imageViewState.setImageDrawable(ContextCompat.getDrawable(mContext, getStateDrawable(alarmParticipationState)));
        textViewTitle.setText(convertGroupState(alarmParticipationState));
        // For example, 4 users under a group with maxUser 12 gives "(4/12)".
        textViewCounter.setText("(" + getChildrenCount(groupPosition) + "/" + maxUser + ")");

        return convertView;

    }

    public final String convertGroupState(DbAlarm.AlarmParticipationState alarmParticipationState) {

        String data;
        // Only TRUE maps to the read string; every other state takes the default branch, and a
        // null state throws NullPointerException at the switch.
        switch (alarmParticipationState) {
            case TRUE:
                data = mContext.getString(R.string.alarm_read);
                break;
            default:
                data = mContext.getString(R.string.alarn_not_read);
                break;
        }
        return data;
    }

    // Every participation state uses the same transparent badge.
    public final int getStateDrawable(DbAlarm.AlarmParticipationState userState) {
        int resource;
        switch (userState) {
            case TRUE:
            default:
                resource = R.drawable.badge_transparent;
                break;

        }
        return resource;
    }

}
