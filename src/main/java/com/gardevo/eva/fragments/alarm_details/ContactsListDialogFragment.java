/*
 * Shows a contact list in a near-full-screen dialog, filled from one of three sources: a
 * NetContactsList converted to DbContact objects, an external descriptor whose in-memory external
 * and internal contacts are merged, or a database descriptor whose rows stream through a loader
 * into a cursor adapter. The caller must pass the source through one of the two setters before
 * onActivityCreated runs, because that is where the title and adapter are built. Tapping a row
 * resolves it to a DbContact and opens a ContactDetailsDialogFragment on top. Both nested adapters
 * render rows as ContactListCell views.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.database.model.contacts.DbContactsListDescriptor;
import com.gardevo.eva.database.model.external.NotDbExternalContactsListDescriptor;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.contacts.NetContact;
import com.gardevo.eva.network.model.response.contacts.NetContactsList;
import com.gardevo.eva.utils.InsetsUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.ContactListCell;
import com.gardevo.eva.widgets.ContactListCell_;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.support.extras.OrmliteCursorAdapter;
import com.j256.ormlite.android.support.extras.OrmliteCursorLoader;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsListDialogFragment extends DialogFragment {

    /**
     * Dialog size in pixels, computed in onCreateDialog and applied to the window in onStart, once
     * the window exists.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * Last details dialog opened by a row tap, kept so onDestroy can dismiss it.
     */
    public ContactDetailsDialogFragment detailsDialog;
    public NetContactsList netContactList;
    public DbContactsListDescriptor contactList;

    /**
     * list, buttonBarClose and title are assigned from the layout by the subclass once the view is
     * created; they are null before that.
     */
    public ListView list;
    public View buttonBarClose;
    public TextView title;
    /**
     * Holds either a ContactsListAdapter (cursor) or a ContactsListArrayAdapter; the loader
     * callbacks cast it to CursorAdapter, so the loader is started only in the branch that
     * installs the cursor variant.
     */
    public ListAdapter listAdapter;

    /**
     * dao and preparedQuery must be set before the loader starts, since onCreateLoader reads them;
     * preparedQuery is also reused to map a tapped cursor row back to a DbContact.
     */
    public EVABaseDaoImpl dao;
    public PreparedQuery preparedQuery;

    public EVADatabaseHelper mDbHelper;

    public void setContactsListDescriptor(DbContactsListDescriptor contactsListDescriptor) {
        this.contactList = contactsListDescriptor;
    }

    public void setNetContactsList(NetContactsList contactsList) {
        this.netContactList = contactsList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The fractions 0.95 and 0.90 are passed to InsetsUtils.dialogSize; the result is only
        // stored here and applied in onStart.
        Point screen = InsetsUtils.dialogSize(getActivity(), 0.95, 0.90);
        screenWidth = screen.x;
        screenHeight = screen.y;
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // getDialog() returns null when the fragment is not shown as a dialog; the exception
            // is printed and the window keeps its default size.
            getDialog().getWindow().setLayout(screenWidth, screenHeight);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Network source: items, users and sectorInsider are converted in that order into one
        // list; if contactList is also set, the block below replaces this title and adapter.
        if (netContactList != null) {

            String listTitle = netContactList.name;

            List<DbContact> values = new ArrayList<>();
            for (NetContact netContact : netContactList.items) {
                DbContact contact = ModelConverter.fromNetworkObject(netContact);
                values.add(contact);
            }

            for (NetContact netContact : netContactList.users) {
                DbContact contact = ModelConverter.fromNetworkObject(netContact);
                values.add(contact);
            }

            for (NetContact netContact : netContactList.sectorInsider) {
                DbContact contact = ModelConverter.fromNetworkObject(netContact);
                values.add(contact);
            }

            title.setText(listTitle);

            listAdapter = new ContactsListArrayAdapter(getActivity());
            // Natural order first; setValues then re-sorts by last name ignoring case, and because
            // that sort is stable, contacts with equal last names keep this natural order.
            Collections.sort(values);
            ((ContactsListArrayAdapter) listAdapter).setValues(values);
            list.setAdapter(listAdapter);
        }

        if (contactList != null) {
            title.setText(contactList.name);

            try {
                // Database descriptors are read through a cursor loader; a
                // NotDbExternalContactsListDescriptor carries its contacts in memory and goes to
                // the array adapter.
                if (contactList instanceof NotDbExternalContactsListDescriptor == false) {
                    mDbHelper = EVApplication.mInstance.getDatabaseHelper();

                    // different cursor adapters for internal/external
                    dao = (EVABaseDaoImpl) mDbHelper.getDao(DbContact.class);

                    preparedQuery = getPreparedQueryForContactsList();

                    // Created with a null cursor; rows appear once onLoadFinished swaps the loaded
                    // cursor in.
                    listAdapter = new ContactsListAdapter(getActivity(), null, preparedQuery);

                    // restartLoader discards any earlier loader with id 0, so a fresh query runs
                    // with the current dao and preparedQuery.
                    LoaderManager.getInstance(this).restartLoader(0, null, cursorLoaderCallback);
                } else {
                    listAdapter = new ContactsListArrayAdapter(getActivity());
                    ArrayList<DbContact> externalPlusInternal = new ArrayList<>();
                    externalPlusInternal.addAll(((NotDbExternalContactsListDescriptor) contactList).externalContacts);
                    externalPlusInternal.addAll(((NotDbExternalContactsListDescriptor) contactList).internalContacts);
                    Collections.sort(externalPlusInternal);
                    ((ContactsListArrayAdapter) listAdapter).setValues(externalPlusInternal);
                }

                list.setAdapter(listAdapter);
            } catch (Exception ex) {
                LogWrapper.e("ContactListDialog", "onCreateActivity", ex);
                final Activity activity = getActivity();
                if (activity != null) activity.finish();
            }
        }
    }

    public void onClickButtonBarClose() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * item comes from the adapter's getItem: a Cursor positioned on the tapped row for the cursor
     * adapter, a DbContact for the array adapter. Any failure, including a failed row mapping, is
     * logged and no details dialog opens.
     */
    public void listItemClicked(Object item) {
        try {
            DbContact contact;
            if (item instanceof Cursor) {
                contact = getContactFromCursor((Cursor) item);
            } else {
                contact = (DbContact) item;
            }

            detailsDialog = ContactDetailsDialogFragment_.builder().build();
            detailsDialog.setContact(contact);
            // Back icon for the details dialog's close button, since it opens over this list.
            detailsDialog.setCloseBtn(R.drawable.back_btn_blue);
            detailsDialog.show(getFragmentManager(), "contact_details");
        } catch (Throwable ex) {
            LogWrapper.e("ContactListDialog", "showDialog", ex);
        }
    }

    // region internal contact list
    public final LoaderManager.LoaderCallbacks<Cursor> cursorLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            return new OrmliteCursorLoader<DbContact>(getActivity(), dao, preparedQuery);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            // swapCursor returns the previous cursor without closing it, so it is closed here; the
            // isClosed check avoids closing one twice.
            Cursor old = ((CursorAdapter) listAdapter).swapCursor(cursor);

            if (old != null && !old.isClosed()) {
                old.close();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
            ((CursorAdapter) listAdapter).swapCursor(null);
        }
    };

    public PreparedQuery getPreparedQueryForContactsList() throws SQLException {
        return mDbHelper.getPreparedQueryOrderByForRelatedOfTypeToEntityNotLocalized(DbContact.class, contactList);
    }

    public DbContact getContactFromCursor(Cursor cursor) throws SQLException {
        // Maps the cursor's current row with the same query that produced the cursor, so the
        // columns line up.
        return (DbContact) preparedQuery.mapRow(new AndroidDatabaseResults(cursor, null, false));
    }
    // endregion

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Only a dialog that is still visible is dismissed; state loss is allowed because this
            // can run after the state has been saved.
            if (detailsDialog != null && detailsDialog.isVisible()) {
                detailsDialog.dismissAllowingStateLoss();
                detailsDialog = null;
            }
        } catch (Throwable ex) {
            LogWrapper.e("ContactList", "dismiss", ex);
        }
    }

    /**
     * Cursor-backed adapter for database lists; bindView receives each row already mapped through
     * the preparedQuery given to the constructor.
     */
    public static class ContactsListAdapter extends OrmliteCursorAdapter {

        public ContactsListAdapter(Context context, Cursor c, PreparedQuery preparedQuery) {
            super(context, c, preparedQuery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = ContactListCell_.build(context);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Object data) {
            // The base class passes the row as Object; the cast holds because the query is over
            // DbContact.
            bindView(view, context, (DbContact) data);
        }

        public void bindView(View view, Context context, DbContact data) {
            // Views that are not ContactListCell are left as they are.
            if (view instanceof ContactListCell) {
                ((ContactListCell) view).setData(data);
            }
        }
    }

    /**
     * List-backed adapter for network lists and external descriptors, also used by
     * DatabaseContactsListFragment.
     */
    public static class ContactsListArrayAdapter extends BaseAdapter {

        public final ArrayList values;
        public final Context context;

        public ContactsListArrayAdapter(Context context) {
            this.context = context;
            this.values = new ArrayList();
        }

        /**
         * Replaces the contents, so null or empty input leaves the adapter empty. Entries must be
         * DbContact objects, because the comparator casts them and reads lastName.
         */
        public void setValues(List values) {
            this.values.clear();

            if (values != null && !values.isEmpty()) {
                this.values.addAll(values);
                // Case-insensitive by last name, for example "smith", "Adams", "Brown" end up as
                // Adams, Brown, smith.
                Collections.sort(this.values, new Comparator<DbContact>() {
                    @Override
                    public int compare(DbContact dbContact, DbContact dbContact2) {
                        return dbContact.lastName.compareToIgnoreCase(dbContact2.lastName);
                    }
                });
            }
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever setValues reorders the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactListCell contactListCell;

            // A recycled view is reused only when it is a ContactListCell; otherwise a new cell is
            // built.
            if (convertView instanceof ContactListCell) {
                contactListCell = (ContactListCell) convertView;
            } else {
                contactListCell = ContactListCell_.build(context);
            }

            contactListCell.setData((DbContact) getItem(position));
            return contactListCell;
        }
    }
}
