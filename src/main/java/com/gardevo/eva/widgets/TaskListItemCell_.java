/*
 * Binds TaskListItemCell to the cell_tasks_list_item layout. build constructs the cell and then
 * calls onFinishInflate, which inflates the layout once and notifies the view-changed listener.
 * That listener is the cell itself, registered in the constructor through init_, so onViewChanged
 * looks up each view field and wires the info click to info. Cells should be created through build
 * so the fields are set before setData.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskListItemCell_ extends TaskListItemCell
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating the layout a second time if onFinishInflate runs again.
     */
    public boolean alreadyInflated_ = false;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TaskListItemCell_(Context context) {
        super(context);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_tasks_list_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // registerOnViewChangedListener adds to whichever notifier is current, so this cell's
        // notifier is swapped in, the cell registered, and the previous notifier restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Calling onFinishInflate here does the inflation and binding, since the constructor alone
     * leaves the cell empty.
     */
    public static TaskListItemCell build(Context context) {
        TaskListItemCell_ instance = new TaskListItemCell_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        title = (TextView) hasViews.internalFindViewById(R.id.title);
        doneBy = (TextView) hasViews.internalFindViewById(R.id.done_by);
        message = (TextView) hasViews.internalFindViewById(R.id.message);
        doneAt = (TextView) hasViews.internalFindViewById(R.id.done_at);
        comment = (TextView) hasViews.internalFindViewById(R.id.comment);
        pendingStatus = (TextView) hasViews.internalFindViewById(R.id.pending_status);
        stateIcon = (ImageView) hasViews.internalFindViewById(R.id.state_icon);
        seenIcon = (ImageView) hasViews.internalFindViewById(R.id.seen_icon);
        info = (ImageView) hasViews.internalFindViewById(R.id.info);
        pendingView = (ViewGroup) hasViews.internalFindViewById(R.id.pending_view);
        {
            View view = info;
            // Null if the layout has no info id; the click is then not wired.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        TaskListItemCell_.this.info(view);
                    }

                }
                );
            }
        }
    }

}
