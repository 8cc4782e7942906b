/*
 * Subclass of ContactListCell that inflates cell_info_item_title into itself, binds title, text,
 * sub_text and arrow by id, then calls afterViews. init_ registers the cell on its own notifier
 * during construction. build then runs onFinishInflate, so the views are bound and the flag is set
 * before the cell is returned, and setData can fill them immediately.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContactListCell_ extends ContactListCell implements HasViews, OnViewChangedListener {

    /**
     * Makes repeated onFinishInflate calls inflate only once.
     */
    public boolean alreadyInflated_ = false;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ContactListCell_(Context context) {
        super(context);
        init_();
    }

    public static ContactListCell build(Context context) {
        ContactListCell_ cell = new ContactListCell_(context);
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
        // Swaps this cell's notifier in as current just long enough to register on it, then
        // restores the previous one.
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
        subText = (TextView) hasViews.internalFindViewById(R.id.sub_text);
        // arrow is kept as a plain View.
        arrow = hasViews.internalFindViewById(R.id.arrow);
        afterViews();
    }
}
