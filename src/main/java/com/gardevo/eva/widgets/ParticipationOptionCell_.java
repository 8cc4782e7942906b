/*
 * Builds a participation option row from code. build creates the cell and calls onFinishInflate,
 * which inflates cell_participation_list into it once and fires the cell's own notifier.
 * onViewChanged then binds the name label and calls afterViews, so data passed to setData earlier
 * is shown immediately. init_ registers the cell on its own notifier and then restores the
 * notifier that was current before.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ParticipationOptionCell_
    extends ParticipationOptionCell
    implements HasViews, OnViewChangedListener   {

  /**
   * Stays true after the first onFinishInflate, so the layout is never inflated twice into the
   * same cell.
   */
  public boolean alreadyInflated_ = false;

  public final OnViewChangedNotifier onViewChangedNotifier_ =
    new OnViewChangedNotifier();

  public ParticipationOptionCell_(Context context) {
    super(context);
    init_();
  }

  @Override
  public void onFinishInflate() {
    if (!alreadyInflated_) {
      alreadyInflated_ = true;
      inflate(getContext(), R.layout.cell_participation_list, this);
      onViewChangedNotifier_.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }

  private void init_() {
    OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previousNotifier_);
  }

  @Override
  public View internalFindViewById(int id) {
    return findViewById(id);
  }

  /**
   * A cell made in code gets no onFinishInflate from an inflater, so build calls it to have the
   * label bound before the cell is returned.
   */
  public static ParticipationOptionCell build(Context context) {
    ParticipationOptionCell_ instance = new ParticipationOptionCell_(context);
    instance.onFinishInflate();
    return instance;
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    nameLabel = (TextView) hasViews.internalFindViewById(R.id.name_label);
    // The label has to be assigned first, because afterViews may write to it straight away.
    afterViews();
  }

}
