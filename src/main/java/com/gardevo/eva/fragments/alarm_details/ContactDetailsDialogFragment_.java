/*
 * Builds and binds the concrete contact-details dialog. It swaps in its own view-change notifier
 * during onCreate, inflates fragment_contact_details_dialog when the superclass returns no view,
 * and fires the notifier from onViewCreated. onViewChanged then assigns the nineteen widget
 * fields, wires the close button and finally calls initViews, which is what lets the superclass
 * show any stored data. builder() returns a FragmentBuilder_ whose build() creates this subclass,
 * so this binding path runs. onDestroyView clears the content view and every widget field, and the
 * next view creation rebinds them.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContactDetailsDialogFragment_ extends ContactDetailsDialogFragment implements HasViews, OnViewChangedListener {

    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Temporarily makes onViewChangedNotifier_ the current static notifier so init_ registers
        // on it, then restores the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override public View internalFindViewById(int id) {
        // Yields null when no view exists yet or after onDestroyView, and the fields assigned from
        // it are null too.
        return contentView_ == null ? null : contentView_.findViewById(id);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, viewGroup, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false; the DialogFragment places the returned view into its dialog.
            contentView_ = inflater.inflate(R.layout.fragment_contact_details_dialog, viewGroup, false);
        }
        return contentView_;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Lets the destroyed hierarchy be garbage collected; afterViews is left as it is while
        // these are cleared.
        contentView_ = null;
        profileName = null;
        appVersion = null;
        title = null;
        profileDepartment = null;
        profileRole = null;
        profileEmail = null;
        profileCompany = null;
        emailHint = null;
        companyName = null;
        locationName = null;
        profileInformation = null;
        profilePhone = null;
        profileMobile = null;
        profileUserAvatar = null;
        buttonBarClose = null;
        profilePhoneContainer = null;
        profileMobileContainer = null;
        profileEmailContainer = null;
        profileInformationContainer = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged with this fragment as the view source, after the superclass's own
        // onViewCreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ContactDetailsDialogFragment_.FragmentBuilder_ builder() {
        // Callers should create the dialog here rather than instantiating the base class, which
        // never binds its widgets.
        return new ContactDetailsDialogFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each id is resolved under contentView_; a missing id leaves its field null, which
        // initViews and trySetDataToUI would dereference.
        profileName = (TextView) hasViews.internalFindViewById(R.id.profile_name);
        appVersion = (TextView) hasViews.internalFindViewById(R.id.app_version);
        title = (TextView) hasViews.internalFindViewById(R.id.title);
        profileDepartment = (TextView) hasViews.internalFindViewById(R.id.profile_department);
        profileRole = (TextView) hasViews.internalFindViewById(R.id.profile_role);
        profileEmail = (TextView) hasViews.internalFindViewById(R.id.profile_email);
        profileCompany = (TextView) hasViews.internalFindViewById(R.id.profile_company);
        emailHint = (TextView) hasViews.internalFindViewById(R.id.email_hint);
        companyName = (TextView) hasViews.internalFindViewById(R.id.company_name);
        locationName = (TextView) hasViews.internalFindViewById(R.id.location_name);
        profileInformation = (AutoLinkTextView) hasViews.internalFindViewById(R.id.profile_information);
        profilePhone = (AutoLinkTextView) hasViews.internalFindViewById(R.id.profile_phone);
        profileMobile = (AutoLinkTextView) hasViews.internalFindViewById(R.id.profile_mobile);
        profileUserAvatar = (ImageView) hasViews.internalFindViewById(R.id.profile_user_avatar);
        buttonBarClose = (ImageButton) hasViews.internalFindViewById(R.id.button_bar_close);
        profilePhoneContainer = (View) hasViews.internalFindViewById(R.id.profile_phone_container);
        profileMobileContainer = (View) hasViews.internalFindViewById(R.id.profile_mobile_container);
        profileEmailContainer = (View) hasViews.internalFindViewById(R.id.profile_email_container);
        profileInformationContainer = (View) hasViews.internalFindViewById(R.id.profile_information_container);
        {
            View view = buttonBarClose;
            // The click listener is attached only when the layout contains the close button.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        // Routes the click to the superclass handler, which dismisses the dialog
                        // if it is still added.
                        ContactDetailsDialogFragment_.this.buttonBarClose(view);
                    }
                });
            }
        }
        // Must come last: initViews dereferences title and buttonBarClose and may fill data, so
        // every field has to be assigned first.
        initViews();
    }

    /**
     * Collects arguments in the inherited args bundle and returns the dialog typed as the base
     * class.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<ContactDetailsDialogFragment_.FragmentBuilder_, ContactDetailsDialogFragment> {


        @SuppressWarnings("unchecked")
        @Override
        public ContactDetailsDialogFragment build() {
            ContactDetailsDialogFragment_ fragment_ = new ContactDetailsDialogFragment_();
            // Arguments are attached at construction, before the fragment is added, when
            // setArguments is allowed.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
