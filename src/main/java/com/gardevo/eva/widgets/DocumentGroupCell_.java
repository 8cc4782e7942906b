/*
 * Subclass that fills the cell with the cell_document_group layout and binds the icon and name
 * views through the AndroidAnnotations view-change notifier. The constructor registers the cell on
 * its own notifier. build calls onFinishInflate, which inflates once and notifies, which runs
 * onViewChanged. onViewChanged looks up both views and calls initViews, so a group already passed
 * to setData is drawn at that point.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DocumentGroupCell_
    extends DocumentGroupCell
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps a repeated onFinishInflate call from adding the layout a second time.
     */
    public boolean alreadyInflated_ = false;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DocumentGroupCell_(Context context) {
        super(context);
        init_();
    }

    public static DocumentGroupCell build(Context context) {
        DocumentGroupCell_ instance = new DocumentGroupCell_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_document_group, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration must happen while this instance's notifier is current, and the previous
        // notifier is restored so other cells are not affected.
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
        groupIcon = ((ImageView) hasViews.internalFindViewById(R.id.group_icon));
        groupName = ((TextView) hasViews.internalFindViewById(R.id.group_name));
        // Runs after both fields are assigned, because initViews may draw right away.
        initViews();
    }

}
