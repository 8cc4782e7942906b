/*
 * Shows one telco member row with a formatted name and the called number; offline members also get
 * either a missing-call-type hint or a call button. Two inputs must both arrive: setData supplies
 * the member and loads the DbAlarm by id, and initViews marks that the layout views are bound.
 * Each one calls trySetData, which renders only once both have happened, so they may come in
 * either order. The call button posts Event.CallTelcoMember on the application event bus.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.network.model.response.alarm.NetAlarmTelcoMember;

import java.util.ArrayList;
import java.util.List;

public class TelcoMemberListItemCell extends RelativeLayout {

    public TextView name;

    public TextView details;

    public TextView callTypeMissing;

    public ImageView callMember;

    public ViewGroup bgLayout;

    public NetAlarmTelcoMember member;

    public DbAlarm alarm;

    /**
     * Set by initViews; trySetData checks it because the view fields are null until then.
     */
    public boolean initViews = false;

    public Context context;

    public TelcoMemberListItemCell(Context context) {
        super(context);
    }

    public void setData(NetAlarmTelcoMember member, Context context, int alarmId) {
        this.member = member;
        this.context = context;

        try {
            // On an error alarm keeps its earlier value, and with no matching row it becomes null;
            // either way an offline member with a number may get no call button.
            alarm = EVApplication.mInstance.getDatabaseHelper().getDao(DbAlarm.class).queryBuilder().where().eq("_id", alarmId).queryForFirst();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        trySetData();
    }

    public void initViews() {
        initViews = true;
        trySetData();
    }

    public final void trySetData() {
        if (initViews && member != null) {
            // Builds the title, then the last name after a space, then ", " and the first name:
            // title T, last L and first F give "T L, F", and a first name alone gives ", F".
            String userName = "";
            if (!TextUtils.isEmpty(member.title)) {
                userName += member.title;
            }
            if (!TextUtils.isEmpty(member.lastName)) {
                if (userName.isEmpty()) {
                    userName += member.lastName;
                } else {
                    userName += " " + member.lastName;
                }
            }
            if (!TextUtils.isEmpty(member.firstName)) {
                userName += ", " + member.firstName;
            }
            name.setText(userName);
            // Clears any compound drawables on the name view.
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            String calledNumber = member.getCallNumber();
            if (!TextUtils.isEmpty(calledNumber)) {
                details.setText(context.getString(R.string.called_number, calledNumber));

                details.setVisibility(View.VISIBLE);
            } else {
                details.setVisibility(View.GONE);
            }

            // Reads the number again at click time, so the click uses the member held at that
            // moment.
            callMember.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        List<String> phones = new ArrayList<>();
                        String toCall = member.getCallNumber();
                        if (toCall != null && !toCall.isEmpty()) {
                            phones.add(toCall);
                            EVApplication.mInstance.getEventBus().post(new Event.CallTelcoMember(phones, member.getFullLastName()));
                        } else {
                            try {
                                Toast.makeText(context, context.getString(R.string.no_call_type_set), Toast.LENGTH_LONG).show();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });

            // Reset before the switch so a repeated setData starts from hidden buttons and a
            // transparent background.
            callTypeMissing.setVisibility(GONE);
            callMember.setVisibility(GONE);
            bgLayout.setBackgroundColor(Color.TRANSPARENT);
            // Only OFFLINE changes anything; other states keep the reset look. Offline without a
            // call number shows the hint on a tinted background; with a number, the call button
            // appears only when the alarm loaded and its telcoState is not INACTIVE.
            switch (member.state) {
                case OFFLINE:
                    if (!member.hasCallNumber) {
                        callTypeMissing.setVisibility(VISIBLE);
                        bgLayout.setBackgroundColor(getResources().getColor(com.radaee.viewlib.R.color.menu_bg_color));
                    } else if(alarm != null && alarm.telcoState != DbAlarm.TelcoState.INACTIVE) {
                        callMember.setVisibility(VISIBLE);
                    }
                    break;
            }
        }
    }
}
