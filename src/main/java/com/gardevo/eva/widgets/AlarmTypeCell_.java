/*
 * Creates an AlarmTypeCell that inflates its own layout and binds the icon and name views through
 * the AndroidAnnotations notifier. The constructor registers the cell on its private notifier.
 * build then calls onFinishInflate, which inflates once and notifies. onViewChanged stores the two
 * views and calls initViews, so data already passed to setData is shown at that point.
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

public final class AlarmTypeCell_
    extends AlarmTypeCell
  implements HasViews, OnViewChangedListener
{

  public boolean alreadyInflated_ = false;

  public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  public AlarmTypeCell_(Context context) {
    super(context);
    init_();
  }

  public static AlarmTypeCell build(Context context) {
    AlarmTypeCell_ instance = new AlarmTypeCell_(context);
    instance.onFinishInflate();
    return instance;
  }

  @Override
  public void onFinishInflate() {
    // The guard means the layout is inflated and the views bound only once per instance.
    if (!alreadyInflated_) {
      alreadyInflated_ = true;
      inflate(getContext(), R.layout.cell_alarm_type, this);
      onViewChangedNotifier_.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }

  private void init_() {
    // Registers this listener on the cell's own notifier, then restores the shared current one.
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
    typeIcon = (ImageView) hasViews.internalFindViewById(R.id.type_icon);
    typeName = (TextView) hasViews.internalFindViewById(R.id.type_name);
    initViews();
  }

}
