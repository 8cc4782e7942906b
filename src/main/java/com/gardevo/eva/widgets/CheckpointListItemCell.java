/*
 * Shows a task item in a list row, with its name and an info line formatted from its scan type and
 * scan id.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.tasks.DbTaskItem;

public class CheckpointListItemCell extends RelativeLayout {

    public Context mContext;

    public CheckpointListItemCell(Context context) {
        super(context);

        mContext = context;
    }

    /**
     * name and info must already be bound, so call this only after build; the list view is not set
     * here.
     */
    public void setData(DbTaskItem item) {
        name.setText(item.name);
        info.setText(mContext.getString(R.string.checkpoint_infos, item.scanType, item.scanID));
    }

    public TextView name;
    public TextView info;
    public TextView list;
}
