/*
 * Inflates the level-history row layout into the cell, binds its five views, wires the info icon
 * to openInfo, and then calls afterViews. The constructor registers this object with a notifier
 * that it makes current only for that call. build forces onFinishInflate, so the returned cell
 * already has its views bound.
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

public final class AlarmLevelHistoryCell_ extends AlarmLevelHistoryCell implements HasViews, OnViewChangedListener {
    public boolean alreadyInflated_;

    public final OnViewChangedNotifier onViewChangedNotifier_;

    public AlarmLevelHistoryCell_(Context context) { super(context);
        alreadyInflated_ = false;
        onViewChangedNotifier_ = new OnViewChangedNotifier();
        init_();
    }

    public static AlarmLevelHistoryCell build(Context context) {
        AlarmLevelHistoryCell_ instance = new AlarmLevelHistoryCell_(context);

        instance.onFinishInflate();

        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Inflation happens once. Later onFinishInflate calls, such as one from the framework,
        // skip straight to the superclass.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_alarm_level_history_entry, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }

        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier so the listener registers with it, then restores the
        // previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);

        OnViewChangedNotifier.registerOnViewChangedListener(this);

        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) { return findViewById(id); }

    @Override
    public void onViewChanged(HasViews hasViews) {
        cellLevelValue = (TextView)hasViews.internalFindViewById(R.id.cell_level_value);
        cellLogsValue = (TextView)hasViews.internalFindViewById(R.id.cell_logs_value);
        cellLogsType = (TextView)hasViews.internalFindViewById(R.id.cell_logs_type);
        timestamp = (TextView)hasViews.internalFindViewById(R.id.cell_logs_timestamp);
        openInfo = (ImageView)hasViews.internalFindViewById(R.id.open_info);

        // The click handler is attached only when the layout has the icon.
        if (openInfo != null) {
            openInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlarmLevelHistoryCell_.this.openInfo(view);
                }
            });
        }

        // Called after every view is assigned, so trySetDataToUI can fill them and show data
        // already passed to setData.
        afterViews();
    }
}
