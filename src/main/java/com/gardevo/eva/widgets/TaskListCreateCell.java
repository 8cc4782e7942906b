/*
 * Row view for a task-list link that shows its name and has a delete button. Pressing delete asks
 * for confirmation, and "yes" posts a RemoveTaskList event carrying the link on the app event bus;
 * the removal itself is left to whoever handles that event. setData must run first, since both the
 * shown name and the event come from the stored item.
 */
package com.gardevo.eva.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.relation.LnkTaskItem_TaskList;
import com.gardevo.eva.events.Event;

public class TaskListCreateCell extends RelativeLayout {

	public TextView name;
	public ImageButton delete;
	public LnkTaskItem_TaskList item;
	/**
	 * Context kept for building the confirmation dialog and formatting its message.
	 */
	public Context mContext;

	public TaskListCreateCell(Context context) {
		super(context);
		mContext = context;
	}

	public void setData(LnkTaskItem_TaskList item) {
		this.item = item;
		// item must not be null; it is also kept for the removal event posted by delete.
		name.setText(item.getMainEntity().name);
	}

	// Asks for confirmation before posting the removal event
	public void delete(View v) {
		// The message is formatted with the name currently shown in the cell.
		new AlertDialog.Builder(mContext)
				.setMessage(mContext.getString(R.string.remove_task_list, name.getText().toString()))
				.setPositiveButton(R.string.yes, (dialog, id) ->
				{
					// Only the "yes" button posts the event; "no" just closes the dialog.
					EVApplication.mInstance.getEventBus().post(new Event.RemoveTaskList(item));
					if (dialog != null)
						dialog.dismiss();
				})
				.setNegativeButton(R.string.no, (dialog, id) ->
				{
					if (dialog != null)
						dialog.dismiss();
				}).show();
	}
}
