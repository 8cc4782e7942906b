/*
 * Adds view binding and click wiring to LocationListDialogFragment. During onCreate it swaps in
 * its own notifier so init_ can register the fragment as a view-change listener, then restores the
 * previous notifier. onCreateView keeps the superclass view or inflates
 * fragment_location_list_dialog. onViewCreated then fires onViewChanged, which looks up each view
 * field by id, attaches click handlers and calls afterViews. onDestroyView clears every one of
 * these references, and builder creates instances that carry an argument bundle.
 */
package com.gardevo.eva.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationListDialogFragment_ extends LocationListDialogFragment implements HasViews, OnViewChangedListener {
    /**
     * Root view from onCreateView until onDestroyView; internalFindViewById searches only inside
     * it.
     */
    public View contentView_;
    /**
     * Holds the listener registered in init_ and fires it from onViewCreated.
     */
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map beans_ = new HashMap<>();

    public void onCreate(Bundle savedInstanceState) {
        // Making this notifier current lets init_ register the fragment on it; restoring the
        // previous notifier after super.onCreate leaves other registrations untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no root, so every lookup yields null
        // instead of failing.
        if (this.contentView_ == null) {
            return null;
        }
        return this.contentView_.findViewById(id);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the superclass is kept; inflation happens only when it returns
        // null, with attachToRoot false so the fragment machinery attaches the view itself.
        View superResult = super.onCreateView(inflater, container, savedInstanceState);
        this.contentView_ = superResult;
        if (superResult == null) {
            this.contentView_ = inflater.inflate(R.layout.fragment_location_list_dialog, container, false);
        }
        return this.contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root and every bound view stops the fragment from keeping destroyed views;
        // onViewChanged assigns them again when a new view is created.
        this.contentView_ = null;
        this.title = null;
        this.dialogTitle = null;
        this.buttonBarClose = null;
        this.buttonBarSearch = null;
        this.noResultView = null;
        this.list = null;
        this.searchListResult = null;
        this.searchLayout = null;
        this.searchText = null;
        this.searchBarButton = null;
        this.apply = null;
        this.searchBarCancel = null;
        this.loadingContainer = null;
        this.dialogHeaderRoot = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment registered itself in init_, so this runs onViewChanged on it now that
        // contentView_ is set.
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Each call returns a new builder with its own argument bundle.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // A missing id gives null, and the cast passes the null through to the field.
        this.title = (TextView) hasViews.internalFindViewById(R.id.title);
        this.dialogTitle = (TextView) hasViews.internalFindViewById(R.id.dialog_title);
        this.buttonBarClose = (ImageButton) hasViews.internalFindViewById(R.id.button_bar_close);
        this.buttonBarSearch = (ImageButton) hasViews.internalFindViewById(R.id.button_bar_search);
        this.noResultView = (TextView) hasViews.internalFindViewById(R.id.list_no_result);
        this.list = (ListView) hasViews.internalFindViewById(R.id.list);
        this.searchListResult = (ListView) hasViews.internalFindViewById(R.id.search_list_result);
        this.searchLayout = hasViews.internalFindViewById(R.id.search_layout);
        this.searchText = (EditText) hasViews.internalFindViewById(R.id.search_text);
        this.searchBarButton = (ImageButton) hasViews.internalFindViewById(R.id.search_bar_button);
        this.apply = hasViews.internalFindViewById(R.id.apply);
        this.searchBarCancel = hasViews.internalFindViewById(R.id.search_bar_cancel);
        this.loadingContainer = hasViews.internalFindViewById(R.id.loading_container);
        this.dialogHeaderRoot = hasViews.internalFindViewById(R.id.dialog_header_root);
        // Each handler is attached only if its view was found, so a layout without that button
        // does not fail here.
        View view = this.buttonBarClose;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    LocationListDialogFragment_.this.buttonBarClose(view);
                }
            });
        }
        view = this.buttonBarSearch;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    LocationListDialogFragment_.this.buttonBarSearch(view);
                }
            });
        }
        view = this.apply;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    LocationListDialogFragment_.this.apply(view);
                }
            });
        }
        view = this.searchBarCancel;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Unlike the other handlers, the cancel action is called without the clicked
                    // view.
                    LocationListDialogFragment_.this.searchBarCancel();
                }
            });
        }
        // Runs last, after every field is assigned and the listeners are attached, so afterViews
        // can rely on them.
        afterViews();
    }

    public static class FragmentBuilder_ extends FragmentBuilder {
        public LocationListDialogFragment build() {
            LocationListDialogFragment_ fragment = new LocationListDialogFragment_();
            // The builder's accumulated args become the arguments of a new fragment on each build
            // call.
            fragment.setArguments(args);
            return fragment;
        }
    }
}
