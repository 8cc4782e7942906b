/*
 * Subclass that fills the cell with the cell_document_cell layout and binds its name and
 * description views through the AndroidAnnotations view-change notifier. The constructor registers
 * the cell as a listener on its own notifier. build then calls onFinishInflate, which inflates
 * once and notifies, which runs onViewChanged to look up the views and call afterViews. After
 * build returns, the cell is ready for setData.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DocumentFileCell_
    extends DocumentFileCell
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating the layout twice when onFinishInflate runs again after build.
     */
    public boolean alreadyInflated_ = false;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DocumentFileCell_(Context context) {
        super(context);
        init_();
    }

    public static DocumentFileCell build(Context context) {
        DocumentFileCell_ instance = new DocumentFileCell_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_document_cell, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This instance's notifier is swapped in only for the registration and then the previous
        // one is restored, so the static registration goes to this cell alone.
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
        // Both views must exist in the layout with these ids, or the later setText calls fail and
        // are logged by the base class.
        name = ((TextView) hasViews.internalFindViewById(R.id.name));
        description = ((TextView) hasViews.internalFindViewById(R.id.description));
        afterViews();
    }

}
