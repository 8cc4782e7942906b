/*
 * Builds the RFID list row from code. build creates the cell and calls onFinishInflate. The first
 * call inflates the layout and fires the cell's own notifier, which leads to onViewChanged, where
 * every child is assigned to the parent's fields. The parent's setData writes to those fields
 * without checking them for null, so it works only on a cell that has been through build or a real
 * inflation.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.ui.VerticalLabelView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Inflates cell_list_rfid into this cell and binds its eleven child views; no click handlers are
 * attached.
 */
public final class RFIDListItemCell_ extends RFIDListItemCell
        implements HasViews, OnViewChangedListener {

    /**
     * Stays true after the first inflation, so later onFinishInflate calls skip straight to the
     * parent's onFinishInflate.
     */
    public boolean alreadyInflated_ = false;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public RFIDListItemCell_(Context context) {
        super(context);
        init_();
    }

    @Override
    public void onFinishInflate() {
        // Inflation and binding happen once per cell, and binding always follows inflation so that
        // findViewById can see the children.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_list_rfid, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Adds this cell as a listener of its own notifier only, and puts back whichever notifier
        // was current before.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * No inflater calls onFinishInflate on a cell built in code, so it is called here before the
     * cell is handed out.
     */
    public static RFIDListItemCell build(Context context) {
        RFIDListItemCell_ instance = new RFIDListItemCell_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves its field null.
        icon = (ImageView) hasViews.internalFindViewById(R.id.icon);
        arrow = (ImageView) hasViews.internalFindViewById(R.id.arrow);
        state = (VerticalLabelView) hasViews.internalFindViewById(R.id.state);
        typeName = (TextView) hasViews.internalFindViewById(R.id.type_name);
        sectorOne = (TextView) hasViews.internalFindViewById(R.id.sector_one);
        location = (TextView) hasViews.internalFindViewById(R.id.location);
        sectorTwo = (TextView) hasViews.internalFindViewById(R.id.sector_two);
        datetime = (TextView) hasViews.internalFindViewById(R.id.datetime);
        sectorThree = (TextView) hasViews.internalFindViewById(R.id.sector_three);
        sectorTopContainer = (ViewGroup) hasViews.internalFindViewById(R.id.sector_top_container);
        verticalCentered = (ViewGroup) hasViews.internalFindViewById(R.id.vertical_centered);
    }
}
