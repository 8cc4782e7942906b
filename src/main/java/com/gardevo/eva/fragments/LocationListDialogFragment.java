/*
 * Shows a building's sectors in a paged list inside a dialog, lets the user check alarm sectors
 * and rooms, and offers a text search whose results can be checked too. The host sets the mode,
 * checked items, listener, title and data, assigns the view fields, then calls afterViews;
 * whichever of setData or afterViews comes last fills the list. Scrolling to the end of either
 * list starts a loader for the next page, and each new search text restarts a search loader. The
 * list checkedItems is the selection shared by both adapters, and apply hands it to the completion
 * listener.
 */
package com.gardevo.eva.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.OnAdapterItemCheckedListener;
import com.gardevo.eva.adapters.SectorBaseListAdapter;
import com.gardevo.eva.adapters.checkable.CheckableItemsAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.async.SectorsMapEntryAsyncTaskLoader;
import com.gardevo.eva.async.SectorsMapSearchAsyncTaskLoader;
import com.gardevo.eva.controllers.SectorsController;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbRoomSector;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.utils.InsetsUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The view fields below are public and are never inflated here, so they must be assigned before
 * afterViews, setupUIListeners or any search method runs.
 */
public class LocationListDialogFragment extends DialogFragment {

    public EVADatabaseHelper helper;
    public EventBus mEventBus;
    public SectorsController sectorsController;
    public SectorsController.Mode mode;
    public OnAdapterItemCheckedListener listener;
    /**
     * Holds the caller's list by reference when set through setCheckedItems, so the adds and
     * removes made here are visible to the caller.
     */
    public List checkedItems;
    public IOnCompletionListener dialogListener;

    /**
     * Adapter for the paged building list; searchSectorAdapter backs the search results list.
     */
    public SectorBaseListAdapter mAdapter;
    public SectorBaseListAdapter searchSectorAdapter;
    public int screenWidth;
    public int screenHeight;
    public ListView list;
    public View loadingContainer;
    public TextView title;
    public View apply;
    public List sectors;
    public CharSequence titleString;
    public DbSectorsMapEntry parentBuilding;
    public EditText searchText;
    public View searchLayout;
    public ImageButton buttonBarSearch;
    public ImageButton buttonBarClose;
    public ImageButton searchBarButton;
    public View searchBarCancel;
    public View dialogHeaderRoot;
    public TextView dialogTitle;
    /**
     * Toggled only by buttonBarSearch and reset by searchBarCancel; true while the search bar is
     * shown.
     */
    public boolean inSearch = false;
    public ListView searchListResult;
    public TextView noResultView;
    /**
     * Item count at which the last page load fired; shared by both scroll listeners and reset to 0
     * by each new search.
     */
    public int preLastListItem;
    public long mOffset;
    public List mSearchResults;
    public InputMethodManager imm;
    /**
     * Set while child or parent sectors are being checked programmatically, so any call into the
     * search listener in that window returns false at once.
     */
    public boolean recheck = false;
    public DbAlarmType alarmType;
    /**
     * Kept so that paging through search results repeats the same query.
     */
    public String lastSearchText;
    /**
     * Set by afterViews and required by tryToSetDataToUI before it touches any view.
     */
    public boolean afterViews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before onCreateDialog builds the dialog, for the dialog to
        // use it.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog mDialog = super.onCreateDialog(savedInstanceState);

        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mEventBus = EVApplication.mInstance.getEventBus();
        helper = EVApplication.mInstance.getDatabaseHelper();

        // Both adapters are created with the dialog, so the setters and loaders below can use them
        // once onCreateDialog has run.
        mAdapter = new SectorBaseListAdapter(getActivity(), helper, DbAlarmSector.class, DbRoomSector.class);
        searchSectorAdapter = new SectorBaseListAdapter(getActivity(), helper, DbAlarmSector.class, DbRoomSector.class);

        // Marks this adapter as the one backing search results, as opposed to mAdapter.
        searchSectorAdapter.fromSearch = true;
        // The size is computed here but applied in onStart, once the dialog's window exists.
        Point screenSize = InsetsUtils.dialogSize(getActivity(), 0.95, 0.90);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
        return mDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any failure while sizing is printed and ignored, so the dialog still starts with its
        // default size.
        try {
            getDialog().getWindow().setLayout(screenWidth, screenHeight);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a cancel with the building before dismissing; dismissAllowingStateLoss is used only
     * while the fragment is added, and its exceptions are printed rather than thrown.
     */
    public void buttonBarClose(View v){
        if (dialogListener != null){
            dialogListener.onCancelDialog(parentBuilding);
        }
        if (isAdded()) {
            try {
                dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles the search bar. Leaving search clears the text, which makes the text watcher call
     * filterAdapterTextSearch(null) and bring back the full list. Entering search swaps the icon
     * to a check mark, focuses the field and opens the keyboard.
     */
    public void buttonBarSearch(View v){

        if (inSearch){
            buttonBarSearch.setImageDrawable(ContextCompat.getDrawable(getContext(), com.radaee.viewlib.R.drawable.btn_search));
            buttonBarSearch.setContentDescription(getString(R.string.accessibility_search));

            searchText.setText("");
            searchLayout.setVisibility(View.GONE);
        }else{
            buttonBarSearch.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.check));
            buttonBarSearch.setContentDescription(getString(R.string.accessibility_check));

            searchLayout.setVisibility(View.VISIBLE);
            searchText.requestFocusFromTouch();

            InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            lManager.showSoftInput(searchText, 0);
        }
        // Flipped after the branch, so the branch tests the state before this click.
        inSearch = !inSearch;
    }

    /**
     * Only stored here; it reaches the title view when tryToSetDataToUI runs.
     */
    public void setTitle(CharSequence titleString) {
        this.titleString = titleString;
    }

    /**
     * Stores the data and pushes it to the UI only when the fragment is added. Otherwise
     * afterViews fills the UI later. Errors while filling are logged, not thrown.
     */
    public void setData(List sectors, DbSectorsMapEntry parentBuilding) {
        this.sectors = sectors;
        this.parentBuilding = parentBuilding;
        try {
            if (isAdded()) {
                tryToSetDataToUI();
            }
        } catch (Throwable e) {
            LogWrapper.e("LocationListDialogFragment", "tryToSetDataToUI", e);
        }
    }

    public void setAlarmType(DbAlarmType alarmType){
        this.alarmType = alarmType;
    }

    /**
     * Fills the UI once both afterViews has run and sectors is non-null. Until then it does at
     * most hide the loading view.
     */
    private void tryToSetDataToUI() {
        if (isAdded()) {
            // hide loading indicator
            if (loadingContainer != null && sectors != null) {
                loadingContainer.setVisibility(View.GONE);
            }
            if (afterViews && sectors != null) {
                if (titleString != null) {
                    title.setText(titleString.toString());
                }
                // Falls back to an empty selection when setCheckedItems was never called, so the
                // listeners below can add to it.
                if (checkedItems == null) {
                    checkedItems = new ArrayList();
                }

                // Mirrors checks made in the search results into checkedItems and mAdapter, so the
                // main list shows them after the search is closed.
                searchSectorAdapter.setOnAdapterItemCheckedListener(new OnAdapterItemCheckedListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public boolean onAdapterItemChecked(CheckableItemsAdapter adapter, Object item, final int position, boolean checked, boolean doSectorTreeCheck) {

                        DbSectorsMapEntry sector = (DbSectorsMapEntry) item;
                        // Ignores callbacks while this listener is itself checking related
                        // sectors.
                        if (recheck){
                            return false;
                        }
                        if (checked) {
                            // Checking an alarm sector also checks it in mAdapter. With checkTree
                            // and doSectorTreeCheck both true, every room loaded for that alarm
                            // sector is checked in both adapters too.
                            if (sector.isAlarmSector()) {

                                // checked add to temp list
                                if (!checkedItems.contains(sector)) {
                                    checkedItems.add(sector);
                                }
                                mAdapter.checkItem(sector);

                                if (sector.checkTree() && doSectorTreeCheck) {
                                    // add all child sectors to temp list
                                    List sectors = sectorsController.loadRoomsForAlarmSector(sector.alarmSector);
                                    if (sectors != null && !sectors.isEmpty()) {
                                        // Set around the loop because checkItem on the search
                                        // adapter could call back into this listener for each
                                        // child.
                                        recheck = true;
                                        for (DbSectorsMapEntry child : (List<DbSectorsMapEntry>) sectors) {
                                            if (child.isRoomSector()) {
                                                // checked add to temp list
                                                if (!checkedItems.contains(child)) {
                                                    checkedItems.add(child);
                                                }
                                                mAdapter.checkItem(child);
                                                ((SectorBaseListAdapter)adapter).checkItem(child);
                                            }
                                        }
                                        // Reset only inside the non-empty branch; recheck was
                                        // never set when no rooms were loaded.
                                        recheck = false;
                                    }
                                }

                            }else if (sector.isRoomSector()) {
                                // checked add to temp list
                                if (!checkedItems.contains(sector)) {
                                    checkedItems.add(sector);
                                }
                                mAdapter.checkItem(sector);

                                // add parent sector to temp list
                                DbSectorsMapEntry parentSector = sectorsController.loadDataForAlarmSector(sector.alarmSector);
                                // Checking a room also checks its parent alarm sector, if the
                                // controller finds one, with treeCheck set to 1 before it goes to
                                // the search adapter.
                                if (parentSector != null) {
                                    recheck = true;
                                    parentSector.treeCheck = 1;
                                    ((SectorBaseListAdapter)adapter).checkItem(parentSector);

                                    if (!checkedItems.contains(parentSector)) {
                                        checkedItems.add(parentSector);
                                    }
                                    mAdapter.checkItem(parentSector);
                                }
                                // Cleared whether or not a parent was found.
                                recheck = false;
                            }

                        } else {

                            // Snapshot taken before removals, so the loop below can iterate while
                            // checkedItems shrinks without a ConcurrentModificationException.
                            List currentList = new ArrayList(checkedItems);
                            // unchecked remove from temp list
                            checkedItems.remove(sector);
                            if (dialogListener != null) {
                                // The host's temporary list is kept in step, so
                                // loadAdditionalValues does not re-check this sector on the next
                                // page.
                                dialogListener.removeFromTmpList(sector);
                            }
                            mAdapter.unCheckItem(sector);

                            // if an alarm sector is unchecked, also uncheck its rooms
                            if (sector.isAlarmSector()) {

                                // Example: unchecking alarm sector A while rooms R1 and R2 of A
                                // are checked removes R1 and R2 from checkedItems, from both
                                // adapters and from the host's list. Rooms match by equals on
                                // their alarmSector. Unchecking a room never unchecks its parent.
                                DbAlarmSector alarmSector = sector.alarmSector;
                                for(Object i : currentList){
                                    DbSectorsMapEntry tmpSector = (DbSectorsMapEntry)i;
                                    if(tmpSector.isRoomSector() && tmpSector.alarmSector.equals(alarmSector)) {
                                        ((SectorBaseListAdapter) adapter).unCheckItem(tmpSector);
                                        mAdapter.unCheckItem(tmpSector);

                                        checkedItems.remove(tmpSector);
                                        if (dialogListener != null) {
                                            dialogListener.removeFromTmpList(tmpSector);
                                        }
                                    }
                                }
                            }
                            // Refreshes the main list only for unchecks; the check branches rely
                            // on checkItem alone.
                            mAdapter.notifyDataSetChanged();
                        }

                        // Returned for every handled check or uncheck outside a recheck.
                        return true;
                    }

                    @Override
                    public boolean onSecondaryAreaClicked(int areaResId, CheckableItemsAdapter adapter, Object item, int position, boolean checked) {
                        // Secondary areas of search rows get no handling here.
                        return false;
                    }
                });
                searchListResult.setChoiceMode(ListView.CHOICE_MODE_NONE);
                searchListResult.setAdapter(searchSectorAdapter);

                // The main adapter gets a copy of the selection, and its own check events go to
                // the listener passed to setMode, not to the one above.
                mAdapter.setParentBuildingSector(parentBuilding);
                mAdapter.setData(sectors);
                mAdapter.checkItems(new ArrayList(checkedItems));
                mAdapter.setOnAdapterItemCheckedListener(listener);
                list.setAdapter(mAdapter);

                // Pages the main list when its last row becomes visible.
                list.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {

                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        // Example: first=10, visible=8, total=18 gives lastItem 18, which equals
                        // total, so a page loads at offset 18 and preLastListItem becomes 18.
                        // Further scrolling at that end does nothing until the count grows. With
                        // an empty list, 0 equals preLastListItem 0, so nothing loads.
                        int lastItem = firstVisibleItem + visibleItemCount;

                        if (lastItem == totalItemCount) {
                            if (preLastListItem != lastItem) { //to avoid multiple calls for last item

                                loadAdditionalValues(totalItemCount);
                                preLastListItem = lastItem;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads the next page of the building list through loader 1234, starting at offset, and
     * appends it to sectors.
     */
    public final void loadAdditionalValues(int offset){

        try {
            if (isAdded()){

                // Shown until the page arrives or the loader resets.
                loadingContainer.setVisibility(View.VISIBLE);

                final int finalOffset = offset;
                // restartLoader drops any running load with this id, so a quick second scroll
                // replaces the first request.
                LoaderManager.getInstance(this).restartLoader(1234, null, new LoaderManager.LoaderCallbacks(){

                    @Override
                    public Loader onCreateLoader(int id, Bundle args) {
                        // parentBuilding is dereferenced with no null check, so paging the main
                        // list needs setData to have supplied a building.
                        return new SectorsMapEntryAsyncTaskLoader(getActivity(), sectorsController,
                                parentBuilding.buildingSector, finalOffset);
                    }

                    @Override
                    public void onLoadFinished(Loader loader, Object data) {
                        try {
                            // Destroyed after each delivery, so the finished loader does not
                            // deliver the same page again.
                            LoaderManager.getInstance(LocationListDialogFragment.this).destroyLoader(1234);
                        }catch (Throwable e){
                            e.printStackTrace();
                        }

                        // Appends to the list passed to setData, so that list must be mutable.
                        sectors.addAll((List) data);
                        mAdapter.setData(sectors);

                        try {
                            // New rows are checked from the host's temporary list first. If
                            // dialogListener is null, the resulting exception is caught and only
                            // this step is skipped.
                            List<DbSectorsMapEntry> list = (List<DbSectorsMapEntry>) dialogListener.getTmpList();
                            for(DbSectorsMapEntry alarm : list){
                                mAdapter.checkItem(alarm,false);
                            }
                        }catch (Throwable e){
                            e.printStackTrace();
                        }

                        // Then from this dialog's own selection. Both passes use checkItem with
                        // false as second argument.
                        try{
                            List<DbSectorsMapEntry> list = (List<DbSectorsMapEntry>) checkedItems;
                            for(DbSectorsMapEntry alarm: list){
                                mAdapter.checkItem(alarm,false);
                            }
                        }catch (Throwable e){
                            e.printStackTrace();
                        }

                        mAdapter.notifyDataSetChanged();
                        // Hidden after the refresh so the new rows are visible when the indicator
                        // goes away.
                        loadingContainer.setVisibility(View.GONE);
                    }

                    public void onLoaderReset(Loader loader){
                        loadingContainer.setVisibility(View.GONE);
                    }
                });

            }

        } catch (Throwable e) {
            LogWrapper.e("LoadingListDialogFragment", "loadAdditionalValues", e);
        }
    }

    /**
     * Fetches the next page of search results for lastSearchText through loader 1122 and appends
     * it to mSearchResults.
     */
    private void loadAdditionalSearchValues(long offset){

        if (isAdded()){

            loadingContainer.setVisibility(View.VISIBLE);

            final long finalOffset = offset;
            LoaderManager.getInstance(this).restartLoader(1122, null, new LoaderManager.LoaderCallbacks(){

                @Override
                public Loader onCreateLoader(int id, Bundle args) {
                    return new SectorsMapSearchAsyncTaskLoader(getActivity(), helper, alarmType, sectorsController,
                            parentBuilding!=null? parentBuilding.buildingID : "", lastSearchText, finalOffset);
                }

                @Override
                public void onLoadFinished(Loader loader, Object data) {
                    try {
                        LoaderManager.getInstance(LocationListDialogFragment.this).destroyLoader(1122);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }

                    // After appending, all checks are cleared and then re-applied from
                    // checkedItems, so the marks match the current selection, including rows
                    // checked in the main list meanwhile.
                    mSearchResults.addAll((List) data);
                    searchSectorAdapter.unCheckAllItem();
                    searchSectorAdapter.setData(mSearchResults);
                    searchSectorAdapter.checkItems(new ArrayList(checkedItems), false);
                    searchSectorAdapter.notifyDataSetChanged();
                    loadingContainer.setVisibility(View.GONE);
                }

                public void onLoaderReset(Loader loader){
                    loadingContainer.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * The flag is set before the isAdded test, so a later setData can still fill the UI when the
     * fragment was not yet added here.
     */
    public void afterViews() {
        afterViews = true;
        if (isAdded()) {

            buttonBarSearch.setVisibility(View.VISIBLE);
            setupUIListeners();

            try {
                tryToSetDataToUI();
            } catch (Throwable e) {
                LogWrapper.e("LocationListDialogFragment", "tryToSetDataToUI", e);
            }
        }
    }

    /**
     * Each call adds another TextWatcher, so it is meant to run once, via afterViews. It also sets
     * imm, which searchBarCancel needs.
     */
    public final void setupUIListeners(){

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text runs a search; empty text passes null, which restores the full
                // list. The clear button at the end of the bar relies on this by setting "".
                if (!TextUtils.isEmpty(s)){
                    searchBarButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.search_delete_icon));
                    filterAdapterTextSearch(s.toString());
                }
                else {
                    searchBarButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.lupe));
                    filterAdapterTextSearch(null);
                }
            }
        });

        searchBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");
            }
        });
    }

    /**
     * A null text shows the main list again and re-applies the selection. Any other text hides the
     * main list, clears the results view and starts a fresh first-page search.
     */
    public void filterAdapterTextSearch(String text) {

        lastSearchText = text;

        list.setVisibility(text == null ? View.VISIBLE : View.GONE);

        searchListResult.setVisibility(text != null ? View.VISIBLE : View.GONE);
        loadingContainer.setVisibility(text == null ? View.GONE : View.VISIBLE);
        noResultView.setVisibility(View.GONE);

        // Detached so rows of an earlier query are not shown while the new one loads.
        searchListResult.setAdapter(null);

        if (text == null) {
            if (checkedItems != null) {
                mAdapter.checkItems(new ArrayList(checkedItems));
            }
            mAdapter.notifyDataSetChanged();
        } else {
            if (isAdded()){

                // A new query starts paging from zero, which also resets the shared
                // preLastListItem used by the main list.
                mOffset = 0;
                preLastListItem = 0;
                mSearchResults = new ArrayList();
                // Stops a pending page load for the previous query, which would otherwise append
                // its rows to the new result list.
                LoaderManager.getInstance(this).destroyLoader(1122);

                // Each keystroke restarts loader 1524, so only the latest text's results are
                // delivered.
                LoaderManager.getInstance(this).restartLoader(1524, null, new LoaderManager.LoaderCallbacks(){

                    @Override
                    public Loader onCreateLoader(int id, Bundle args) {
                        return new SectorsMapSearchAsyncTaskLoader(getActivity(), helper, alarmType, sectorsController,
                                parentBuilding != null ? parentBuilding.buildingID : "", text, mOffset);
                    }

                    @Override
                    public void onLoadFinished(Loader loader, Object data) {
                        try {
                            // Destroyed after delivery so the result is not delivered again.
                            LoaderManager.getInstance(LocationListDialogFragment.this).destroyLoader(1524);
                        }catch (Throwable e){
                            e.printStackTrace();
                        }

                        setupSearchAdaptersForSelect((List) data);
                    }

                    public void onLoaderReset(Loader loader){

                    }
                });

            }
        }
    }

    /**
     * Takes the first page of a search, shows the empty hint for a null or empty page, and binds
     * the results with the current selection checked.
     */
    private void setupSearchAdaptersForSelect(List data) {

        noResultView.setVisibility((data == null || data.isEmpty()) ? View.VISIBLE : View.GONE);

        // Later pages from loadAdditionalSearchValues are appended to this same list.
        mSearchResults = data;
        {
            searchSectorAdapter.unCheckAllItem();
            searchSectorAdapter.setData(mSearchResults);
            searchSectorAdapter.checkItems(new ArrayList(checkedItems), false);

            searchListResult.setAdapter(searchSectorAdapter);

            // Same paging rule as the main list. The offset is the number of results shown, e.g.
            // 20 rows fully scrolled loads from offset 20.
            searchListResult.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    int lastItem = firstVisibleItem + visibleItemCount;

                    if (lastItem == totalItemCount) {
                        if (preLastListItem != lastItem) { //to avoid multiple calls for last item

                            loadAdditionalSearchValues(totalItemCount);
                            preLastListItem = lastItem;
                        }
                    }
                }
            });
        }

        searchSectorAdapter.notifyDataSetChanged();
        // Hidden whether or not results were found.
        loadingContainer.setVisibility(View.GONE);
    }

    /**
     * Must run before the data is shown, because the search listener and every loader use
     * sectorsController.
     */
    public void setMode(SectorsController sectorsController, SectorsController.Mode mode, OnAdapterItemCheckedListener listener) {
        this.sectorsController = sectorsController;
        this.mode = mode;
        this.listener = listener;
    }

    /**
     * Stored by reference; a null here is replaced with an empty list when the UI is filled.
     */
    public void setCheckedItems(List checkedItems) {
        this.checkedItems = checkedItems;
    }

    public void setOnCompletionListener(IOnCompletionListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    /**
     * Merges every item checked in the main adapter into checkedItems, skipping duplicates, and
     * reports the building and the selection. Nothing is merged when no completion listener is
     * set.
     */
    public void apply(View v) {

        if (dialogListener != null) {
            List<DbSectorsMapEntry> list = (List<DbSectorsMapEntry>) mAdapter.getCheckedItems();
            for (DbSectorsMapEntry alarm : list) {
                if (!checkedItems.contains(alarm)) {
                    checkedItems.add(alarm);
                }
            }
            dialogListener.onApplyDialogResults(this.parentBuilding, checkedItems);
        }

        // In ADD_ONLY mode the dialog stays open after reporting; in any other mode it closes.
        if (mode == SectorsController.Mode.ADD_ONLY) {
            // do nothing
        } else {
            // simple apply and close
            if (isAdded()) {
                try {
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Swaps the header and title for the search cancel control. Each view is optional and skipped
     * when null.
     */
    public void hideTopBar(){
        if (dialogHeaderRoot != null){
            dialogHeaderRoot.setVisibility(View.GONE);
        }
        if (dialogTitle != null){
            dialogTitle.setVisibility(View.GONE);
        }
        if (searchBarCancel != null){
            searchBarCancel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves search: hides the keyboard, clears the text so the watcher restores the full list,
     * and resets the search button and inSearch the same way buttonBarSearch does. imm must
     * already be set by setupUIListeners.
     */
    public void searchBarCancel(){

        imm.hideSoftInputFromWindow(searchText.getWindowToken(),0);

        searchText.setText("");
        searchLayout.setVisibility(View.GONE);
        buttonBarSearch.setImageDrawable(ContextCompat.getDrawable(getContext(), com.radaee.viewlib.R.drawable.btn_search));
        buttonBarSearch.setContentDescription(getString(R.string.accessibility_search));
        inSearch = false;

        showTopBar();
    }

    /**
     * Reverse of hideTopBar, with the same null checks.
     */
    public void showTopBar(){
        if (dialogHeaderRoot != null){
            dialogHeaderRoot.setVisibility(View.VISIBLE);
        }
        if (dialogTitle != null){
            dialogTitle.setVisibility(View.VISIBLE);
        }
        if (searchBarCancel != null){
            searchBarCancel.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the sector from the selection only. Adapters are not updated, so its row stays
     * marked until the next checkItems pass, and errors are logged, not thrown.
     */
    public void doUncheck(DbSectorsMapEntry sector) {
        if (checkedItems != null) {
            try {
                checkedItems.remove(sector);
            } catch (Throwable e) {
                LogWrapper.e("LocationDialogFragment", "doUncheck", e);
            }
        }

    }

    /**
     * Callbacks to the host. getTmpList and removeFromTmpList let the host keep its own pending
     * list, which new pages re-check and unchecks shrink.
     */
    public interface IOnCompletionListener {
        void onApplyDialogResults(DbSectorsMapEntry parentBuilding, List checkedItems);
        void onCancelDialog(DbSectorsMapEntry sector);
        List getTmpList();
        void removeFromTmpList(DbSectorsMapEntry sector);
    }
}
