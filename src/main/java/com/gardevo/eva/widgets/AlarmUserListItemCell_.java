/*
 * Creates an AlarmUserListItemCell that inflates its own row layout and binds its six views
 * through the AndroidAnnotations notifier. The constructor registers the cell on its own notifier.
 * build calls onFinishInflate, which inflates once and fires the notifier. onViewChanged then
 * stores the views and calls initViews, so a user passed earlier to setData is rendered at that
 * point.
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

public final class AlarmUserListItemCell_
    extends AlarmUserListItemCell
  implements HasViews, OnViewChangedListener
{

  public boolean alreadyInflated_ = false;

  public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  public AlarmUserListItemCell_(Context context) {
    super(context);
    init_();
  }

  /**
   * Use build to get a ready cell; the constructor alone leaves every view field null until
   * onFinishInflate runs.
   */
  public static AlarmUserListItemCell build(Context context) {
    AlarmUserListItemCell_ instance = new AlarmUserListItemCell_(context);
    instance.onFinishInflate();
    return instance;
  }

  @Override
  public void onFinishInflate() {
    // Only the first call inflates and binds; repeat calls just reach the superclass.
    if (!alreadyInflated_) {
      alreadyInflated_ = true;
      inflate(getContext(), R.layout.cell_alarm_users, this);
      onViewChangedNotifier_.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }

  private void init_() {
    // Swaps in this cell's notifier just long enough to register itself on it, then restores the
    // previous one so other views are unaffected.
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
    stateIcon = (ImageView) hasViews.internalFindViewById(R.id.state_icon);
    seenIcon = (ImageView) hasViews.internalFindViewById(R.id.seen_icon);
    name = (TextView) hasViews.internalFindViewById(R.id.name);
    details = (TextView) hasViews.internalFindViewById(R.id.details);
    timestamp = (TextView) hasViews.internalFindViewById(R.id.timestamp);
    option = (TextView) hasViews.internalFindViewById(R.id.option);
    initViews();
  }

}
