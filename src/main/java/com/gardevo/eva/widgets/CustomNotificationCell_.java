/*
 * Subclass of CustomNotificationCell that inflates custom_notification_inline into itself and
 * binds title, sub_title and type by id. Both constructors register the cell on its own notifier.
 * When the framework or a caller runs onFinishInflate, the layout is inflated once and
 * onViewChanged fills the fields. The AttributeSet constructor serves creation from XML.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomNotificationCell_ extends CustomNotificationCell implements HasViews, OnViewChangedListener {

    public boolean alreadyInflated_ = false;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CustomNotificationCell_(Context context) {
        super(context);
        init_();
    }

    /**
     * Used when the cell is declared in a layout.
     */
    public CustomNotificationCell_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    @Override
    public void onFinishInflate() {
        // Ensures the layout is inflated only on the first call.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.custom_notification_inline, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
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
        title = (TextView) hasViews.internalFindViewById(R.id.title);
        subTitle = (TextView) hasViews.internalFindViewById(R.id.sub_title);
        // No afterViews call follows, since the parent class has none.
        type = (ImageView) hasViews.internalFindViewById(R.id.type);
    }
}
