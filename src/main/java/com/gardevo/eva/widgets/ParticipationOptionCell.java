/*
 * A tappable label for one participation option. setData stores the name, the id and the listener,
 * and afterViews marks the label as bound. Both call tryApplyDataToUI, which fills the label only
 * once both have happened. A tap calls listener.onClick, and a long press calls
 * listener.onLongClick with the option id.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.eva.fragments.alarm_details.AlarmDetailsTabFragment;

public class ParticipationOptionCell extends RelativeLayout {

    public String name, optionId;
    public boolean afterViews = false;
    public Context mContext;
    public TextView nameLabel;

    public AlarmDetailsTabFragment.IOnCompletionListener listener;

    public ParticipationOptionCell(Context context) {
        super(context);
        mContext = context;
    }

    public void afterViews() {
        this.afterViews = true;
        tryApplyDataToUI();
    }

    private void tryApplyDataToUI() {

        // A null name means setData has not run yet, so nothing is shown until it does.
        if (afterViews && name != null) {
            nameLabel.setText(name);
            // New listeners are attached on each pass and replace the earlier ones, so they always
            // use the latest listener and optionId.
            nameLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the listener field when the tap happens, not when the handler is
                    // attached.
                    listener.onClick();
                }
            });

            nameLabel.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onLongClick(optionId);
                    // Returning true consumes the long press, so lifting the finger does not
                    // also trigger onClick.
                    return true;
                }
            });
        }
    }

    /**
     * Can be called again on a reused cell. The fields are overwritten and the label is updated at
     * once if the views are already bound.
     */
    public void setData(String name, String optionId, AlarmDetailsTabFragment.IOnCompletionListener listener) {
        this.name = name;
        this.optionId = optionId;
        this.listener = listener;
        tryApplyDataToUI();
    }
}
