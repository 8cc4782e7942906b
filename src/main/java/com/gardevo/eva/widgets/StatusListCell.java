/*
 * Shows a question title with an optional comment line below it. The text can be set before or
 * after the child views are bound, and it is applied only once both the data and the views are
 * present.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.eva.utils.LogWrapper;

public class StatusListCell extends RelativeLayout {

    public TextView title;
    public TextView text;

    public String question;
    public String comment;
    public boolean afterViews = false;


    public StatusListCell(Context context) {
        super(context);
    }

    public void setData(String question, String comment) {
        this.question = question;
        this.comment = comment;
        tryApplyDataToUI();
    }

    public void afterViews() {
        afterViews = true;
        tryApplyDataToUI();
    }

    /**
     * Does nothing until afterViews has run and a question is set. An empty or null comment clears
     * and hides the second line. Any error is logged rather than thrown.
     */
    public void tryApplyDataToUI() {
        try {
            if (afterViews && question != null) {
                title.setText(question);
                if (!TextUtils.isEmpty(comment)) {
                    text.setText(comment);
                    text.setVisibility(View.VISIBLE);
                } else {
                    text.setText("");
                    text.setVisibility(View.GONE);
                }
            }
        } catch (Throwable e) {
            LogWrapper.e(this.getClass().getSimpleName(), "AfterViews", e);
        }
    }
}
