/*
 * Subclass of ContactsListDescriptorCell that inflates cell_info_item_title into itself, binds
 * title and text by id and calls afterViews. The constructor registers the cell on its own
 * notifier. build calls onFinishInflate, which inflates once and triggers onViewChanged, so a
 * built cell is ready for setData when it is returned.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContactsListDescriptorCell_ extends ContactsListDescriptorCell implements HasViews, OnViewChangedListener {

    /**
     * Keeps inflation to a single run per cell.
     */
    public boolean alreadyInflated_ = false;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ContactsListDescriptorCell_(Context context) {
        super(context);
        init_();
    }

    public static ContactsListDescriptorCell build(Context context) {
        ContactsListDescriptorCell_ cell = new ContactsListDescriptorCell_(context);
        cell.onFinishInflate();
        return cell;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_info_item_title, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The previous global notifier is put back after registering.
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
        text = (TextView) hasViews.internalFindViewById(R.id.text);
        // Runs after both fields are bound.
        afterViews();
    }
}
