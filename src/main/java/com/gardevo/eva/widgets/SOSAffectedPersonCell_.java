/*
 * Adds layout inflation and view binding to the person cell through the AndroidAnnotations
 * view-change mechanism. Construction registers the cell with its own notifier. When inflation
 * finishes, the layout is added once and the notifier calls onViewChanged, which looks up each
 * text view by id into the parent's fields.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SOSAffectedPersonCell_ extends SOSAffectedPersonCell
		implements HasViews, OnViewChangedListener {

	public boolean alreadyInflated_ = false;

	public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public SOSAffectedPersonCell_(Context context) {
		super(context);
		init_();
	}

	public SOSAffectedPersonCell_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	@Override
	public void onFinishInflate() {
		// The flag keeps the layout from being added a second time if onFinishInflate runs again.
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			View.inflate(getContext(), R.layout.cell_sos_affected_person, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// Swaps in this cell's notifier just long enough to register the cell as its listener,
		// then restores whichever notifier was current, so other views' registrations are
		// untouched.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public View internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		userName = (TextView) hasViews.internalFindViewById(R.id.user_name);
		userPositionDepartment = (TextView) hasViews.internalFindViewById(R.id.user_position_department);
		userMobile = (TextView) hasViews.internalFindViewById(R.id.user_mobile);
		userPhone = (TextView) hasViews.internalFindViewById(R.id.user_phone);
	}
}
