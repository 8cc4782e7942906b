/*
 * Binds the dialog's views from the fragment_contacts_list_dialog layout and wires the close
 * button and row taps to the base class's handlers. In onCreate it registers itself with its own
 * OnViewChangedNotifier; after the view is created, that notifier calls onViewChanged, which looks
 * up list, buttonBarClose and title by id. The builder returns instances of this subclass, so a
 * fragment made through it has its views bound before the base onActivityCreated uses them.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContactsListDialogFragment_ extends ContactsListDialogFragment implements HasViews, OnViewChangedListener {

	public View contentView_;

	public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public final Map<Class<?>, Object> beans_ = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The static current notifier is swapped for this fragment's own while init_ registers the
		// listener, then restored, so the registration lands only on onViewChangedNotifier_.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public View internalFindViewById(int id) {
		// Before onCreateView or after onDestroyView there is no view, so every lookup yields
		// null.
		if (contentView_ == null) {
			return null;
		}
		return contentView_.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			// Falls back to the layout only when the base class supplies no view of its own.
			contentView_ = inflater.inflate(R.layout.fragment_contacts_list_dialog, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// View references are dropped with the view; onViewChanged sets them again for a new view.
		contentView_ = null;
		list = null;
		buttonBarClose = null;
		title = null;
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}


	@Override
	public void onViewChanged(HasViews hasViews) {
		list = (ListView) hasViews.internalFindViewById(R.id.list);
		buttonBarClose = hasViews.internalFindViewById(R.id.button_bar_close);
		title = (TextView) hasViews.internalFindViewById(R.id.title);
		if (buttonBarClose != null) {
			buttonBarClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ContactsListDialogFragment_.this.onClickButtonBarClose();
				}
			});
		}
		if (list != null) {
			list.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Passes the adapter's item at the tapped position: a Cursor for the cursor
					// adapter, a DbContact for the array adapter.
					ContactsListDialogFragment_.this.listItemClicked(parent.getAdapter().getItem(position));
				}
			});
		}
	}

	public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, ContactsListDialogFragment> {

		@Override
		public ContactsListDialogFragment build() {
			ContactsListDialogFragment_ fragment_ = new ContactsListDialogFragment_();
			fragment_.setArguments(args);
			return fragment_;
		}
	}
}
