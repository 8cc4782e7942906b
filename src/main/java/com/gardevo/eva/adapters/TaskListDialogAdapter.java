/*
 * Shows one platform simple_list_item_1 row per string in names and forwards taps to the listener
 * as positions, which index into that same list.
 */
package com.gardevo.eva.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Picker rows of task list names; a tap reports the row's position.
 */
public class TaskListDialogAdapter extends RecyclerView.Adapter<TaskListDialogAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public List<String> names;
    public OnItemClickListener listener;

    public TaskListDialogAdapter(List<String> names, OnItemClickListener listener) {
        this.names = names;
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;

        public ViewHolder(View view) {
            super(view);
            // text1 is the TextView id inside simple_list_item_1.
            this.name = view.findViewById(android.R.id.text1);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.name.setText(names.get(position));
        // Each bind sets a new click handler in place of the old one.
        holder.itemView.setOnClickListener(v -> {
            // The adapter position is read at click time, so it stays right after changes.
            int clicked = holder.getBindingAdapterPosition();
            // listener is called without a null check, so it must be set before rows are tapped; a
            // tap on a row that is being removed is ignored.
            if (clicked != RecyclerView.NO_POSITION) listener.onItemClick(clicked);
        });
    }

    @Override
    public int getItemCount() {
        return names.size();
    }
}
