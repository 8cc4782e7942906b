/*
 * Shows an alarm's evacuation list as a sectioned, filterable, searchable list and sends evacuate,
 * unevacuate or missed requests for the rows the user picks. After the activity exists, an ORMLite
 * query with placeholder arguments is built off the main thread. The list, the filter and the
 * first load are then set up, in that order. Each later reload only rebinds the query's arguments
 * (status filter, letter, search text) and restarts one cursor loader. A state change marks the
 * chosen rows, runs a background loader against the server, and on success reloads the list.
 * Subclasses supply the filter entries, their status mapping and the section titles.
 */
package com.gardevo.eva.fragments.evacuation_process;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.OnAdapterItemCheckedStateListener;
import com.gardevo.eva.adapters.checkable.StatefulCheckableItemsAdapter;
import com.gardevo.eva.adapters.checkable.StatefulCheckableItemsAdapterWrapper;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.async.ChangeEvacuationStateAsyncTaskLoader;
import com.gardevo.eva.controllers.EvacuationController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbEvacuation;
import com.gardevo.eva.database.model.DbSectorInsider;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.database.model.visitor.DbVisitor;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.fragments.alarm_details.ContactDetailsDialogFragment;
import com.gardevo.eva.fragments.alarm_details.ContactDetailsDialogFragment_;
import com.gardevo.eva.fragments.alarm_details.IAlarmDetails;
import com.gardevo.eva.fragments.alarm_details.IAlarmDetailsWizard;
import com.gardevo.eva.network.webservices.WSITenantsApplicationServer;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.ui.SlidingLayer;
import com.gardevo.eva.ui.SwipeDetector;
import com.gardevo.eva.utils.AlarmUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.EvacuationListCell;
import com.gardevo.eva.widgets.EvacuationListCell_;
import com.gardevo.eva.widgets.EvacuationListSectionTitleCell;
import com.gardevo.eva.widgets.EvacuationListSectionTitleCell_;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.support.extras.OrmliteCursorLoader;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.twotoasters.sectioncursoradapter.SectionCursorAdapter;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class AbstractEvacuationProcess extends DialogFragment implements
    IAlarmDetails {
  public static final String TAG = "AbstractEvacuationProcess";
  /**
   * Number of evacuation status values, which is also the number of status placeholders in the IN
   * clause. With 5 statuses, indices 0 to 4 hold statuses, 5 the letter filter and 6 the search
   * text.
   */
  public final int NUMBER_OF_EVACUATION_STATES = DbEvacuation.EvacuationStatus.values().length;
  /**
   * The letter placeholder comes straight after the status placeholders, following the order in
   * which getPreparedQueryForUsersOfEvacuationList appends its clauses.
   */
  public final int ALPHABET_SEARCH_PARAMETER_INDEX = NUMBER_OF_EVACUATION_STATES;
  public final int TEXT_SEARCH_PARAMETER_INDEX = ALPHABET_SEARCH_PARAMETER_INDEX + 1;
  /**
   * Key of the selected filter entry. It is compared by identity and used as the lookup key in
   * getFilterItemsToDbStatusMap. It stays null until the first filter click in initFilter.
   */
  public Enum currentFilter = null;
  public int lastAlphabeticFilterPosition;
  /**
   * Upper-case first letter currently used to narrow last names, or null for no letter filter. It
   * is reset whenever the status filter changes.
   */
  public String lastAlphabeticFilterItem;
  /**
   * Set by the global layout listener when the on-screen keyboard is judged to be open. It
   * suppresses the action bar of checked rows.
   */
  public boolean inSearchMode = false;
  public Drawable clearIcon;
  public Drawable searchIcon;
  /**
   * First visible list position captured when a state change starts. initList applies it with
   * setSelection.
   */
  public int lastListPosition;
  /**
   * Makes initFilter select the first filter entry only once per fragment instance.
   */
  public boolean firstStart = true;
  public Button btnMiss;
  public IAlarmDetailsWizard wizard;
  public StatefulCheckableItemsAdapterWrapper adapter;
  public ListView list;
  public ListView alphabeticList;
  public View listEmptyView;
  public ProgressBar loadingBar;
  public LinearLayout actionView;
  public Button btnAction;
  public DbAlarm alarm;
  /**
   * Sorted, distinct first letters of the last names currently loaded. It backs the alphabetic
   * side list.
   */
  public List alphabetIndexer;
  public MenuItem filterMenuItem;
  public ListView mFilterList;
  public SlidingLayer mSlidingFilter;
  public View evacuationRoot;
  public View dimmedLayer;
  public EVABaseDaoImpl dao;
  /**
   * Prepared once per createPreparedList call. Later reloads only change its argument values, so
   * the SQL text itself never changes.
   */
  public PreparedQuery preparedQueryEvacuationList;
  public ContactDetailsDialogFragment detailsDialog;
  public WSITenantsApplicationServer mTas;
  public SectionCursorAdapter sectionCursorAdapter;
  public EVADatabaseHelper mDbHelper;
  public LoaderManager.LoaderCallbacks cursorLoaderCallback;
  /**
   * Count of all evacuations for the alarm, taken before the status and text clauses are added, so
   * it ignores every filter.
   */
  public long mTotalEvacuations;
  public InputMethodManager imm;
  public EditText searchText;
  public ImageButton searchBarButton;
  public View searchBarCancel;
  /**
   * True once the prepared query exists and the list was set up. Alarm updates and opening the
   * filter layer wait for it.
   */
  public boolean evacuationListPrepared = false;
  /**
   * Set after the first full setup. onActionBarFilterClicked does nothing until then, so the
   * programmatic first filter click cannot toggle the layer.
   */
  public boolean dataInit = false;
  /**
   * Loader id for building the prepared query. The cursor loader and the state-change loader use
   * the separate ids 233440 and 1324235.
   */
  public final int PREPARE_QUERY = 9;

  /**
   * Tab index at which this fragment is shown. Keyboard-driven layout changes are only applied
   * while wizard.getCurrentFragment() equals it.
   */
  public abstract int getExpectedTabNumber();

  /**
   * Maps each filter key to its list of DbEvacuation.EvacuationStatus values. reLoadData needs a
   * non-empty list for currentFilter, and buildOrderByClause reads it for every entry except the
   * first.
   */
  public abstract Map getFilterItemsToDbStatusMap();

  /**
   * Filter entries as Pair objects: the key is matched against the map, and the value is the
   * displayed text. Entry 0 is the one selected at first start and is left out of the ORDER BY
   * ranking.
   */
  public abstract List getStateFilter();


  /**
   * Section title for a row. Rows are grouped under these titles by the section cursor adapter.
   */
  public abstract String getSectionString(DbEvacuation dbEvacuation);
  public EventBus mEventBus;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered here and unregistered in onDestroy, so update events reach this fragment for its
    // whole lifetime.
    mEventBus = EVApplication.mInstance.getEventBus();
    mEventBus.register(this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.search_delete_icon);
    searchIcon = ContextCompat.getDrawable(getContext(), R.drawable.lupe);

    Activity activity = getActivity();

    // The host is expected to implement IAlarmDetailsWizard. wizard.getDbAlarm() below is called
    // without a null check.
    if (activity instanceof IAlarmDetailsWizard) {
      wizard = (IAlarmDetailsWizard) activity;
    }
    imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    alarm = wizard.getDbAlarm();

    mTas = WebServicesFactory.getInstance().getWsTas();

    // If the database helper or DAO cannot be obtained, the activity is closed and the query is
    // never built. Every later step depends on dao.
    try {
      mDbHelper = EVApplication.mInstance.getDatabaseHelper();
      dao = (EVABaseDaoImpl) mDbHelper.getDao(DbEvacuation.class);
    } catch (Throwable e) {
      LogWrapper.e(TAG, "onCreate init Helper and get List" + e);
      activity.finish();
      return;
    }

    initActionBar();

    createPreparedList();
  }

  /**
   * Builds the prepared query in an AsyncTaskLoader. On completion it wires up the list, then the
   * filter, then the first load. The order matters: initList creates cursorLoaderCallback, which
   * reLoadData restarts. loadingBar is dereferenced without a check, so views must already be
   * assigned.
   */
  public final void createPreparedList() {

    evacuationListPrepared = false;
    loadingBar.setVisibility(View.VISIBLE);

    LoaderManager.getInstance(AbstractEvacuationProcess.this).restartLoader(PREPARE_QUERY, null,
        new LoaderManager.LoaderCallbacks<Void>() {
          @Override
          public Loader<Void> onCreateLoader(int id, Bundle args) {
            return new AsyncTaskLoader<Void>(getActivity()) {
              @Override
              protected void onStartLoading() {
                super.onStartLoading();
                // forceLoad is needed because a plain AsyncTaskLoader does not start work by
                // itself in onStartLoading.
                forceLoad();
              }

              @Override
              public Void loadInBackground() {
                try {
                  // Any failure is only logged, leaving preparedQueryEvacuationList null. initList
                  // and reLoadData then fail and close the activity.
                  preparedQueryEvacuationList =
                      AbstractEvacuationProcess.this.getPreparedQueryForUsersOfEvacuationList();
                } catch (Throwable e) {
                  LogWrapper.e(TAG, "getPreparedQueryForUsersOfEvacuationList", e);
                }
                return null;
              }
            };
          }

          @Override
          public void onLoadFinished(Loader<Void> loader, Void data) {
            try {
              // Destroying the one-shot loader keeps LoaderManager from delivering the finished
              // result again, which would rebuild the list and filter a second time.
              LoaderManager.getInstance(AbstractEvacuationProcess.this).destroyLoader(PREPARE_QUERY);
            } catch (Throwable e) {
              e.printStackTrace();
            }
            evacuationListPrepared = true;
            try {
              // Exceptions from any of the three steps skip the remaining ones, but dataInit is
              // still set and the loading bar is still hidden.
              initList();
              initFilter();
              reLoadData();
            } catch (Exception e) {
              LogWrapper.e(TAG, "prepare");
            }
            dataInit = true;
            if (loadingBar != null)
              loadingBar.setVisibility(View.GONE);
          }

          @Override
          public void onLoaderReset(Loader<Void> loader) {
          }
        });
  }

  @Override
  public void onDestroy() {
    // Unregistering mirrors the register call in onCreate. Without it the bus would keep
    // delivering events to a destroyed fragment.
    super.onDestroy();
    // unregister event bus receiver
    if (mEventBus != null) {
      try {
        mEventBus.unregister(this);
      } catch (Throwable e) {
        LogWrapper.e(TAG, "mEventBus.unregister", e);
      }
    }
    // dismiss dialog
    try {
      if (detailsDialog != null && detailsDialog.isVisible()) {
        // dismissAllowingStateLoss is used because onDestroy may run after the instance state has
        // already been saved.
        detailsDialog.dismissAllowingStateLoss();
        detailsDialog = null;
      }
    } catch (Throwable e) {
      LogWrapper.e(TAG, "dismiss", e);
    }
  }

  /**
   * On an update-list event, the adapter's transferState is called with OFFLINE_PENDING and null.
   * The work runs only while the fragment is attached to an activity.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(Event.UpdateEvacuationList updateEvacuationList) {
    final Activity activity = getActivity();
    if(activity != null && isAdded()) {
      activity.runOnUiThread(
          new Runnable() {
            public void run() {
              if (adapter != null) {
                adapter.transferState(EvacuationListCell.State.OFFLINE_PENDING, null);
              }
            }
          });
    }
  }

  @Override
  public void updateAlarmDetails() {
    if (wizard != null) {
      alarm = wizard.getDbAlarm();
    }
    final Activity activity = getActivity();
    // The cursor loader is restarted only after the prepared query exists. Before that,
    // createPreparedList performs the first load itself.
    if(activity != null && isAdded() && evacuationListPrepared) {
      activity.runOnUiThread(
          new Runnable() {
            public void run() {
              if (AbstractEvacuationProcess.this.isAdded()) {
                initActionBar();
                try {
                  // Same loader id as in reLoadData, so both restart one loader and a newer
                  // request replaces a running one.
                  LoaderManager.getInstance(AbstractEvacuationProcess.this).restartLoader(233440, null, cursorLoaderCallback);
                } catch (Throwable e) {
                  e.printStackTrace();
                }
              }
            }
          });
    }
  }

  /**
   * Hides the soft keyboard and drops focus. The global layout listener then sees the taller
   * window and leaves search mode.
   */
  public void searchBarCancel() {
    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    searchText.clearFocus();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes the alarm, action bar colour and list each time the fragment becomes visible
    // again.
    updateAlarmDetails();
  }

  public void initActionBar() {
    FragmentActivity activity = getActivity();
    if (activity != null) {
      ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
      // The action bar colour follows the alarm's status. The colour is skipped while alarm is
      // still null.
      if (actionBar != null && alarm != null) {
        actionBar.setBackgroundDrawable(
            new ColorDrawable(AlarmUtils.getStatusColorActionBar(getActivity(), alarm)));
      }
    }
    updateFilterView();
  }

  /**
   * Keeps the filter menu icon in line with the sliding layer: code 1 (the close icon) when open,
   * code 2 (the filter icon) when closed.
   */
  public void updateFilterView() {
    if (this.mSlidingFilter != null && evacuationListPrepared) {
      if (mSlidingFilter.isOpened()) {
        changeMenuItemView(1);
      } else {
        changeMenuItemView(2);
      }
    }
  }

  public void changePersonsState(EvacuationController.PersonsState request, List evacuationsList,
                          int lastListPosition) {
    // transferState is called with CHECKED and IN_PROGRESS before the request runs, so the picked
    // rows show progress while the loader works.
    adapter.transferState(
        EvacuationListCell.State.CHECKED, EvacuationListCell.State.IN_PROGRESS);

    this.lastListPosition = lastListPosition;

    // The loader is only started while attached, because LoaderManager needs a live fragment. The
    // log line is written either way.
    if (isAdded()) {
      LoaderManager.getInstance(AbstractEvacuationProcess.this).
          restartLoader(
              1324235,
              null,
              new ChangeEvacuationStateLoaderCallbacks(
                  getActivity(),
                  mTas,
                  request,
                  evacuationsList));
    }

    LogWrapper.d("EvacuationListDialogFragment", "change state to" + request);
  }

  /**
   * Runs after every cursor load. It re-marks rows whose isStateChangePending flag is set as
   * OFFLINE_PENDING, so that mark survives reloads.
   */
  public final void initPendingState() {
    for (int i = 0; i < adapter.getCount(); i++) {
      Object item = adapter.getItem(i);
      if (item instanceof DbEvacuation) {
        DbEvacuation dbEvacuation = (DbEvacuation) item;
        if (dbEvacuation.isStateChangePending) {
          adapter.checkStateItem(EvacuationListCell.State.OFFLINE_PENDING, dbEvacuation);
        }
      }
    }
  }

  /**
   * Walks every adapter row, skips section rows and empty last names, and collects distinct
   * upper-cased first letters. For example, "meyer", "Adams" and "moser" give ["A", "M"].
   */
  public List getListAlphabet() {
    List modelList = new ArrayList(adapter.getCount());

    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof DbEvacuation) {
        DbEvacuation dbEvacuation = (DbEvacuation) adapter.getItem(i);
        String name = dbEvacuation.lastName;
        if (name != null && name.length() > 0) {
          char firstChar = name.toUpperCase().charAt(0);
          String lastNameHead = String.valueOf(firstChar);
          if (!modelList.contains(lastNameHead)) {
            modelList.add(lastNameHead);
          }
        }
      }
    }

    // Natural String order keeps the side index alphabetical whatever the row order, which follows
    // status rank first.
    Collections.sort(modelList);
    return modelList;
  }

  /**
   * Builds WHERE alarm_id = ? AND status IN (N placeholders) AND last_name LIKE ? AND search_text
   * LIKE ?, with the placeholders left empty. reLoadData fills them by index, in the order these
   * clauses are added.
   */
  public PreparedQuery getPreparedQueryForUsersOfEvacuationList() throws SQLException {
    if (alarm == null) {
      alarm = wizard.getDbAlarm();
    }
    // One SelectArg per status value, so any filter of up to N statuses fits. Shorter lists are
    // padded in reLoadData.
    List states = new ArrayList(DbEvacuation.EvacuationStatus.values().length);
    for (int i = 0; i < DbEvacuation.EvacuationStatus.values().length; i++) {
      states.add(new SelectArg("evacuation_status", null));
    }

    SelectArg searchText = new SelectArg("search_text", null);
    SelectArg lastNameHead = new SelectArg("last_name", null);

    QueryBuilder batchQb = dao.queryBuilder();
    Where where = batchQb.where();

    // With no alarm, an empty string is matched against alarm_id.
    EvaDbEntity searchForItem = alarm;
    where.eq("alarm_id", searchForItem == null ? "" : searchForItem.getLinkingId());
    // countOf runs now, while only the alarm clause is on the where stack.
    mTotalEvacuations = where.countOf();
    where.in("evacuation_status", states)
        .like("last_name", lastNameHead)
        .like("search_text", searchText).and(4);

    // and(4) joins the four clauses pushed onto ORMLite's where stack: alarm, statuses, last name
    // and search text.
    batchQb.orderByRaw(buildOrderByClause());

    return batchQb.prepare();
  }

  /**
   * Builds an ORDER BY that ranks rows by their filter entry, then by last and first name,
   * ignoring case. For entries [F0, F1, F2] with F1 mapped to [S1, S2] and F2 mapped to [S3], it
   * yields CASE evacuation_status WHEN 'S1' THEN 1 WHEN 'S2' THEN 1 WHEN 'S3' THEN 2 ELSE 3 END,
   * last_name COLLATE NOCASE, first_name COLLATE NOCASE.
   */
  public String buildOrderByClause() {
    StringBuilder clause = new StringBuilder();
    clause.append(" CASE ");
    clause.append("evacuation_status");

    List filterList = getStateFilter();
    Map statesMap = getFilterItemsToDbStatusMap();

    int orderPosition = 1;
    // Starts at index 1, so entry 0 gets no WHEN branch. Statuses not listed elsewhere fall into
    // the ELSE rank.
    for (int index = 1; index < filterList.size(); index++) {
      Pair<Enum, Enum> item = (Pair<Enum, Enum>) filterList.get(index);
      List<DbEvacuation.EvacuationStatus> states =
          (List<DbEvacuation.EvacuationStatus>) statesMap.get(item.getKey());
      // A status listed under two entries produces two WHEN branches. SQL CASE uses the first
      // match, so the earlier entry's rank wins.
      for (DbEvacuation.EvacuationStatus status : states) {
        clause.append(" WHEN ");
        clause.append("'" + status.name() + "'");
        clause.append(" THEN ").append(orderPosition);
      }
      orderPosition++;
    }

    clause
        .append(" ELSE ").append(orderPosition).append(" END ")
        .append(", ")
        .append("last_name")
        .append(" COLLATE NOCASE")
        .append(", ")
        .append("first_name")
        .append(" COLLATE NOCASE");

    return clause.toString();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Dropping the title bar must happen before the dialog's content is set, which is why it is
    // done right after creation.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    return dialog;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // filterMenuItem must already be assigned. A custom action view replaces the default item, so
    // clicks are routed manually to onActionBarFilterClicked.
    filterMenuItem.setActionView(R.layout.menu_filter_item);
    filterMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onActionBarFilterClicked();
      }
    });

    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Closing is always allowed once data is initialised. Opening additionally needs the prepared
   * list, and the menu icon is switched to match.
   */
  public void onActionBarFilterClicked() {
    if (this.mSlidingFilter != null && dataInit) {
      if (this.mSlidingFilter.isOpened()) {
        mSlidingFilter.closeLayer(false);
        changeMenuItemView(2);
      } else if (evacuationListPrepared) {
        this.mSlidingFilter.openLayer(false);
        changeMenuItemView(1);
      }
    }
  }

  /**
   * setActionView inflates a fresh view each time, so the click listener has to be attached again.
   * Any code other than 1 or 2 keeps the current view but still re-attaches it.
   */
  public final void changeMenuItemView(int stateCode) {
    if (filterMenuItem != null) {
      switch (stateCode) {
        case 1:
          filterMenuItem.setActionView(R.layout.menu_filter_item_close);
          break;

        case 2:
          filterMenuItem.setActionView(R.layout.menu_filter_item);
          break;

        default:
          break;
      }
      filterMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AbstractEvacuationProcess.this.onActionBarFilterClicked();
        }
      });
    }
  }

  /**
   * Sets up the side filter layer, the filter list, the search field and a layout listener that
   * detects the keyboard. It runs once per prepared query, after initList.
   */
  public void initFilter() {
    List filterList = getStateFilter();

    ArrayAdapter<Pair<Enum, Enum>> arrayAdapter =
        new ArrayAdapter<>(getActivity(), R.layout.cell_filter_item, R.id.text1, filterList);
    // Assumes the sliding layer sits in a RelativeLayout. It is pinned to the right edge.
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSlidingFilter.getLayoutParams();

    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    mSlidingFilter.setLayoutParams(params);
    mSlidingFilter.setOnInteractListener(new SlidingLayer.OnInteractListener() {
      @Override
      public void onOpen() {
        changeMenuItemView(1);

        wizard.hideTabBar();

        dimmedLayer.setVisibility(View.VISIBLE);
      }

      @Override
      public void onClose() {
        changeMenuItemView(2);

        // The tab bar comes back on close only when no row is checked. Otherwise the action bar of
        // checked rows keeps that space.
        if (adapter.getCheckedItemsCount() == 0) {
          wizard.showTabBar();
        }

        dimmedLayer.setVisibility(View.GONE);
      }

      @Override
      public void onOpened() {
      }

      @Override
      public void onClosed() {
      }
    });

    // A tap first toggles the layer closed. A different key then resets the letter filter and
    // reloads. Re-selecting the current entry only closes the layer.
    mFilterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        onActionBarFilterClicked();

        Pair<Enum, Enum> selectedFilterItem = (Pair<Enum, Enum>) parent.getAdapter().getItem(position);
        if (currentFilter != selectedFilterItem.getKey()) {
          currentFilter = selectedFilterItem.getKey();
          //reset search
          lastAlphabeticFilterItem = null;
          reLoadData();
        }
      }
    });

    mFilterList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    mFilterList.setAdapter(arrayAdapter);

    // Selecting entry 0 sets currentFilter and calls reLoadData. dataInit is still false, so its
    // onActionBarFilterClicked call does nothing, and closeLayer(true) then makes sure the layer
    // starts closed.
    if (firstStart) {
      firstStart = false;
      mFilterList.performItemClick(mFilterList.getAdapter().getView(0, null, null), 0,
          mFilterList.getItemIdAtPosition(0));
      mSlidingFilter.closeLayer(true);
    }

    searchText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Each edit swaps the button icon between clear and search and reloads the query. The
        // trimmed text is matched anywhere within search_text.
        if (!TextUtils.isEmpty(s)) {
          setupSearchFieldClearButton();
        } else {
          setupSearchFieldSearchButton();
        }

        reLoadData();
      }
    });

    searchBarButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only clears non-empty text. Setting "" fires afterTextChanged, which reloads the list.
        if (searchText.getText().toString().length() > 0) {
          resetSearchText();
        }
      }
    });

    // The screen height is read once here. The layout listener compares the bottom anchor against
    // it on every layout pass.
    Display display = getActivity().getWindowManager().getDefaultDisplay();

    Point size = new Point();
    display.getSize(size);

    evacuationRoot.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            try {
              if (wizard != null && wizard.getCurrentFragment() == getExpectedTabNumber() && isAdded()) {
                // Treats the keyboard as open when the bottom anchor is above 86% of the screen
                // height. On a 2000 px screen, an anchor at 1200 (0.6) enters search mode, while
                // one at 1900 (0.95) leaves it.
                if ((float) wizard.getBottomAnchorYPosition() / size.y < 0.86F) {

                  inSearchMode = true;
                  wizard.hideActionBar();
                  wizard.hideTabBar();
                  searchBarCancel.setVisibility(View.VISIBLE);
                  alphabeticList.setVisibility(View.GONE);
                  actionView.setVisibility(View.GONE);
                } else {
                  inSearchMode = false;
                  wizard.showActionBar();
                  searchBarCancel.setVisibility(View.GONE);
                  alphabeticList.setVisibility(View.VISIBLE);
                  // When leaving search mode, the action bar of checked rows returns if rows are
                  // checked. Otherwise the tab bar returns, unless the filter layer is open.
                  if (adapter.getCheckedStateItemsCount(EvacuationListCell.State.CHECKED) != 0) {
                    actionView.setVisibility(View.VISIBLE);
                  } else {
                    if (!mSlidingFilter.isOpened()) {
                      wizard.showTabBar();
                    }
                  }
                }
              }
            } catch (Throwable e) {
              LogWrapper.e(TAG, "onGlobalLayout", e);
            }
          }
        }
    );
  }

  public final void setupSearchFieldSearchButton() {
    searchBarButton.setImageDrawable(searchIcon);
  }

  public final void setupSearchFieldClearButton() {
    searchBarButton.setImageDrawable(clearIcon);
  }

  public void resetSearchText() {
    searchText.setText("");
  }

  /**
   * Handles the action bar buttons. Evacuate acts only with a non-empty selection and flips the
   * state of the first checked row, so it sends UNEVACUATE when that row is already evacuated.
   * Cancel clears all checked marks.
   */
  public void buttonClicked(View view) {

    List checkedItems = adapter.getCheckedStateItems(
        EvacuationListCell.State.CHECKED);

    switch (view.getId()) {
      case R.id.btn_evacuate: {
        if (checkedItems != null && checkedItems.size() > 0) {
          boolean evacuated = ((DbEvacuation) checkedItems.get(0)).isEvacuated();
          changePersonsState(
              evacuated ? EvacuationController.PersonsState.UNEVACUATE : EvacuationController.PersonsState.EVACUATE,
              checkedItems,
              list.getFirstVisiblePosition());
        }
        break;
      }

      // MISSED is sent with whatever the adapter returns for checked rows, without a size check.
      case R.id.btn_missed: {
        changePersonsState(
            EvacuationController.PersonsState.MISSED,
            checkedItems,
            list.getFirstVisiblePosition());
        break;
      }

      case R.id.btn_cancel: {
        adapter.clearAllCheckedState(EvacuationListCell.State.CHECKED);
        break;
      }

      default:
        break;
    }
  }

  /**
   * Rebinds every placeholder of the prepared query and restarts the cursor loader. It expects the
   * map entry for currentFilter to be a non-empty list.
   */
  public void reLoadData() {
    // init Parameter and start query
    // add status
    try {
      List selectStates = (List) getFilterItemsToDbStatusMap().get(currentFilter);
      // status
      for (int i = 0; i < NUMBER_OF_EVACUATION_STATES; i++) {
        // A filter with fewer statuses than placeholders repeats its last one. With [A, B] and 4
        // slots, the slots get A, B, B, B, which leaves the IN result unchanged.
        Object status = i < selectStates.size() ? selectStates.get(i) : selectStates.get(selectStates.size() - 1);
        preparedQueryEvacuationList.setArgumentHolderValue(i,
            status);
      }
      // add alphabetic filter
      String searchString = searchText.getText().toString().trim();
      // A letter "K" becomes "K%" (names starting with K). No letter gives "%". The search text
      // "smi" becomes "%smi%".
      preparedQueryEvacuationList.setArgumentHolderValue(ALPHABET_SEARCH_PARAMETER_INDEX,
          !TextUtils.isEmpty(lastAlphabeticFilterItem) ? lastAlphabeticFilterItem + "%" : "%");
      // add search string
      preparedQueryEvacuationList.setArgumentHolderValue(TEXT_SEARCH_PARAMETER_INDEX,
          !TextUtils.isEmpty(searchString) ? "%" + searchString + "%" : "%");
    } catch (Throwable e) {
      // A missing map entry or an unbound query lands here and closes the activity. If the
      // activity is already gone, execution falls through to the loader restart.
      LogWrapper.e(TAG, "sql", e);
      final FragmentActivity activity = getActivity();
      if (activity != null) {
        activity.finish();
        return;
      }
    }
    if (isAdded()) {
      try {
        LoaderManager.getInstance(AbstractEvacuationProcess.this).
            restartLoader(233440, null, cursorLoaderCallback);
      } catch (NullPointerException e) {
        LogWrapper.e(TAG, "loadData", e);
      }
    }
  }

  /**
   * Wraps the section cursor adapter in a checkable-state adapter, installs the tap, swipe and
   * long-press handlers, and creates cursorLoaderCallback. Any failure closes the activity.
   */
  public void initList() {
    try {
      // The cursor starts as null. Rows arrive only when the cursor loader swaps one in.
      sectionCursorAdapter = new MySectionCursorAdapter(getActivity(), preparedQueryEvacuationList);
      adapter = new StatefulCheckableItemsAdapterWrapper(sectionCursorAdapter,
          DbEvacuation.class, EvacuationListCell.State.class);
      adapter.setMultiChoice(true);
      adapter.setIsMutable(true);
      adapter.setOnAdapterItemCheckedStateListener(new OnAdapterItemCheckedStateListener() {
        @Override
        public boolean onAdapterItemChecked(
            StatefulCheckableItemsAdapter adapter, Object item, int position,
            Enum statId, boolean checked) {
          // The action bar of checked rows replaces the tab bar while rows are checked and the
          // keyboard is closed. Its button text follows the first checked row's evacuated flag.
          if (adapter.getCheckedStateItemsCount(EvacuationListCell.State.CHECKED) > 0 &&
              !inSearchMode) {
            actionView.setVisibility(View.VISIBLE);
            wizard.hideTabBar();
          } else {
            actionView.setVisibility(View.GONE);
            if (!mSlidingFilter.isOpened()) {
              wizard.showTabBar();
            }
          }

          List states = adapter.getCheckedStateItems(EvacuationListCell.State.CHECKED);
          if (states != null && states.size() != 0) {
            btnAction.setText(((DbEvacuation) states.get(0)).isEvacuated() ?
                getString(R.string.evacuation_list_action_not_evacuate)
                : getString(R.string.evacuation_list_action_evacuate));
          }

          return true;
        }
      });

      list.setEmptyView(listEmptyView);
      list.setAdapter(adapter);
      list.setFastScrollEnabled(true);

      final SwipeDetector swipeDetector = new SwipeDetector();

      list.setOnTouchListener(swipeDetector);

      AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          Object object = adapter.getItem(position);
          if (object instanceof DbEvacuation) {
            try {
              DbEvacuation dbEvacuation = (DbEvacuation) object;
              // A horizontal swipe on a row with no state acts at once. It makes that row the only
              // checked one and flips its evacuated state. A swipe on a row that already has a
              // state does nothing.
              if (swipeDetector.swipeDetected()) {
                if (adapter.getCheckedStateItem(dbEvacuation) == null &&
                    (swipeDetector.getAction() == SwipeDetector.Action.RL
                        ||
                        swipeDetector.getAction() == SwipeDetector.Action.LR)) {
                  adapter.clearAllCheckedState(EvacuationListCell.State.CHECKED);
                  adapter.checkStateItem(EvacuationListCell.State.CHECKED, dbEvacuation);
                  List checkedItems = adapter.getCheckedStateItems(EvacuationListCell.State.CHECKED);
                  changePersonsState(
                      dbEvacuation.isEvacuated() ?
                          EvacuationController.PersonsState.UNEVACUATE : EvacuationController.PersonsState.EVACUATE,
                      checkedItems,
                      list.getFirstVisiblePosition());
                  return;
                }
              } else {
                List checkedItems = adapter.getCheckedStateItems(EvacuationListCell.State.CHECKED);
                // Taps only toggle rows that have no state or are CHECKED. Rows that are in
                // progress or pending ignore taps.
                if (adapter.getCheckedStateItem(dbEvacuation) == null ||
                    adapter.getCheckedStateItem(dbEvacuation) == EvacuationListCell.State.CHECKED) {
                  // If the tapped row's evacuated flag differs from the current selection's, the
                  // selection is cleared first. Every checked row therefore shares one flag, which
                  // the single action button relies on.
                  if (checkedItems.size() != 0 &&
                      ((DbEvacuation) checkedItems.get(0)).isEvacuated() != dbEvacuation.isEvacuated()) {
                    adapter.clearAllCheckedState(EvacuationListCell.State.CHECKED);
                  }
                  adapter.toggleStateItem(EvacuationListCell.State.CHECKED, dbEvacuation);
                  return;
                }
              }
            } catch (Exception e) {
              LogWrapper.e(TAG, "swipe action", e);
              final FragmentActivity activity = getActivity();
              if (activity != null) {
                activity.finish();
              }
            }
          }
        }
      };

      // Cancelled or stopped alarms get no tap or swipe handling, which makes the list read-only.
      // Long-press details stay available.
      if (alarm.currentStatus != DbAlarm.State.CANCELLED &&
          alarm.currentStatus != DbAlarm.State.STOPPED) {
        list.setOnItemClickListener(itemClickListener);
      }

      AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

          Object object = adapter.getItem(position);
          if (object instanceof DbEvacuation) {
            try {
              showContactDate((DbEvacuation) object);
            } catch (Exception e) {
              LogWrapper.e(TAG, "LongClick", e);
            }
            return true;
          } else {
            return false;
          }
        }
      };

      list.setOnItemLongClickListener(itemLongClickListener);
      // Clears check marks left over from an earlier list, since initList runs again whenever the
      // query is rebuilt.
      adapter.clearAllChecked();
      actionView.setVisibility(View.GONE);

      // Binds the loader callbacks to this adapter and this exact query instance. A rebuilt query
      // needs initList to run again.
      cursorLoaderCallback = new EvacuationListCursorLoaderCallbacks(
          sectionCursorAdapter, preparedQueryEvacuationList);

      list.setSelection(lastListPosition);

    } catch (Exception e) {
      LogWrapper.e(TAG, "initList", e);
      final FragmentActivity activity = getActivity();
      if (activity != null) {
        activity.finish();
      }
    }
  }

  public final void showContactDate(DbEvacuation dbEvacuation) {
    Object dbObject = null;

    // get object from database and show dialog with information
    try {
      switch (dbEvacuation.originKind) {
        // Contacts are stored with the originId prefixed by "U". Sector insiders and visitors use
        // the originId unchanged. Unknown kinds leave dbObject null, so no dialog is shown.
        case "user": {
          // query user object
          dbObject = mDbHelper.
              getDao(DbContact.class).
              queryBuilder().
              where().
              eq("id", "U" + dbEvacuation.originId).
              queryForFirst();
          break;
        }

        case "sector_insider": {
          // query sector insider object
          dbObject = mDbHelper.
              getDao(DbSectorInsider.class).
              queryBuilder().
              where().
              eq("id", dbEvacuation.originId).
              queryForFirst();
          break;
        }

        case "visitor": {
          // query visitor object
          dbObject = mDbHelper.
              getDao(DbVisitor.class).
              queryBuilder().
              where().
              eq("id", dbEvacuation.originId).
              queryForFirst();
          break;
        }

        default: {
          break;
        }
      }
    } catch (Throwable e) {
      LogWrapper.e(TAG, "sql", e);
    }

    // show details..
    if (dbObject != null) {
      try {
        // Kept in a field so onDestroy can dismiss a dialog that is still visible.
        detailsDialog = ContactDetailsDialogFragment_.builder().build();
        detailsDialog.setContact(dbObject);
        detailsDialog.show(getFragmentManager(), "contact_details");
      } catch (Throwable e) {
        LogWrapper.e(TAG, "showDialog", e);
      }
    }
  }

  /**
   * Rebuilds the letter index only when no index exists yet or no letter is selected. While a
   * letter filter is active, the index is kept instead of shrinking to the one filtered letter.
   */
  public void initAlphabeticList() {

    if (alphabeticList.getAdapter() == null || lastAlphabeticFilterItem == null) {

      alphabeticList.setAdapter(null);
      alphabetIndexer = getListAlphabet();

      final ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>
          (getActivity(), R.layout.cell_evacuation_alphabet_item,
              new ArrayList<String>(alphabetIndexer));

      alphabeticList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
          String alphabetItem =
              itemsAdapter.getItem(position);
          lastAlphabeticFilterPosition = position;
          view.setSelected(!view.isSelected());

          // Tapping the selected letter again clears the letter filter. Any other letter replaces
          // it, and the list reloads.
          if (alphabetItem != null &&
              lastAlphabeticFilterItem != null &&
              alphabetItem.equals(lastAlphabeticFilterItem)) {
            lastAlphabeticFilterItem = null;
          } else {
            lastAlphabeticFilterItem = alphabetItem;
          }

          reLoadData();
        }
      });
      alphabeticList.setAdapter(itemsAdapter);
      // Reached only when the index was built for the first time while a letter was already
      // stored. Clearing it before the synthetic click makes the handler set the letter again
      // instead of toggling it off.
      if (lastAlphabeticFilterItem != null) {

        lastAlphabeticFilterItem = null;
        alphabeticList.performItemClick(alphabeticList.getAdapter().getView(lastAlphabeticFilterPosition, null, null),
            lastAlphabeticFilterPosition, alphabeticList.getItemIdAtPosition(lastAlphabeticFilterPosition));
      }
    }
  }

  /**
   * Immutable key-value entry for a filter row. toString returns the value, so ArrayAdapter shows
   * the value text while code compares keys.
   */
  public static class Pair<K, V>
      extends AbstractMap.SimpleImmutableEntry<K, V> {
    public Pair(K key, V value) {
      super(key, value);
    }

    @Override
    public String toString() {
      return String.valueOf(getValue());
    }
  }

  /**
   * Section cursor adapter whose rows are turned into DbEvacuation objects through the prepared
   * query's row mapper. A mapping failure closes the activity.
   */
  public class MySectionCursorAdapter extends SectionCursorAdapter implements Filterable {

    public final Context context;
    public final PreparedQuery preparedQuery;

    public MySectionCursorAdapter(Context context, PreparedQuery preparedQuery) {
      super(context, null, 0);
      this.context = context;
      this.preparedQuery = preparedQuery;
    }


    @Override
    public Object getItem(int position) {

      // Row positions yield a Cursor, which is mapped to an entity. Section positions yield their
      // section object, which is returned unchanged. Callers therefore check instanceof
      // DbEvacuation.
      Object dbObject = super.getItem(position);

      if (dbObject instanceof Cursor) {
        Cursor cursor = (Cursor) dbObject;
        try {
          Object result =
              preparedQuery.mapRow(new AndroidDatabaseResults(cursor, null, false));
          return result;
        } catch (Throwable e) {
          LogWrapper.e(TAG, "getItem", e);
          final FragmentActivity activity = getActivity();
          if (activity != null) {
            activity.finish();
          }
          return dbObject;
        }
      } else {
        return dbObject;
      }
    }

    @Override
    public Object getSectionFromCursor(Cursor cursor) {
      try {
        // Each cursor row is mapped to an entity and passed to the subclass for its section title.
        DbEvacuation dbEvacuation = (DbEvacuation) preparedQuery.mapRow(new AndroidDatabaseResults(cursor, null, false));
        return getSectionString(dbEvacuation);
      } catch (Throwable e) {
        e.printStackTrace();
        LogWrapper.e(TAG, "sql", e);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
          activity.finish();
        }
        return null;
      }
    }

    @Override
    public View newSectionView(Context context, Object item, ViewGroup parent) {
      return EvacuationListSectionTitleCell_.build(context);
    }

    @Override
    public void bindSectionView(View v, Context context, int position, Object item) {
      ((EvacuationListSectionTitleCell) v).setTitle(String.valueOf(item));
    }

    @Override
    public View newItemView(Context context, Cursor cursor, ViewGroup parent) {
      return EvacuationListCell_.build(context);
    }

    @Override
    public void bindItemView(View v, Context context, Cursor cursor) {
      try {
        // Maps the current cursor row again for binding.
        DbEvacuation dbEvacuation = (DbEvacuation) preparedQuery.mapRow(new AndroidDatabaseResults(cursor, null, false));
        ((EvacuationListCell) v).setData(dbEvacuation);
      } catch (Throwable e) {
        LogWrapper.e(TAG, "binItem", e);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
          activity.finish();
        }
      }

    }
  }

  /**
   * Runs a state change (evacuate, unevacuate or missed) for a list of rows in
   * ChangeEvacuationStateAsyncTaskLoader, then updates the row marks from the server result.
   */
  public class ChangeEvacuationStateLoaderCallbacks implements LoaderManager.LoaderCallbacks<EvacuationController.ServerResult> {
    public WSITenantsApplicationServer wsTas;
    public EvacuationController.PersonsState request;
    public List evacuationsList;
    public Context context;

    public ChangeEvacuationStateLoaderCallbacks(Context context, WSITenantsApplicationServer wsTas,
                                         EvacuationController.PersonsState request,
                                         List evacuationsList) {
      this.context = context;
      this.wsTas = wsTas;
      this.request = request;
      this.evacuationsList = evacuationsList;
    }

    @Override
    public Loader<EvacuationController.ServerResult> onCreateLoader(int id, Bundle args) {
      return new ChangeEvacuationStateAsyncTaskLoader(context, EVApplication.mInstance
          .getDatabaseHelper(), wsTas, request, evacuationsList);
    }

    @Override
    public void onLoadFinished(Loader<EvacuationController.ServerResult> loader, EvacuationController.ServerResult data) {
      // Destroys the finished loader under its id so its result is not delivered again when the
      // fragment restarts.
      try {
        // be sure to destroy
        LoaderManager.getInstance(AbstractEvacuationProcess.this).destroyLoader(1324235);
      } catch (Throwable e) {
        LogWrapper.e(TAG, "LOADER_ID_CHANGE_EVACUATION_STATUS", e);
      }

      adapter.notifyDataSetChanged();
      // On SUCCESS, transferState is called with (IN_PROGRESS, COMPLETED) and then (COMPLETED,
      // null), followed by a reload. WRONG_REQUEST gives (IN_PROGRESS, null). Any other result,
      // null included, gives (IN_PROGRESS, OFFLINE_PENDING).
      if (data == EvacuationController.ServerResult.SUCCESS) {
        adapter.transferState(
            EvacuationListCell.State.IN_PROGRESS, EvacuationListCell.State.COMPLETED);
        adapter.transferState(EvacuationListCell.State.COMPLETED, null);
        reLoadData();
      } else if (data == EvacuationController.ServerResult.WRONG_REQUEST) {
        adapter.transferState(EvacuationListCell.State.IN_PROGRESS, null);
      } else {
        adapter.transferState(
            EvacuationListCell.State.IN_PROGRESS, EvacuationListCell.State.OFFLINE_PENDING);
      }
    }

    @Override
    public void onLoaderReset(Loader<EvacuationController.ServerResult> loader) {
    }
  }

  /**
   * Loads the prepared query into a cursor and hands it to the section adapter. Inside this class,
   * adapter is the cursor adapter passed in, not the outer checkable wrapper.
   */
  public class EvacuationListCursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    public final CursorAdapter adapter;
    public final PreparedQuery query;

    public EvacuationListCursorLoaderCallbacks(final CursorAdapter adapter, final PreparedQuery query) {
      this.adapter = adapter;
      this.query = query;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      if (loadingBar != null)
        loadingBar.setVisibility(View.VISIBLE);
      // The cursor loader runs the query with whatever argument values reLoadData bound last.
      return new OrmliteCursorLoader<>(getActivity(), dao, query);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      if (loadingBar != null)
        loadingBar.setVisibility(View.VISIBLE);
      try {
        // swapCursor returns the old cursor without closing it, so it is closed here.
        Cursor oldCursor = adapter.swapCursor(data);

        if (oldCursor != null && !oldCursor.isClosed()) {
          oldCursor.close();
        }
        // The letter index and the pending marks are derived from the new rows, so both must run
        // after the swap.
        initAlphabeticList();
        initPendingState();

        if (loadingBar != null)
          loadingBar.setVisibility(View.GONE);
      } catch (Throwable e) {
        LogWrapper.e(TAG, "EvacuationListCursorLoaderCallbacks", e);
      }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
      try {
        // Releases the cursor on reset so the adapter holds no reference to a cursor the loader is
        // about to close.
        adapter.swapCursor(null);
      } catch (Throwable e) {
        LogWrapper.e(TAG, "onLoaderReset", e);
      }
    }
  }
}
