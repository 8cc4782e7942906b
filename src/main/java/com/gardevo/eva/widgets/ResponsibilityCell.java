/*
 * A row pairing a responsibility's name with a checkbox. setData does nothing until the name and
 * check views are bound, and it also does nothing for a null responsibility. Once bound, it shows
 * the stored selection without notifying the listener. After that, each change of the box, whether
 * from tapping it or its label, reports the responsibility's id and new state.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.eva.database.model.DbResponsibility;

public class ResponsibilityCell extends RelativeLayout {

    public TextView name;

    public CheckBox check;

    /**
     * Replaced on every successful setData, and read when the box changes, so a reused row reports
     * to its newest listener.
     */
    public MyClickListener mListener;

    public ResponsibilityCell(Context context) {
        super(context);
    }

    public void setData(final DbResponsibility responsibility, MyClickListener listener) {
        if (responsibility != null && name != null && check != null) {
            this.mListener = listener;

            this.name.setText(responsibility.name);
            this.name.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling the box triggers its change listener, so a tap on the label is
                    // reported the same way as a tap on the box.
                    check.setChecked(!check.isChecked());
                }
            });

            // Removing the listener before the stored state is restored keeps that programmatic
            // change, including one on a reused row, from being reported as a user choice.
            this.check.setOnCheckedChangeListener(null);
            this.check.setChecked(responsibility.isSelected);
            this.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mListener != null) {
                        // The final responsibility is captured here, so each handler reports the
                        // id of the row data it was attached with.
                        mListener.onClick(responsibility.id, isChecked);
                    }
                }
            });
        }
    }

    public interface MyClickListener {
      public void onClick(final String id, final boolean isChecked);
    }
}
