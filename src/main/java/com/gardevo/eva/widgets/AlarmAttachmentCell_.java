/*
 * Inflates the attachment row layout into the cell, binds its five views, and wires click and
 * long-click on the filename to cellAttachValue and cellAttachValueLongClick. Construction
 * registers this object with the notifier, and build forces onFinishInflate so the views are bound
 * at once. Binding ends with afterViews, which lets any attachment already given to setData be
 * shown.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AlarmAttachmentCell_ extends AlarmAttachmentCell implements HasViews, OnViewChangedListener {

    public boolean alreadyInflated_;
    public final OnViewChangedNotifier onViewChangedNotifier_;

    public AlarmAttachmentCell_(Context context) {
        super(context);
        alreadyInflated_ = false;
        onViewChangedNotifier_ = new OnViewChangedNotifier();
        init_();
    }

    public static AlarmAttachmentCell build(Context context) {
        AlarmAttachmentCell_ instance = new AlarmAttachmentCell_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Inflates only once, even if the framework calls onFinishInflate again after build.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_alarm_attachment_entry, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this instance's notifier current only while registering, then restores the
        // previous one.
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
        value = (TextView) hasViews.internalFindViewById(R.id.cell_attach_value);
        kind = (TextView) hasViews.internalFindViewById(R.id.cell_attach_kind);
        timestamp = (TextView) hasViews.internalFindViewById(R.id.cell_attach_timestamp);
        uploaderInfo = hasViews.internalFindViewById(R.id.uploader_info);
        attachUploaderName = (TextView) hasViews.internalFindViewById(R.id.attach_uploader_name);
        View view_cell_attach_value = value;
        // The handlers are attached only if the layout has the value view.
        if (view_cell_attach_value != null) {
            view_cell_attach_value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlarmAttachmentCell_.this.cellAttachValue();
                }
            });
            view_cell_attach_value.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AlarmAttachmentCell_.this.cellAttachValueLongClick();
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }
        // Runs last so that all views are assigned before trySetDataToUI uses them.
        afterViews();
    }
}
