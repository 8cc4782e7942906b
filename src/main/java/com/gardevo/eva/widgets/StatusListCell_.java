/*
 * Makes the status cell inflate itself from cell_info_item_title. After inflation it binds the
 * title and text fields, then marks the views ready, so data passed to setData earlier is shown
 * right away. Registration through init_ ties the notifier to this instance before build triggers
 * the inflation.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StatusListCell_
    extends StatusListCell
    implements HasViews, OnViewChangedListener
{

    public boolean alreadyInflated_ = false;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


    public StatusListCell_(Context context) {
        super(context);
        init_();
    }

    /**
     * Creates the cell in code and calls onFinishInflate directly, so the layout is loaded and the
     * fields are bound before the caller gets the cell.
     */
    public static StatusListCell build(Context context) {
        StatusListCell_ instance = new StatusListCell_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Inflation and binding happen once per instance even if onFinishInflate runs more than
        // once.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_info_item_title, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        text = ((TextView) hasViews.internalFindViewById(R.id.text));
        // Called only after both fields are assigned, so the apply step never runs against unbound
        // views.
        afterViews();
    }

}
