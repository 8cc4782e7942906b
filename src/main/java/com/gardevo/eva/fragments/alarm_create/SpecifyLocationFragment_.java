/*
 * Adds view binding and an options menu to SpecifyLocationFragment, looking its views up by id and
 * filling the inherited fields. In onCreate it makes its own OnViewChangedNotifier current, so
 * that init_ registers this fragment on it, then restores the previous one. onCreateView keeps the
 * root view in contentView_, and onViewCreated fires the notifier. The notifier calls back
 * onViewChanged, which looks up each view through internalFindViewById and wires the search-cancel
 * button. onDestroyView clears contentView_ and every bound field so that the next view can bind
 * them again.
 */
package com.gardevo.eva.fragments.alarm_create;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.panel.Panel;

public final class SpecifyLocationFragment_
        extends SpecifyLocationFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Root view of the fragment, set in onCreateView and cleared in onDestroyView; view lookups
     * only work while it is set.
     */
    public View contentView_;

    /**
     * Notifier owned by this instance; listeners registered on it are called once the view exists.
     */
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this notifier current during init_ is what makes the registration inside init_
        // land on it; the previous notifier is restored afterwards so later registrations are
        // unaffected.
        final OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public View internalFindViewById(int id) {
        // Gives null before onCreateView and after onDestroyView instead of failing.
        return (contentView_ == null ? null : contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may supply its own view; the location layout is inflated only when it
        // returns null, and attachToRoot is false because the fragment manager attaches the view
        // itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_alarm_create_location, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so every view reference is dropped here;
        // onViewChanged fills them again when a new view is created.
        contentView_ = null;
        this.topPanel = null;
        this.panelHandleButton = null;
        this.locationChoosenSectorsInPanel = null;
        this.imLostLayout = null;
        this.imLostCheckbox = null;
        this.imLostTitle = null;
        this.imLostSubTitle = null;
        this.imLostAction = null;
        this.listGlassScreen = null;
        this.alarmCreateLocationRoot = null;
        this.bottomSeparator = null;
        this.list = null;
        this.searchListResult = null;
        this.searchLayout = null;
        this.searchText = null;
        this.noResultView = null;
        this.searchBarButton = null;
        this.searchBarCancel = null;
        this.listSelectedEmpty = null;
        this.loadingContainer = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Without this call the fragment gets no onCreateOptionsMenu or onOptionsItemSelected
        // callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fields are bound only after super.onViewCreated returns, so the superclass's
        // onViewCreated still sees them unset.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id yields null for that field, while a view of a different class throws
        // ClassCastException at the cast.
        this.topPanel = (Panel) hasViews.internalFindViewById(R.id.topPanel);
        this.panelHandleButton = (ImageButton) hasViews.internalFindViewById(R.id.panelHandle_Button);
        this.locationChoosenSectorsInPanel = (ViewGroup) hasViews.internalFindViewById(R.id.location_choosen_sectors_in_panel);
        this.imLostLayout = (View) hasViews.internalFindViewById(R.id.location_im_lost_layout);
        this.imLostCheckbox = (CheckBox) hasViews.internalFindViewById(R.id.location_im_lost_checkbox);
        this.imLostTitle = (View) hasViews.internalFindViewById(R.id.location_im_lost_title);
        this.imLostSubTitle = (TextView) hasViews.internalFindViewById(R.id.location_im_lost_subtitle);
        this.imLostAction = (View) hasViews.internalFindViewById(R.id.location_im_lost_action);
        this.listGlassScreen = (View) hasViews.internalFindViewById(R.id.location_glass_screen);
        this.alarmCreateLocationRoot = (View) hasViews.internalFindViewById(R.id.alarm_create_location_root);
        this.bottomSeparator = (View) hasViews.internalFindViewById(R.id.bottom_separator);
        this.list = (RecyclerView) hasViews.internalFindViewById(R.id.list);
        this.searchListResult = (ListView) hasViews.internalFindViewById(R.id.search_list_result);
        this.searchLayout = (View) hasViews.internalFindViewById(R.id.search_layout);
        this.searchText = (EditText) hasViews.internalFindViewById(R.id.search_text);
        this.noResultView = (TextView) hasViews.internalFindViewById(R.id.list_no_result);
        this.searchBarButton = (ImageButton) hasViews.internalFindViewById(R.id.search_bar_button);
        this.searchBarCancel = (Button) hasViews.internalFindViewById(R.id.search_bar_cancel);
        this.listSelectedEmpty = (TextView) hasViews.internalFindViewById(R.id.list_selected_empty);
        this.loadingContainer = (RelativeLayout) hasViews.internalFindViewById(R.id.loading_container);

        View searchBarCancel = this.searchBarCancel;
        // The click listener is attached only when the layout actually contains the cancel button.
        if (searchBarCancel != null) {
            searchBarCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Qualified with the outer instance so that it calls the inherited
                    // searchBarCancel() method, not the field of the same name.
                    SpecifyLocationFragment_.this.searchBarCancel();
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The menu is inflated and searchMenuItem stored before the superclass call, so the
        // superclass already sees the item.
        menuInflater.inflate(R.menu.menu_create_alarm_sectors_search, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The search action is consumed here (true); any other item is left to the superclass.
        if (menuItem.getItemId() == R.id.action_search) {
            onActionBarSearchClicked();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
