/*
 * Concrete archived-list fragment that inflates fragment_alarms_list and binds list and
 * listEmptyView before the base class uses them. onCreate registers the fragment with its own
 * OnViewChangedNotifier. onViewCreated fires that notifier, which calls onViewChanged to look the
 * views up through internalFindViewById. FragmentBuilder_ creates instances with their arguments
 * set.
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

public final class ArchivedAlarmsListFragment_
    extends ArchivedAlarmsListFragment
    implements HasViews, OnViewChangedListener
{

    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onViewChangedNotifier_ is made current only while init_ registers this fragment, then
        // the previous notifier is restored, so the registration lands on this fragment's own
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView there is no view, so lookups return null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The default Fragment.onCreateView returns null, so the layout is inflated here; passing
        // false leaves attaching to the container to the fragment manager.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_alarms_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops view references so a destroyed view is not kept alive; onViewChanged sets them
        // again when a new view is created.
        contentView_ = null;
        list = null;
        listEmptyView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after contentView_ is set, so onViewChanged finds list and listEmptyView before
        // onActivityCreated in the base class uses them.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ArchivedAlarmsListFragment_.FragmentBuilder_ builder() {
        return new ArchivedAlarmsListFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        list = ((ListView) hasViews.internalFindViewById(R.id.list));
        listEmptyView = ((TextView) hasViews.internalFindViewById(R.id.list_empty_view));
    }

    public static class FragmentBuilder_
        extends FragmentBuilder
    {


        @Override
        public ArchivedAlarmsListFragment build() {
            ArchivedAlarmsListFragment_ fragment_ = new ArchivedAlarmsListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }
}
