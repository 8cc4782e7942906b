/*
 * Lets the user pick the building, alarm and room sectors an alarm being created applies to, as
 * one page of a multi-page wizard. The builder's saved selection and the DTO's building list for
 * the chosen alarm type fill a tree adapter, and the user then checks entries either in that tree
 * or in a paged search list. Both check listeners add to and remove from choosenSectorsAdapter,
 * which holds the selection; its data-set observer redraws the chip panel and the wizard's
 * counter. Before the wizard moves on, canMoveForward compares the selection with existing sector
 * triples, and commitPageDataToBuilder writes the selection back to the builder by sector kind.
 * The shared expandedEntries list decides which tree nodes show their children, and the recheck
 * flag guards against re-entrant search callbacks.
 */
package com.gardevo.eva.fragments.alarm_create;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.OnAdapterItemCheckedListener;
import com.gardevo.eva.adapters.SectorBaseListAdapter;
import com.gardevo.eva.adapters.SectorBaseRecyclerAdapter;
import com.gardevo.eva.adapters.checkable.CheckableItemsAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.async.SectorsMapSearchAsyncTaskLoader;
import com.gardevo.eva.controllers.SectorsController;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbRoomSector;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.dto.AlarmCreateDTO;
import com.gardevo.eva.fragments.EditWithHintsDialogFragment;
import com.gardevo.eva.fragments.EditWithHintsDialogFragment_;
import com.gardevo.eva.fragments.LocationListDialogFragment;
import com.gardevo.eva.model.BuildingSectorData;
import com.gardevo.eva.model.SectorsMapEntryData;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;
import com.gardevo.eva.widgets.SectorGridCellNew;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.panel.Panel;

/**
 * Wizard page with id 2. Its navigation checks read alarmType and choosenSectorsAdapter, so they
 * only validate anything after loadPageDataFromBuilder has set the alarm type.
 */
public class SpecifyLocationFragment extends AbsAlarmCreateWizardPageBaseFragment implements IAlarmCreateWizardPage {

    /**
     * Loaded in onActivityCreated and swapped onto searchBarButton: the clear icon while the
     * search text is non-empty, the magnifier icon otherwise.
     */
    public Drawable clearIcon;
    public Drawable searchIcon;
    /**
     * Query last passed to filterAdapterTextSearch, where null means unfiltered.
     * loadAdditionalSearchValues reuses it so each extra page belongs to the same query.
     */
    public String lastSearchText;
    public EVADatabaseHelper helper;

    public View imLostLayout;

    public ViewGroup locationChoosenSectorsInPanel;

    public View listGlassScreen;
    public TextView noResultView;
    public TextView listSelectedEmpty;

    public View searchLayout;

    public EditText searchText;

    /**
     * Reset to 0 by every new search and passed as the offset of the first-page loader.
     */
    public long mOffset;

    public RecyclerView list;

    /**
     * Value of firstVisible + visibleCount at which the last extra page was requested. Each new
     * search resets it to 0 so that reaching the end of the list can trigger loading again.
     */
    public int preLastListItem;

    /**
     * Kept from the last loadPageDataFromBuilder call.
     */
    public AlarmCreateDTO alarmCreateDTO;
    public static final String TAG = "SpecifyLocationFragment";

    public Panel topPanel;

    public ImageButton panelHandleButton;

    public View alarmCreateLocationRoot;

    public View bottomSeparator;

    public TextView imLostSubTitle;

    public View imLostAction;

    public View imLostTitle;

    public CheckBox imLostCheckbox;

    public ImageButton searchBarButton;

    public ListView searchListResult;

    public MenuItem searchMenuItem;

    public Button searchBarCancel;

    public SectorsController sectorsController;

    public final int LOAD_BUILDING_SECTORS_MAP_2 = 1223;

    /**
     * True between opening search from the action bar and closeSearchView. It decides which list
     * is visible, whether the no-result text may show, and whether searchBarButton clears the
     * text.
     */
    public boolean inSearchMode;

    /**
     * Kept in step by the panel listener. The global layout listener re-shows wizard navigation
     * only while this is false.
     */
    public boolean panelIsOpen = false;

    /**
     * The page's selection. Both check listeners and the chip close buttons change it,
     * commitPageDataToBuilder and canMoveForward read it, and its observer refreshes the panel.
     */
    public SectorBaseListAdapter<DbSectorsMapEntry> choosenSectorsAdapter;

    /**
     * Tree of buildings with nested alarm and room sectors. After each change it is rebuilt from
     * expandedEntries through generateEntities.
     */
    public SectorBaseRecyclerAdapter buildingSectorAdapter;
    /**
     * Flat list of search results. After every load its check marks are recomputed from
     * choosenSectorsAdapter.
     */
    public SectorBaseListAdapter searchSectorAdapter;

    public List<DbSectorsMapEntry> allEntries = new ArrayList<>();
    /**
     * Non-room entries whose children the tree shows. Checking an entry adds it, unchecking
     * removes it, and a secondary-area click toggles it.
     */
    public List<DbSectorsMapEntry> expandedEntries = new ArrayList<>();

    // Set while entries are checked or unchecked programmatically, so the search listener ignores those callbacks
    public boolean recheck = false;
    /**
     * Entries are only removed from it here, each time after a null check.
     */
    public List<DbSectorsMapEntry> tmpCheckList;
    /**
     * Copy of the selection taken when search opens. cancelSearch restores it and closeSearchView
     * clears it.
     */
    public List<DbSectorsMapEntry> tmpSearchCheckList = new ArrayList<>();
    public DbAlarmType alarmType;
    /**
     * Results of the current query. Each new search replaces the list, and each extra page is
     * appended to it.
     */
    public List mSearchResults;
    public RelativeLayout loadingContainer;
    /**
     * Alarm type of the previous load, compared by reference. A different type resets the search
     * results.
     */
    public DbAlarmType lastAlarmType;

    public MyProgressDialog progressDialog;

    public InputMethodManager imm;

    public LocationListDialogFragment locationDialog;

    public EditWithHintsDialogFragment statusDialogFragment;

    @Override
    public void setInitialSavedState(SavedState savedState) {
        super.setInitialSavedState(savedState);
    }

    /**
     * Icons and the database helper must exist before initViews, because initViews builds the
     * adapters with helper and sets searchIcon on the search button.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.search_delete_icon);
        searchIcon = ContextCompat.getDrawable(getContext(), R.drawable.lupe);
        helper = EVApplication.mInstance.getDatabaseHelper();
        initViews();

        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (ab != null) {
            // The action bar is tinted only when the host activity has one.
            ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.light_grey_custom)));
        }
    }

    /**
     * Clearing the builder's lists first keeps sectors removed on this page from surviving. Each
     * chosen entry goes to the list of its kind, and an entry of none of the three kinds is
     * dropped.
     */
    @Override
    public void commitPageDataToBuilder(String fragmentTag, AlarmCreateBuilder alarmCreateBuilder) {
        super.commitPageDataToBuilder(fragmentTag, alarmCreateBuilder);

        // The wizard's location counter goes back to 0 when this page's data is committed.
        wizard.setSpecifyLocationCounter(0);

        alarmCreateBuilder.clearSectorsLists();
        if (choosenSectorsAdapter != null) {
            for (DbSectorsMapEntry item : choosenSectorsAdapter) {
                if (item.isBuildingSector()) {
                    alarmCreateBuilder.addBuildingSector(item);
                } else if (item.isRoomSector()) {
                    alarmCreateBuilder.addRoomSector(item);
                } else if (item.isAlarmSector()) {
                    alarmCreateBuilder.addAlarmSector(item);
                }
            }
        }
    }

    /**
     * Needs dto.buildingSectorByTypeMap to hold a list for the builder's alarm type, since that
     * list is iterated directly. The tree gets one BuildingSectorData per building, every sector
     * kind saved in the builder is checked in it, and the same sectors are copied into
     * choosenSectorsAdapter.
     */
    @Override
    public void loadPageDataFromBuilder(String fragmentTag, AlarmCreateDTO dto, AlarmCreateBuilder alarmCreateBuilder) {
        super.loadPageDataFromBuilder(fragmentTag, dto, alarmCreateBuilder);

        alarmType = alarmCreateBuilder.getAlarmType();
        if (DbAlarmType.isEvacuation(alarmType.id)) {
            hideImLostLayout();
        }
        else {
            showImLostLayout();
        }
        alarmCreateDTO = dto;
        List<DbSectorsMapEntry> dbBuildingSectors = (List<DbSectorsMapEntry>) dto.buildingSectorByTypeMap.get(alarmType);
        List<BuildingSectorData> buildings = new ArrayList<>();
        for (DbSectorsMapEntry b : dbBuildingSectors) {
            // A building counts as having children only when its key is present and maps to true.
            // For example, with buildingSectorHasChild = {B1: true}, B1 gets true and a missing B2
            // gets false.
            if (dto.buildingSectorHasChild.containsKey(b) && (Boolean) dto.buildingSectorHasChild.get(b)) {
                BuildingSectorData buildingsData = new BuildingSectorData(b, true);
                buildings.add(buildingsData);
            } else {
                BuildingSectorData buildingsData = new BuildingSectorData(b, false);
                buildings.add(buildingsData);
            }
        }
        buildingSectorAdapter.setBuildingSectors(buildings);
        buildingSectorAdapter.checkItems(alarmCreateBuilder.getBuildingSectorList());
        buildingSectorAdapter.checkItems(alarmCreateBuilder.getAlarmSectorList());
        buildingSectorAdapter.checkItems(alarmCreateBuilder.getRoomSectorList());

        // The order of the chosen list becomes buildings, then alarm sectors, then rooms.
        choosenSectorsAdapter.setData(alarmCreateBuilder.getBuildingSectorList());
        choosenSectorsAdapter.addAll(alarmCreateBuilder.getAlarmSectorList());
        choosenSectorsAdapter.addAll(alarmCreateBuilder.getRoomSectorList());

        // One tree refresh after all three checkItems calls.
        buildingSectorAdapter.notifyDataSetChanged();

        // The first load, with lastAlarmType still null, keeps the search state. A later load with
        // another alarm type reruns an unfiltered search so results match the new type.
        if (lastAlarmType != null) {
            if (lastAlarmType != alarmType) {
                filterAdapterTextSearch(null);
            }
        }
        lastAlarmType = alarmType;
    }

    public boolean isInSearchMode() {
        return inSearchMode;
    }

    @Override
    public long getPageId() {
        return 2L;
    }

    /**
     * Returns true at once when no alarm type or adapter exists yet. Otherwise it shows a progress
     * dialog, groups the selection into three HashSets and checks it against existing triples.
     * Every early return dismisses the dialog, and the null checks cover a dialog that failed to
     * build.
     */
    @Override
    public boolean canMoveForward() {
        progressDialog = null;
        if (alarmType != null && choosenSectorsAdapter != null) {
            try {
                progressDialog = new MyProgressDialog(getContext()).getDialog();
                progressDialog.show();
            } catch (Throwable e) {
                LogWrapper.e(TAG, "showDialog", e);
            }
            boolean isEvacuation = DbAlarmType.isEvacuation(alarmType.id);
            // The sets are HashSets, so the triple comparison below ignores order.
            // ImmutableTriple.equals compares left, middle and right by equals.
            Set<DbBuildingSector> buildingSectors = new HashSet<>();
            Set<DbAlarmSector> alarmSectors = new HashSet<>();
            Set<DbRoomSector> roomSectors = new HashSet<>();
            for (DbSectorsMapEntry item : choosenSectorsAdapter) {
                if (item.isBuildingSector()) {
                    buildingSectors.add(item.buildingSector);
                } else if (item.isRoomSector()) {
                    roomSectors.add(item.roomSector);
                } else if (item.isAlarmSector()) {
                    alarmSectors.add(item.alarmSector);
                }
            }
            // An evacuation needs at least one building.
            if (buildingSectors.isEmpty() && isEvacuation) {
                wizard.reportNavigationMessage(getString(R.string.alarm_create_location_sectors_list_requires));
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                return false;
            }

            ImmutableTriple<Set<DbBuildingSector>, Set<DbAlarmSector>, Set<DbRoomSector>> currentTriple = new ImmutableTriple<>(buildingSectors, alarmSectors, roomSectors);

            // The selection is rejected if an existing evacuation triple matches it exactly, or
            // has no alarm sectors and all of its buildings are selected, or has alarm sectors but
            // no rooms and all of its alarm sectors are selected. For example, an existing
            // {B1},{},{} blocks a selection of {B1,B2},{A},{}.
            if (isEvacuation) {
                List<Triple<Set<DbBuildingSector>, Set<DbAlarmSector>, Set<DbRoomSector>>> tripleList = sectorsController.getEvacuationSectorTriple();
                for (Triple tripleEntry : tripleList) {
                    if (tripleEntry.equals(currentTriple)) {
                        wizard.reportNavigationMessage(getString(R.string.evacuation_not_unique));
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        return false;
                    }
                    else if (((HashSet) tripleEntry.getMiddle()).isEmpty() && buildingSectors.containsAll((HashSet) tripleEntry.getLeft())) {
                        wizard.reportNavigationMessage(getString(R.string.evacuation_not_unique));
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        return false;
                    }
                    else if (!((HashSet) tripleEntry.getMiddle()).isEmpty() && ((HashSet) tripleEntry.getRight()).isEmpty() && alarmSectors.containsAll((HashSet) tripleEntry.getMiddle())) {
                        wizard.reportNavigationMessage(getString(R.string.evacuation_not_unique));
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        return false;
                    }
                }
            } else {
                // For other alarm types only an exact match blocks moving on, and not even that
                // when the type folds alarms or allows duplicates.
                List<Triple<Set<DbBuildingSector>, Set<DbAlarmSector>, Set<DbRoomSector>>> tripleList = sectorsController.getAlarmSectorTriple(alarmType.id);
                for (Triple tripleEntry : tripleList) {
                    if (tripleEntry.equals(currentTriple)) {
                        if(alarmType.foldAlarms || alarmType.allowDuplicates ) {
                            //Do nothing
                        } else {
                            wizard.reportNavigationMessage(getString(R.string.alarm_create_sector_existing, alarmType.name));
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            return false;
                        }
                    }
                }
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        return true;
    }

    @Override
    public boolean canMoveBackward() {
        return true;
    }

    @Override
    public String getPageTitle() {
        return getActivity().getString(R.string.alarm_location);
    }

    private void initViews() {
        afterViews();
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        LogWrapper.d(TAG, "SpecifyLocationFragment.initViews: creating choosenSectorsAdapter.");
        choosenSectorsAdapter = new SectorBaseListAdapter(getActivity(), helper, DbBuildingSector.class, DbAlarmSector.class, DbRoomSector.class);
        sectorsController = SectorsController.getInstance(helper);
        // Runs on every notifyDataSetChanged of the chosen adapter. A non-empty selection updates
        // the wizard counter, shows the panel, redraws the chips in REMOVE mode and passes the
        // nested counters to the search adapter. An empty selection closes and hides the panel and
        // sets the counter to 0.
        choosenSectorsAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (choosenSectorsAdapter.getCount() > 0) {

                    int sectorsSelected = choosenSectorsAdapter.getItems().size();
                    wizard.setSpecifyLocationCounter(sectorsSelected);
                    topPanel.setVisibility(View.VISIBLE);

                    sectorsController.populateAlarmCreateSectorsLayout(getActivity(),
                        locationChoosenSectorsInPanel,
                        choosenSectorsAdapter.getItems(),
                        SectorsController.Mode.REMOVE,
                        new SectorGridCellNew.OnCloseClickListener() {
                            @Override
                            public void onCloseClickListener(DbSectorsMapEntry sectorsMapEntry, SectorsController.Mode mode) {
                                if (mode == SectorsController.Mode.REMOVE) {
                                    choosenSectorsAdapter.removeItem(sectorsMapEntry);
                                    if (tmpCheckList != null) {
                                        tmpCheckList.remove(sectorsMapEntry);
                                    }
                                    searchSectorAdapter.unCheckItem(sectorsMapEntry);
                                    searchSectorAdapter.notifyDataSetChanged();

                                    choosenSectorsAdapter.notifyDataSetChanged();

                                    buildingSectorAdapter.unCheckItem(sectorsMapEntry);
                                    buildingSectorAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    searchSectorAdapter.setNestedSectorsCountersFromOutside(choosenSectorsAdapter.getNestedSectorsCounter());
                    searchSectorAdapter.notifyDataSetChanged();
                } else {
                    topPanel.setOpen(false, false);
                    topPanel.setVisibility(View.GONE);
                    wizard.setSpecifyLocationCounter(0);
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        });

        buildingSectorAdapter = new SectorBaseRecyclerAdapter(getActivity(), this, helper,
            DbBuildingSector.class, DbAlarmSector.class, DbRoomSector.class);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(llm);
        // forceCheck true means the entry was checked. Checking cascades to other levels: an alarm
        // sector also checks its building and all its rooms, and a room checks its alarm sector
        // and building. Ancestors and rooms already checked in the tree are skipped.
        buildingSectorAdapter.setOnAdapterItemCheckedListener(new OnAdapterItemCheckedListener() {
            @Override
            public boolean onAdapterItemChecked(CheckableItemsAdapter parent, Object item, int position, boolean forceCheck, boolean includeRooms) {

                DbSectorsMapEntry entry = (DbSectorsMapEntry) item;

                SectorsMapEntryData data = buildingSectorAdapter.getDataForEntry(entry);

                if (forceCheck) {
                    // Rooms have no children, so only buildings and alarm sectors are expanded
                    // when checked.
                    if (!entry.isRoomSector()) {
                        if (!expandedEntries.contains(entry)) {
                            expandedEntries.add(entry);
                        }
                    }
                    choosenSectorsAdapter.addItemPos(entry);

                    if (entry.isAlarmSector()) {
                        BuildingSectorData.AlarmSectorData alarmSectorData = (BuildingSectorData.AlarmSectorData) data;

                        if (!buildingSectorAdapter.getCheckedItems().contains(alarmSectorData.parent.getMapEntry())) {
                            buildingSectorAdapter.checkItemWithoutNotification(alarmSectorData.parent.getMapEntry());
                            choosenSectorsAdapter.addItemPos(alarmSectorData.parent.getMapEntry());
                        }

                        for (BuildingSectorData.RoomSectorData roomData : alarmSectorData.roomSectors) {
                            if (!buildingSectorAdapter.getCheckedItems().contains(roomData.getMapEntry())) {
                                buildingSectorAdapter.checkItemWithoutNotification(roomData.getMapEntry());
                                choosenSectorsAdapter.addItemPos(roomData.getMapEntry());
                            }
                        }
                    }

                    // Example: checking room R in alarm sector A of building B adds B and A to the
                    // selection when the tree does not already have them checked.
                    if (entry.isRoomSector()) {
                        BuildingSectorData.RoomSectorData roomSectorData = (BuildingSectorData.RoomSectorData) data;
                        if (!buildingSectorAdapter.getCheckedItems().contains(roomSectorData.parent.parent.getMapEntry())) {
                            buildingSectorAdapter.checkItemWithoutNotification(roomSectorData.parent.parent.getMapEntry());
                            choosenSectorsAdapter.addItemPos(roomSectorData.parent.parent.getMapEntry());
                        }
                        if (!buildingSectorAdapter.getCheckedItems().contains(roomSectorData.parent.getMapEntry())) {
                            buildingSectorAdapter.checkItemWithoutNotification(roomSectorData.parent.getMapEntry());
                            choosenSectorsAdapter.addItemPos(roomSectorData.parent.getMapEntry());
                        }
                    }
                    hideImLostLayout();
                } else {
                    // Unchecking a building removes every chosen entry with the same buildingID.
                    // Unchecking an alarm sector removes the chosen rooms whose alarm sector id
                    // matches. A room matches nothing here, so only the room itself is removed
                    // below. Each removed entry is unchecked in the search list, the location
                    // dialog, the expansions and the tree.
                    try {
                        List<DbSectorsMapEntry> oldList = choosenSectorsAdapter.getItems();
                        for (DbSectorsMapEntry item1 : oldList) {
                            boolean equal = false;

                            if (entry.isBuildingSector()) {
                                equal = item1.buildingID.equals(entry.buildingID);
                            }
                            if (entry.isAlarmSector()) {
                                equal = item1.isRoomSector() && item1.alarmSector.id.equals(entry.alarmSector.id);
                            }

                            if(equal) {
                                if (searchSectorAdapter != null) {
                                    searchSectorAdapter.unCheckItemWithoutNotification(item1);
                                }
                                if (tmpCheckList != null) {
                                    tmpCheckList.remove(item1);
                                }
                                if (locationDialog != null) {
                                    locationDialog.doUncheck(item1);
                                }
                                if (expandedEntries.contains(item1)) {
                                    expandedEntries.remove(item1);
                                }
                                buildingSectorAdapter.unCheckItemWithoutNotification(item1);
                                choosenSectorsAdapter.removeItem(item1);
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    if (expandedEntries.contains(entry)) {
                        expandedEntries.remove(entry);
                    }
                    choosenSectorsAdapter.removeItem(entry);
                    if (choosenSectorsAdapter.isEmpty()) {
                        if (!DbAlarmType.isEvacuation(alarmType.id)) {
                            showImLostLayout();
                        }
                    }
                }
                // After each change the observer is notified and the tree is rebuilt with the
                // current expansions.
                choosenSectorsAdapter.notifyDataSetChanged();
                buildingSectorAdapter.generateEntities(expandedEntries);
                return true;
            }

            @Override
            public boolean onSecondaryAreaClicked(int position, CheckableItemsAdapter parent, Object item, int offset, boolean includeRooms) {

                DbSectorsMapEntry entry = (DbSectorsMapEntry)item;

                if (!expandedEntries.contains(entry)) {
                    expandedEntries.add(entry);
                } else {
                    expandedEntries.remove(entry);
                }
                buildingSectorAdapter.generateEntities(expandedEntries);
                return false;
            }
        });

        searchSectorAdapter = new SectorBaseListAdapter(getActivity(), helper,
            DbBuildingSector.class, DbAlarmSector.class, DbRoomSector.class);
        // Marks this adapter as the search-results list.
        searchSectorAdapter.fromSearch = true;
        searchSectorAdapter.setOnAdapterItemCheckedListener(new OnAdapterItemCheckedListener() {
            @Override
            public boolean onAdapterItemChecked(CheckableItemsAdapter parent, Object item, int position, boolean forceCheck, boolean includeRooms) {
                DbSectorsMapEntry entry = (DbSectorsMapEntry) item;
                if (recheck)
                    return false;

                // oldList is a copy taken before any removal, so the loops below still see entries
                // removed while they run. Unchecking an alarm sector drops its rooms. Unchecking a
                // building drops its alarm sectors and each of their rooms, for example B removes
                // A1 and A1's rooms R1 and R2.
                if (!forceCheck) {
                    List<DbSectorsMapEntry> oldList = new ArrayList<DbSectorsMapEntry>(choosenSectorsAdapter.getItems());
                    choosenSectorsAdapter.removeItem(entry);
                    buildingSectorAdapter.unCheckItemWithoutNotification(entry);
                    if (expandedEntries.contains(entry)) {
                        expandedEntries.remove(entry);
                    }
                    // recheck is raised around the adapter's own unCheckItem call, so any callback
                    // it makes here returns at once.
                    if (entry.isRoomSector()) {
                        recheck = true;
                        ((SectorBaseListAdapter) parent).unCheckItem(entry);
                        recheck = false;
                    }
                    if (entry.isAlarmSector()) {
                        DbAlarmSector parentSecotor = entry.alarmSector;
                        recheck = true;
                        for (DbSectorsMapEntry old : oldList) {
                            if (old.isRoomSector() && old.alarmSector.equals(parentSecotor)) {
                                ((SectorBaseListAdapter) parent).unCheckItem(old);
                                buildingSectorAdapter.unCheckItemWithoutNotification(old);
                                choosenSectorsAdapter.removeItem(old);
                            }
                        }
                        recheck = false;
                    } else if (entry.isBuildingSector()) {
                        DbBuildingSector parentSecotor = entry.buildingSector;
                        recheck = true;
                        for (DbSectorsMapEntry old : oldList) {
                            if (old.isAlarmSector()) {
                                if (old.buildingSector.equals(parentSecotor)) {
                                    ((SectorBaseListAdapter) parent).unCheckItem(old);
                                    buildingSectorAdapter.unCheckItemWithoutNotification(old);
                                    choosenSectorsAdapter.removeItem(old);
                                    if (expandedEntries.contains(old)) {
                                        expandedEntries.remove(old);
                                    }
                                    for (DbSectorsMapEntry old1 : oldList) {
                                        if (old1.isRoomSector() && old1.alarmSector.equals(old.alarmSector)) {
                                            ((SectorBaseListAdapter) parent).unCheckItem(old1);
                                            buildingSectorAdapter.unCheckItemWithoutNotification(old1);
                                            choosenSectorsAdapter.removeItem(old1);
                                        }
                                    }
                                }
                            }
                        }
                        recheck = false;
                    }
                } else {
                    // A checked alarm sector gets treeCheck 1. Each checked entry is added to the
                    // selection and the tree, and a non-room entry is also expanded.
                    if (entry.isAlarmSector()) {
                        entry.treeCheck = 1;
                    }
                    choosenSectorsAdapter.addItemPos(entry);
                    buildingSectorAdapter.checkItemWithoutNotification(entry);
                    if (!entry.isRoomSector()) {
                        if (!expandedEntries.contains(entry)) {
                            expandedEntries.add(entry);
                        }
                    }

                    // A checked alarm sector pulls in its building from the controller. With
                    // includeRooms it also pulls in every room of that sector, adding each with
                    // addItem rather than addItemPos. Each of these is checked only if the search
                    // list has it unchecked.
                    if (entry.isAlarmSector()) {
                        recheck = true;
                        DbSectorsMapEntry entity = sectorsController.loadDataForBuildingSector(entry.buildingSector);
                        SectorBaseListAdapter queryAdapter = (SectorBaseListAdapter) parent;
                        if (!queryAdapter.isCheckedItem(entity)) {
                            queryAdapter.checkItem(entity);
                            choosenSectorsAdapter.addItemPos(entity);
                            buildingSectorAdapter.checkItemWithoutNotification(entity);
                            if (!expandedEntries.contains(entity)) {
                                expandedEntries.add(entity);
                            }

                        }

                        if (includeRooms) {
                            List<DbSectorsMapEntry> rooms = sectorsController.loadRoomsForAlarmSector(entry.alarmSector);
                            if (rooms != null && !rooms.isEmpty()) {
                                for (DbSectorsMapEntry n : rooms) {
                                    if (n.isRoomSector() && !queryAdapter.isCheckedItem(n)) {
                                        queryAdapter.checkItem(n);
                                        choosenSectorsAdapter.addItem(n);
                                        buildingSectorAdapter.checkItemWithoutNotification(n);
                                    }
                                }
                            }
                        }
                        recheck = false;
                    } else if (entry.isRoomSector()) {
                        DbSectorsMapEntry entity = sectorsController.loadDataForAlarmSector(entry.alarmSector);
                        if (entity != null) {
                            entity.treeCheck = 1;
                            recheck = true;
                            SectorBaseListAdapter queryAdapter = (SectorBaseListAdapter) parent;
                            if (!queryAdapter.isCheckedItem(entity)) {
                                queryAdapter.checkItem(entity);
                                choosenSectorsAdapter.addItemPos(entity);
                                buildingSectorAdapter.checkItemWithoutNotification(entity);
                                if (!expandedEntries.contains(entity)) {
                                    expandedEntries.add(entity);
                                }
                            }
                            recheck = false;
                        }

                        // Like the other parent checks, the building here is checked and added
                        // only when isCheckedItem reports it unchecked.
                        DbSectorsMapEntry room = (DbSectorsMapEntry) sectorsController.loadDataForBuildingSector(entry.buildingSector);
                        if (room != null && !((SectorBaseListAdapter) parent).isCheckedItem(room)) {
                            recheck = true;
                            SectorBaseListAdapter queryAdapter = (SectorBaseListAdapter) parent;
                            queryAdapter.checkItem(room);
                            choosenSectorsAdapter.addItemPos(room);
                            buildingSectorAdapter.checkItemWithoutNotification(room);
                            recheck = false;
                        }
                    }
                }
                // The tree is rebuilt before the chosen list is notified, so both lists show the
                // new selection.
                buildingSectorAdapter.generateEntities(expandedEntries);
                choosenSectorsAdapter.notifyDataSetChanged();
                return true;
            }

            @Override
            public boolean onSecondaryAreaClicked(int position, CheckableItemsAdapter parent, Object item, int offset, boolean includeRooms) {
                return false;
            }
        });

        View.inflate(getContext(), R.layout.specification_list_header, null);

        // The search button starts with the magnifier icon.
        setupSearchFieldSearchButton();

        searchListResult.setChoiceMode(ListView.CHOICE_MODE_NONE);
        searchListResult.setAdapter(searchSectorAdapter);
        list.setAdapter(buildingSectorAdapter);

        // Each edit restarts the search loader. Empty text switches to the search icon and an
        // unfiltered search; other text shows the clear icon and filters by that text.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    setupSearchFieldSearchButton();
                    filterAdapterTextSearch(null);

                } else {
                    setupSearchFieldClearButton();
                    filterAdapterTextSearch(s.toString());
                }
            }
        });

        // Outside search mode a tap does nothing. Inside it, clearing the text fires the watcher
        // and reruns an unfiltered search.
        searchBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inSearchMode) {
                    searchText.setText("");
                }
            }
        });

        showImLostLayout();

        // Opening the panel shows the wizard's sector tree, hides navigation and the search menu
        // item, and the arrow shows on the handle. Closing reverses each of these, and resource 0
        // clears the handle image.
        topPanel.setOnPanelListener(new Panel.OnPanelListener() {
            @Override
            public void onPanelClosed(Panel panel) {
                panelIsOpen = false;
                panelHandleButton.setImageResource(0);
                if (wizard != null) {
                    wizard.hideSectorsTreeView();
                    wizard.showNavigation();
                }
                searchMenuItem.setVisible(true);
            }

            @Override
            public void onPanelOpened(Panel panel) {
                panelIsOpen = true;
                panelHandleButton.setImageResource(R.drawable.arrow_up);
                if (wizard != null) {
                    wizard.showSectorsTreeView();
                    wizard.hideNavigation();
                }
                searchMenuItem.setVisible(false);
            }
        });
    }

    /**
     * Hides the keyboard. Clearing the text also fires the watcher, so an unfiltered search runs.
     */
    public void searchBarCancel() {
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        searchText.setText("");
    }

    /**
     * The no-result text shows only in search mode with a null or empty result. The adapter is set
     * again because filterAdapterTextSearch detached it, and its check marks are rebuilt from the
     * current selection.
     */
    public final void setupSearchAdaptersForSelect(List searchResults) {
        final int noResultVisibility = (searchResults == null || searchResults.isEmpty()) && isInSearchMode() ? View.VISIBLE : View.GONE;
        noResultView.setVisibility(noResultVisibility);

        mSearchResults = searchResults;
        searchSectorAdapter.unCheckAllItem();
        searchSectorAdapter.setData(mSearchResults);
        searchSectorAdapter.checkItems(choosenSectorsAdapter.getItems(), false);
        searchListResult.setAdapter(searchSectorAdapter);

        searchListResult.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first 10 + visible 10 = 20 equals a total of 20, so a page is requested
                // at offset 20. If that page adds nothing the total stays 20, lastItem equals
                // preLastListItem, and no further request is made.
                int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                    if (preLastListItem != lastItem) {     //to avoid multiple calls for last item
                        loadAdditionalSearchValues(totalItemCount);
                        preLastListItem = lastItem;
                    }
                }
            }
        });

        searchSectorAdapter.notifyDataSetChanged();
        loadingContainer.setVisibility(View.GONE);
    }

    /**
     * Runs only while the fragment is attached, because LoaderManager needs it. Loader 1122
     * fetches the page at the given offset for lastSearchText and shows the loading indicator
     * until it returns.
     */
    public final void loadAdditionalSearchValues(final long offset) {
        if (isAdded()) {
            loadingContainer.setVisibility(View.VISIBLE);
            LoaderManager.getInstance(this).restartLoader(1122, null, new LoaderManager.LoaderCallbacks<List>() {
                @Override
                public Loader<List> onCreateLoader(int id, Bundle args) {
                    return new SectorsMapSearchAsyncTaskLoader(getActivity(), helper, alarmType, sectorsController, null, lastSearchText, offset);
                }

                @Override
                public void onLoadFinished(Loader<List> loader, List data) {
                    try {
                        // The finished loader is destroyed, so the next restartLoader with this id
                        // builds a new loader with the new offset.
                        LoaderManager.getInstance(SpecifyLocationFragment.this).destroyLoader(1122);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    // The page is appended, and check marks are recomputed over the whole list
                    // from the selection.
                    mSearchResults.addAll(data);

                    searchSectorAdapter.unCheckAllItem();
                    searchSectorAdapter.setData(mSearchResults);
                    searchSectorAdapter.checkItems(choosenSectorsAdapter.getItems(), false);
                    searchSectorAdapter.notifyDataSetChanged();
                    loadingContainer.setVisibility(View.GONE);
                }

                @Override
                public void onLoaderReset(Loader<List> mListLoader) {
                    loadingContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Unchecking the box also runs its listener, which resets the block's background and hides the
     * glass screen.
     */
    public final void hideImLostLayout() {
        bottomSeparator.setVisibility(View.VISIBLE);
        imLostLayout.setVisibility(View.GONE);
        imLostCheckbox.setChecked(false);
    }

    public final void showImLostLayout() {
    }

    /**
     * The loading indicator shows only for non-null text. An unfiltered call also syncs the tree's
     * check marks with the selection and rebuilds it.
     */
    public void filterAdapterTextSearch(final String text) {
        lastSearchText = text;

        loadingContainer.setVisibility(text != null ? View.VISIBLE : View.GONE);
        noResultView.setVisibility(View.GONE);
        searchListResult.setAdapter(null);

        if (text == null) {
            buildingSectorAdapter.checkItemsWithoutNitification(choosenSectorsAdapter.getItems());
            buildingSectorAdapter.generateEntities(expandedEntries);
        }
        if (isAdded()) {
            // Paging state is reset and any pending next-page loader is destroyed, so a page from
            // the old query is not appended to the new results list.
            mOffset = 0;
            preLastListItem = 0;
            LoaderManager.getInstance(this).destroyLoader(1122);
            mSearchResults = new ArrayList();
            // Loader 3234 fetches the first page. Its result replaces the search list through
            // setupSearchAdaptersForSelect.
            LoaderManager.getInstance(this).restartLoader(3234, null, new LoaderManager.LoaderCallbacks<List>() {
                @Override
                public Loader<List> onCreateLoader(int id, Bundle args) {
                    return new SectorsMapSearchAsyncTaskLoader(getActivity(), helper, alarmType, sectorsController, null, text, mOffset);
                }

                @Override
                public void onLoadFinished(Loader<List> loader, List data) {
                    try {
                        LoaderManager.getInstance(SpecifyLocationFragment.this).destroyLoader(3234);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    setupSearchAdaptersForSelect(data);
                }

                @Override
                public void onLoaderReset(Loader<List> loader) {

                }
            });
        }
    }

    /**
     * Needs searchMenuItem set before the menu is created. Its action view toggles search mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        searchMenuItem.setActionView(R.layout.menu_search_item);
        searchMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionBarSearchClicked();
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Opening search saves a copy of the selection, switches the action view to the check layout,
     * replaces the tree with the result list, runs an unfiltered search and opens the keyboard on
     * the text field. A second tap closes search instead.
     */
    public void onActionBarSearchClicked() {
        if (!inSearchMode) {
            tmpSearchCheckList.clear();
            for (DbSectorsMapEntry entry : choosenSectorsAdapter.getItems()) {
                tmpSearchCheckList.add(entry);
            }
            searchMenuItem.setActionView(R.layout.menu_search_item_check);
            inSearchMode = true;

            searchLayout.setVisibility(View.VISIBLE);
            searchListResult.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            filterAdapterTextSearch(null);
            hideImLostLayout();

            searchText.requestFocusFromTouch();
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchText, 0);
        } else {
            closeSearchView();
        }

        // setActionView inflates a new view each time, so the click listener has to be attached
        // again after every toggle.
        searchMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionBarSearchClicked();
            }
        });
    }

    /**
     * Dropping the saved copy keeps the choices made during search. Clearing the text fires the
     * watcher, and searchBarCancel hides the keyboard.
     */
    public final void closeSearchView() {
        tmpSearchCheckList.clear();

        searchMenuItem.setActionView(R.layout.menu_search_item);
        inSearchMode = false;

        searchLayout.setVisibility(View.GONE);
        searchListResult.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        searchText.setText("");

        setupSearchFieldSearchButton();
        filterAdapterTextSearch(null);
        if (choosenSectorsAdapter.isEmpty() && !DbAlarmType.isEvacuation(alarmType.id)) {
            showImLostLayout();
        }

        searchBarCancel();
    }

    private void setupSearchFieldSearchButton() {
        searchBarButton.setImageDrawable(searchIcon);
    }

    private void setupSearchFieldClearButton() {
        searchBarButton.setImageDrawable(clearIcon);
    }

    public SpecifyLocationFragment() {
    }

    /**
     * Adds click listeners and the global layout listener.
     */
    public void afterViews() {
        imLostAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditorDialogForImLost();
            }
        });

        // Tapping the title goes through performClick, so the checkbox's own change listener runs.
        imLostTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imLostCheckbox.performClick();
            }
        });

        // A checked box marks the block activated, turns it dark blue and shows the glass screen
        // over the list. Unchecking reverses each change.
        imLostCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                imLostLayout.setActivated(isChecked);
                imLostLayout.setBackgroundResource(isChecked ? R.color.dark_blue : R.color.grid_view_divider);

                listGlassScreen.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // The screen height is read once and then captured by the layout listener below.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        alarmCreateLocationRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (wizard != null && isAdded()) {
                        // Example: a wizard anchor at y 1200 on a 2000-pixel screen gives 0.6,
                        // below 0.85, so navigation hides and the cancel button shows. At y 1800,
                        // 0.9, navigation returns unless the panel is open. A value of -1 skips
                        // both.
                        int viewYPosition = wizard.getBottomAnchorSpecifyLocationViewYPosition();
                        if (viewYPosition != -1) {
                            float screenProportion = ((float) viewYPosition) / ((float) size.y);
                            if (screenProportion < 0.85F) {
                                wizard.hideNavigation();
                                searchBarCancel.setVisibility(View.VISIBLE);
                                if (locationDialog != null) {
                                    locationDialog.hideTopBar();
                                }
                            } else {
                                if (!panelIsOpen) {
                                    wizard.showNavigation();
                                }
                                searchBarCancel.setVisibility(View.GONE);
                                if (locationDialog != null) {
                                    locationDialog.showTopBar();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LogWrapper.e(TAG, "onGlobalLayout", e);
                }
            }
        });
    }

    public final void openEditorDialogForImLost() {
        try {
            statusDialogFragment = EditWithHintsDialogFragment_.builder().build();
            statusDialogFragment.setData(new Object(), null, null, "", getString(R.string.alarm_info_edit), true, new EditWithHintsDialogFragment.EditStatusDialogCallback() {
                @Override
                public void onCommitStatusEdit(Object mode, String editorText) {
                    imLostSubTitle.setText(editorText);
                }
            });
            statusDialogFragment.show(getChildFragmentManager(), "im_lost");
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    /**
     * Restores the selection saved when search opened. The tree and the chosen list are emptied,
     * the copy is added back, and then onActionBarSearchClicked, still in search mode, closes
     * search. Restoring must happen first because closing clears the copy.
     */
    public void cancelSearch(){
        buildingSectorAdapter.unCheckAllItem();
        for (DbSectorsMapEntry entry : choosenSectorsAdapter.getItems()) {
            choosenSectorsAdapter.removeItem(entry);
        }

        for (DbSectorsMapEntry entry : tmpSearchCheckList) {
            choosenSectorsAdapter.addItemPos(entry);
            buildingSectorAdapter.checkItemWithoutNotification(entry);
        }

        choosenSectorsAdapter.notifyDataSetChanged();
        buildingSectorAdapter.generateEntities(expandedEntries);
        onActionBarSearchClicked();
    }

    /**
     * The panel listener then updates the wizard, the handle icon and the menu item.
     */
    public void openOrCloseSectorsTree() {
        topPanel.setOpen(!topPanel.isOpen(), false);
    }

    @Override
    public boolean isAlarmTypeView() {
        return false;
    }

    @Override
    public boolean isSpecifyLocationView() {
        return true;
    }

    @Override
    public boolean isInfoMessageView() {
        return false;
    }

    /**
     * Each dialog is dismissed in its own try block, so one failure does not skip the others. A
     * reference is cleared only when its dialog was showing or visible.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }

        try {
            if (locationDialog != null && locationDialog.isVisible()) {
                locationDialog.dismissAllowingStateLoss();
                locationDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }

        try {
            if (statusDialogFragment != null && statusDialogFragment.isVisible()) {
                statusDialogFragment.dismissAllowingStateLoss();
                statusDialogFragment = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }
    }
}
