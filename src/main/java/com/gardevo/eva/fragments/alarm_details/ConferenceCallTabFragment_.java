/*
 * Binds the conference-call tab's widgets and click handlers for its superclass by using the
 * AndroidAnnotations view-change notifier. onCreate registers this fragment on its own notifier.
 * onCreateView inflates fragment_conference_call unless the superclass already supplied a view.
 * onViewCreated then fires the notifier, so onViewChanged looks up each widget by id and routes
 * three button clicks to superclass methods. onDestroyView drops the content view and every widget
 * field, and the next view creation rebinds them.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConferenceCallTabFragment_ extends ConferenceCallTabFragment implements HasViews, OnViewChangedListener {

    /**
     * Root view returned by onCreateView; every id lookup in internalFindViewById searches under
     * it.
     */
    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is static and process-wide, so it is swapped to this instance's notifier
        // while init_ registers the listener. The previous notifier is put back once
        // super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override public View internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so a lookup in those windows
        // leaves the field null instead of throwing.
        return contentView_ == null ? null : contentView_.findViewById(id);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // A view from the superclass takes precedence, and the layout is inflated only as a
        // fallback. attachToRoot is false because the fragment manager attaches the view itself.
        contentView_ = super.onCreateView(inflater, viewGroup, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_conference_call, viewGroup, false);
        }
        return contentView_;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Nulling these lets the old view hierarchy be collected while the fragment instance lives
        // on; onViewChanged reassigns all of them for the next view.
        contentView_ = null;
        list = null;
        listEmptyView = null;
        callTime = null;
        stopTelco = null;
        activeTimeLayout = null;
        actionsLayout = null;
        callTypeMissing = null;
        join = null;
        addMember = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // super runs first, so the superclass's onViewCreated sees the widget fields still
        // unbound.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Casts throw ClassCastException if the layout declares a different widget type under the
        // same id.
        list = (ExpandableListView) hasViews.internalFindViewById(R.id.list);
        listEmptyView = (TextView) hasViews.internalFindViewById(R.id.list_empty_view);
        callTime = (TextView) hasViews.internalFindViewById(R.id.call_time);
        stopTelco = (ImageButton) hasViews.internalFindViewById(R.id.stop_telco);
        activeTimeLayout = (ViewGroup) hasViews.internalFindViewById(R.id.active_time);
        actionsLayout = (ViewGroup) hasViews.internalFindViewById(R.id.actions);
        callTypeMissing = (TextView) hasViews.internalFindViewById(R.id.call_type_missing);
        join = (Button) hasViews.internalFindViewById(R.id.join);
        addMember = (Button) hasViews.internalFindViewById(R.id.add_member);
        {
            View view = stopTelco;
            // Skips wiring when the layout has no such button, leaving the field null without a
            // listener.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        // The qualified this dispatches to the fragment's method, not to the
                        // anonymous listener.
                        ConferenceCallTabFragment_.this.stopTelco(view);
                    }
                });
            }
        }
        {
            View view = join;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        ConferenceCallTabFragment_.this.joinClick(view);
                    }
                });
            }
        }
        {
            View view = addMember;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        ConferenceCallTabFragment_.this.addMemberClick(view);
                    }
                });
            }
        }
    }

}
