/*
 * Shows alarm telco members in a RecyclerView with a checkbox each and collects the checked ones
 * in selectedUsers. Binding sets the name, an optional called-number line, and a highlight for
 * members without a call number. It then restores the checkbox from selectedUsers before attaching
 * the listener that updates the selection. Members whose callType is 0 can't be selected: a toast
 * is shown and the box is unchecked again. filterList replaces the shown list but leaves the
 * selection untouched.
 */
package com.gardevo.eva.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.network.model.response.alarm.NetAlarmTelcoMember;

import java.util.ArrayList;
import java.util.List;

public class AlarmUserListAdapter extends RecyclerView.Adapter<AlarmUserListAdapter.UserViewHolder> {

    public Context context;
    public List userList;
    /**
     * Kept separate from userList, so selections survive filterList calls.
     */
    public List selectedUsers = new ArrayList<>();

    public AlarmUserListAdapter(List userList, Context context) {
        this.userList = userList;
        this.context = context;
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public TextView userName;
        public TextView callTypeMissing;
        public TextView details;
        public CheckBox checkBox;
        public ViewGroup layout;
        public ViewGroup bgLayout;

        public UserViewHolder(View view) {
            super(view);
            this.userName = view.findViewById(R.id.name);
            this.details = view.findViewById(R.id.details);
            this.checkBox = view.findViewById(R.id.user_checkbox);
            this.layout = view.findViewById(R.id.click_area);
            this.bgLayout = view.findViewById(R.id.bg_layout);
            this.callTypeMissing = view.findViewById(R.id.call_type_missing);
        }
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_list_item, parent, false);

        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final UserViewHolder holder, int position) {
        final NetAlarmTelcoMember member = (NetAlarmTelcoMember) userList.get(position);
        holder.userName.setText(member.getFullLastName());
        String callSetup = member.getCallNumber();
        // Reset first because holders are recycled; without it a row could keep a previous
        // member's details line.
        holder.details.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(callSetup)) {
            holder.details.setText(context.getString(R.string.called_number, callSetup));
            holder.details.setVisibility(View.VISIBLE);
        }

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the whole row goes through the checkbox, so the same selection listener
                // handles it.
                holder.checkBox.performClick();
            }
        });
        holder.callTypeMissing.setVisibility(View.GONE);
        // 0 is a fully transparent color, which clears any highlight left from a recycled row.
        holder.bgLayout.setBackgroundColor(0);

        if (!member.hasCallNumber) {
            holder.bgLayout.setBackgroundColor(context.getResources().getColor(com.radaee.viewlib.R.color.menu_bg_color));
            holder.callTypeMissing.setVisibility(View.VISIBLE);
        }

        // Detaching the listener first keeps setChecked from adding to or removing from the
        // selection while the saved state is restored.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectedUsers.contains(member));
        holder.checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                if (member.callType == 0) {
                    // No call type set: reject the selection
                    try {
                        Toast.makeText(context, context.getString(R.string.no_call_type_set), Toast.LENGTH_LONG).show();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // Unchecking calls this listener again with false, and the remove there
                    // changes nothing because the member was never added.
                    holder.checkBox.setChecked(!isChecked);
                    return;
                }

                selectedUsers.add(member);
            } else {
                selectedUsers.remove(member);
            }
        });
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    /**
     * Returns the live list, not a copy, so callers see later changes and can alter the selection.
     */
    public List getSelectedUsers() {
        return selectedUsers;
    }

    public void filterList(List filteredList) {
        // Redraws every row. The selection is kept, because rows are bound from selectedUsers.
        userList = filteredList;
        notifyDataSetChanged();
    }
}
