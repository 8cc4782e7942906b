/*
 * Shows the contact lists attached to an alarm and opens a dialog with the contents of a list when
 * it is tapped. createListAdapter reads the lists from the alarm's encapsulated JSON, keeps those
 * whose ids are in alarm.contactListIds and that have entries, sorts them, and wraps them in an
 * ArrayAdapter. A separate cursor loader path runs through restartLoader once dao and
 * preparedQuery are set, and its results are swapped into the list adapter as a CursorAdapter. The
 * dialog opened by a click is kept in listDialog so that onDestroy can dismiss it.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.network.model.response.alarm.encapsulated.NetAlarmEncapsulated;
import com.gardevo.eva.network.model.response.contacts.NetContact;
import com.gardevo.eva.network.model.response.contacts.NetContactsList;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.ContactsListDescriptorCell;
import com.gardevo.eva.widgets.ContactsListDescriptorCell_;
import com.j256.ormlite.android.support.extras.OrmliteCursorLoader;
import com.j256.ormlite.stmt.PreparedQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatabaseContactsListsListFragment extends AbsAlarmDetailsListFragment {

    public final LoaderManager.LoaderCallbacks<Cursor> cursorLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The loader is built from the dao and preparedQuery held at creation time, so
            // changing either field takes effect only after restartLoader.
            return new OrmliteCursorLoader<>(getActivity(), dao, preparedQuery);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            try {
                if (data != null) {
                    // CursorAdapter.swapCursor returns the previous cursor without closing it, so
                    // it is closed here once it has been replaced.
                    Cursor c = ((CursorAdapter) getListAdapter()).swapCursor(data);
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
            } catch (Throwable t) {
                // Exceptions from the swap are logged and not rethrown, so a failed load leaves
                // the list as it was.
                LogWrapper.e("DatabaseContactsListsListFragment", "cursorLoaderCallback", t);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            ((CursorAdapter) getListAdapter()).swapCursor(null);
        }
    };
    public ContactsListDialogFragment listDialog;
    public PreparedQuery preparedQuery;
    public EVABaseDaoImpl dao;

    public void restartLoader() {
        // Does nothing until both dao and preparedQuery are set. restartLoader with id 0 drops any
        // earlier loader, so the current query is used.
        if (dao != null && preparedQuery != null) {
            LoaderManager.getInstance(this).restartLoader(0, null, cursorLoaderCallback);
        }
    }

    @Override
    public ContactsListAdapter createListAdapter() {
        NetAlarmEncapsulated netAlarmEncapsulated = NetAlarmEncapsulated.fromJson(alarm.encapsulatedEntitiesJSON);
        List<NetContactsList> filteredContactsLists = new ArrayList<>();
        // The outer loop runs in alarm.contactListIds order, so an id that appears twice there
        // adds the matching list twice.
        List<String> alarmListIds = new ArrayList<>(Arrays.asList(alarm.contactListIds));

        if ((netAlarmEncapsulated != null) && (netAlarmEncapsulated.contactsLists != null)) {
            for (String contactsListId : alarmListIds) {
                for (NetContactsList currentContactList : netAlarmEncapsulated.contactsLists) {
                    if (currentContactList.id.equals(contactsListId)) {
                        List<NetContact> list = currentContactList.items;
                        // A list whose items is null is skipped even when it has users or sector
                        // insiders; otherwise a single non-empty group among items, users and
                        // sectorInsider is enough to keep it.
                        if (list != null) {
                            if ((!list.isEmpty()) || (!currentContactList.users.isEmpty())
                                    || (!currentContactList.sectorInsider.isEmpty())) {
                                filteredContactsLists.add(currentContactList);
                            }
                        }
                    }
                }
            }
        }
        Collections.sort(filteredContactsLists, new Comparator<NetContactsList>() {
            @Override
            public int compare(NetContactsList lhs, NetContactsList rhs) {
                // This orders lists by descending sortKey: with lhs 5 and rhs 2 the result is -3,
                // so 5 comes first. Equal keys fall back to ascending name order.
                int valueComparison = rhs.sortKey - lhs.sortKey;
                if (valueComparison == 0) {
                    return lhs.name.compareTo(rhs.name);
                } else {
                    return valueComparison;
                }
            }
        });

        // The layout resource is passed to ArrayAdapter, but getView below builds its own cells
        // and does not use it.
        return new ContactsListAdapter(getActivity(), R.layout.cell_info_item_title, filteredContactsLists);
    }

    @Override
    public void onListItemClick(Object item) {
        try {
            // An item that is not a NetContactsList fails the cast. That failure, like any other
            // thrown while building or showing the dialog, is caught below, logged, and closes the
            // host activity.
            NetContactsList data = (NetContactsList) item;
            // The dialog is kept in listDialog so that dismissDialogs can reach it; each click
            // replaces the reference.
            listDialog = ContactsListDialogFragment_.builder().build();
            listDialog.setNetContactsList(data);
            listDialog.show(getFragmentManager(), "contacts_list_dialog");
        } catch (Throwable t) {
            LogWrapper.e("ContactListFragment", "onItemClick", t);
            Activity a = getActivity();
            if (a != null) {
                a.finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed after super.onDestroy. dismissDialogs uses
        // dismissAllowingStateLoss because state may already be saved by then.
        dismissDialogs();
    }

    private void dismissDialogs() {
        try {
            // Only a dialog that is still visible is dismissed; a null or hidden one is left
            // alone.
            if ((listDialog != null) && listDialog.isVisible()) {
                listDialog.dismissAllowingStateLoss();
            }
        } catch (Throwable t) {
            LogWrapper.e("ContactListFragment", "dismissDialogs", t);
        }
    }

    public static class ContactsListAdapter extends ArrayAdapter<NetContactsList> {

        public ContactsListAdapter(Context context, int resource, List<NetContactsList> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View cellView, ViewGroup parent) {
            ContactsListDescriptorCell view;
            // A recycled row is reused only if it is already a ContactsListDescriptorCell;
            // anything else is replaced by a newly built cell.
            if (cellView instanceof ContactsListDescriptorCell) {
                view = (ContactsListDescriptorCell) cellView;
            } else {
                view = ContactsListDescriptorCell_.build(getContext());
            }

            NetContactsList currentItem = getItem(position);
            // Each row shows only the list name.
            view.setData(currentItem.name);
            return view;
        }
    }
}
