/*
 * Inflates the info_item_cell layout into the cell and binds its four view fields. The constructor
 * calls init_, which registers the cell as a listener on its own notifier. build then calls
 * onFinishInflate, which inflates once and notifies the notifier, and that triggers onViewChanged
 * to assign the fields.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.luseen.autolinklibrary.AutoLinkTextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InfoItemCell_ extends InfoItemCell
        implements HasViews, OnViewChangedListener {

    /**
     * Guards against a second inflation if onFinishInflate runs more than once.
     */
    public boolean alreadyInflated_ = false;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public InfoItemCell_(Context context) {
        super(context);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.info_item_cell, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes to whichever notifier is current, so this swaps in its own notifier,
        // registers, then restores the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    public static InfoItemCell build(Context context) {
        InfoItemCell_ instance = new InfoItemCell_(context);
        // Needed because a view built in code is not inflated from XML, and the framework calls
        // onFinishInflate only after XML inflation.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each id must exist in the layout and match the cast type, or the cast throws.
        dateInitiator = (TextView) hasViews.internalFindViewById(R.id.date_initiator);
        translateButton = (TextView) hasViews.internalFindViewById(R.id.translate_button);
        userName = (TextView) hasViews.internalFindViewById(R.id.user_name);
        answer = (AutoLinkTextView) hasViews.internalFindViewById(R.id.answer);
    }
}
