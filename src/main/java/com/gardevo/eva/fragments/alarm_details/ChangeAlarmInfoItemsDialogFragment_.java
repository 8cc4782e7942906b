/*
 * Extends ChangeAlarmInfoItemsDialogFragment to supply its layout, fill its view fields and route
 * header clicks to its methods. onCreate registers the fragment with its own notifier,
 * onViewCreated fires it, and onViewChanged then fills the fields, attaches the close and done
 * listeners and calls afterViews. onDestroyView clears the same view fields, and builder() creates
 * instances carrying the collected arguments.
 */
package com.gardevo.eva.fragments.alarm_details;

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

public final class ChangeAlarmInfoItemsDialogFragment_ extends ChangeAlarmInfoItemsDialogFragment implements HasViews, OnViewChangedListener {

	/**
	 * Root view used by internalFindViewById; null before onCreateView and after onDestroyView.
	 */
	public View contentView_;

	public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	public final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The notifier swap must bracket init_ so that the static registration attaches this
		// fragment to its own notifier; the previous notifier is restored afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	public View internalFindViewById(int id) {
		// Without a view every lookup is null, so onViewChanged skips the click bindings.
		if (contentView_ == null) {
			return null;
		}
		return contentView_.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			// Inflated only when the parent returns no view, and not attached to the container,
			// which the fragment manager handles.
			contentView_ = inflater.inflate(R.layout.fragment_alarm_change_items, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		contentView_ = null;
		// Only view references are dropped; items, comments and the adapter remain, and afterViews
		// builds a new adapter once a new view exists.
		btnDone = null;
		deactivateDone = null;
		buttonBarClose = null;
		title = null;
		list = null;
		hintList = null;
		editor = null;
		enteredChars = null;
		editListItemContainer = null;
		listContainer = null;
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static ChangeAlarmInfoItemsDialogFragment_.FragmentBuilder_ builder() {
		return new ChangeAlarmInfoItemsDialogFragment_.FragmentBuilder_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// The done button is the header's button_bar_search view, which setupUIListeners turns
		// into a check button.
		btnDone = (ImageButton) hasViews.internalFindViewById(R.id.button_bar_search);
		deactivateDone = (View) hasViews.internalFindViewById(R.id.deactivate_done);
		buttonBarClose = (ImageButton) hasViews.internalFindViewById(R.id.button_bar_close);
		title = (TextView) hasViews.internalFindViewById(R.id.title);
		list = (ListView) hasViews.internalFindViewById(R.id.list);
		hintList = (ListView) hasViews.internalFindViewById(R.id.hint_list);
		editor = (EditText) hasViews.internalFindViewById(R.id.editor);
		enteredChars = (TextView) hasViews.internalFindViewById(R.id.entered_chars);
		editListItemContainer = (ViewGroup) hasViews.internalFindViewById(R.id.edit_list_item_container);
		listContainer = (ViewGroup) hasViews.internalFindViewById(R.id.list_container);
		{
			View view = (View) hasViews.internalFindViewById(R.id.button_bar_close);
			if (view != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ChangeAlarmInfoItemsDialogFragment_.this.buttonBarClose(view);
					}
				});
			}
		}
		{
			// Clicks on that same view go to btnDone, not to a search action.
			View view = (View) hasViews.internalFindViewById(R.id.button_bar_search);
			if (view != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ChangeAlarmInfoItemsDialogFragment_.this.btnDone(view);
					}
				});
			}
		}
		// Called last so setupUIListeners and tryToSetDataToUI find every field set.
		afterViews();
	}

	public static class FragmentBuilder_ extends FragmentBuilder<ChangeAlarmInfoItemsDialogFragment_.FragmentBuilder_, ChangeAlarmInfoItemsDialogFragment> {


		@Override
		public ChangeAlarmInfoItemsDialogFragment build() {
			// Arguments gathered by the builder are kept by the framework when it re-creates the
			// fragment.
			ChangeAlarmInfoItemsDialogFragment_ fragment_ = new ChangeAlarmInfoItemsDialogFragment_();
			fragment_.setArguments(args);
			return fragment_;
		}
	}
}
