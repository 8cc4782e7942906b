/*
 * Creates a CheckpointListItemCell that inflates its row layout into itself and binds the name,
 * info and list text views through the AndroidAnnotations notifier. The constructor registers the
 * cell on its own notifier, and build calls onFinishInflate, which inflates once and fires it.
 * onViewChanged calls no follow-up hook here, so setData has to come after build.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CheckpointListItemCell_
    extends CheckpointListItemCell
  implements HasViews, OnViewChangedListener
{

  public boolean alreadyInflated_ = false;

  public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  public CheckpointListItemCell_(Context context) {
    super(context);
    init_();
  }

  @Override
  public void onFinishInflate() {
    // Only the first call inflates and binds the views; later calls just reach the superclass.
    if (!alreadyInflated_) {
      alreadyInflated_ = true;
      inflate(getContext(), R.layout.cell_checkpoint_list, this);
      onViewChangedNotifier_.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }

  private void init_() {
    // Registers this listener on the cell's own notifier, then restores the previous one.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public View internalFindViewById(int id) {
    return this.findViewById(id);
  }

  public static CheckpointListItemCell build(Context context) {
    CheckpointListItemCell_ instance = new CheckpointListItemCell_(context);
    instance.onFinishInflate();
    return instance;
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    name = (TextView) hasViews.internalFindViewById(R.id.name);
    info = (TextView) hasViews.internalFindViewById(R.id.info);
    list = (TextView) hasViews.internalFindViewById(R.id.list);
  }

}
