/*
 * Builds a responsibility row from code. build creates the cell and calls onFinishInflate, whose
 * first call inflates responsibility_cell into the cell and fires the cell's own notifier.
 * onViewChanged then binds the name and check views. setData on the parent does nothing until both
 * of those fields are set, so it must run after build or after an inflation.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ResponsibilityCell_ extends ResponsibilityCell
        implements HasViews, OnViewChangedListener {

    /**
     * Keeps the layout from being inflated more than once, even if onFinishInflate runs again.
     */
    public boolean alreadyInflated_ = false;

    /**
     * A notifier private to this cell. init_ registers the cell on it by swapping it in as the
     * current notifier and then restoring the previous one.
     */
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ResponsibilityCell_(Context context) {
        super(context);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.responsibility_cell, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Calling onFinishInflate here is what binds name and check. Without it, setData would leave
     * the row empty.
     */
    public static ResponsibilityCell build(Context context) {
        ResponsibilityCell_ instance = new ResponsibilityCell_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Only the views are bound here. Listeners are attached later, in setData, because they
        // need the responsibility.
        name = (TextView) hasViews.internalFindViewById(R.id.name);
        check = (CheckBox) hasViews.internalFindViewById(R.id.check);
    }
}
