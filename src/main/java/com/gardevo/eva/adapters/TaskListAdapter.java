/*
 * Backs a RecyclerView with the links list: onCreateViewHolder builds an empty cell and
 * onBindViewHolder hands it the link at the bound position.
 */
package com.gardevo.eva.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gardevo.eva.database.model.relation.LnkTaskItem_TaskList;
import com.gardevo.eva.widgets.TaskListCreateCell;
import com.gardevo.eva.widgets.TaskListCreateCell_;

import java.util.List;

/**
 * The task lists a task item is linked to, one TaskListCreateCell (name and delete button) per
 * link.
 */
public class TaskListAdapter extends RecyclerView.Adapter<TaskListAdapter.ViewHolder> {

    public final Context context;
    public List<LnkTaskItem_TaskList> links;

    public TaskListAdapter(Context context, List<LnkTaskItem_TaskList> links) {
        this.context = context;
        this.links = links;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TaskListCreateCell cell;

        public ViewHolder(TaskListCreateCell cell) {
            super(cell);
            this.cell = cell;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TaskListCreateCell cell = TaskListCreateCell_.build(context);
        // The built cell has no layout params of its own; these make each row span the list's
        // width and take its content's height.
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.cell.setData(links.get(position));
    }

    @Override
    public int getItemCount() {
        // Reads links on each call, so changes to the list show only after a notify call on the
        // adapter.
        return links.size();
    }
}
