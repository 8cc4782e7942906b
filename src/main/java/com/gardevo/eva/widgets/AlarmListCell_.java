/*
 * Builds an AlarmListCell whose child views come from the cell_alarms_list layout. Inflation
 * happens once in onFinishInflate, after which the notifier calls onViewChanged, which looks up
 * each child by id and assigns the public view fields inherited from AlarmListCell. init_
 * registers this cell with its own notifier during construction, so those fields exist before any
 * setAlarm call. build creates a cell in code and calls onFinishInflate itself to trigger the same
 * inflation.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.ui.VerticalLabelView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AlarmListCell_
    extends AlarmListCell
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating the layout twice if onFinishInflate runs more than once.
     */
    public boolean alreadyInflated_ = false;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public AlarmListCell_(Context context) {
        super(context);
        init_();
    }

    public AlarmListCell_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates into this view and must precede the notification, because onViewChanged
            // looks the children up by id.
            View.inflate(getContext(), R.layout.cell_alarms_list, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The listener registration goes to the current static notifier, so this swaps in this
        // cell's notifier, registers, then restores the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    public static AlarmListCell build(Context context) {
        AlarmListCell_ view = new AlarmListCell_(context);
        // Calls onFinishInflate by hand, since a view built in code is never inflated from XML and
        // the framework would not call it.
        view.onFinishInflate();
        return view;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup casts to the type the layout is expected to use; a missing id yields null
        // for that field.
        icon = ((ImageView) hasViews.internalFindViewById(R.id.icon));
        confirmRead = ((ImageView) hasViews.internalFindViewById(R.id.confirm_read));
        arrow = ((ImageView) hasViews.internalFindViewById(R.id.arrow));
        check = ((ImageView) hasViews.internalFindViewById(R.id.check));
        attachmentIcon = ((ImageView) hasViews.internalFindViewById(R.id.attachment_icon));
        state = ((VerticalLabelView) hasViews.internalFindViewById(R.id.state));
        bottomAlarmCell = ((LinearLayout) hasViews.internalFindViewById(R.id.bottomAlarmCell));
        alarmDataLoad = ((ProgressBar) hasViews.internalFindViewById(R.id.alarm_data_load));
        sectorOne = ((TextView) hasViews.internalFindViewById(R.id.sector_one));
        location = ((TextView) hasViews.internalFindViewById(R.id.location));
        sectorTwo = ((TextView) hasViews.internalFindViewById(R.id.sector_two));
        datetime = ((TextView) hasViews.internalFindViewById(R.id.datetime));
        sectorThree = ((TextView) hasViews.internalFindViewById(R.id.sector_three));
        update = ((TextView) hasViews.internalFindViewById(R.id.update));
        archiveHint = ((TextView) hasViews.internalFindViewById(R.id.archive_hint));
        message = ((TextView) hasViews.internalFindViewById(R.id.message));
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        announcementsMessage = ((TextView) hasViews.internalFindViewById(R.id.announcements_message));
        sectorTopContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.sector_top_container));
        verticalCentered = ((ViewGroup) hasViews.internalFindViewById(R.id.vertical_centered));
        alarmCellLayout = ((ViewGroup) hasViews.internalFindViewById(R.id.alarm_cell_layout));
        locationContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.location_container));
    }

}
