/*
 * Inflates the sector grid layout into the cell, binds the line, name and close views by id, and
 * wires the close icon. Calling code creates cells with build, which constructs the cell and calls
 * onFinishInflate directly, since no XML inflater will. Binding ends with afterViews, so a sector
 * passed earlier to setSectorData is drawn at that point.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SectorGridCellNew_ extends SectorGridCellNew
        implements HasViews, OnViewChangedListener {

    public boolean alreadyInflated_ = false;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SectorGridCellNew_(Context context) {
        super(context);
        init_();
    }

    public static SectorGridCellNew build(Context context) {
        SectorGridCellNew_ instance = new SectorGridCellNew_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag makes inflation and binding happen once; a repeated call only reaches the
        // parent's handling.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            View.inflate(getContext(), R.layout.cell_grid_sector_new, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registers this cell with its own notifier only, then restores the previously current
        // notifier.
        OnViewChangedNotifier onViewChangedNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        return this.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        close = (ImageView) hasViews.internalFindViewById(R.id.close);
        sectorName = (TextView) hasViews.internalFindViewById(R.id.sector_name);
        startPoint = (View) hasViews.internalFindViewById(R.id.start_point);
        horizontalLine = (View) hasViews.internalFindViewById(R.id.horizontal_line);
        verticalTopLine = (View) hasViews.internalFindViewById(R.id.vertical_top_line);
        bottomLineStartPoint = (View) hasViews.internalFindViewById(R.id.bottom_line_start_point);
        bottomLineToAlarm = (View) hasViews.internalFindViewById(R.id.bottom_line_to_alarm);
        // The click listener is attached only if the layout contains a close view.
        if (close != null) {
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    SectorGridCellNew_.this.close(view);
                }
            });
        }
        // Marks the views as bound and renders any sector already supplied.
        afterViews();
    }
}
