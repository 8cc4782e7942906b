/*
 * Builds the level row from code and connects its layout to the parent's logic. build creates the
 * cell and calls onFinishInflate itself, which inflates cell_level_questionnaire_cell and fires
 * the cell's own notifier. In onViewChanged the cell binds the checkbox, label and info icon,
 * sends their clicks and check changes to the parent's methods, and finally calls afterViews so
 * that any data already stored reaches the views.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LevelQuestionnaireCell_ extends LevelQuestionnaireCell
        implements HasViews, OnViewChangedListener {

    public boolean alreadyInflated_ = false;

    public final OnViewChangedNotifier onViewChangedNotifier_ =
            new OnViewChangedNotifier();

    /**
     * A cell created in code receives no onFinishInflate from a layout inflater, so build calls it
     * here. The views are therefore bound before the caller gets the instance.
     */
    public static LevelQuestionnaireCell build(Context context) {
        LevelQuestionnaireCell_ instance = new LevelQuestionnaireCell_(context);
        instance.onFinishInflate();
        return instance;
    }

    public LevelQuestionnaireCell_(Context context) {
        super(context);
        init_();
    }

    @Override
    public void onFinishInflate() {
        // Only the first call inflates and binds, so a later call cannot add a second copy of the
        // layout.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_level_questionnaire_cell, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registers this cell on its own notifier while leaving the notifier that was current
        // before untouched.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        check = (CheckBox) hasViews.internalFindViewById(R.id.check);
        text = (TextView) hasViews.internalFindViewById(R.id.text);
        openInfo = (ImageView) hasViews.internalFindViewById(R.id.open_info);
        if (openInfo != null) {
            openInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    LevelQuestionnaireCell_.this.openInfo(view);
                }
            });
        }
        if (text != null) {
            text.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    LevelQuestionnaireCell_.this.text(view);
                }
            });
        }
        if (check != null) {
            // Every change of the box, whether from the user or from setChecked, goes to check(),
            // which updates the adapter.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    LevelQuestionnaireCell_.this.check(compoundButton, b);
                }
            });
        }
        // Called last, after all fields and listeners are set, so trySetDataToUI finds its views
        // and any initial setChecked already reaches the check handler.
        afterViews();
    }

}
