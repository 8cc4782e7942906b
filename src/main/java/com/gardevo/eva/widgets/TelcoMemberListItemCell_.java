/*
 * Binds TelcoMemberListItemCell to the cell_telco_member layout. build constructs the cell and
 * calls onFinishInflate, which inflates once and notifies the cell, registered as listener by
 * init_ in the constructor. onViewChanged then looks up the five views and calls initViews, so any
 * data passed to setData earlier is rendered at that point.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TelcoMemberListItemCell_ extends TelcoMemberListItemCell
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps onFinishInflate from inflating the layout a second time.
     */
    public boolean alreadyInflated_ = false;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TelcoMemberListItemCell_(Context context) {
        super(context);
        init_();
    }

    public static TelcoMemberListItemCell build(Context context) {
        TelcoMemberListItemCell_ instance = new TelcoMemberListItemCell_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_telco_member, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this cell's notifier only while registering, then restores the previous global
        // one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        name = (TextView) hasViews.internalFindViewById(R.id.name);
        details = (TextView) hasViews.internalFindViewById(R.id.details);
        callTypeMissing = (TextView) hasViews.internalFindViewById(R.id.call_type_missing);
        callMember = (ImageView) hasViews.internalFindViewById(R.id.call_member);
        bgLayout = (ViewGroup) hasViews.internalFindViewById(R.id.bg_layout);
        // Must follow the lookups, since initViews lets trySetData touch these fields.
        initViews();
    }

}
