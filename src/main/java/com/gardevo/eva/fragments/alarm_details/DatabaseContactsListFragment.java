/*
 * Shows the contacts of one alarm as a page of an alarm-details wizard, taking the alarm from the
 * hosting IAlarmDetailsWizard activity. loadContactItems picks a source: with no encapsulated JSON
 * it looks up the first contact list linked to the alarm in the database, otherwise it parses the
 * JSON and converts the embedded lists to DbContact objects. The list is rebuilt on every onResume
 * and whenever updateAlarmDetails is called, reusing the two adapters nested in
 * ContactsListDialogFragment. Tapping a row fills in a missing location from the alarm before
 * opening a ContactDetailsDialogFragment.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmContactLists;
import com.gardevo.eva.database.model.DbPersonData;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.database.model.contacts.DbContactsListDescriptor;
import com.gardevo.eva.database.model.external.NotDbExternalContactsListDescriptor;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.alarm.encapsulated.NetAlarmEncapsulated;
import com.gardevo.eva.network.model.response.contacts.NetContact;
import com.gardevo.eva.network.model.response.contacts.NetContactsList;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.support.extras.OrmliteCursorLoader;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

public class DatabaseContactsListFragment extends Fragment implements IAlarmDetails {

    public static final String TAG = "DatabaseContactsListFragment";

    /**
     * Returns the fully qualified class name, not TAG.
     */
    public String getClassName() {
        final String s = DatabaseContactsListFragment.class.getName();
        return s;
    }

    public DbAlarm alarm;
    /**
     * Set only when the activity implements IAlarmDetailsWizard; onActivityCreated dereferences
     * it, so that host type is required.
     */
    public IAlarmDetailsWizard wizard;

    public ContactDetailsDialogFragment detailsDialog;
    public DbContactsListDescriptor contactList;

    public ListView list;
    public TextView title;
    public ListAdapter listAdapter;

    public EVABaseDaoImpl dao;
    public PreparedQuery preparedQuery;

    /**
     * mHelper is set in onCreate and only gates updateAlarmDetails; mDbHelper is set in the
     * database branch of loadContactItems and is the helper the query methods use.
     */
    public EVADatabaseHelper mDbHelper;
    public EVADatabaseHelper mHelper;

    public EventBus mEventBus;

    @Override
    public void updateAlarmDetails() {
        // A null mHelper means onCreate has not run yet, so there is nothing to refresh.
        if (mHelper == null) {
            return;
        }
        final Activity currentContext = getActivity();
        if (currentContext != null && isAdded()) {
            currentContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because the fragment may be detached by
                    // the time it runs.
                    if (isAdded()) {
                        loadContactItems();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentActivity activity = getActivity();
        if (activity instanceof IAlarmDetailsWizard) {
            wizard = (IAlarmDetailsWizard) activity;
        }

        mHelper = EVApplication.mInstance.getDatabaseHelper();
        mEventBus = EVApplication.mInstance.getEventBus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // alarm must be set before onResume calls loadContactItems, which reads it at once.
        alarm = wizard.getDbAlarm();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadContactItems();
    }

    private void loadContactItems() {
        // TextUtils.isEmpty treats both null and an empty string as no JSON, so both take the
        // database path.
        if (TextUtils.isEmpty(alarm.encapsulatedEntitiesJSON)) {
            try {
                mDbHelper = EVApplication.mInstance.getDatabaseHelper();
                BaseDaoImpl contactLists = (EVABaseDaoImpl) mDbHelper.getDao(DbContactsListDescriptor.class);

                // The subquery selects contact_list_id from every link row whose alarm_id is this
                // alarm's id, and the outer query keeps the first descriptor whose id is in that
                // set. Example: links from alarm 7 to lists 3 and 5 yield whichever of the two the
                // database returns first; with no link the result is null and the contactList
                // block below is skipped.
                QueryBuilder<DbAlarmContactLists, ?> alarmContactListsQueryBuilder = mDbHelper.getDao(DbAlarmContactLists.class).queryBuilder();
                alarmContactListsQueryBuilder.selectColumns("contact_list_id");
                alarmContactListsQueryBuilder.where().eq("alarm_id", alarm.id);

                contactList = (DbContactsListDescriptor) contactLists.queryBuilder()
                        .where().in("id", alarmContactListsQueryBuilder)
                        .queryForFirst();

            } catch (Throwable t) {
                // On a failure contactList keeps whatever value it had before.
                LogWrapper.e(TAG, "sql", t);
            }
        } else {
            final NetAlarmEncapsulated encapsulatedObject = NetAlarmEncapsulated.fromJson(alarm.encapsulatedEntitiesJSON);
            final ArrayList<DbContact> values = new ArrayList<>();
            String listTitle = "";
            if (encapsulatedObject != null && encapsulatedObject.contactsLists != null && encapsulatedObject.contactsLists.size() > 0) {
                // the title is taken from the first list that yields any contacts
                for (NetContactsList list : encapsulatedObject.contactsLists) {
                    for (NetContact netContact : list.items) {
                        final DbContact contact = ModelConverter.fromNetworkObject(netContact);
                        values.add(contact);
                    }

                    for (NetContact netContact : list.users) {
                        final DbContact contact = ModelConverter.fromNetworkObject(netContact);
                        values.add(contact);
                    }

                    for (NetContact netContact : list.sectorInsider) {
                        final DbContact contact = ModelConverter.fromNetworkObject(netContact);
                        values.add(contact);
                    }

                    if (!values.isEmpty()) {
                        listTitle = list.name;
                        break;
                    }
                }

                // The title is written only when the JSON holds at least one list; otherwise it
                // keeps its previous text.
                title.setText(listTitle);
            }

            // The adapter is replaced even when no contacts were found, which leaves the list
            // empty.
            listAdapter = new ContactsListDialogFragment.ContactsListArrayAdapter(getActivity());
            // Natural order first; setValues re-sorts by last name ignoring case, and equal last
            // names keep this order.
            Collections.sort(values);
            ((ContactsListDialogFragment.ContactsListArrayAdapter) listAdapter).setValues(values);
            list.setAdapter(listAdapter);
        }

        if (contactList != null) {
            title.setText(contactList.name);

            try {
                // Same split as in the dialog: database descriptors load through the cursor
                // loader, external ones use their in-memory external and internal contacts.
                if (contactList instanceof NotDbExternalContactsListDescriptor == false) {
                    // different cursor adapters for internal/external
                    dao = (EVABaseDaoImpl) mDbHelper.getDao(DbContact.class);

                    preparedQuery = getPreparedQueryForContactsList();

                    listAdapter = new ContactsListDialogFragment.ContactsListAdapter(getActivity(), null, preparedQuery);

                    // dao and preparedQuery are assigned above because onCreateLoader reads them;
                    // restartLoader runs a fresh query on each reload.
                    LoaderManager.getInstance(this).restartLoader(0, null, cursorLoaderCallback);
                } else {
                    listAdapter = new ContactsListDialogFragment.ContactsListArrayAdapter(getActivity());
                    ArrayList<DbContact> externalPlusInternal = new ArrayList<>();
                    externalPlusInternal.addAll(((NotDbExternalContactsListDescriptor) contactList).externalContacts);
                    externalPlusInternal.addAll(((NotDbExternalContactsListDescriptor) contactList).internalContacts);
                    Collections.sort(externalPlusInternal);
                    ((ContactsListDialogFragment.ContactsListArrayAdapter) listAdapter).setValues(externalPlusInternal);
                }

                list.setAdapter(listAdapter);
            } catch (Exception ex) {
                LogWrapper.e(TAG, "loadData", ex);
                final Activity activity = getActivity();
                if (activity != null) activity.finish();
            }
        }
    }

    public void listItemClicked(Object item) {
        try {
            // Typed as DbPersonData so the locationName fallback below applies; the value is a
            // DbContact in both branches.
            DbPersonData contact;
            if (item instanceof Cursor) {
                contact = getContactFromCursor((Cursor) item);
            } else {
                contact = (DbContact) item;
            }

            detailsDialog = ContactDetailsDialogFragment_.builder().build();
            // Missing locations are filled in before the dialog opens: an internal alarm supplies
            // its own locationName, an external one the locationName of the user parsed from
            // initiatorInfoJSON. The contact object itself is changed, so a contact held by the
            // array adapter keeps the value afterwards.
            if (!alarm.isExternal && contact.locationName == null) {
                contact.locationName = alarm.locationName;
            } else if (alarm.isExternal && contact.locationName == null) {
                contact.locationName = ModelConverter.convertInitiatorInfoToUser(alarm.initiatorInfoJSON).locationName;
            }

            detailsDialog.setContact(contact);
            detailsDialog.show(getFragmentManager(), "contact_details");
        } catch (Throwable ex) {
            LogWrapper.e(TAG, "showDialog", ex);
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
            // swapCursor does not close the previous cursor, so it is closed here unless already
            // closed.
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
        // The row is mapped with the query that produced the cursor, so the columns line up.
        return (DbContact) preparedQuery.mapRow(new AndroidDatabaseResults(cursor, null, false));
    }
    // endregion

    @Override
    public void onDestroy() {
        super.onDestroy();

        dismissDialogs();
    }

    private void dismissDialogs() {
        try {
            // Only a visible details dialog is dismissed, with state loss allowed since the
            // fragment is being destroyed.
            if (detailsDialog != null && detailsDialog.isVisible()) {
                detailsDialog.dismissAllowingStateLoss();
                return;
            }
        } catch (Throwable ex) {
            LogWrapper.e(TAG, "dismissDialogs", ex);
        }
    }
}
