/*
 * Subclass that fills the row with the cell_evacuation_item layout and binds title, text, state
 * label and self-evacuated marker through the AndroidAnnotations view-change notifier. The
 * constructor registers the row on its own notifier. build calls onFinishInflate, which inflates
 * once and notifies, which runs onViewChanged. onViewChanged binds the four views and calls
 * afterViews. Once build returns, setData and setState can safely touch the views.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EvacuationListCell_
    extends EvacuationListCell
    implements HasViews, OnViewChangedListener
{

    /**
     * Prevents a second inflation if onFinishInflate runs again after build.
     */
    public boolean alreadyInflated_ = false;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public EvacuationListCell_(Context context) {
        super(context);
        init_();
    }

    public static EvacuationListCell build(Context context) {
        EvacuationListCell_ instance = new EvacuationListCell_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_evacuation_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The previous notifier is restored after registering, so only this row is tied to its own
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        return this.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        text = ((TextView) hasViews.internalFindViewById(R.id.text));
        stateChange = ((TextView) hasViews.internalFindViewById(R.id.state_change));
        // Kept as a plain View, since setData only changes its visibility.
        selfEvacuated = hasViews.internalFindViewById(R.id.self_evacuated);
        afterViews();
    }

}
