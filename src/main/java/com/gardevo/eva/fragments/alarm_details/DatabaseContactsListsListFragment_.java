/*
 * Extends DatabaseContactsListsListFragment to supply its layout, bind the list and empty-text
 * views, and route list clicks to listItemClicked. In onCreate the instance's notifier is briefly
 * made current so that init_ registers this fragment as its view-change listener. After
 * onViewCreated the notifier calls onViewChanged, which finds views through internalFindViewById
 * on contentView_. onDestroyView releases the content view and both bound views.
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

public final class DatabaseContactsListsListFragment_
    extends DatabaseContactsListsListFragment
    implements HasViews, OnViewChangedListener
{

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public View contentView_;
    public final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in onViewChangedNotifier_ around init_ attaches this fragment to its own
        // notifier, and the previously current notifier is restored for other users.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View internalFindViewById(int id) {
        // Returns null when no view exists yet or after onDestroyView, so lookups made at those
        // times find nothing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is used if it returns one; otherwise the fragment_contacts_list_list
        // layout is inflated without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_contacts_list_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // These references point into the destroyed view, so they are nulled to avoid holding it
        // after onDestroyView.
        list = null;
        emptyContactList = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewChanged runs only here, after super.onViewCreated, when contentView_ is available
        // for the id lookups.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void onViewChanged(HasViews hasViews) {
        list = ((ListView) hasViews.internalFindViewById(R.id.list));
        emptyContactList = ((TextView) hasViews.internalFindViewById(R.id.empty_contact_list));
        {
            AdapterView listView = ((AdapterView) list);
            // When the layout lacks the list id, no click listener is set and clicks are not
            // handled.
            if (listView != null) {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The data item at the clicked position goes to listItemClicked, which in
                        // this hierarchy leads on to onListItemClick.
                        DatabaseContactsListsListFragment_.this.listItemClicked(adapterView.getAdapter().getItem(i));
                    }

                }
                );
            }
        }
    }

}
