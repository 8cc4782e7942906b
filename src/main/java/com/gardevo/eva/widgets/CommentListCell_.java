/*
 * Subclass of CommentListCell that inflates cell_task_comment into itself, binds the view fields
 * by id and then calls afterViews. The constructor registers the cell on its own
 * OnViewChangedNotifier. onFinishInflate inflates once, and the notifier then calls onViewChanged,
 * which fills the fields. A cell made with build is bound before it is returned, so calling
 * setData on it fills the views at once.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CommentListCell_ extends CommentListCell implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating twice when onFinishInflate is called again.
     */
    public boolean alreadyInflated_ = false;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CommentListCell_(Context context) {
        super(context);
        init_();
    }

    public static CommentListCell build(Context context) {
        CommentListCell_ cell = new CommentListCell_(context);
        // A cell made in code gets no onFinishInflate from a layout inflater, so build calls it to
        // inflate and bind.
        cell.onFinishInflate();
        return cell;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_task_comment, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // replaceNotifier returns the current global notifier. Registering while this instance's
        // notifier is current attaches the listener to it, and the old notifier is restored
        // afterwards.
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
        card = (ConstraintLayout) hasViews.internalFindViewById(R.id.card);
        status = (TextView) hasViews.internalFindViewById(R.id.status);
        date = (TextView) hasViews.internalFindViewById(R.id.date);
        message = (TextView) hasViews.internalFindViewById(R.id.message);
        title = (TextView) hasViews.internalFindViewById(R.id.title);
        translateButton = (TextView) hasViews.internalFindViewById(R.id.translate_button);
        userName = (TextView) hasViews.internalFindViewById(R.id.user_name);
        // Called last, so every field is bound before afterViews fills the views.
        afterViews();
    }
}
