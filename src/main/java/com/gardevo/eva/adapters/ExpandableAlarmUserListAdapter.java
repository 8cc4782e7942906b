/*
 * Groups alarm users in an expandable list by participation state. listDataHeader gives the order
 * of the states, and listDataChild maps each state to its list of DbAlarmUser. Each group header
 * shows a colored badge and a label for the state, plus a count of its users against maxUser.
 * Children are drawn as AlarmUserListItemCell views, which use the alarm category.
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

public class ExpandableAlarmUserListAdapter extends BaseExpandableListAdapter {

    /**
     * Only used as the denominator in each group's counter.
     */
    public int maxUser;
    public Context mContext;
    public List listDataHeader;
    public HashMap listDataChild; // participation state as key, list of alarm users as value
    public DbAlarm.Category alarmCategory;

    public ExpandableAlarmUserListAdapter(Context context, List listDataHeader,
                                          HashMap listChildData, DbAlarm.Category alarmCategory, int maxUser) {
        mContext = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
        this.alarmCategory = alarmCategory;
        this.maxUser = maxUser;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Each header must be a key in listDataChild; otherwise get returns null and this line
        // throws.
        return ((List) this.listDataChild.get(this.listDataHeader.get(groupPosition)))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        AlarmUserListItemCell view;
        // Builds a new cell on every call and ignores convertView, so child rows are never
        // recycled.
        view = AlarmUserListItemCell_.build(mContext);
        DbAlarmUser alarmUser = (DbAlarmUser) getChild(groupPosition, childPosition);
        view.setData(alarmUser, alarmCategory);
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((List) this.listDataChild.get(this.listDataHeader.get(groupPosition)))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        DbAlarm.AlarmParticipationState groupTitle = (DbAlarm.AlarmParticipationState) getGroup(groupPosition);
        // The group layout is inflated only when there is no view to reuse. The lookups below then
        // refill it.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_participation_group,
                    null);
        }

        ImageView state = convertView.findViewById(R.id.state);
        TextView title = convertView.findViewById(R.id.title);
        TextView counter = convertView.findViewById(R.id.counter);

        state.setImageDrawable(ContextCompat.getDrawable(this.mContext, getStateDrawable(groupTitle)));
        title.setText(this.convertGroupState(groupTitle));
        // Example: three users in the group with maxUser 10 gives "(3/10)".
        counter.setText("(" + this.getChildrenCount(groupPosition) + "/" + this.maxUser + ")");
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they change whenever the group lists change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public final String convertGroupState(DbAlarm.AlarmParticipationState groupTitle) {
        String ret = "";

        // TRUE maps to the accepted text, FALSE to rejected, and every other state to no response.
        // A null state throws here.
        switch (groupTitle) {
            case TRUE: {
                ret = mContext.getString(R.string.alarm_accepted);
                break;
            }
            case FALSE: {
                ret = mContext.getString(R.string.alarm_rejected);
                break;
            }
            default: {
                ret = mContext.getString(R.string.alarm_no_response);
                break;
            }
        }
        return ret;
    }

    public final int getStateDrawable(DbAlarm.AlarmParticipationState groupTitle) {
        // The starting value covers every state not listed below, so only TRUE and FALSE get
        // colored badges.
        int ret = R.drawable.badge_transparent;

        switch (groupTitle) {
            case TRUE: {
                ret = R.drawable.badge_green;
                break;
            }
            case FALSE: {
                ret = R.drawable.badge_red;
                break;
            }
            case NON: {
                ret = R.drawable.badge_transparent;
                break;
            }
        }

        return ret;
    }
}
