/*
 * Row view for a task list that shows its name, its description and, when the list has doable
 * tasks, a "done/doable" counter in which the done count is read from the database. The title,
 * counter and description fields are bound by the subclass and must be set before setData is
 * called.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.tasks.DbTaskItem_State;
import com.gardevo.eva.database.model.tasks.DbTaskList_State;

public class TaskListCell extends RelativeLayout {

	public TextView title;
	public TextView counter;
	public TextView description;

	public TaskListCell(Context context) {
		super(context);
	}

	public void setData(DbTaskList_State item, String serverId) {

		if(item!=null) {
			title.setText(item.listName);
		}
		try {
		// Shows "done/doable" when the list has doable tasks
		if (item.getDoableTasksCounter() != 0) {
			// Counts items of this alarm and list whose status is DONE; for example, 3 done out of
			// 5 doable shows "3/5".
			long result =  EVApplication.mInstance.getDatabaseHelper().getDao(DbTaskItem_State.class).queryBuilder()
					.where()
					.eq("alarm_server_id", serverId)
					.and()
					.eq("task_list_server_id", item.taskListServerId)
					.and()
					.eq("status", DbTaskItem_State.ItemStatus.DONE).countOf();

			counter.setText(result + "/" + item.getDoableTasksCounter());
			counter.setVisibility(View.VISIBLE);
		} else {
			counter.setVisibility(View.GONE);
		}
		}catch (Throwable t) {
			// A failed query is only printed, leaving the counter as it was.
			t.printStackTrace();
		}

		if(item!=null)
			description.setText(item.listDescription);
	}

}
