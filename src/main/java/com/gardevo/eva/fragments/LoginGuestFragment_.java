/*
 * Binds the guest registration screen's views to fields inherited from LoginGuestFragment and
 * connects its two click handlers. onCreate makes this fragment's own OnViewChangedNotifier the
 * current one while init_ registers the fragment as a listener, then restores the previous
 * notifier. onCreateView stores the root view in contentView_, which internalFindViewById
 * searches. onViewCreated fires the notifier, so onViewChanged looks up every view and attaches
 * listeners, and onDestroyView clears all the references again.
 */
package com.gardevo.eva.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginGuestFragment_
        extends LoginGuestFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Root for all view lookups; null before onCreateView and again after onDestroyView.
     */
    public View contentView_;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public final Map beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier hands back the notifier that was current, so restoring it after
        // super.onCreate keeps registrations made elsewhere from landing on this fragment's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ must run while this fragment's notifier is current, because
        // registerOnViewChangedListener adds the listener to whichever notifier is current.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public android.view.View internalFindViewById(int id) {
        // With no root view, every lookup yields null, and the null checks in onViewChanged then
        // skip the listener wiring.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                          android.view.ViewGroup container,
                                          android.os.Bundle savedInstanceState) {
        // A view supplied by the superclass takes precedence. The layout is inflated only when the
        // superclass returns null, with attachToRoot false because the fragment machinery adds the
        // view to container itself.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        contentView_ = view;
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_login_guest, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The fields are cleared after the superclass teardown, so that teardown can still reach
        // the views. Dropping the references lets the old view tree be freed while the fragment
        // instance lives on.
        super.onDestroyView();
        contentView_ = null;
        loginCodeInput = null;
        clearCode = null;
        loginEmailInput = null;
        clearEmail = null;
        loginFirstnameInput = null;
        clearFirstname = null;
        loginLastnameInput = null;
        clearLastname = null;
        loginPhoneInput = null;
        clearPhone = null;
        appVersion = null;
        buildFlavor = null;
        termsMsg = null;
        registerLayout = null;
        registerDoneLayout = null;
        registerTryAgain = null;
        backToRegistration = null;
        registerTitle = null;
        registerSubTitle = null;
        registerDoneStatusIcon = null;
        termsAgree = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // At this point contentView_ already holds the root view, so the lookups triggered through
        // onViewChanged can find their ids.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the view type used in the layout, and a mismatch throws
        // ClassCastException. An id absent from the layout leaves its field null.
        loginCodeInput = ((EditText) hasViews.internalFindViewById(R.id.login_code_input));
        clearCode = ((View) hasViews.internalFindViewById(R.id.clear_code));
        loginEmailInput = ((EditText) hasViews.internalFindViewById(R.id.login_email_input));
        clearEmail = ((View) hasViews.internalFindViewById(R.id.clear_email));
        loginFirstnameInput = ((EditText) hasViews.internalFindViewById(R.id.login_firstname_input));
        clearFirstname = ((View) hasViews.internalFindViewById(R.id.clear_firstname));
        loginLastnameInput = ((EditText) hasViews.internalFindViewById(R.id.login_lastname_input));
        clearLastname = ((View) hasViews.internalFindViewById(R.id.clear_lastname));
        loginPhoneInput = ((EditText) hasViews.internalFindViewById(R.id.login_phone_input));
        clearPhone = ((View) hasViews.internalFindViewById(R.id.clear_phone));
        appVersion = ((TextView) hasViews.internalFindViewById(R.id.app_version));
        buildFlavor = ((TextView) hasViews.internalFindViewById(R.id.build_flavor));
        termsMsg = ((TextView) hasViews.internalFindViewById(R.id.terms_msg));
        registerLayout = ((ViewGroup) hasViews.internalFindViewById(R.id.register_layout));
        registerDoneLayout = ((ViewGroup) hasViews.internalFindViewById(R.id.register_done_layout));
        registerTryAgain = ((Button) hasViews.internalFindViewById(R.id.register_try_again));
        backToRegistration = ((Button) hasViews.internalFindViewById(R.id.back_to_registration));
        registerTitle = ((TextView) hasViews.internalFindViewById(R.id.register_title));
        registerSubTitle = ((TextView) hasViews.internalFindViewById(R.id.register_sub_title));
        registerDoneStatusIcon = ((ImageView) hasViews.internalFindViewById(R.id.register_done_status_icon));
        termsAgree = ((CheckBox) hasViews.internalFindViewById(R.id.terms_agree));
        {
            // The guest button is not kept in a field. It is looked up once, and its click handler
            // is attached only if the layout contains it.
            View view_loginLoginGuestButton = hasViews.internalFindViewById(R.id.login_login_guest_button);
            if (view_loginLoginGuestButton != null) {
                view_loginLoginGuestButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loginLoginGuestButton(view);
                    }
                });
            }
        }
        // The field assigned just above is reused here, so a layout without this button leaves it
        // unwired.
        if (backToRegistration!= null) {
            backToRegistration.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    backToRegistration(v);
                }
            });
        }
    }

}
