/*
 * Shows one question as auto-linked text and, under it, one InfoItemCell per answer. The question
 * and mList views are not set here. AdditionalInformationDetailCell_ assigns them after inflating
 * the layout, so setData only works on an instance built that way.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbInfoItemAnswer;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.util.List;

public class AdditionalInformationDetailCell extends RelativeLayout {

    public AutoLinkTextView question;

    public ViewGroup mList;

    public final Context mContext;

    public AdditionalInformationDetailCell(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setData(String question, List<DbInfoItemAnswer> answerList, FragmentManager fragmentManager) {

        // Nothing is drawn if either argument is null. setData does not clear mList, so a second
        // call appends the answers again.
        if (question != null && answerList != null) {

            this.question.setAutoLinkText(question, getContext().getString(R.string.info_alarm_apply));

            for (DbInfoItemAnswer answer : answerList) {
                InfoItemCell infoItemCell = InfoItemCell_.build(mContext);
                infoItemCell.setData(answer, fragmentManager);
                mList.addView(infoItemCell);

            }
        }
    }
}
