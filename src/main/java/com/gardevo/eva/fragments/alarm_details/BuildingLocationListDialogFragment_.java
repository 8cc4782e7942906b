/*
 * Extends BuildingLocationListDialogFragment to inflate its layout, fill its view fields and route
 * clicks to the parent's handler methods. During onCreate the fragment registers itself with its
 * own OnViewChangedNotifier. Once the view exists, onViewCreated fires that notifier, and
 * onViewChanged then assigns the view fields, attaches the close, search, apply and search-cancel
 * listeners, and calls afterViews. onDestroyView clears the root view and the same fields that
 * onViewChanged assigns. Instances are made through builder(), which passes the builder's
 * arguments to the new fragment.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BuildingLocationListDialogFragment_ extends BuildingLocationListDialogFragment implements HasViews, OnViewChangedListener {

	/**
	 * Root view returned by onCreateView; every lookup in internalFindViewById goes through it. It
	 * is null before onCreateView and after onDestroyView.
	 */
	public View contentView_;

	/**
	 * Notifier owned by this instance; it holds the listener registered in init_ and is fired in
	 * onViewCreated.
	 */
	public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	public final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Makes this instance's notifier the current one so that the static registration inside
		// init_ attaches this fragment to it, then restores the previous notifier; the swap must
		// bracket init_ or the listener would be registered on some other notifier.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	public View internalFindViewById(int id) {
		// With no view yet, every lookup returns null, so onViewChanged leaves the fields null and
		// skips all click bindings.
		if (contentView_ == null) {
			return null;
		}
		return contentView_.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view from the parent's onCreateView wins; only when it is null is the dialog layout
		// inflated, with attachToRoot false because the fragment manager adds the returned view
		// itself.
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.fragment_building_location_list_dialog, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Runs after super.onDestroyView and drops every view reference so the fragment instance
		// does not keep the destroyed hierarchy; onViewChanged fills the fields again when a new
		// view is created.
		contentView_ = null;
		title = null;
		dialogTitle = null;
		buttonBarClose = null;
		buttonBarSearch = null;
		list = null;
		searchListResult = null;
		noResultView = null;
		searchLayout = null;
		searchText = null;
		searchBarButton = null;
		searchBarCancel = null;
		apply = null;
		loadingContainer = null;
		dialogHeaderRoot = null;
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fired only after super, when contentView_ is set, because onViewChanged finds every view
		// through it.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	/**
	 * Entry point for creating instances; the builder collects arguments and build() produces a
	 * configured fragment.
	 */
	public static BuildingLocationListDialogFragment_.FragmentBuilder_ builder() {
		return new BuildingLocationListDialogFragment_.FragmentBuilder_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Each lookup is cast to the field's declared type, so a layout view of another type would
		// throw ClassCastException here, while a missing id just leaves the field null.
		title = (TextView) hasViews.internalFindViewById(R.id.title);
		dialogTitle = (TextView) hasViews.internalFindViewById(R.id.dialog_title);
		buttonBarClose = (ImageButton) hasViews.internalFindViewById(R.id.button_bar_close);
		buttonBarSearch = (ImageButton) hasViews.internalFindViewById(R.id.button_bar_search);
		list = (RecyclerView) hasViews.internalFindViewById(R.id.list);
		searchListResult = (ListView) hasViews.internalFindViewById(R.id.search_list_result);
		noResultView = (TextView) hasViews.internalFindViewById(R.id.list_no_result);
		searchLayout = (View) hasViews.internalFindViewById(R.id.search_layout);
		searchText = (EditText) hasViews.internalFindViewById(R.id.search_text);
		searchBarButton = (ImageButton) hasViews.internalFindViewById(R.id.search_bar_button);
		searchBarCancel = (Button) hasViews.internalFindViewById(R.id.search_bar_cancel);
		apply = (View) hasViews.internalFindViewById(R.id.apply);
		loadingContainer = (View) hasViews.internalFindViewById(R.id.loading_container);
		dialogHeaderRoot = (View) hasViews.internalFindViewById(R.id.dialog_header_root);
		{
			// Each click block looks its view up again and attaches a listener only if the view
			// exists; the close, search and apply handlers receive the clicked view, while
			// search-cancel calls a no-argument method.
			View view = (View) hasViews.internalFindViewById(R.id.button_bar_close);
			if (view != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						BuildingLocationListDialogFragment_.this.buttonBarClose(view);
					}
				});
			}
		}
		{
			View view = (View) hasViews.internalFindViewById(R.id.button_bar_search);
			if (view != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						BuildingLocationListDialogFragment_.this.buttonBarSearch(view);
					}
				});
			}
		}
		{
			View view = (View) hasViews.internalFindViewById(R.id.apply);
			if (view != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						BuildingLocationListDialogFragment_.this.apply(view);
					}
				});
			}
		}
		{
			View view = (View) hasViews.internalFindViewById(R.id.search_bar_cancel);
			if (view != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						BuildingLocationListDialogFragment_.this.searchBarCancel();
					}
				});
			}
		}
		// Runs last so the parent's setup code can rely on every field and listener already being
		// in place.
		afterViews();
	}

	/**
	 * Builder whose build() returns this subclass typed as the parent fragment.
	 */
	public static class FragmentBuilder_ extends FragmentBuilder<BuildingLocationListDialogFragment_.FragmentBuilder_, BuildingLocationListDialogFragment> {


		@Override
		public BuildingLocationListDialogFragment build() {
			BuildingLocationListDialogFragment_ fragment_ = new BuildingLocationListDialogFragment_();
			// The builder's argument bundle becomes the fragment's arguments, which the framework
			// keeps when it re-creates the fragment.
			fragment_.setArguments(args);
			return fragment_;
		}
	}
}
