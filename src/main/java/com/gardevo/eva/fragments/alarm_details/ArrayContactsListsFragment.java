/*
 * Shows the contacts of one external contact list that belongs to the wizard's current alarm. On
 * each resume, and on each updateAlarmDetails call, a background loader restarts. It reads the
 * alarm's serialized contact lists, picks the first one that has contacts, and stores the result
 * in contactList, which drives loadContacts. A database-backed descriptor is listed through a
 * second, cursor-based loader over DbContact rows. A NotDbExternalContactsListDescriptor is shown
 * from its in-memory external and internal contacts. Tapping a row opens a contact details dialog,
 * which is dismissed when the fragment is destroyed.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbPersonData;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.database.model.contacts.DbContactsListDescriptor;
import com.gardevo.eva.database.model.external.DbExternalAlarmBundle;
import com.gardevo.eva.database.model.external.NotDbExternalContactsListDescriptor;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.alarm.external.NetExternalContactLists;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.support.extras.OrmliteCursorLoader;
import com.j256.ormlite.stmt.PreparedQuery;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment showing the contacts of the first non-empty external contact list
 * of the current alarm.
 */
public class ArrayContactsListsFragment extends Fragment
    implements IAlarmDetails {

    public static final String TAG = ArrayContactsListsFragment.class.getSimpleName();

    /**
     * Set in onCreate. updateAlarmDetails treats null as not yet created and does nothing.
     */
    public EVADatabaseHelper mHelper;
    public DbAlarm alarm;
    public IAlarmDetailsWizard wizard;

    public ListView list;

    public TextView title;

    public EventBus mEventBus;

    /**
     * Assigned in DataLoader.loadInBackground. loadContacts reads it on the database path, so it
     * relies on that loader having run first.
     */
    public EVADatabaseHelper mDbHelper;
    /**
     * cursorLoaderCallback.onCreateLoader reads dao and preparedQuery, so loadContacts assigns
     * both before restarting LOADER_ID. preparedQuery is also used to map clicked cursor rows back
     * to DbContact.
     */
    public EVABaseDaoImpl dao;
    public ListAdapter listAdapter;
    public PreparedQuery preparedQuery;
    /**
     * Result of the last DataLoader run. It is null when no list with contacts was found or when
     * loading failed.
     */
    public DbContactsListDescriptor contactList;

    /**
     * Kept so that a second tap is ignored while the dialog is visible, and so that onDestroy can
     * dismiss it.
     */
    public ContactDetailsDialogFragment detailsDialog;

    @Override
    public String getClassName() {
        return DatabaseContactsListFragment.class.getName();
    }

    /**
     * The two ids differ so that the descriptor loader and the contact cursor loader can live in
     * the same LoaderManager without replacing each other.
     */
    private static final int LOADER_ID = 1121;
    private static final int ARRAY_LOADER_ID = 25654;

    public final LoaderManager.LoaderCallbacks<Cursor> cursorLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new OrmliteCursorLoader<DbContact>(getActivity(), dao, preparedQuery);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor hands back the previous cursor instead of closing it, so it is closed
            // here unless it is already closed.
            Cursor oldCursor = ((CursorAdapter) listAdapter).swapCursor(data);
            if (oldCursor != null && !oldCursor.isClosed()) {
                oldCursor.close();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            ((CursorAdapter) listAdapter).swapCursor(null);
        }
    };

    /**
     * Loads the descriptor to display off the main thread. It reads the first location settings
     * row to get a localizable ModelConverter, then fetches the DbExternalAlarmBundle whose id
     * equals the wizard's alarm id. It deserializes the bundle's JSON contact lists and converts
     * the first list whose hasContacts() is true. It returns null when there is no bundle, no
     * serialized lists or no list with contacts, or when any step throws.
     */
    private class DataLoader extends AsyncTaskLoader<DbContactsListDescriptor> {

        public DataLoader(Context context) {
            super(context);
        }

        @Override
        public void onStartLoading() {
            super.onStartLoading();
            // An AsyncTaskLoader does not start loadInBackground on its own, so forceLoad is
            // needed here; without it the callback would never receive a result.
            forceLoad();
            LogWrapper.d(TAG, "DbContactsListDescriptor onStartLoading");
        }

        @Override
        public DbContactsListDescriptor loadInBackground() {
            LogWrapper.d(TAG, "DbContactsListDescriptor loadInBackground");

            try {
                Gson gson = WebServicesFactory.getBaseGson();
                mDbHelper = EVApplication.mInstance.getDatabaseHelper();

                EVABaseDaoImpl<DbLocationSettings, Integer> locationSettingsDao = mDbHelper.getDao(DbLocationSettings.class);
                DbLocationSettings locationSettings = locationSettingsDao.queryBuilder().queryForFirst();
                ModelConverter modelConverter = ModelConverter.getLocalizableInstance(locationSettings);

                DbExternalAlarmBundle bundle = mDbHelper.queryEntityForId(DbExternalAlarmBundle.class, wizard.getDbAlarm().id);

                if (bundle != null) {
                    if (bundle.contactListsSerialized != null) {
                        Type type = new TypeToken<List<NetExternalContactLists>>() {
                        }.getType();
                        List<NetExternalContactLists> lists = gson.fromJson(bundle.contactListsSerialized, type);

                        // Only the first matching list counts: with lists A (no contacts), then B
                        // and C (both with contacts), only B is converted and returned.
                        for (NetExternalContactLists contactList : lists) {
                            if (contactList.hasContacts()) {

                                DbContactsListDescriptor descriptor = modelConverter.fromNetworkObject(contactList);
                                return descriptor;
                            }
                        }
                    }
                }

            } catch (Throwable e) {
                LogWrapper.e(TAG, "", e);
            }
            return null;
        }
    }

    public LoaderManager.LoaderCallbacks<DbContactsListDescriptor> arrayLoaderCallback
            = new LoaderManager.LoaderCallbacks<DbContactsListDescriptor>() {

        @Override
        public Loader<DbContactsListDescriptor> onCreateLoader(int id, Bundle args) {
            // androidx's LoaderManager refuses a loader of a non-static member class; an anonymous
            // subclass of it is accepted.
            return new DataLoader(getActivity()) {};
        }

        @Override
        public void onLoadFinished(Loader<DbContactsListDescriptor> loader, DbContactsListDescriptor data) {
            contactList = data;
            try {
                // The loader is destroyed once its result is taken, so it does not hand the same
                // descriptor back on later lifecycle events. loadContactItems restarts it when
                // fresh data is wanted.
                LoaderManager.getInstance(ArrayContactsListsFragment.this).destroyLoader(ARRAY_LOADER_ID);

            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Runs on the main thread, so loadContacts can touch the title and list views
            // directly.
            loadContacts();
        }

        @Override
        public void onLoaderReset(Loader<DbContactsListDescriptor> loader) {

        }
    };

    @Override
    public void updateAlarmDetails() {
        // Null before onCreate has run, which means the fragment is not ready to load.
        if (mHelper == null) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || !isAdded()) {
            return;
        }
        // The reload is posted to the UI thread, and isAdded is checked again there because the
        // fragment may be detached between posting and running.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    loadContactItems();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final FragmentActivity activity = getActivity();
        // The hosting activity is expected to implement IAlarmDetailsWizard, because
        // onActivityCreated and DataLoader both read wizard.getDbAlarm().
        if (activity instanceof IAlarmDetailsWizard) {
            wizard = (IAlarmDetailsWizard) activity;
        }

        mHelper = EVApplication.mInstance.getDatabaseHelper();
        mEventBus = EVApplication.mInstance.getEventBus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        alarm = wizard.getDbAlarm();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume restarts the descriptor loader, so returning to the screen picks up a
        // changed bundle.
        loadContactItems();
    }

    public final void loadContactItems() {

        try {
            LoaderManager.getInstance(this).restartLoader(ARRAY_LOADER_ID, null, arrayLoaderCallback);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when contactList is null, which leaves the title and any earlier adapter in
     * place. Any exception while building the adapter finishes the hosting activity.
     */
    public final void loadContacts(){

        if( contactList != null ){

            title.setText(contactList.name);

            try {
                // A database-backed list gets a cursor adapter that the LOADER_ID loader fills
                // later. dao and preparedQuery must be set before restartLoader, because
                // onCreateLoader reads them.
                if (!(contactList instanceof NotDbExternalContactsListDescriptor)) {
                    dao = mDbHelper.getDao(DbContact.class);
                    preparedQuery = getPreparedQueryForContactsList();
                    listAdapter = new ContactsListDialogFragment.ContactsListAdapter(getActivity(), null, preparedQuery);
                    LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, cursorLoaderCallback);
                }else {
                    listAdapter = new ContactsListDialogFragment.ContactsListArrayAdapter(getActivity());

                    // External contacts come first, then internal ones, each in the order its
                    // collection holds them.
                    List values = new ArrayList<>();
                    values.addAll(((NotDbExternalContactsListDescriptor)contactList).externalContacts);
                    values.addAll(((NotDbExternalContactsListDescriptor)contactList).internalContacts);
                    ((ContactsListDialogFragment.ContactsListArrayAdapter)listAdapter).setValues(values);
                }

                list.setAdapter(listAdapter);

            } catch (Exception e) {
                LogWrapper.e(TAG, "loadContacts", e);
                Activity activity = getActivity();
                if(activity != null){
                    activity.finish();
                }
            }
        }
    }

    /**
     * item is whatever the adapter returns for the tapped row: either a Cursor from the cursor
     * adapter, positioned on that row, or a DbContact from the array adapter.
     */
    public void listItemClicked(Object item) {
        try {
           DbContact contact;
           if( item instanceof Cursor ){
               contact = getContactFromCursor((Cursor) item);
           }else{
               contact = (DbContact)item;
           }

            // Taps are ignored while a details dialog is already showing, so rapid taps do not
            // stack dialogs.
            if (detailsDialog != null && detailsDialog.isVisible()) {
                return;
            }

            // A contact with no location name takes one from the alarm. For an internal alarm that
            // is the alarm's own locationName; for an external one it is the initiator's
            // locationName parsed from initiatorInfoJSON. On the array path this changes the list
            // element itself.
            if( !alarm.isExternal && contact.locationName == null ){
                contact.locationName = alarm.locationName;
            }else if( alarm.isExternal && contact.locationName == null ){
                DbPersonData initiator = ModelConverter.convertInitiatorInfoToUser(alarm.initiatorInfoJSON);
                contact.locationName = initiator.locationName;
            }

            detailsDialog = ContactDetailsDialogFragment_.builder().build();
            detailsDialog.setContact(contact);
            detailsDialog.show(getFragmentManager(), "contact_details");

        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    public PreparedQuery getPreparedQueryForContactsList() throws SQLException {

        return mDbHelper.getPreparedQueryOrderByForRelatedOfTypeToEntityNotLocalized(DbContact.class, contactList);
    }

    public DbContact getContactFromCursor( Cursor cursor ) throws SQLException {

        // Wraps the cursor so that the same preparedQuery can map its current row. This relies on
        // the cursor having been loaded from preparedQuery.
        AndroidDatabaseResults results = new AndroidDatabaseResults(cursor, null, false);
        return (DbContact) preparedQuery.mapRow(results);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Dismissing with state loss allowed avoids a failure when state is already saved at
        // destroy time.
        dismissDialogs();
    }

    private void dismissDialogs() {
        try {
            if (detailsDialog != null && detailsDialog.isVisible()) {
                detailsDialog.dismissAllowingStateLoss();
            }

        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismissDialogs", e);
        }
    }
}
