/*
 * Subclass that fills the header with the cell_evacuation_list_section_title layout and binds its
 * title through the AndroidAnnotations view-change notifier. The constructor registers the cell on
 * its own notifier, and build calls onFinishInflate, which inflates once and notifies so
 * onViewChanged binds the title. Because the base class has no ready flag, setTitle is only usable
 * once build has returned.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EvacuationListSectionTitleCell_
    extends EvacuationListSectionTitleCell
    implements HasViews, OnViewChangedListener
{

    /**
     * Stops the layout from being added twice if onFinishInflate is called again.
     */
    public boolean alreadyInflated_ = false;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public EvacuationListSectionTitleCell_(Context context) {
        super(context);
        init_();
    }

    public static EvacuationListSectionTitleCell build(Context context) {
        EvacuationListSectionTitleCell_ instance = new EvacuationListSectionTitleCell_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_evacuation_list_section_title, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This instance's notifier is current only during registration, then the previous one is
        // put back.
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
        // Only the title is bound, and no readiness callback follows, since the base class draws
        // only when setTitle is called.
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
    }

}
