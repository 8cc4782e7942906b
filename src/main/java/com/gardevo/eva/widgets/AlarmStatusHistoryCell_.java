/*
 * Builds a history-entry cell that inflates its own layout once, then looks up its child views and
 * wires click handlers through the AndroidAnnotations view-changed notifier. The constructor
 * registers the cell as a listener on its own notifier. Later, build or onFinishInflate inflates
 * the layout and fires that notifier, which calls onViewChanged to assign the parent's view
 * fields, attach the clicks and finally call afterViews.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AlarmStatusHistoryCell_
    extends AlarmStatusHistoryCell
  implements HasViews, OnViewChangedListener
{

  public boolean alreadyInflated_ = false;

  public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  public AlarmStatusHistoryCell_(Context context) {
    super(context);
    init_();
  }

  /**
   * Use build rather than the constructor alone, because the constructor only registers the
   * listener and no view field is set until onFinishInflate runs.
   */
  public static AlarmStatusHistoryCell build(Context context) {
    AlarmStatusHistoryCell_ instance = new AlarmStatusHistoryCell_(context);
    instance.onFinishInflate();
    return instance;
  }

  @Override
  public void onFinishInflate() {
    // The flag means only the first call inflates and notifies; later calls go straight to the
    // superclass, so views are never inflated or bound twice.
    if (!alreadyInflated_) {
      alreadyInflated_ = true;
      inflate(getContext(), R.layout.cell_alarm_status_history_entry, this);
      onViewChangedNotifier_.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }

  private void init_() {
    // Makes this cell's notifier the current one just long enough for the static register call to
    // attach this listener to it, then restores the previous notifier so other views are
    // unaffected.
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
    cellLogsType = (TextView) hasViews.internalFindViewById(R.id.cell_logs_type);
    cellLogsValue = (TextView) hasViews.internalFindViewById(R.id.cell_logs_value);
    timestamp = (TextView) hasViews.internalFindViewById(R.id.cell_logs_timestamp);
    cellStatusNote = hasViews.internalFindViewById(R.id.cell_status_note);
    View view_cell_status_note = cellStatusNote;
    // A missing id leaves the field null, and the click handler is then simply not attached.
    if (view_cell_status_note!= null) {
      view_cell_status_note.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          AlarmStatusHistoryCell_.this.onInfoClick(view);
        }

      }
      );
    }
    View view_cell_logs_value = cellLogsValue;
    if (view_cell_logs_value!= null) {
      view_cell_logs_value.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          AlarmStatusHistoryCell_.this.cellLogsValue();
        }

      }
      );
    }
    // Runs last, after every field and click listener above has been assigned.
    afterViews();
  }

}
