/*
 * Feeds an expandable list with conference members grouped by
 * NetAlarmTelcoMember.TelcoMemberState. listDataHeader gives the state keys in order, and
 * listDataChild maps each state to its list of NetAlarmTelcoMember. ONLINE groups get a green
 * badge and the participant title, and every other state gets red and absent. Child rows are
 * TelcoMemberListItemCell instances, each given the context and alarmId. getChildrenCount
 * tolerates a null map or missing key, but getChild does not, so it must only be asked for
 * positions below that count.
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
import com.gardevo.eva.network.model.response.alarm.NetAlarmTelcoMember;
import com.gardevo.eva.widgets.TelcoMemberListItemCell;
import com.gardevo.eva.widgets.TelcoMemberListItemCell_;

import java.util.HashMap;
import java.util.List;

public class ExpandableTelcoMemberListAdapter extends BaseExpandableListAdapter {

    public Context mContext;
    /**
     * Elements must be TelcoMemberState values; both getChildrenCount and getGroupView cast them.
     */
    public List listDataHeader;
    public HashMap listDataChild;
    public int maxUser;
    /**
     * Passed unchanged to every member cell; this adapter itself does nothing else with it.
     */
    public int alarmId;

    public ExpandableTelcoMemberListAdapter(Context context, List listDataHeader, HashMap listChildData, int maxUser, int alarmId) {
        this.mContext = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
        this.maxUser = maxUser;
        this.alarmId = alarmId;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Has no null guard: a state with no list here throws NullPointerException, unlike
        // getChildrenCount.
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

        TelcoMemberListItemCell cell = TelcoMemberListItemCell_.build(mContext);
        // A fresh cell per bind; convertView is ignored, so each row receives the context and
        // alarmId anew.
        cell.setData((NetAlarmTelcoMember) getChild(groupPosition, childPosition), mContext,alarmId);
        return cell;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        NetAlarmTelcoMember.TelcoMemberState memberState = (NetAlarmTelcoMember.TelcoMemberState) listDataHeader.get(
                groupPosition);

		// Returns 0 for a null map or a state with no list, so an empty state still renders its
		// header, e.g. "(0/5)" with maxUser 5.
		if (listDataChild == null || listDataChild.get(memberState)==null){
			return 0;
		}
        return ((List) listDataChild.get(memberState)).size();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public boolean hasStableIds() {
        // Reported as true even though getGroupId and getChildId return positions.
        return true;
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

        final NetAlarmTelcoMember.TelcoMemberState memberState =
                (NetAlarmTelcoMember.TelcoMemberState) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Same group layout as the alarm-user adapter, so it must contain the state, title and
            // counter ids looked up below.
            convertView = infalInflater.inflate(R.layout.expandable_participation_group, null);
        }

        final ImageView imageViewState = (ImageView) convertView.findViewById(R.id.state);
        final TextView textViewTitle = (TextView) convertView.findViewById(R.id.title);
        final TextView textViewCounter = (TextView) convertView.findViewById(R.id.counter);

        imageViewState.setImageDrawable(ContextCompat.getDrawable(mContext, getStateDrawable(memberState)));
        textViewTitle.setText(convertGroupState(memberState));
        // Counter uses the null-tolerant count, e.g. 2 online members with maxUser 6 gives
        // "(2/6)".
        textViewCounter.setText("(" + getChildrenCount(groupPosition) + "/" + maxUser + ")");

        return convertView;

    }

    public final int getStateDrawable(NetAlarmTelcoMember.TelcoMemberState memberState) {
        int resource;
        // Only ONLINE is green; every other state falls to red.
        switch (memberState) {
            case ONLINE:
                resource = R.drawable.badge_green;
                break;
            default:
            resource = R.drawable.badge_red;

            break;
        }
        return resource;
    }

    public final String convertGroupState(NetAlarmTelcoMember.TelcoMemberState memberState) {
        String data;
        // Only ONLINE reads as participant; every other state shows the absent string.
        switch (memberState) {
            case ONLINE:
                data = mContext.getString(R.string.participant);
                break;
            default:
                data = mContext.getString(R.string.absent);
        }
        return data;
    }

}
