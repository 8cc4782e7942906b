/*
 * Binds views and click handlers for ChangeAlarmLevelsDialogFragment through the
 * AndroidAnnotations view-change callbacks. onCreate registers this fragment as a listener on its
 * own notifier. onCreateView stores the root in contentView_. onViewCreated then fires
 * onViewChanged, which looks up the views inside that root, wires the close and done buttons and
 * finally calls afterViews. onDestroyView drops every view reference so the next view creation
 * binds them again.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class ChangeAlarmLevelsDialogFragment_
        extends ChangeAlarmLevelsDialogFragment
        implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public View contentView_;
    public final Map beans_ = new HashMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's own only around init_, so the
        // registration made there lands on onViewChangedNotifier_; the previous notifier is put
        // back so that other objects are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(final int id) {
        // Before onCreateView, or after onDestroyView, there is no root, so every lookup yields
        // null and onViewChanged leaves the fields null and attaches no listeners.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass gets the first chance to supply a view; the layout is inflated only if it
        // returns null, with attachToRoot false because the fragment manager attaches the returned
        // view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_alarm_change_levels, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these keeps view references from outliving the view; a later onCreateView and
        // onViewCreated binds them again.
        contentView_ = null;
        btnDone = null;
        title = null;
        list = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only after onCreateView has set contentView_, so internalFindViewById can reach the
        // children when the listener registered in init_ is notified.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // btnDone is bound to the view with id button_bar_search; each cast yields null when the
        // id is missing from the layout.
        btnDone = (ImageButton) hasViews.internalFindViewById(R.id.button_bar_search);
        title = (TextView) hasViews.internalFindViewById(R.id.title);
        list = (ListView) hasViews.internalFindViewById(R.id.list);
        View view_close = hasViews.internalFindViewById(R.id.button_bar_close);
        if (view_close != null) {
            view_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChangeAlarmLevelsDialogFragment_.this.buttonBarClose(view);
                }
            });
        }
        if (btnDone != null) {
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChangeAlarmLevelsDialogFragment_.this.btnDone(view);
                }
            });
        }
        // afterViews runs last, so it sees every field and click listener already bound.
        afterViews();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, ChangeAlarmLevelsDialogFragment> {

        @Override
        public ChangeAlarmLevelsDialogFragment build() {
            // The subclass is instantiated rather than the base class, so the binding above
            // applies; args is the argument bundle collected by FragmentBuilder.
            ChangeAlarmLevelsDialogFragment_ fragment_ = new ChangeAlarmLevelsDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
