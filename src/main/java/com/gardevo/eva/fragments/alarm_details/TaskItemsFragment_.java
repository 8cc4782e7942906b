/*
 * Binds TaskItemsFragment's list and title views from its layout once the view exists. It uses the
 * same notifier sequence as the dialog subclass: onCreate makes the instance notifier current so
 * init_ registers the fragment, onViewCreated fires it, and onViewChanged fills the fields. It
 * attaches no click handlers and calls no afterViews hook. onDestroyView clears the root and both
 * fields.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskItemsFragment_ extends TaskItemsFragment implements HasViews, OnViewChangedListener {
    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?>, Object> beans_ = new HashMap<>();

    public TaskItemsFragment_() {
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so only init_'s registration
        // goes to this fragment's notifier.
        OnViewChangedNotifier contentChangedNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        this.init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(contentChangedNotifier);
    }

    public View internalFindViewById(int id) {
        // Null before onCreateView and after onDestroyView, so onViewChanged would then bind null
        // fields.
        return this.contentView_ == null ? null : this.contentView_.findViewById(id);
    }

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Object contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated only when the parent's onCreateView returns no view.
            contentView_ = inflater.inflate(R.layout.fragment_task_items, container, false);
        }

        this.contentView_ = (View)contentView_;
        return (View)contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        this.contentView_ = null;
        // Releases views of the destroyed hierarchy while the fragment instance may still exist.
        this.list = null;
        this.listTitle = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void onViewChanged(@NonNull HasViews hasViews) {
        // An id absent from the layout leaves the field null, since the cast of null succeeds.
        this.list = (ExpandableListView)hasViews.internalFindViewById(R.id.list);
        this.listTitle = (TextView)hasViews.internalFindViewById(R.id.list_title);
    }
}
