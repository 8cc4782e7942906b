/*
 * Connects MissedPersonsFragment to the evacuation list layout through the androidannotations view
 * API. onCreate makes onViewChangedNotifier_ the current notifier while init_ registers this
 * fragment on it and asks for an options menu. onCreateView keeps the root in contentView_.
 * onViewCreated then fires the notifier, so onViewChanged looks up each view by id through
 * internalFindViewById, stores it in the parent's fields and routes clicks to searchBarCancel and
 * buttonClicked. onDestroyView clears those fields again, and the filter menu item is handled in
 * onOptionsItemSelected.
 */
package com.gardevo.eva.fragments.evacuation_process;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.ui.SlidingLayer;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that binds views, click listeners and the options menu for MissedPersonsFragment. It
 * shows the evacuation list's layout.
 */
public final class MissedPersonsFragment_ extends MissedPersonsFragment implements HasViews, OnViewChangedListener {
    /**
     * Holds this fragment as its listener once init_ has run, and is fired from onViewCreated.
     */
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * The root returned by onCreateView; it is null before that and after onDestroyView.
     */
    public View contentView_;
    public final Map beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener in init_ attaches to whichever notifier is current, so
        // ours is swapped in first and the previous one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView every lookup gives null, so onViewChanged
        // then leaves the fields null and its null checks skip the listeners.
        if (this.contentView_ == null) {
            return null;
        }
        return this.contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the parent wins; only when it returns null is the evacuation list dialog
        // layout inflated, the one whose ids onViewChanged looks up.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (this.contentView_ == null) {
            this.contentView_ = inflater.inflate(R.layout.fragment_evacuation_list_dialog, container, false);
        }
        return this.contentView_;
    }

    @Override
    public void onDestroyView() {
        // super runs first so its teardown still sees the views; the fields are cleared afterwards
        // so no view of the destroyed hierarchy stays reachable from the fragment.
        super.onDestroyView();
        this.contentView_ = null;
        this.mSlidingFilter = null;
        this.list = null;
        this.alphabeticList = null;
        this.btnAction = null;
        this.btnMiss = null;
        this.actionView = null;
        this.mFilterList = null;
        this.listEmptyView = null;
        this.loadingBar = null;
        this.searchText = null;
        this.searchBarButton = null;
        this.evacuationRoot = null;
        this.searchBarCancel = null;
        this.dimmedLayer = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onActivityCreated in MissedPersonsFragment runs after this point in the lifecycle, so
        // btnMiss is already bound when it is hidden there.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout leaves its field null.
        mSlidingFilter = (SlidingLayer) hasViews.internalFindViewById(R.id.sliding_filter);
        list = (ListView) hasViews.internalFindViewById(R.id.evacuation_list);
        alphabeticList = (ListView) hasViews.internalFindViewById(R.id.alphabetic_list);
        btnAction = (Button) hasViews.internalFindViewById(R.id.btn_evacuate);
        btnMiss = (Button) hasViews.internalFindViewById(R.id.btn_missed);
        actionView = (LinearLayout) hasViews.internalFindViewById(R.id.action_layout);
        mFilterList = (ListView) hasViews.internalFindViewById(R.id.filter_list);
        listEmptyView = hasViews.internalFindViewById(R.id.list_empty_view);
        loadingBar = (ProgressBar) hasViews.internalFindViewById(R.id.loading_bar);
        searchText = (EditText) hasViews.internalFindViewById(R.id.search_text);
        searchBarButton = (ImageButton) hasViews.internalFindViewById(R.id.search_bar_button);
        evacuationRoot = hasViews.internalFindViewById(R.id.evacuation_root);
        searchBarCancel = hasViews.internalFindViewById(R.id.search_bar_cancel);
        dimmedLayer = hasViews.internalFindViewById(R.id.dimmed_layer);
        // btnCancel is kept only long enough to wire its click; no field holds it.
        final View btnCancel = hasViews.internalFindViewById(R.id.btn_cancel);
        {
            View view_ = searchBarCancel;
            if (view_ != null) {
                view_.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MissedPersonsFragment_.this.searchBarCancel();
                    }
                });
            }
        }
        // btnAction, btnMiss and btnCancel all pass the clicked view to the one buttonClicked
        // handler.
        if (btnAction != null) {
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    MissedPersonsFragment_.this.buttonClicked(view);
                }
            });
        }
        // The listener is set even though onActivityCreated hides this button afterwards.
        if (btnMiss != null) {
            btnMiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    MissedPersonsFragment_.this.buttonClicked(view);
                }
            });
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    MissedPersonsFragment_.this.buttonClicked(view);
                }
            });
        }
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Without this flag onCreateOptionsMenu is not called for the fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // filterMenuItem is set before super so the parent's onCreateOptionsMenu can already use
        // it.
        inflater.inflate(R.menu.menu_evacuation_filter, menu);
        filterMenuItem = menu.findItem(R.id.action_filter);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The filter item is consumed here; every other item goes to the parent.
        case R.id.action_filter:
            onActionBarFilterClicked();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
