/*
 * A section header cell with one title view; setTitle writes the text and returns the cell so the
 * result can be used directly as a row view, and it needs title bound first.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EvacuationListSectionTitleCell extends RelativeLayout {
    public TextView title;

    public EvacuationListSectionTitleCell(Context context) {
        super(context);
        init();
    }

    private void init(){

    }

    public View setTitle(CharSequence aTitle){
        title.setText(aTitle);
        return this;
    }
}
