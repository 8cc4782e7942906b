/*
 * Inflates the sector row layout into the row and binds the checkbox, texts, action, path views
 * and checkbox area by id. Taps on the checkbox area are sent to checkBoxArea. Calling code
 * creates rows with build, which constructs the row and calls onFinishInflate itself, so the
 * returned row is ready for setData. Binding here triggers no rendering; nothing is shown until
 * setData is called.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SectorListCell_ extends SectorListCell
        implements HasViews, OnViewChangedListener {

    public boolean alreadyInflated_ = false;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SectorListCell_(Context context) {
        super(context);
        init_();
    }

    public static SectorListCell build(Context context) {
        SectorListCell_ instance = new SectorListCell_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Inflation and binding happen once per instance; a repeated call only reaches the
        // parent's handling.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            View.inflate(getContext(), R.layout.cell_list_sector, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Swaps in this row's notifier to register the row as its listener, then puts back the prior
     * notifier.
     */
    private void init_() {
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
        check = (CheckBox) hasViews.internalFindViewById(R.id.check);
        name = (TextView) hasViews.internalFindViewById(R.id.name);
        subtitle = (TextView) hasViews.internalFindViewById(R.id.subtitle);
        action = (ImageView) hasViews.internalFindViewById(R.id.action);
        checkboxArea = hasViews.internalFindViewById(R.id.checkbox_area);

        sector_path = (TextView) hasViews.internalFindViewById(R.id.sector_path);
        path_line = (ImageView) hasViews.internalFindViewById(R.id.path_line);

        // The area listener is attached only when the layout contains that view.
        if (checkboxArea != null) {
            checkboxArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    SectorListCell_.this.checkBoxArea(view);
                }
            });
        }
    }
}
