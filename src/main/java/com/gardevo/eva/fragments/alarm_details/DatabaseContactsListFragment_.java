/*
 * Extends DatabaseContactsListFragment to supply its layout, bind the list and title views, and
 * pass list clicks to listItemClicked. During onCreate the instance's own notifier is made
 * current, so init_ registers this fragment with it, and then the previous notifier is restored.
 * Once onViewCreated runs, the notifier calls onViewChanged, which finds views through
 * internalFindViewById on contentView_. onDestroyView clears every view reference so none outlives
 * the view it came from.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DatabaseContactsListFragment_
    extends DatabaseContactsListFragment
    implements HasViews, OnViewChangedListener
{

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public View contentView_;
    public final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making onViewChangedNotifier_ current before init_ means registerOnViewChangedListener
        // attaches this fragment to it; restoring the previous notifier afterwards leaves the
        // shared static notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so lookups return null and
        // onViewChanged would bind null views.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass takes precedence, and the fragment_contact_items layout is
        // inflated only when the superclass returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_contact_items, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        list = null;
        title = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notification is sent only after super.onViewCreated, when contentView_ is set, so
        // the id lookups in onViewChanged can succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void onViewChanged(HasViews hasViews) {
        list = ((ListView) hasViews.internalFindViewById(R.id.list));
        title = ((TextView) hasViews.internalFindViewById(R.id.list_title));
        {
            AdapterView listView = ((AdapterView) list);
            // The click listener is attached only when the layout has a view with the list id.
            if (listView != null) {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The adapter's item at the clicked position is handed on, not the row
                        // view, so listItemClicked receives the data object.
                        DatabaseContactsListFragment_.this.listItemClicked(adapterView.getAdapter().getItem(i));
                    }

                }
                );
            }
        }
    }

}
