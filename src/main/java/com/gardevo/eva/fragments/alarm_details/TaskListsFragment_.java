/*
 * Binds TaskListsFragment's list and empty view from the fragment_tasks_list layout and turns row
 * clicks into listItemClicked calls. It uses the same notifier sequence: onCreate makes this
 * instance's notifier current while init_ registers the fragment, onViewCreated fires it, and
 * onViewChanged binds the fields. onViewCreated runs before the parent's onActivityCreated, so
 * list is bound by the time that method sets its adapter and empty view. onDestroyView clears both
 * fields and the root view.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskListsFragment_ extends TaskListsFragment implements HasViews, OnViewChangedListener {
    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?>, Object> beans_ = new HashMap<>();

    public TaskListsFragment_() {
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so only init_'s registration is
        // captured here.
        OnViewChangedNotifier contentChangedNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        this.init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(contentChangedNotifier);
    }

    public View internalFindViewById(int id) {
        // Returns null when no root view is set, leaving the bound fields null.
        return this.contentView_ == null ? null : this.contentView_.findViewById(id);
    }

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Object contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated only when the parent's onCreateView supplies no view.
            contentView_ = inflater.inflate(R.layout.fragment_tasks_list, container, false);
        }

        this.contentView_ = (View)contentView_;
        return (View)contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        this.contentView_ = null;
        // Releases views of the destroyed hierarchy; the parent's onActivityCreated needs list
        // bound again before it runs.
        this.list = null;
        this.listEmptyView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here, before onActivityCreated, which calls list.setAdapter and
        // list.setEmptyView.
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(@NonNull final HasViews hasViews) {
        this.list = (ListView)hasViews.internalFindViewById(R.id.list);
        this.listEmptyView = (View)hasViews.internalFindViewById(R.id.list_empty_view);
        if (null != this.list) {
            this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                    // The cursor adapter's getItem returns its shared cursor moved to the clicked
                    // position, so listItemClicked maps exactly that row.
                    final Cursor item = (Cursor)adapterView.getAdapter().getItem(position);
                    TaskListsFragment_.this.listItemClicked(item);
                }
            });
        }
    }
}
