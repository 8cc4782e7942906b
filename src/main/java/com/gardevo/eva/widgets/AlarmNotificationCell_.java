/*
 * Inflates the alarm card layout into itself and binds every view field of AlarmNotificationCell
 * by id. Each constructor registers the cell as a listener on its own notifier. onFinishInflate
 * inflates the layout once and fires that notifier, which calls onViewChanged to look up the
 * views. Until that happens, the view fields stay null.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AlarmNotificationCell_
    extends AlarmNotificationCell
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating the layout a second time if onFinishInflate is called again.
     */
    public boolean alreadyInflated_ = false;

    /**
     * Per-cell notifier, so the views bound are looked up from this cell only.
     */
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public AlarmNotificationCell_(Context context) {
        super(context);
        init_();
    }

    public AlarmNotificationCell_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_notification_alarm, this);
            // Must come after inflate so the child views exist when onViewChanged looks them up.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this cell's notifier just long enough to register the listener, then restores
        // the previous one so other objects being built keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        // Lookup used by onViewChanged; it searches this cell's own view tree, which now includes
        // the inflated layout.
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The casts assume the layout declares these ids with matching view types; an id that is
        // not found leaves the field null.
        header = hasViews.internalFindViewById(R.id.header);
        separator = hasViews.internalFindViewById(R.id.separator);
        messageContainer = hasViews.internalFindViewById(R.id.message_container);
        titleContainer = hasViews.internalFindViewById(R.id.title_container);
        type = ((ImageView) hasViews.internalFindViewById(R.id.type));
        state = ((TextView) hasViews.internalFindViewById(R.id.state));
        creatorName = ((TextView) hasViews.internalFindViewById(R.id.creator_name));
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        room = ((TextView) hasViews.internalFindViewById(R.id.room));
        sector = ((TextView) hasViews.internalFindViewById(R.id.sector));
        timeValue = ((TextView) hasViews.internalFindViewById(R.id.time_value));
        updateTitle = ((TextView) hasViews.internalFindViewById(R.id.update_title));
        updateList = ((TextView) hasViews.internalFindViewById(R.id.update_list));
        alarmMessage = ((TextView) hasViews.internalFindViewById(R.id.alarm_message));
        alarmEndHint = ((TextView) hasViews.internalFindViewById(R.id.alarm_end_hint));
        alarmStatus = ((TextView) hasViews.internalFindViewById(R.id.alarm_status));
        alarmTypeName = ((TextView) hasViews.internalFindViewById(R.id.alarm_type_name));
        timeTitle = ((TextView) hasViews.internalFindViewById(R.id.time_title));
        locationName = ((TextView) hasViews.internalFindViewById(R.id.location_name));
        roomTitle = ((TextView) hasViews.internalFindViewById(R.id.room_title));
        sectorTitle = ((TextView) hasViews.internalFindViewById(R.id.sector_title));
        alarmMessageTitle = ((TextView) hasViews.internalFindViewById(R.id.alarm_message_title));
        alarmTitleTitle = ((TextView) hasViews.internalFindViewById(R.id.alarm_title_title));
        myScrollView = ((ScrollView) hasViews.internalFindViewById(R.id.my_scroll_view));
    }

}
