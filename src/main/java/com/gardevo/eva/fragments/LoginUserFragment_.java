/*
 * Binds the user login screen's inputs, clear buttons, checkboxes and texts to fields inherited
 * from LoginUserFragment and connects the login and forgot-password handlers. onCreate swaps in
 * this fragment's notifier just long enough for init_ to register the fragment. onCreateView
 * stores the root view in contentView_ so internalFindViewById can search it. onViewCreated fires
 * the notifier, and onViewChanged binds everything, while onDestroyView releases every reference.
 */
package com.gardevo.eva.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginUserFragment_
        extends LoginUserFragment
        implements HasViews, OnViewChangedListener {

    public View contentView_;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public final Map beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier that was current comes back from replaceNotifier and is reinstated after
        // super.onCreate, so registrations elsewhere are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public android.view.View internalFindViewById(int id) {
        // Returns null while there is no root view, which leaves every bound field null and skips
        // the listener wiring.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                          android.view.ViewGroup container,
                                          android.os.Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        contentView_ = view;
        // The fragment_login_user layout is inflated only when the superclass returns no view, and
        // left unattached for the fragment machinery to add.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_login_user, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Runs after the superclass teardown, so that teardown can still use the views. This line
        // and the ones after it release the old view tree while the fragment itself may be kept.
        super.onDestroyView();
        contentView_ = null;
        loginLoginInput = null;
        loginPasswordInput = null;
        loginNamespaceInput = null;
        rootView = null;
        infoContainer = null;
        clearNamespace = null;
        clearEmail = null;
        clearPassword = null;
        appVersion = null;
        buildFlavor = null;
        forgotPassword = null;
        termsMsg = null;
        savePassword = null;
        showPassword = null;
        termsAgree = null;
        loginLogoImage = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // contentView_ is set by now, so the lookups in onViewChanged resolve against the new view
        // tree.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Casts follow the layout's view types, so a changed widget type in the layout throws
        // ClassCastException here. A missing id leaves its field null.
        loginLoginInput = ((EditText) hasViews.internalFindViewById(R.id.login_login_input));
        loginPasswordInput = ((EditText) hasViews.internalFindViewById(R.id.login_password_input));
        loginNamespaceInput = ((EditText) hasViews.internalFindViewById(R.id.login_namespace_input));
        rootView = ((ViewGroup) hasViews.internalFindViewById(R.id.root_view));
        infoContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.info_container));
        clearNamespace = ((ImageButton) hasViews.internalFindViewById(R.id.clear_namespace));
        clearEmail = ((ImageButton) hasViews.internalFindViewById(R.id.clear_email));
        clearPassword = ((ImageButton) hasViews.internalFindViewById(R.id.clear_password));
        appVersion = ((TextView) hasViews.internalFindViewById(R.id.app_version));
        buildFlavor = ((TextView) hasViews.internalFindViewById(R.id.build_flavor));
        forgotPassword = ((TextView) hasViews.internalFindViewById(R.id.forgot_password));
        termsMsg = ((TextView) hasViews.internalFindViewById(R.id.terms_msg));
        savePassword = ((CheckBox) hasViews.internalFindViewById(R.id.save_password));
        showPassword = ((CheckBox) hasViews.internalFindViewById(R.id.show_password));
        termsAgree = ((CheckBox) hasViews.internalFindViewById(R.id.terms_agree));
        loginLogoImage = ((ImageView) hasViews.internalFindViewById(R.id.login_logo_image));
        {
            // The login button has no field. It is found once and wired only if present, and its
            // handler receives the clicked view.
            View view_loginLoginButton = hasViews.internalFindViewById(R.id.login_login_button);
            if (view_loginLoginButton != null) {
                view_loginLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loginLoginButton(view);
                    }
                });
            }
        }
        // Uses the forgotPassword field bound above. Its handler takes no argument, unlike
        // loginLoginButton.
        if (forgotPassword!= null) {
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    forgotPassword();
                }
            });
        }
    }

}
