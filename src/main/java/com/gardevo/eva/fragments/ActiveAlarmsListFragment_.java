/*
 * Subclass that wires views and lifecycle around ActiveAlarmsListFragment. onCreate registers the
 * instance with its own view-change notifier, and onCreateView keeps the parent's view or inflates
 * the alarms-list layout. onViewCreated then fires that notifier, whose onViewChanged binds list
 * and listEmptyView by id before the parent's onActivityCreated reads list. onDestroyView drops
 * those references.
 */
package com.gardevo.eva.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActiveAlarmsListFragment_ extends ActiveAlarmsListFragment implements HasViews, OnViewChangedListener {
    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?>, Object> beans_ = new HashMap();

    /**
     * Builder whose build creates this subclass and passes the collected arguments to
     * setArguments.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, ActiveAlarmsListFragment> {
        public ActiveAlarmsListFragment build() {
            ActiveAlarmsListFragment_ fragment = new ActiveAlarmsListFragment_();
            fragment.setArguments(this.args);
            return fragment;
        }
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the current one so that init_ registers on it, then
        // restores the previous notifier after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (this.contentView_ == null) {
            this.contentView_ = inflater.inflate(R.layout.fragment_alarms_list, container, false);
        }
        return this.contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.contentView_ = null;
        // Clearing the references after the view is destroyed keeps stale views from being held
        // until onCreateView runs again.
        this.list = null;
        this.listEmptyView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public View internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, since contentView_ is null
        // then.
        View view = this.contentView_;
        if (view == null) {
            return null;
        }
        return view.findViewById(id);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The casts expect the layout's ids to be a ListView and a TextView, and an id absent from
        // the layout leaves the field null.
        this.list = (ListView) hasViews.internalFindViewById(R.id.list);
        this.listEmptyView = (TextView) hasViews.internalFindViewById(R.id.list_empty_view);
    }
}
