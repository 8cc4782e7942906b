/*
 * Subclass of ProfileEditDialogFragment that inflates the profile edit layout, binds its title,
 * text fields, spinners, buttons and containers, and then starts the superclass setup through
 * afterViews. During onCreate it makes its own OnViewChangedNotifier current so that init_
 * registers this fragment, then restores the previous one; onViewCreated later fires that
 * notifier, which runs onViewChanged. Each lookup goes through internalFindViewById against
 * contentView_. Clicks on the close and apply image buttons go to closeBtn and applyBtn, which
 * show the abort confirmation or start the save. onDestroyView nulls every bound view field, and
 * the nested builder creates this subclass with the builder's arguments.
 */
package com.gardevo.eva.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfileEditDialogFragment_
    extends ProfileEditDialogFragment
    implements HasViews, OnViewChangedListener
{

    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap has to wrap init_, because registration attaches to whichever notifier is
        // current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        // Without a content view every lookup yields null, so fields bound then stay null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Fall back to the fragment's own layout when the superclass supplies no view
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_profile_edit_dialog, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets the destroyed view hierarchy be released while the fragment instance
        // persists.
        contentView_ = null;
        title = null;
        firstnameEdit = null;
        lastnameEdit = null;
        positionEdit = null;
        departmentEdit = null;
        phoneEdit = null;
        cellEdit = null;
        informationEdit = null;
        smsTypeEdit = null;
        callTypeEdit = null;
        closeBtn = null;
        applyBtn = null;
        titleSpinner = null;
        callTypeContainer = null;
        smsTypeContainer = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding therefore waits until onCreateView has set contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Creating the fragment through the builder makes it this subclass, so its views are bound.
     */
    public static ProfileEditDialogFragment_ .FragmentBuilder_ builder() {
        return new ProfileEditDialogFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the layout declares that id with a matching widget type; an id that is
        // not in the layout yields null.
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        firstnameEdit = ((EditText) hasViews.internalFindViewById(R.id.firstname_edit));
        lastnameEdit = ((EditText) hasViews.internalFindViewById(R.id.lastname_edit));
        positionEdit = ((EditText) hasViews.internalFindViewById(R.id.position_edit));
        departmentEdit = ((EditText) hasViews.internalFindViewById(R.id.department_edit));
        phoneEdit = ((EditText) hasViews.internalFindViewById(R.id.phone_edit));
        cellEdit = ((EditText) hasViews.internalFindViewById(R.id.cell_edit));
        informationEdit = ((EditText) hasViews.internalFindViewById(R.id.information_edit));
        smsTypeEdit = ((Spinner) hasViews.internalFindViewById(R.id.smsType_edit));
        callTypeEdit = ((Spinner) hasViews.internalFindViewById(R.id.callType_edit));
        closeBtn = ((ImageButton) hasViews.internalFindViewById(R.id.button_bar_close));
        applyBtn = ((ImageButton) hasViews.internalFindViewById(R.id.button_bar_search));
        titleSpinner = ((Spinner) hasViews.internalFindViewById(R.id.title_spinner));
        callTypeContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.call_type_container));
        smsTypeContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.sms_type_container));
        // Listeners are attached only to the buttons the layout actually contains.
        if (closeBtn!= null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    ProfileEditDialogFragment_.this.closeBtn(view);
                }

            }
            );
        }
        if (applyBtn!= null) {
            applyBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    ProfileEditDialogFragment_.this.applyBtn(view);
                }

            }
            );
        }
        // Called after every field is assigned, because afterViews and tryToSetDataToUI
        // dereference these views.
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder< ProfileEditDialogFragment_ .FragmentBuilder_, ProfileEditDialogFragment>
    {


        @Override
        public ProfileEditDialogFragment build() {
            // The arguments collected by the builder are attached before the instance is returned.
            ProfileEditDialogFragment_ fragment_ = new ProfileEditDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
