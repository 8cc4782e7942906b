/*
 * Generated subclass of OverviewFragment that binds its views and click handler and drops them
 * again with the view. onCreate puts this fragment's notifier in place while init_ registers the
 * fragment as a listener, then restores the previous notifier. onCreateView keeps the inflated
 * root in contentView_, through which internalFindViewById resolves ids. onViewCreated fires the
 * notifier, and onViewChanged then fills every field and wires the auto-create info button;
 * onDestroyView nulls them all, so the base class only sees views between these two calls.
 */
package com.gardevo.eva.fragments.alarm_create;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OverviewFragment_
    extends OverviewFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root of the current view hierarchy; null before onCreateView and after onDestroyView.
     */
    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to whichever notifier is current, so this fragment's own
        // notifier must be swapped in first and the previous one put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        // Lookups made before the view exists or after it is destroyed return null instead of
        // failing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the layout itself when the parent class returns no view;
        // attachToRoot is false because the fragment manager adds the view to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_alarm_create_overview, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing every reference keeps destroyed views from being used; the null checks in
        // commitPageDataToBuilder depend on it.
        contentView_ = null;
        cellType = null;
        cellLevel = null;
        cellLocation = null;
        cellStatus = null;
        cellMessage = null;
        titleBadge = null;
        cellLevelTitleBadge = null;
        cellLevelTitle = null;
        cellLocationTitleBadge = null;
        cellStatusTitleBadge = null;
        cellMessageTitleBadge = null;
        cellMessageTitle = null;
        cellTitleBadge = null;
        cellLocationTitle = null;
        cellLevelValue = null;
        cellStatusValue = null;
        cellLocationValue = null;
        cellMessageValue = null;
        cellTypeValue = null;
        cellTitleValue = null;
        sectorsPavement = null;
        confirmedAlarmContainer = null;
        cellTitleContainer = null;
        cellTypeIcon = null;
        emailSwitch = null;
        manualCreateCheck = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the hierarchy is complete; this leads to onViewChanged on this
        // fragment.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup is cast to the field's type; an id missing from the layout leaves its field
        // null.
        cellType = ((RelativeLayout) hasViews.internalFindViewById(R.id.cell_type));
        cellLevel = ((RelativeLayout) hasViews.internalFindViewById(R.id.cell_level));
        cellLocation = ((RelativeLayout) hasViews.internalFindViewById(R.id.cell_location));
        cellStatus = ((RelativeLayout) hasViews.internalFindViewById(R.id.cell_status));
        cellMessage = ((RelativeLayout) hasViews.internalFindViewById(R.id.cell_message));
        titleBadge = ((TextView) hasViews.internalFindViewById(R.id.title_badge));
        cellLevelTitleBadge = ((TextView) hasViews.internalFindViewById(R.id.cell_level_title_badge));
        cellLevelTitle = ((TextView) hasViews.internalFindViewById(R.id.cell_level_title));
        cellLocationTitleBadge = ((TextView) hasViews.internalFindViewById(R.id.cell_location_title_badge));
        cellStatusTitleBadge = ((TextView) hasViews.internalFindViewById(R.id.cell_status_title_badge));
        cellMessageTitleBadge = ((TextView) hasViews.internalFindViewById(R.id.cell_message_title_badge));
        cellMessageTitle = ((TextView) hasViews.internalFindViewById(R.id.cell_message_title));
        cellTitleBadge = ((TextView) hasViews.internalFindViewById(R.id.cell_title_badge));
        cellLocationTitle = ((TextView) hasViews.internalFindViewById(R.id.cell_location_title));
        cellLevelValue = ((TextView) hasViews.internalFindViewById(R.id.cell_level_value));
        cellStatusValue = ((TextView) hasViews.internalFindViewById(R.id.cell_status_value));
        cellLocationValue = ((TextView) hasViews.internalFindViewById(R.id.cell_location_value));
        cellMessageValue = ((TextView) hasViews.internalFindViewById(R.id.cell_message_value));
        cellTypeValue = ((TextView) hasViews.internalFindViewById(R.id.cell_type_value));
        cellTitleValue = ((TextView) hasViews.internalFindViewById(R.id.cell_title_value));
        sectorsPavement = ((ViewGroup) hasViews.internalFindViewById(R.id.sectors_pavement));
        confirmedAlarmContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.confirmed_alarm_container));
        cellTitleContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.cell_title_container));
        cellTypeIcon = ((ImageView) hasViews.internalFindViewById(R.id.cell_type_icon));
        emailSwitch = ((Switch) hasViews.internalFindViewById(R.id.email_switch));
        manualCreateCheck = ((CheckBox) hasViews.internalFindViewById(R.id.manual_create_check));
        {
            View view = hasViews.internalFindViewById(R.id.auto_create_info);
            // The click listener is attached only when the layout contains the button, and it
            // forwards to autoCreateInfo.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        OverviewFragment_.this.autoCreateInfo();
                    }

                }
                );
            }
        }
    }

}
