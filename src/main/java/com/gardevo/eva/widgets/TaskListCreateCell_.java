/*
 * Subclass of TaskListCreateCell that inflates cell_task_list_create into itself, binds the name
 * and delete views and routes delete clicks to delete(View). The constructor registers the cell
 * with its own change notifier through init_. onFinishInflate inflates the layout once and fires
 * the notifier, which runs onViewChanged to assign the fields and attach the click handler. build
 * calls onFinishInflate itself, so a cell created in code is complete when it returns and setData
 * can be called at once.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskListCreateCell_ extends TaskListCreateCell
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps inflation and binding to one run if onFinishInflate is called again.
     */
    public boolean alreadyInflated_ = false;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TaskListCreateCell_(Context context) {
        super(context);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_task_list_create, this);
            // Runs onViewChanged here, which binds the fields and the click handler.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The global notifier is replaced only while registering and then put back, so views set
        // up elsewhere keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    public static TaskListCreateCell build(Context context) {
        TaskListCreateCell_ instance = new TaskListCreateCell_(context);
        // Needed because a cell created with new gets no onFinishInflate call from an inflater.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        name = ((TextView) hasViews.internalFindViewById(R.id.name));
        // An id missing from the layout leaves its field null.
        delete = ((ImageButton) hasViews.internalFindViewById(R.id.delete));
        {
            View view = hasViews.internalFindViewById(R.id.delete);
            // The click handler is attached only when the delete view exists; each click then
            // opens the confirmation in delete.
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        TaskListCreateCell_.this.delete(view);
                    }

                }
                );
            }
        }
    }

}
