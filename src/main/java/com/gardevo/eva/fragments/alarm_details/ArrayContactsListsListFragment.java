/*
 * Lists each external contact list of the wizard's current alarm that has at least one contact,
 * user or insider, sorted for display, and opens a contacts list dialog for the tapped entry. The
 * loader reads the first location settings row for a localizable ModelConverter and fetches the
 * DbExternalAlarmBundle with the alarm's id. It then deserializes the bundle's JSON lists and
 * converts each one to a DbContactsListDescriptor. Its result replaces the contents of the
 * ContactsListArrayAdapter that createListAdapter supplies, and getView renders each entry as a
 * ContactsListDescriptorCell showing its name. restartLoader and createListAdapter override hooks
 * of AbsAlarmDetailsListFragment.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.contacts.DbContactsListDescriptor;
import com.gardevo.eva.database.model.external.DbExternalAlarmBundle;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.alarm.external.NetExternalContactLists;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.ContactsListDescriptorCell;
import com.gardevo.eva.widgets.ContactsListDescriptorCell_;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArrayContactsListsListFragment extends AbsAlarmDetailsListFragment {

    public static final String TAG = ArrayContactsListsListFragment.class.getSimpleName();

    public ContactsListDialogFragment listDialog;
    /**
     * Assigned inside loadInBackground before it is used there.
     */
    public EVADatabaseHelper mDbHelper;

    private static final int ARRAY_LOADER_ID = 0;

    public final LoaderManager.LoaderCallbacks<List> arrayLoaderCallback
            = new LoaderManager.LoaderCallbacks<List>() {

        @Override
        public Loader<List> onCreateLoader(int id, Bundle args) {
            return new AsyncTaskLoader<List>(getActivity()) {

                @Override
                public void onStartLoading() {
                    super.onStartLoading();
                    forceLoad();
                    LogWrapper.d(TAG, "DbContactsListDescriptor onStartLoading");
                }

                @Override
                public List loadInBackground() {
                    LogWrapper.d(TAG, "DbContactsListDescriptor loadInBackground");
                    // Always returned, never null. It is empty when there is no bundle or no
                    // serialized lists. On a failure it holds whatever was added before the throw,
                    // unsorted if the throw came before sorting.
                    ArrayList list = new ArrayList<>();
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
                                if( lists != null && !lists.isEmpty()){
                                    for (NetExternalContactLists contactList : lists) {
                                        DbContactsListDescriptor descriptor = modelConverter.fromNetworkObject(contactList);
                                        // A descriptor is dropped only when contactsCount,
                                        // usersCount and insidersCount are all 0.
                                        if( descriptor.contactsCount == 0 ){
                                            // For example, a descriptor with 0 contacts, 3 users
                                            // and 0 insiders passes this check and is kept.
                                            if( descriptor.usersCount == 0 && descriptor.insidersCount == 0 ){
                                                continue;
                                            }
                                        }
                                        list.add(descriptor);
                                    }
                                }
                            }
                        }

                        // Higher sort key first, then by name
                        Collections.sort(list, new Comparator<DbContactsListDescriptor>() {
                            @Override
                            public int compare(DbContactsListDescriptor first, DbContactsListDescriptor second) {
                                // Subtracting in this order sorts in descending order: sortKey 5
                                // against 2 gives -3, so the 5 comes first. Equal keys fall back
                                // to name order.
                                int compare = second.sortKey - first.sortKey;
                                if (compare == 0) {
                                    return first.name.compareTo(second.name);
                                }
                                return compare;
                            }
                        });

                        LogWrapper.d(TAG, "DbContactsListDescriptor loadInBackground: " + list);
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "", e);
                    }
                    return list;
                }
            };
        }

        // The cast relies on the list adapter being the ContactsListArrayAdapter from
        // createListAdapter. notifyDataSetChanged makes the ListView redraw after setValues has
        // replaced the contents.
        @SuppressWarnings("unchecked")
        @Override
        public void onLoadFinished(Loader<List> loader, List data) {
            ((ContactsListArrayAdapter)getListAdapter()).setValues(data);
            ((ContactsListArrayAdapter)getListAdapter()).notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<List> loader) {
            ((ContactsListArrayAdapter)getListAdapter()).setValues(null);
            ((ContactsListArrayAdapter)getListAdapter()).notifyDataSetChanged();
        }
    };

    @Override
    public void restartLoader() {

        try {
            // restartLoader discards any running load and starts over, so each call reflects the
            // current bundle.
            LoaderManager.getInstance(this).restartLoader(ARRAY_LOADER_ID, null, arrayLoaderCallback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public ContactsListArrayAdapter createListAdapter() {

        return new ContactsListArrayAdapter(getActivity());
    }

    /**
     * Keeps its own ArrayList. setValues copies into it, so later changes to the passed list do
     * not affect the adapter.
     */
    public class ContactsListArrayAdapter extends BaseAdapter {

        public final Context context;
        public final ArrayList values;

        public ContactsListArrayAdapter(Context context) {
            this.context = context;
            this.values = new ArrayList<DbContactsListDescriptor>();
        }

        public void setValues(List values){
            // The adapter is cleared first, so null or empty input leaves it empty.
            this.values.clear();
            if( values != null && !values.isEmpty()) {
                this.values.addAll(values);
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
            // Ids are positions, so they change when the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ContactsListDescriptorCell cell;
            // A recycled view is reused only if it is already a ContactsListDescriptorCell;
            // otherwise a new cell is built.
            if (view instanceof ContactsListDescriptorCell) {
                cell = (ContactsListDescriptorCell) view;
            } else {
                cell = ContactsListDescriptorCell_.build(this.context);
            }

            String name = ((DbContactsListDescriptor) getItem(position)).name;
            cell.setData(name);

            return cell;
        }
    }

    @Override
    public void onListItemClick(Object item) {

        try {
            DbContactsListDescriptor contactList = (DbContactsListDescriptor) item;

            // A tap while a list dialog is showing is ignored, so dialogs do not stack.
            if (listDialog != null && listDialog.isVisible()) {
                return;
            }

            listDialog = ContactsListDialogFragment_.builder().build();
            listDialog.setContactsListDescriptor(contactList);
            listDialog.show(getFragmentManager(), "contacts_list_dialog");

        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Dismissing with state loss allowed avoids a failure if state was already saved.
        dismissDialogs();
    }

    private void dismissDialogs() {
        try {
            if (listDialog != null && listDialog.isVisible()) {
                listDialog.dismissAllowingStateLoss();
            }

        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismissDialogs", e);
        }
    }
}
