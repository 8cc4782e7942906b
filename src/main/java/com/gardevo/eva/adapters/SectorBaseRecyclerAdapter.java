/*
 * Shows a three-level tree of sectors (building, alarm sector, room) as a flat, checkable
 * RecyclerView list, and fills the tree lazily from the database. setBuildingSectors stores the
 * top-level nodes, builds the visible rows and starts a load chain. In that chain, loadSector
 * restarts loader 42 with a SectorLoadedCallback. Its onLoadFinished attaches the fetched children
 * to the sector, marks the sector loaded, rebuilds the rows and asks getNotLoadedEntry for the
 * next sector, until none is left. generateEntities picks the visible rows from the expanded
 * entries. Checking a sector whose children are not loaded yet forces a load with a progress
 * dialog, and the entry is checked once that load finishes.
 */
package com.gardevo.eva.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.gardevo.eva.adapters.checkable.CheckableItemsBaseRecyclerViewAdapter;
import com.gardevo.eva.async.SectorsMapEntryAllAsyncTaskLoader;
import com.gardevo.eva.controllers.SectorsController;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.model.BuildingSectorData;
import com.gardevo.eva.model.SectorsMapEntryData;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;
import com.gardevo.eva.widgets.SectorRecyclerListCell;
import com.gardevo.eva.widgets.SectorRecyclerListCell_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SectorBaseRecyclerAdapter extends CheckableItemsBaseRecyclerViewAdapter implements Iterable<DbSectorsMapEntry> {

    /**
     * Visible rows, as SectorsMapEntryData, in display order. generateEntities replaces this list
     * as a whole, and every position argument indexes into it.
     */
    public List data = new ArrayList();
    public final Object[] typesArray;
    /**
     * Keeps the constructor's row classes in insertion order with duplicates dropped. typesArray
     * is a snapshot of it, and an index into that snapshot is the view type that getItemViewType
     * returns.
     */
    public final Set mTypes = new LinkedHashSet();
    public final EVADatabaseHelper helper;
    public final Fragment parentFragement;
    public final Context context;
    public static final String TAG = "SectorBaseRecyclerAdapter";
    /**
     * Non-null only while a dialog opened by loadSector is up. onLoadFinished dismisses and clears
     * it, so at most one dialog is opened at a time.
     */
    public MyProgressDialog progressDialog;
    /**
     * DbSectorsMapEntry values whose children should be listed. Each rebuild passes this list back
     * into generateEntities.
     */
    public List expandedEntries = new ArrayList();
    /**
     * Top-level BuildingSectorData nodes. getDataForEntry, getParentDataForEntry and
     * getNotLoadedEntry iterate this list with no null check, so it must be set before any of them
     * runs.
     */
    public List buildingSectors;
    /**
     * Time in ms of the last throttled rebuild in onLoadFinished. -1 means no rebuild has happened
     * yet, so the first finished load rebuilds at once.
     */
    public long lastRefresh = -1;

    public SectorBaseRecyclerAdapter(Context context, Fragment parentFragement, EVADatabaseHelper helper, Class... types) {
        this.context = context;
        this.helper = helper;
        this.parentFragement = parentFragement;
        this.setIsMutable(true);
        this.setMultiChoice(true);

        // Passing the same class twice collapses it into one entry, so the view type count equals
        // the number of distinct classes.
        mTypes.addAll(Arrays.asList(types));
        typesArray = mTypes.toArray();
    }

    /**
     * Finds the tree node for an entry by comparing _id at the entry's own level. A building entry
     * is compared with each building, an alarm entry with the alarm sectors of each building, and
     * any other entry with each room. Returns null when the node is not in the tree yet, for
     * example when its parent's children have not been loaded.
     */
    public SectorsMapEntryData getDataForEntry(DbSectorsMapEntry sectorsMapEntry) {
        for (BuildingSectorData buildingSector : (List<BuildingSectorData>) buildingSectors) {
            if (sectorsMapEntry.isBuildingSector()) {
                if (buildingSector.getMapEntry().buildingSector._id == sectorsMapEntry.buildingSector._id)
                    return buildingSector;
            } else {
                for (BuildingSectorData.AlarmSectorData alarmSector : (List<BuildingSectorData.AlarmSectorData>) buildingSector.alarmSectors) {
                    if (sectorsMapEntry.isAlarmSector()) {
                        if (alarmSector.getMapEntry().alarmSector._id == sectorsMapEntry.alarmSector._id)
                            return alarmSector;
                    } else {
                        for (BuildingSectorData.RoomSectorData roomSector : (List<BuildingSectorData.RoomSectorData>) alarmSector.roomSectors) {
                            if (roomSector.getMapEntry().roomSector._id == sectorsMapEntry.roomSector._id)
                                return roomSector;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the building node that holds an alarm entry, or the alarm node that holds a room
     * entry, matched by _id. A building entry, or an entry with no match, gives null. checkItem
     * uses this to attach a node for an entry the tree lacks.
     */
    public SectorsMapEntryData getParentDataForEntry(DbSectorsMapEntry sectorsMapEntry){
        for (BuildingSectorData buildingSector : (List<BuildingSectorData>) buildingSectors) {
            if (sectorsMapEntry.isAlarmSector()) {
                if (buildingSector.getMapEntry().buildingSector._id == sectorsMapEntry.buildingSector._id)
                    return buildingSector;
            } else {
                for (BuildingSectorData.AlarmSectorData alarmSector : (List<BuildingSectorData.AlarmSectorData>) buildingSector.alarmSectors) {
                    if (sectorsMapEntry.isRoomSector()) {
                        if (alarmSector.getMapEntry().alarmSector._id == sectorsMapEntry.alarmSector._id)
                            return alarmSector;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the rows with the current expanded set, then starts background loading at the first
     * unloaded sector without a dialog. If nothing is unloaded, loadSector gets null, and the
     * callback skips all work for a null sector.
     */
    public void setBuildingSectors(List buildingSectors) {
        this.buildingSectors = buildingSectors;
        generateEntities(expandedEntries);
        loadSector(getNotLoadedEntry(), false, false);
    }

    @Override
    public void checkItem(Object o) {
        checkItem((DbSectorsMapEntry) o);
    }

    /**
     * Handles three cases. If the entry is in the tree and loaded, it is checked directly. If it
     * is in the tree but not loaded, forceLoadSector loads its children with a dialog, and the
     * callback calls checkItem again once the entry is loaded. If it is not in the tree, a room
     * node is added under its alarm sector, or an alarm node under its building; the parent is
     * flagged as having children and the entry is checked. When no parent is found either, nothing
     * happens.
     */
    public void checkItem(final DbSectorsMapEntry entry) {
        final SectorsMapEntryData data = getDataForEntry(entry);

        if(data == null){
            SectorsMapEntryData parentData = getParentDataForEntry(entry);
            if(parentData != null){
                if(parentData.getMapEntry().isAlarmSector()){
                    SectorsMapEntryData sectorsMapEntryData = new BuildingSectorData.RoomSectorData(entry, parentData.getAlarmSectorData());
                    parentData.hasChildren = true;
                    parentData.getAlarmSectorData().roomSectors.add(sectorsMapEntryData.getRoomSectorData());
                } else {
                    SectorsMapEntryData sectorsMapEntryData = new BuildingSectorData.AlarmSectorData(entry, parentData.getBuildingSectorData());
                    parentData.hasChildren = true;
                    parentData.getBuildingSectorData().alarmSectors.add(sectorsMapEntryData.getAlarmSectorData());
                }
                super.checkItem(entry);
            }
        } else {
            if(data.isLoaded){
                super.checkItem(entry);
            } else {
                forceLoadSector(data, true);
            }
        }
    }

    /**
     * Destroying loader 42 first drops any background load in progress, so the restart serves this
     * sector right away. Errors from destroyLoader are printed and ignored. A sector whose load
     * was dropped stays unloaded, and getNotLoadedEntry will pick it again later.
     */
    public final void forceLoadSector(final SectorsMapEntryData sector, boolean checkAfter){
        try{
            LoaderManager.getInstance(parentFragement).destroyLoader(42);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        loadSector(sector, true, checkAfter);
    }

    /**
     * Sets the loading order. The first unloaded building, in list order, comes first. The second
     * loop is reached only once every building is loaded, and it returns the first unloaded alarm
     * sector. Rooms are never returned, and null means all buildings and alarm sectors are loaded.
     */
    public final SectorsMapEntryData getNotLoadedEntry(){
        for (SectorsMapEntryData sector: (List<SectorsMapEntryData>) buildingSectors) {
            if(!sector.isLoaded){
                return sector;
            }
        }
        for (BuildingSectorData buildingSector: (List<BuildingSectorData>) buildingSectors) {
            if(buildingSector.isLoaded) {
                for (SectorsMapEntryData alarmSector : buildingSector.alarmSectors) {
                    if(!alarmSector.isLoaded){
                        return alarmSector;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The dialog opens only when showDialog is true and no dialog is already up; a failure while
     * showing it is logged and the load still goes ahead. restartLoader replaces whatever runs
     * under id 42, so only one sector loads at a time. The callback carries the sector and
     * checkAfter to onLoadFinished.
     */
    public final void loadSector(final SectorsMapEntryData sector, boolean showDialog, boolean checkAfter) {
        final SectorsController sectorsController = SectorsController.getInstance(helper);
        try {
            if (showDialog) {
                if (progressDialog == null) {
                    progressDialog = new MyProgressDialog(context).getDialog();
                    progressDialog.show();
                }
            }
        } catch (Throwable t){
            LogWrapper.e(TAG, "showDialog", t);
        }

        LoaderManager.getInstance(parentFragement).restartLoader(42, null,  new SectorLoadedCallback(sectorsController, sector, showDialog, checkAfter));
    }

    /**
     * Removes the checked entries straight from the underlying set. notifyDataSetChanged is not
     * called here, so rows show the change only when they are bound again.
     */
    public void unCheckAllItem() {
        List<DbSectorsMapEntry> checkedItems = getCheckedItems();
        for (DbSectorsMapEntry entry: checkedItems) {
            this.checkedItemsObjectsSet.remove(entry);
        }
    }

    /**
     * Rebuilds the rows in tree order. Each building is always shown. An alarm sector is shown
     * when its building is expanded, and a room when both its alarm sector and that sector's
     * building are expanded. For example, with only B1 expanded the list is B1, B1's alarm
     * sectors, then B2, and no rooms at all. A null list counts as empty, so only buildings show.
     * Alarm sectors and rooms already added, matched by id, are not added twice.
     */
    public void generateEntities(List expandedEntries) {
        this.expandedEntries = expandedEntries;
        if(this.expandedEntries == null) this.expandedEntries = new ArrayList();

        List generated = new ArrayList();
        if(this.buildingSectors != null) {
            for (BuildingSectorData buildingSectorData : (List<BuildingSectorData>) buildingSectors) {
                if (!generated.contains(buildingSectorData)) {
                    generated.add(buildingSectorData);
                }
                for (BuildingSectorData.AlarmSectorData alarmSector : (List<BuildingSectorData.AlarmSectorData>) buildingSectorData.alarmSectors) {
                    if (parentBuildingsAreExpanded(alarmSector.getMapEntry(), this.expandedEntries)) {
                        if (!alarmSectorAdded(alarmSector.getMapEntry(), generated))
                            generated.add(alarmSector);
                    }
                    for (BuildingSectorData.RoomSectorData roomSector : (List<BuildingSectorData.RoomSectorData>) alarmSector.roomSectors) {
                        if (parentAlarmSectorsAreExpanded(roomSector.getMapEntry(), this.expandedEntries)) {
                            if (!roomSectorAdded(roomSector.getMapEntry(), generated))
                                generated.add(roomSector);
                        }
                    }
                }
            }
        }

        this.data = generated;
        this.notifyDataSetChanged();
    }

    /**
     * The entry must be an alarm sector. Its parent building's id string is compared with the id
     * of each expanded building.
     */
    public final boolean parentBuildingsAreExpanded(DbSectorsMapEntry entry, List expandedEntries){
        for (DbSectorsMapEntry expandedEntry : (List<DbSectorsMapEntry>) expandedEntries) {
            if(expandedEntry.isBuildingSector()) {
                if (expandedEntry.buildingSector.id.equals(entry.alarmSector.parentBuildingSector.id))
                    return true;
            }
        }
        return false;
    }

    public final boolean alarmSectorAdded(DbSectorsMapEntry entry, List added){
        for (SectorsMapEntryData addedEntry : (List<SectorsMapEntryData>) added) {
            if(addedEntry.getMapEntry().isAlarmSector())
                if(addedEntry.getMapEntry().alarmSector.id.equals(entry.alarmSector.id))
                    return true;
        }
        return false;
    }

    public final boolean roomSectorAdded(DbSectorsMapEntry entry, List added){
        for (SectorsMapEntryData addedEntry : (List<SectorsMapEntryData>) added) {
            if(addedEntry.getMapEntry().isRoomSector())
                if(addedEntry.getMapEntry().roomSector.id.equals(entry.roomSector.id))
                    return true;
        }
        return false;
    }

    /**
     * A room is visible only when its alarm sector is expanded and that sector's own building is
     * expanded too, so collapsing a building also hides its rooms.
     */
    public final boolean parentAlarmSectorsAreExpanded(DbSectorsMapEntry entry, List expandedEntries){
        for (DbSectorsMapEntry expandedEntry : (List<DbSectorsMapEntry>) expandedEntries) {
            if(expandedEntry.isAlarmSector()) {
                if (expandedEntry.alarmSector.id.equals(entry.roomSector.parentAlarmSector.id))
                    if(parentBuildingsAreExpanded(expandedEntry, expandedEntries))
                        return true;
            }
        }
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return mTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        final Class<?> aClass = getItem(position).getClass();

        for (int i = 0; i < typesArray.length; i++) {
            final Object type = typesArray[i];
            if (aClass.equals(type)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever rows are inserted above.
        return position;
    }

    @Override
    public SectorRecyclerListCellHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The viewType argument is ignored, and every row gets the same cell class.
        SectorRecyclerListCell cell = SectorRecyclerListCell_.build(context);
        return new SectorRecyclerListCellHolder(cell);
    }

    @Override
    public int getItemCount() {
        if (this.data == null) return 0;
        return this.data.size();
    }

    @Override
    public int indexOf(Object o) {
        return indexOf((DbSectorsMapEntry) o);
    }

    /**
     * Compares the entry with each visible row's map entry using equals, and returns -1 when the
     * entry is not in the visible rows.
     */
    public int indexOf(DbSectorsMapEntry entry) {
        for (int i = 0; i < data.size(); i++) {
            if (((SectorsMapEntryData) data.get(i)).getMapEntry().equals(entry))
                return i;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((SectorRecyclerListCellHolder) holder, position);
    }

    /**
     * Checked state is looked up by map entry. The argument computed from expandedEntries is true
     * when the row is not expanded, and the last argument is true while the row's children are not
     * loaded yet.
     */
    public void onBindViewHolder(SectorRecyclerListCellHolder holder, int position) {

        SectorsMapEntryData sectorMapEntryData = (SectorsMapEntryData) getItem(position);
        boolean isChecked = isCheckedItem(sectorMapEntryData.getMapEntry());

        holder.getCell().setData(this, sectorMapEntryData.getMapEntry(), isChecked, null, sectorMapEntryData.hasChildren, false, true, !expandedEntries.contains(sectorMapEntryData.getMapEntry()), !sectorMapEntryData.isLoaded);
    }

    @Override
    public Iterator iterator() {
        // Walks the visible rows and yields their map entries. hasNext reads getCount each time,
        // so the walk sees any replacement of data. remove is not supported.
        return new Iterator<DbSectorsMapEntry>() {
            public int position = 0;

            @Override
            public boolean hasNext() {
                return position < getCount();
            }

            @Override
            public DbSectorsMapEntry next() {
                DbSectorsMapEntry result = ((SectorsMapEntryData) getItem(position)).getMapEntry();
                position++;
                return result;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Passes the row position from indexOf, which is -1 when the item is not visible. Nothing
     * happens when no listener is set.
     */
    public void onSecondaryActionClicked(int viewType, DbSectorsMapEntry item, boolean isChecked) {
        if ((this.listener != null)) {
            this.listener.onSecondaryAreaClicked(viewType, this, item, indexOf(item), isChecked);
        }
    }

    public static class SectorRecyclerListCellHolder extends RecyclerView.ViewHolder {

        public SectorRecyclerListCell cell;

        public SectorRecyclerListCellHolder(View itemView) {
            super(itemView);
            this.cell = (SectorRecyclerListCell) itemView;
        }

        public SectorRecyclerListCell getCell() {
            return cell;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    /**
     * Holds one sector's load request, together with whether to show progress and whether to check
     * the sector when the load finishes.
     */
    public class SectorLoadedCallback implements LoaderManager.LoaderCallbacks<List<DbSectorsMapEntry>>{

        public final SectorsController sectorsController;
        public final SectorsMapEntryData sector;
        public final boolean showProgress;
        public final boolean checkAfter;

        public SectorLoadedCallback(SectorsController sectorsController, final SectorsMapEntryData sector, boolean showProgress, boolean checkAfter) {
            this.sectorsController = sectorsController;
            this.sector = sector;
            this.showProgress = showProgress;
            this.checkAfter = checkAfter;
        }

        @Override
        public Loader<List<DbSectorsMapEntry>> onCreateLoader(int id, Bundle args) {
            // The loader fetches the map entries for this sector through the controller; the
            // callback treats them as the sector's children.
            return new SectorsMapEntryAllAsyncTaskLoader(parentFragement.getActivity(), sectorsController, sector);
        }

        @Override
        public void onLoadFinished(Loader<List<DbSectorsMapEntry>> loader, List<DbSectorsMapEntry> result) {

            try{
                // Frees id 42 before the next sector is queued on the same id further down.
                LoaderManager.getInstance(parentFragement).destroyLoader(42);
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }

            // Results for a building become alarm sectors, and results for an alarm sector become
            // rooms. Any other node gets no children but is still marked loaded. hasChildren is
            // true only for a non-empty result.
            if(sector != null) {
                if(sector instanceof BuildingSectorData){
                    BuildingSectorData localSector = sector.getBuildingSectorData();
                    for (DbSectorsMapEntry entry : result) {
                        localSector.alarmSectors.add(new BuildingSectorData.AlarmSectorData(entry, localSector));
                    }
                }

                if(sector instanceof BuildingSectorData.AlarmSectorData){
                    BuildingSectorData.AlarmSectorData localSector = sector.getAlarmSectorData();
                    for (DbSectorsMapEntry entry : result) {
                        localSector.roomSectors.add(new BuildingSectorData.RoomSectorData(entry, localSector));
                    }
                }

                sector.isLoaded = true;
                sector.hasChildren = false;
                if(result != null &&result.size() > 0)
                    sector.hasChildren = true;

                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }

                // Regenerate at most every 500 ms; a skipped refresh is done once all sectors are loaded
                boolean ignore = false;
                if(lastRefresh != -1){
                    Calendar now = Calendar.getInstance();
                    if((now.getTimeInMillis() - lastRefresh) < 500) {
                        ignore = true;
                    } else {
                        lastRefresh = Calendar.getInstance().getTimeInMillis();
                        generateEntities(expandedEntries);
                    }
                } else {
                    lastRefresh = Calendar.getInstance().getTimeInMillis();
                    generateEntities(expandedEntries);
                }

                // The sector is now loaded, so this second checkItem call reaches super.checkItem.
                if(checkAfter){
                    checkItem(sector.getMapEntry());
                }

                // Continues the chain with the next unloaded sector. This local shadows the field
                // of the same name. When the chain ends, a rebuild skipped by the throttle is done
                // here, so the list shows the final tree.
                SectorsMapEntryData sector = getNotLoadedEntry();
                if (sector != null) {
                    loadSector(sector, false, false);
                } else {
                    if(ignore){
                        generateEntities(expandedEntries);
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<DbSectorsMapEntry>> loader) {
        }
    }
}
