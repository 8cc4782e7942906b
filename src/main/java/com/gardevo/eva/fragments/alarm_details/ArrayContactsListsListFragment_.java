/*
 * Binds ArrayContactsListsListFragment to the fragment_contacts_list_list layout, which is
 * inflated when the parent's onCreateView returns no view. After the view is created, the list and
 * emptyContactList views are looked up through contentView_. A click listener then passes the
 * tapped row's adapter item to listItemClicked. The notifier registered in onCreate is what
 * triggers that lookup.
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

public final class ArrayContactsListsListFragment_
    extends ArrayContactsListsListFragment
    implements HasViews, OnViewChangedListener
{

    public View contentView_;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is replaced only for the duration of init_ and super.onCreate. That
        // way the registration lands on this fragment's own notifier, and the previous notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so every lookup returns
        // null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        // Dropping the view references once the view is destroyed keeps them from outliving it.
        // They are filled again on the next onViewChanged.
        list = null;
        emptyContactList = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        list = ((ListView) hasViews.internalFindViewById(R.id.list));
        emptyContactList = ((TextView) hasViews.internalFindViewById(R.id.empty_contact_list));
        {
            AdapterView<?> view = ((AdapterView<?> ) list);
            if (view != null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Passes the adapter's item for the tapped row, which is a
                        // DbContactsListDescriptor when the ContactsListArrayAdapter is the
                        // adapter in use.
                        ArrayContactsListsListFragment_.this.listItemClicked(((AdapterView<?> ) parent).getAdapter().getItem(position));
                    }

                }
                );
            }
        }
    }

}
