/*
 * Backs a checkable list of alarm types. It reuses or builds one AlarmTypeCell per row and fills
 * it with the DbAlarmType at that position, along with whether the base adapter has that position
 * checked.
 */
package com.gardevo.eva.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.gardevo.eva.adapters.checkable.CheckableItemsBaseAdapter;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.widgets.AlarmTypeCell;
import com.gardevo.eva.widgets.AlarmTypeCell_;

import java.util.List;
import java.util.Objects;

public class AlarmTypeAdapter extends CheckableItemsBaseAdapter {

    public final Context context;
    public final List alarmTypesList;

    public AlarmTypeAdapter(Context context, List alarmTypesList) {
        this.context = context;
        this.alarmTypesList = alarmTypesList;
        // A null list fails here with a NullPointerException, at construction rather than at the
        // first getCount.
        Objects.requireNonNull(alarmTypesList);
    }

    @Override
    public int getCount() {
        return alarmTypesList.size();
    }

    @Override
    public Object getItem(int position) {
        return alarmTypesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlarmTypeCell view;
        // Recycles a previous cell only if it is the right type. Otherwise it builds a new one.
        if (convertView instanceof AlarmTypeCell) {
            view = (AlarmTypeCell) convertView;
        } else {
            view = AlarmTypeCell_.build(context);
        }

        DbAlarmType dbItem = (DbAlarmType) getItem(position);
        boolean mustBeChecked = isChecked(position);
        view.setData(mustBeChecked, dbItem);
        return view;
    }

    @Override
    public int indexOf(Object o) {
        // Any non-DbAlarmType argument throws ClassCastException instead of returning -1.
        return indexOf((DbAlarmType) o);
    }

    public int indexOf(DbAlarmType o) {
        return alarmTypesList.indexOf(o);
    }
}
