/*
 * Turns the sector cell into a self-inflating view. build creates the cell and inflates
 * cell_list_sector into it. Once inflation finishes, the notifier calls onViewChanged, which looks
 * up every child view into the parent's public fields and wires the checkbox area click. setData
 * can safely run only after this sequence.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SectorRecyclerListCell_
    extends SectorRecyclerListCell
    implements HasViews, OnViewChangedListener
{

    public boolean alreadyInflated_ = false;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


    public SectorRecyclerListCell_(Context context) {
        super(context);
        init_();
    }

    /**
     * Views created in code never receive an inflation callback, so build calls onFinishInflate
     * itself to load the layout and bind the fields before returning.
     */
    public static SectorRecyclerListCell build(Context context) {
        SectorRecyclerListCell_ instance = new SectorRecyclerListCell_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps the layout from being inflated and bound twice if onFinishInflate is
        // called again, while the superclass hook still runs each time.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_list_sector, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Temporarily makes this cell's own notifier the current one so the registration targets
        // it, then restores the previous notifier for other views.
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
        check = ((CheckBox) hasViews.internalFindViewById(R.id.check));
        name = ((TextView) hasViews.internalFindViewById(R.id.name));
        subtitle = ((TextView) hasViews.internalFindViewById(R.id.subtitle));
        action = ((ImageView) hasViews.internalFindViewById(R.id.action));
        checkboxArea = ((View) hasViews.internalFindViewById(R.id.checkbox_area));
        sector_path = ((TextView) hasViews.internalFindViewById(R.id.sector_path));
        path_line = ((ImageView) hasViews.internalFindViewById(R.id.path_line));
        progressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.pBar));
        // checkbox_area may be absent from the layout, so its click handler is attached only when
        // the lookup found it.
        View view_checkbox = checkboxArea;
        if (view_checkbox!= null) {
            view_checkbox.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    SectorRecyclerListCell_.this.checkBoxArea(view);
                }

            });
        }
    }

}
