/*
 * Shows one selectable alarm type as a name and icon, and implements Checkable by mirroring the
 * checked flag into the view's activated state, which the background drawable can style. Data and
 * views may arrive in either order. setData and initViews both call trySetData, which fills the
 * views only once they are bound and a type has been set.
 */
package com.gardevo.eva.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.utils.AlarmUtils;

public class AlarmTypeCell extends RelativeLayout implements Checkable
{
    public DbAlarmType alarmType;
    public boolean     initViews = false;
    public boolean     checked;
    public Context     mContext;

    public ImageView typeIcon;

    public TextView  typeName;

    public AlarmTypeCell(Context context)
    {
        super(context);
        init();
        // mContext is assigned after init(), so init must not read it; trySetData uses it for the
        // icon lookup.
        mContext = context;
    }

    public void setData(boolean checked, DbAlarmType alarmType)
    {
        this.setChecked(checked);
        this.alarmType = alarmType;
        trySetData();
    }

    private void init()
    {
        this.setBackgroundResource(R.drawable.alarm_type_cell);
    }

    public void initViews() {
        initViews = true;
        trySetData();
    }

    private void trySetData() {
        if (initViews && alarmType != null) {

            typeName.setText(alarmType.name);

            Drawable icon = AlarmUtils.getAlarmIcon(mContext, alarmType.icon);

            typeIcon.setImageDrawable(icon);

            // Reapplies the stored flag now that the views exist, keeping the activated state in
            // step with checked.
            setChecked(this.checked);
        }
    }

    @TargetApi(11)
    @Override
    public void setChecked(boolean checked)
    {
        this.checked = checked;

        this.setActivated(checked);
    }

    @Override
    public boolean isChecked()
    {
        return this.checked;
    }

    @Override
    public void toggle()
    {
        setChecked(!isChecked());
    }

    public void setMultipleLines(boolean multi)
    {
        // typeName must already be bound by initViews, or this call fails on null. With multi true
        // the name wraps with no line limit; with false it is set to single-line and capped at 2
        // lines.
        typeName.setSingleLine(!multi);
        typeName.setMaxLines(multi ? Integer.MAX_VALUE : 2);
    }
}
