/*
 * Subclass of TaskListCell that inflates cell_tasks_list into itself and binds the title, counter
 * and description views. The constructor registers the cell with its own notifier. onFinishInflate
 * inflates once and fires that notifier, which runs onViewChanged to assign the fields. build
 * calls onFinishInflate directly, so cells created in code are ready as soon as it returns.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskListCell_
    extends TaskListCell
    implements HasViews, OnViewChangedListener
{

    /**
     * Ensures the layout is inflated only once even if onFinishInflate is called again.
     */
    public boolean alreadyInflated_ = false;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TaskListCell_(Context context) {
        super(context);
        init_();
    }

    @Override
	public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_tasks_list, this);
            // Runs onViewChanged on this cell, which was registered with this notifier in init_.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The global notifier is swapped in only for registration and then restored, so other
        // views being set up are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
	public View internalFindViewById(int id) {
        return findViewById(id);
    }

    public static TaskListCell build(Context context) {
        TaskListCell_ instance = new TaskListCell_(context);
        // A cell built in code gets no onFinishInflate call from an inflater, so it is called here
        // to inflate and bind the views.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves the matching field null.
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        counter = ((TextView) hasViews.internalFindViewById(R.id.counter));
        description = ((TextView) hasViews.internalFindViewById(R.id.description));
    }

}
