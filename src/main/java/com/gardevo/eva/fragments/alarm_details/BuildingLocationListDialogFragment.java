/*
 * Shows the building, alarm and room sectors stored for one alarm type as an expandable tree, plus
 * a paged text search over sectors, and keeps the user's picks in one selection adapter
 * (choosenSectorsAdapter). Callers pass data through setData and signal bound views through
 * afterViews; tryToSetDataToUI builds the adapters only after both have happened and the fragment
 * is attached. Checking or unchecking in either list spreads to the related parents or children
 * and is mirrored in the other list. expandedEntries controls which tree rows are open and is
 * handed to generateEntities after every change. apply checks how many buildings are selected,
 * then shows a warning, hands the selection to the IOnCompletionListener, or dismisses the dialog.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.OnAdapterItemCheckedListener;
import com.gardevo.eva.adapters.SectorBaseListAdapter;
import com.gardevo.eva.adapters.SectorBaseRecyclerAdapter;
import com.gardevo.eva.adapters.checkable.CheckableItemsAdapter;
import com.gardevo.eva.async.SectorsMapSearchAsyncTaskLoader;
import com.gardevo.eva.controllers.SectorsController;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbRoomSector;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.dto.AlarmCreateDTO;
import com.gardevo.eva.fragments.LocationListDialogFragment;
import com.gardevo.eva.model.BuildingSectorData;
import com.gardevo.eva.model.SectorsMapEntryData;
import com.gardevo.eva.utils.LogWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link BuildingLocationListDialogFragment} lets the user select and deselect building, alarm and room sectors.
 * </p>
 * The result is delivered to the {@link IOnCompletionListener}.
 */
public class BuildingLocationListDialogFragment extends DialogFragment {

    /**
     * Log tag for the LogWrapper calls in the checking, text-watcher and dismiss error paths.
     */
    public final String TAG = BuildingLocationListDialogFragment.class.getSimpleName();

    public View dialogHeaderRoot;

    public TextView dialogTitle;

    public View loadingContainer;

    public ImageButton buttonBarClose, buttonBarSearch;

    public View searchLayout;

    public EditText searchText;

    public RecyclerView list;

    public TextView title;

    public ListView searchListResult;

    public ImageButton searchBarButton;

    public Button searchBarCancel;

    public TextView noResultView;

    public View apply;

    /**
     * Optional receiver of cancel and apply results; every use is null-checked, so the dialog also
     * works without one.
     */
    public IOnCompletionListener dialogListener;
    public CharSequence titleString;
    public EVADatabaseHelper helper;
    public AlarmCreateDTO alarmCreateDTO;
    public DbAlarmType alarmType;
    /**
     * afterViews is set only by afterViews(). inSearch tracks whether the search bar is open.
     * While recheck is true, the search listener returns at once, so callbacks that arrive during
     * its own cascading checkItem or unCheckItem calls are ignored.
     */
    public boolean afterViews, inSearch = false, recheck = false;
    public SectorBaseRecyclerAdapter buildingSectorAdapter;
    public SectorBaseListAdapter searchSectorAdapter, choosenSectorsAdapter;
    /**
     * searchResult holds the search pages shown so far: a new query replaces it and each further
     * page is appended. tmpCheckList is only read here when an entry must be removed from it.
     */
    public List searchResult, tmpCheckList;
    public SectorsController sectorsController;
    public AlertDialog mAlertDialog;
    public InputMethodManager imm;
    public LocationListDialogFragment locationDialog;
    /**
     * Recomputed from the selection on each apply call; it counts building entries only.
     */
    public int buildingCounter = 0;
    public List<DbSectorsMapEntry> allEntries = new ArrayList<>();
    /**
     * Non-room entries whose children are shown in the tree; passed to generateEntities whenever
     * the tree must be rebuilt.
     */
    public List<DbSectorsMapEntry> expandedEntries = new ArrayList<>();
    /**
     * Set in onCreateDialog and applied to the window in onStart.
     */
    public int screenWidth, screenHeight;
    /**
     * The item total at which the last extra search page was requested. It stops repeated onScroll
     * calls at the same list end from loading the same page again. A new query resets it to 0.
     */
    public int searchPreLastListItem;
    /**
     * Current search query, or null when search is cleared. Paging does nothing while it is empty.
     */
    public String buildingSearchText;

    /**
     * The window size is applied here because the dialog window exists by this point. A null
     * dialog or window is caught, and the default size stays.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            getDialog().getWindow().setLayout(screenWidth, screenHeight);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);
    }

    /**
     * The dialog size is worked out from the display. For example, a 1080x1920 pixel screen gives
     * 1026x1728.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics displaymetrics = getActivity().getResources().getDisplayMetrics();
        screenWidth = (int) (displaymetrics.widthPixels * 0.95);
        screenHeight = (int) (displaymetrics.heightPixels * 0.9);
        return dialog;
    }

    /**
     * Tells the listener about the cancel before dismissing. dismissAllowingStateLoss lets the
     * close work even after the state has been saved, and isAdded skips it when the fragment is
     * detached.
     */
    public void buttonBarClose(View view) {
        if (dialogListener != null) {
            dialogListener.onCancelDialog();
        }
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Toggles the search bar. Closing it clears the text, and through the TextWatcher that calls
     * filterAdapterTextSearch(null), which brings the tree list back. Opening it focuses the field
     * and shows the soft keyboard.
     */
    public void buttonBarSearch(View view) {
        if (inSearch) {
            buttonBarSearch.setImageDrawable(ContextCompat.getDrawable(getContext(), com.radaee.viewlib.R.drawable.btn_search));
            buttonBarSearch.setContentDescription(getString(R.string.accessibility_search));
            searchText.setText("");
            searchLayout.setVisibility(View.GONE);
        } else {
            buttonBarSearch.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.check));
            buttonBarSearch.setContentDescription(getString(R.string.accessibility_check));
            searchLayout.setVisibility(View.VISIBLE);
            searchText.requestFocusFromTouch();
            InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            lManager.showSoftInput(searchText, 0);
        }
        inSearch = !inSearch;
    }

    public void setTitle(CharSequence title) {
        this.titleString = title;
    }

    /**
     * May be called before or after the fragment is attached. If not attached yet, building the UI
     * waits for afterViews, which calls tryToSetDataToUI itself.
     */
    public void setData(EVADatabaseHelper helper,
                        AlarmCreateDTO alarmCreateDTO,
                        DbAlarmType alarmType) {
        this.helper = helper;
        this.alarmCreateDTO = alarmCreateDTO;
        this.alarmType = alarmType;

        if (isAdded()) {
            tryToSetDataToUI();
        }
    }

    /**
     * Builds three adapters: choosenSectorsAdapter for the current selection,
     * buildingSectorAdapter for the tree, and searchSectorAdapter for search results. It then
     * wires their check listeners together.
     */
    private void tryToSetDataToUI() {

        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
        }

        // Needs both bound views and the alarm data. Otherwise only the search list setup below
        // runs.
        if (afterViews && alarmCreateDTO != null) {
            if (titleString != null) {
                title.setText(titleString.toString());
            }
            choosenSectorsAdapter = new SectorBaseListAdapter(getActivity(), helper, DbBuildingSector.class, DbAlarmSector.class, DbRoomSector.class);

            sectorsController = SectorsController.getInstance(helper);
            // Each time the selection changes and is not empty, the tree is redrawn and the search
            // adapter gets the selection's nested sector counters, so both lists show the current
            // state.
            choosenSectorsAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    if (choosenSectorsAdapter != null) {
                        if (choosenSectorsAdapter.getCount() > 0) {
                            // buildingSectorAdapter is created after this observer is registered.
                            // The observer only runs on later notifications, after the adapter
                            // exists.
                            buildingSectorAdapter.notifyDataSetChanged();
                            searchSectorAdapter.setNestedSectorsCountersFromOutside(choosenSectorsAdapter.getNestedSectorsCounter());
                            searchSectorAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onInvalidated() {
                    super.onInvalidated();
                }
            });

            buildingSectorAdapter = new SectorBaseRecyclerAdapter(getActivity(), this, helper, DbBuildingSector.class, DbAlarmSector.class, DbRoomSector.class);

            // Gets the entries stored for this alarm type and wraps each one in BuildingSectorData
            // with a has-child flag. An entry with no flag in buildingSectorHasChild gets false,
            // and a missing list leaves the tree empty.
            List findListRaw = (List) alarmCreateDTO.buildingSectorByTypeMap.get(alarmType);
            List findList = new ArrayList();
            if (findListRaw != null) {
                for (DbSectorsMapEntry data : (List<DbSectorsMapEntry>) findListRaw) {
                    if (alarmCreateDTO.buildingSectorHasChild.containsKey(data)) {
                        if ((Boolean) alarmCreateDTO.buildingSectorHasChild.get(data)) {
                            findList.add(new BuildingSectorData(data,true));
                        } else {
                            findList.add(new BuildingSectorData(data,false));
                        }
                    } else {
                        findList.add(new BuildingSectorData(data, false));
                    }

                }
            }
            buildingSectorAdapter.setBuildingSectors(findList);

            LinearLayoutManager buildingSectorsLayoutManager = new LinearLayoutManager(getContext());
            buildingSectorsLayoutManager.setOrientation(RecyclerView.VERTICAL);
            list.setLayoutManager(buildingSectorsLayoutManager);

            // Tree check listener. It returns true after every handled change and rebuilds the
            // visible rows from expandedEntries at the end.
            buildingSectorAdapter.setOnAdapterItemCheckedListener(new OnAdapterItemCheckedListener() {
                @Override
                public boolean onAdapterItemChecked(CheckableItemsAdapter checkableItemsAdapter, Object o, int pos, boolean isChecked, boolean check) {
                    DbSectorsMapEntry dbEntry = (DbSectorsMapEntry) o;
                    SectorsMapEntryData entryData = buildingSectorAdapter.getDataForEntry(dbEntry);
                    // When an entry is checked, a non-room entry is expanded so its children show.
                    // Checking an alarm sector also checks its building and all its rooms;
                    // checking a room also checks its alarm sector and that sector's building.
                    // Each cascaded entry is checked in the tree without notification and added to
                    // the selection only if it was not checked already. For example, checking room
                    // R in alarm A in building B checks and adds B, then A, as well as R.
                    if (isChecked) {
                        if (!dbEntry.isRoomSector() && !expandedEntries.contains(dbEntry)) {
                            expandedEntries.add(dbEntry);
                        }

                        choosenSectorsAdapter.addItemPos(dbEntry);

                        if (dbEntry.isAlarmSector()) {
                            BuildingSectorData.AlarmSectorData tmp = (BuildingSectorData.AlarmSectorData) entryData;
                            if (!buildingSectorAdapter.getCheckedItems().contains(tmp.parent.getMapEntry())) {
                                buildingSectorAdapter.checkItemWithoutNotification(tmp.parent.getMapEntry());
                                choosenSectorsAdapter.addItemPos(tmp.parent.getMapEntry());
                            }

                            for (Object roomObject : tmp.roomSectors) {
                                BuildingSectorData.RoomSectorData room = (BuildingSectorData.RoomSectorData) roomObject;
                                if (!buildingSectorAdapter.getCheckedItems().contains(room.getMapEntry())) {
                                    buildingSectorAdapter.checkItemWithoutNotification(room.getMapEntry());
                                    choosenSectorsAdapter.addItemPos(room.getMapEntry());

                                }
                            }
                        }
                        if (dbEntry.isRoomSector()) {
                            BuildingSectorData.RoomSectorData tmp = (BuildingSectorData.RoomSectorData) entryData;

                            if (!buildingSectorAdapter.getCheckedItems().contains(tmp.parent.parent.getMapEntry())) {
                                buildingSectorAdapter.checkItemWithoutNotification(tmp.parent.parent.getMapEntry());
                                choosenSectorsAdapter.addItemPos(tmp.parent.parent.getMapEntry());

                            }
                            if (!buildingSectorAdapter.getCheckedItems().contains(tmp.parent.getMapEntry())) {
                                buildingSectorAdapter.checkItemWithoutNotification(tmp.parent.getMapEntry());
                                choosenSectorsAdapter.addItemPos(tmp.parent.getMapEntry());

                            }
                        }
                    } else {
                        //remove it from choosenSector
                        try {
                            for (DbSectorsMapEntry tmpSector : (List<DbSectorsMapEntry>)choosenSectorsAdapter.getItems()) {
                                boolean deletion = false;

                                if (dbEntry.isBuildingSector()) {
                                    deletion = tmpSector.buildingID.equals(dbEntry.buildingID);
                                }
                                if (dbEntry.isAlarmSector()) {
                                    // Only room entries are compared by alarm sector id here, so
                                    // unchecking an alarm sector leaves other alarm sectors of the
                                    // same building selected.
                                    deletion = tmpSector.isRoomSector() && tmpSector.alarmSector.id.equals(dbEntry.alarmSector.id);
                                }

                                if (deletion) {
                                    if (searchSectorAdapter != null) {
                                        searchSectorAdapter.unCheckItem(tmpSector);
                                    }
                                    if (tmpCheckList != null) {
                                        tmpCheckList.remove(tmpSector);
                                    }
                                    if (locationDialog != null) {
                                        locationDialog.doUncheck(tmpSector);
                                    }

                                    if (expandedEntries.contains(tmpSector)) {
                                        expandedEntries.remove(tmpSector);
                                    }

                                    buildingSectorAdapter.unCheckItemWithoutNotification(tmpSector);
                                    choosenSectorsAdapter.removeItem(tmpSector);
                                }
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        if (expandedEntries.contains(dbEntry)) {
                            expandedEntries.remove(dbEntry);
                        }
                        // A room is removed only here, on its own. Its parents stay selected.
                        choosenSectorsAdapter.removeItem(dbEntry);
                    }

                    // The notification fires the selection observer, which refreshes both lists.
                    // generateEntities then rebuilds the tree rows with the updated expansions.
                    choosenSectorsAdapter.notifyDataSetChanged();
                    buildingSectorAdapter.generateEntities(expandedEntries);
                    return true;
                }

                // A tap on the secondary area only toggles whether this entry is expanded. Its
                // checked state is left alone, and the method returns false.
                @Override
                public boolean onSecondaryAreaClicked(int i, CheckableItemsAdapter checkableItemsAdapter, Object o, int i1, boolean b) {
                    DbSectorsMapEntry sectorsMapEntry = (DbSectorsMapEntry) o;
                    if (!expandedEntries.contains(sectorsMapEntry)) {
                        expandedEntries.add(sectorsMapEntry);
                    } else {
                        expandedEntries.remove(sectorsMapEntry);
                    }
                    buildingSectorAdapter.generateEntities(expandedEntries);
                    return false;
                }
            });
            list.setAdapter(buildingSectorAdapter);


            searchSectorAdapter = new SectorBaseListAdapter(getActivity(), helper, DbBuildingSector.class, DbAlarmSector.class, DbRoomSector.class);
            // Marks this adapter as the one showing search results.
            searchSectorAdapter.fromSearch = true;
            searchSectorAdapter.setOnAdapterItemCheckedListener(new OnAdapterItemCheckedListener() {
                @Override
                public boolean onAdapterItemChecked(CheckableItemsAdapter checkableItemsAdapter, Object o, int i, boolean isChecked, boolean recursiv) {
                    try {
                        DbSectorsMapEntry currentCheckItem = (DbSectorsMapEntry) o;
                        // Ignores callbacks caused by this listener's own cascading checkItem
                        // calls, so they are not processed twice.
                        if (recheck) {
                            return false;
                        }

                        if (isChecked) {

                            choosenSectorsAdapter.addItemPos(currentCheckItem);

                            // Checking a room in search loads its alarm sector entry and its
                            // building entry through SectorsController. It checks both in the
                            // search list, adds them to the selection and expands them; treeCheck
                            // is set to 1 on the alarm entry. Only the building is checked in the
                            // tree here. The tree gets the full selection again when the search is
                            // cleared, through checkItemsWithoutNitification.
                            if (currentCheckItem.isRoomSector()) {
                                DbSectorsMapEntry alarmSectorEntry = sectorsController.loadDataForAlarmSector(currentCheckItem.alarmSector);

                                if (alarmSectorEntry != null) {
                                    recheck = true;
                                    alarmSectorEntry.treeCheck = 1;
                                    ((SectorBaseListAdapter) checkableItemsAdapter).checkItem(alarmSectorEntry);

                                    choosenSectorsAdapter.addItemPos(alarmSectorEntry);

                                    if (!expandedEntries.contains(alarmSectorEntry)) {
                                        expandedEntries.add(alarmSectorEntry);
                                    }
                                }
                                // recheck is reset after each cascade step, so the next user tap
                                // is handled normally again.
                                recheck = false;

                                DbSectorsMapEntry parentBuildingSectorEntry = sectorsController.loadDataForBuildingSector(currentCheckItem.buildingSector);

                                if (parentBuildingSectorEntry != null) {
                                    recheck = true;

                                    ((SectorBaseListAdapter) checkableItemsAdapter).checkItem(parentBuildingSectorEntry);

                                    choosenSectorsAdapter.addItemPos(parentBuildingSectorEntry);
                                    buildingSectorAdapter.checkItemWithoutNotification(parentBuildingSectorEntry);

                                    if (!expandedEntries.contains(parentBuildingSectorEntry)) {
                                        expandedEntries.add(parentBuildingSectorEntry);
                                    }
                                }
                                recheck = false;
                            } else if (currentCheckItem.isAlarmSector()) {
                                recheck = true;

                                DbSectorsMapEntry parentBuildingSectorEntry = sectorsController.loadDataForBuildingSector(currentCheckItem.buildingSector);

                                ((SectorBaseListAdapter) checkableItemsAdapter).checkItem(parentBuildingSectorEntry);

                                choosenSectorsAdapter.addItemPos(parentBuildingSectorEntry);
                                buildingSectorAdapter.checkItemWithoutNotification(parentBuildingSectorEntry);

                                if (!expandedEntries.contains(parentBuildingSectorEntry)) {
                                    expandedEntries.add(parentBuildingSectorEntry);
                                }

                                recheck = false;
                                if (currentCheckItem.checkTree() && recursiv) {
                                    List roomSectors = sectorsController.loadRoomsForAlarmSector(currentCheckItem.alarmSector);
                                    if (roomSectors != null && !roomSectors.isEmpty()) {
                                        recheck = true;

                                        for (DbSectorsMapEntry room : (List<DbSectorsMapEntry>)roomSectors) {
                                            // Only entries that really are rooms are taken from
                                            // the loaded list.
                                            if (room.isRoomSector()) {
                                                ((SectorBaseListAdapter) checkableItemsAdapter).checkItem(room);

                                                choosenSectorsAdapter.addItemPos(room);
                                                buildingSectorAdapter.checkItemWithoutNotification(room);
                                            }
                                        }
                                        recheck = false;
                                    }
                                }
                            }
                        } else {
                            List choosenItems = choosenSectorsAdapter.getItems();
                            choosenSectorsAdapter.removeItem(currentCheckItem);
                            buildingSectorAdapter.unCheckItemWithoutNotification(currentCheckItem);

                            if (expandedEntries.contains(currentCheckItem)) {
                                expandedEntries.remove(currentCheckItem);
                            }

                            if (currentCheckItem.isAlarmSector()) {
                                DbAlarmSector alarm = currentCheckItem.alarmSector;
                                recheck = true;

                                for (DbSectorsMapEntry tmp : (List<DbSectorsMapEntry>)choosenItems) {
                                    if (tmp.isRoomSector() && tmp.alarmSector.equals(alarm)) {
                                        ((SectorBaseListAdapter) checkableItemsAdapter).unCheckItem(tmp);
                                        buildingSectorAdapter.unCheckItemWithoutNotification(tmp);
                                        choosenSectorsAdapter.removeItem(tmp);
                                    }
                                }
                                recheck = false;
                            } else if (currentCheckItem.isBuildingSector()) {
                                recheck = true;

                                DbBuildingSector building = currentCheckItem.buildingSector;

                                for (DbSectorsMapEntry tmp : (List<DbSectorsMapEntry>)choosenItems) {
                                    if (tmp.isAlarmSector() && tmp.buildingSector.equals(building)) {
                                        ((SectorBaseListAdapter) checkableItemsAdapter).unCheckItem(tmp);
                                        buildingSectorAdapter.unCheckItemWithoutNotification(tmp);
                                        choosenSectorsAdapter.removeItem(tmp);

                                        if (expandedEntries.contains(currentCheckItem)) {
                                            expandedEntries.remove(currentCheckItem);
                                        }
                                    }
                                }
                                // The selection is read again after the alarm sectors are removed,
                                // so the room pass works on the list as it is now.
                                List choosenItemsTmp = choosenSectorsAdapter.getItems();

                                for (DbSectorsMapEntry tmp : (List<DbSectorsMapEntry>)choosenItemsTmp) {
                                    if (tmp.isRoomSector() && tmp.buildingSector.equals(building)) {
                                        ((SectorBaseListAdapter) checkableItemsAdapter).unCheckItem(tmp);
                                        buildingSectorAdapter.unCheckItemWithoutNotification(tmp);
                                        choosenSectorsAdapter.removeItem(tmp);
                                    }
                                }

                                recheck = false;
                            }
                        }
                        // Rebuilds the tree and refreshes the selection after either branch. Any
                        // exception is logged, and the callback still reports true.
                        buildingSectorAdapter.generateEntities(expandedEntries);
                        choosenSectorsAdapter.notifyDataSetChanged();
                    } catch (Throwable ex) {
                        LogWrapper.e(TAG, "onAdapterItemChecked:", ex);
                    }
                    return true;
                }

                @Override
                public boolean onSecondaryAreaClicked(int i, CheckableItemsAdapter checkableItemsAdapter, Object o, int i1, boolean b) {
                    return false;
                }
            });
        }

        searchListResult.setChoiceMode(ListView.CHOICE_MODE_NONE);
        searchListResult.setAdapter(searchSectorAdapter);
        // Scroll listener that loads more search results once the list end comes into view.
        searchListResult.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row is visible when first plus visible equals total. For example, with
                // first 10, visible 8 and total 18, a page is requested at offset 18, and
                // searchPreLastListItem becomes 18 so it is not asked for again until the total
                // grows. An empty list gives 0 == 0, which matches the reset value 0, so nothing
                // loads.
                final int lastItem = firstVisibleItem + visibleItemCount;

                // load the next page once the end of the list is reached
                if (lastItem == totalItemCount) {
                    if (searchPreLastListItem != lastItem) {
                        loadAdditionalSearchValues(totalItemCount);
                        searchPreLastListItem = lastItem;
                    }
                }
            }
        });

    }

    /**
     * Requests the next page of the current query, starting at the given offset, on loader id
     * 1231. It does nothing when the fragment is detached or there is no query.
     */
    public final void loadAdditionalSearchValues(final int offset) {
        if (isAdded() && !TextUtils.isEmpty(buildingSearchText)) {

            LoaderManager.getInstance(this).restartLoader(1231, null, new LoaderManager.LoaderCallbacks<List>() {

                @Override
                public Loader<List> onCreateLoader(int id, Bundle args) {

                    return new SectorsMapSearchAsyncTaskLoader(getActivity(), helper, alarmType, sectorsController, null, buildingSearchText, offset);
                }

                @Override
                public void onLoadFinished(Loader<List> loader, List data) {
                    try {
                        // Destroys the finished paging loader so the loader manager does not keep
                        // it and deliver the same page again.
                        LoaderManager.getInstance(BuildingLocationListDialogFragment.this).destroyLoader(1231);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    // Appends the page, then resets the check marks from the full selection so
                    // both old and new rows show the right state.
                    searchResult.addAll(data);
                    searchSectorAdapter.unCheckAllItem();
                    searchSectorAdapter.setData(searchResult);
                    searchSectorAdapter.checkItems(choosenSectorsAdapter.getItems(), false);
                    searchSectorAdapter.notifyDataSetChanged();
                }

                @Override
                public void onLoaderReset(Loader<List> loader) {

                }
            });
        }

    }

    /**
     * Set before the user can close or apply, or those results are not delivered.
     */
    public void setOnCompletionListener(IOnCompletionListener listener) {
        this.dialogListener = listener;
    }

    /**
     * Call once the views are bound. It shows the search button, installs the text and clear
     * listeners, and builds the data UI if setData already ran.
     */
    public void afterViews() {
        this.afterViews = true;
        if (isAdded()) {
            buttonBarSearch.setVisibility(View.VISIBLE);

            setupUIListeners();
            tryToSetDataToUI();
        }
    }

    /**
     * Stores the InputMethodManager that searchBarCancel uses later, so that method needs this one
     * to have run first.
     */
    private void setupUIListeners() {
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        //Adding listener for Edit Text
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editText) {
                try {
                    // Non-empty text shows the delete icon and starts a search. Empty text shows
                    // the magnifier and passes null, which restores the tree. So
                    // filterAdapterTextSearch never gets an empty string from here.
                    if (!TextUtils.isEmpty(editText)) {
                        searchBarButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.search_delete_icon));
                        filterAdapterTextSearch(editText.toString());

                    } else {
                        searchBarButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.lupe));
                        filterAdapterTextSearch(null);
                    }
                } catch (Throwable t) {
                    LogWrapper.e(TAG, "afterTextChanged", t);
                }
            }
        });
        searchBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text goes through afterTextChanged, which resets the lists.
                searchText.setText("");
            }
        });
    }

    /**
     * A non-null query hides the tree, shows the search list with a loading indicator and detaches
     * its adapter until results arrive. A null query shows the tree again.
     */
    public void filterAdapterTextSearch(final String text) {
        list.setVisibility(text != null ? View.GONE : View.VISIBLE);
        searchListResult.setVisibility(text != null ? View.VISIBLE : View.GONE);

        loadingContainer.setVisibility(text != null ? View.VISIBLE : View.GONE);
        noResultView.setVisibility(View.GONE);
        searchListResult.setAdapter(null);
        buildingSearchText = text;
        if (text != null) {
            if (isAdded()) {
                // A new query resets paging, cancels any pending page load on 1231, and starts a
                // fresh search at offset 0 on loader id 3.
                searchPreLastListItem = 0;
                LoaderManager.getInstance(this).destroyLoader(1231);
                LoaderManager.getInstance(this).restartLoader(3, null, new LoaderManager.LoaderCallbacks<List>() {

                    @Override
                    public Loader<List> onCreateLoader(int id, Bundle args) {

                        return new SectorsMapSearchAsyncTaskLoader(getActivity(), helper, alarmType, sectorsController, null, text, 0L);
                    }

                    @Override
                    public void onLoadFinished(Loader<List> loader, List data) {
                        try {
                            LoaderManager.getInstance(BuildingLocationListDialogFragment.this).destroyLoader(3);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        setupSearchAdaptersForSelect(data);
                    }

                    @Override
                    public void onLoaderReset(Loader<List> loader) {

                    }
                });
            }
        } else {
            // When leaving search, the tree is marked from the whole selection, since checks made
            // in search reach the tree only in part, and then it is redrawn.
            buildingSectorAdapter.checkItemsWithoutNitification(choosenSectorsAdapter.getItems());
            buildingSectorAdapter.generateEntities(expandedEntries);
        }
    }


    /**
     * A null or empty result shows the no-result view. The result list replaces the previous one,
     * all checks are cleared and reapplied from the selection, and the adapter is attached again
     * before the loading indicator is hidden.
     */
    private void setupSearchAdaptersForSelect(List data) {
        noResultView.setVisibility((data == null || data.isEmpty()) ? View.VISIBLE : View.GONE);

        searchResult = data;
        searchSectorAdapter.unCheckAllItem();
        searchSectorAdapter.setData(searchResult);
        searchSectorAdapter.checkItems(choosenSectorsAdapter.getItems(), false);

        searchListResult.setAdapter(searchSectorAdapter);
        searchSectorAdapter.notifyDataSetChanged();

        loadingContainer.setVisibility(View.GONE);
    }

    /**
     * Counts the selected buildings. More than one shows a warning and keeps the dialog open.
     * Exactly one with a listener set passes the selection on, and this method does not dismiss in
     * that case. Zero buildings, or no listener, dismisses without a result. For example, a
     * selection of B1, A1 and B2 counts 2 and triggers the warning. Nothing happens before the
     * adapters exist.
     */
    public void apply(View view) {
        if (choosenSectorsAdapter != null) {
            buildingCounter = 0;
            for (DbSectorsMapEntry tmp : (List<DbSectorsMapEntry>)choosenSectorsAdapter.getItems()) {
                if (tmp.isBuildingSector()) {
                    buildingCounter++;
                }
            }

            if (buildingCounter > 1) {
                try {
                    mAlertDialog = new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.alarm_details_location_change_building_count)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        // Closes the warning and drops the reference, so onDestroy
                                        // does not dismiss it again.
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            if (mAlertDialog != null) {
                                                mAlertDialog.dismiss();
                                                mAlertDialog = null;
                                            }
                                        }
                                    }).show();
                } catch (Throwable t) {
                    LogWrapper.e(TAG, "showDialog", t);
                }
            } else {
                if (dialogListener != null && buildingCounter == 1) {
                    dialogListener.onApplyDialogResults(choosenSectorsAdapter.getItems());
                } else {
                    if (isAdded()) {
                        dismissAllowingStateLoss();
                    }
                }
            }
        }
    }

    /**
     * Hides the header and title and shows the cancel button for search. showTopBar undoes this,
     * and every view is null-checked.
     */
    public void hideTopBar() {
        if (dialogHeaderRoot != null) {
            dialogHeaderRoot.setVisibility(View.GONE);
        }
        if (dialogTitle != null) {
            dialogTitle.setVisibility(View.GONE);
        }
        if (searchBarCancel != null) {
            searchBarCancel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the keyboard, clears the query (which restores the tree through the TextWatcher),
     * resets the search button and closes search mode. It needs imm, which is set in
     * setupUIListeners.
     */
    public void searchBarCancel() {
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        searchText.setText("");
        buttonBarSearch.setImageDrawable(ContextCompat.getDrawable(getContext(), com.radaee.viewlib.R.drawable.btn_search));
        buttonBarSearch.setContentDescription(getString(R.string.accessibility_search));

        searchLayout.setVisibility(View.GONE);
        inSearch = false;
        showTopBar();
    }

    public void showTopBar() {
        if (dialogHeaderRoot != null) {
            dialogHeaderRoot.setVisibility(View.VISIBLE);
        }
        if (dialogTitle != null) {
            dialogTitle.setVisibility(View.VISIBLE);
        }
        if (searchBarCancel != null) {
            searchBarCancel.setVisibility(View.GONE);
        }
    }

    /**
     * Dismisses the warning and the location dialog if they are still showing, so neither outlives
     * this fragment. Failures are only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "dismiss", t);
        }
        try {
            if (locationDialog != null && locationDialog.isVisible()) {
                locationDialog.dismissAllowingStateLoss();
                locationDialog = null;
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "dismiss", t);
        }
    }

    /**
     * Listener to give results back to calling instance
     */
    public interface IOnCompletionListener {
        /**
         * Called from buttonBarClose before the dialog is dismissed.
         */
        void onCancelDialog();

        /**
         * Receives the selection's raw list of DbSectorsMapEntry items, only when exactly one
         * building is selected.
         */
        void onApplyDialogResults(List dbSectorsMapEntries);
    }

}
