/*
 * Inflates the additional-information layout into the cell and binds its question and list views
 * through the AndroidAnnotations notifier. The constructor registers this object as a view-changed
 * listener. onFinishInflate inflates once and fires the notifier, and onViewChanged then looks the
 * views up. Because build calls onFinishInflate right after construction, it returns a cell ready
 * for setData.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.telrinix.evalarm.prod.R;
import com.luseen.autolinklibrary.AutoLinkTextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AdditionalInformationDetailCell_ extends AdditionalInformationDetailCell implements HasViews, OnViewChangedListener {

    public boolean alreadyInflated_;
    public final OnViewChangedNotifier onViewChangedNotifier_;

    public AdditionalInformationDetailCell_(Context context) {
        super(context);
        alreadyInflated_ = false;
        onViewChangedNotifier_ = new OnViewChangedNotifier();
        init_();
    }

    @Override
    public void onFinishInflate() {
        // Guards against inflating twice when both build and the framework call onFinishInflate.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_additional_information_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    public final void init_() {
        // Makes this instance's notifier current so the registration goes to it, then restores the
        // previous notifier for whatever code was using it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    public static AdditionalInformationDetailCell build(Context context) {
        AdditionalInformationDetailCell_ instance = new AdditionalInformationDetailCell_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        question = (AutoLinkTextView) hasViews.internalFindViewById(R.id.question);
        mList = (ViewGroup) hasViews.internalFindViewById(R.id.m_list);
    }
}
