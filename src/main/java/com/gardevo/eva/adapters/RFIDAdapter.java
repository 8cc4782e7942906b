/*
 * Feeds a list view from the chips list, reusing a recycled cell when it is already an
 * RFIDListItemCell and building one otherwise, then filling it from the row at that position.
 */
package com.gardevo.eva.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gardevo.eva.database.model.DbRFIDCreations;
import com.gardevo.eva.widgets.RFIDListItemCell;
import com.gardevo.eva.widgets.RFIDListItemCell_;

import java.util.List;

/**
 * List of written RFID chips, one RFIDListItemCell per DbRFIDCreations row.
 */
public class RFIDAdapter extends BaseAdapter {

    public final Context context;
    /**
     * Read on every call; after it is replaced or changed, the list redraws only once
     * notifyDataSetChanged is called.
     */
    public List<DbRFIDCreations> chips;

    public RFIDAdapter(Context context, List<DbRFIDCreations> chips) {
        this.context = context;
        this.chips = chips;
    }

    @Override
    public int getCount() {
        return chips.size();
    }

    @Override
    public Object getItem(int position) {
        return chips.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RFIDListItemCell view;
        if (convertView instanceof RFIDListItemCell) {
            view = (RFIDListItemCell) convertView;
        } else {
            view = RFIDListItemCell_.build(context);
        }
        view.setData(chips.get(position));
        return view;
    }
}
