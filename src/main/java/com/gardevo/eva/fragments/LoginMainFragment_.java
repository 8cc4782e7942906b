/*
 * Binds the two text views that LoginMainFragment reads and connects its sign-in and register
 * buttons. onCreate makes this fragment's notifier current only while init_ registers the
 * fragment. onCreateView keeps the root view in contentView_ for internalFindViewById.
 * onViewCreated triggers onViewChanged, which fills appVersion and buildFlavor before
 * onActivityCreated runs, since initLoginViews dereferences them there.
 */
package com.gardevo.eva.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginMainFragment_
        extends LoginMainFragment
        implements HasViews, OnViewChangedListener {

    public View contentView_;

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public final Map beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so only this fragment's
        // registration goes to onViewChangedNotifier_.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public android.view.View internalFindViewById(int id) {
        // Lookups return null when there is no root view, before creation or after destruction.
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
        // The fragment_login_main layout is inflated only when the superclass supplies no view. It
        // is not attached here because the fragment machinery adds it to container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_login_main, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clears the view references so the destroyed view tree is not held by the fragment.
        super.onDestroyView();
        contentView_ = null;
        appVersion = null;
        buildFlavor = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In the fragment lifecycle, onViewCreated runs before onActivityCreated, so the fields
        // bound through this call are set before initLoginViews uses them.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        appVersion = ((TextView) hasViews.internalFindViewById(R.id.app_version));
        buildFlavor = ((TextView) hasViews.internalFindViewById(R.id.build_flavor));
        {
            View view_btnSignIn = hasViews.internalFindViewById(R.id.btn_sign_in);
            View view_btnRegister = hasViews.internalFindViewById(R.id.btn_register);
            // Each button is wired only if its id exists in the layout. The handlers ignore the
            // clicked view and act on the host activity.
            if (view_btnSignIn != null) {
                view_btnSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        btnSignIn(view);
                    }
                });
            }
            if (view_btnRegister != null) {
                view_btnRegister.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        btnRegister(view);
                    }
                });
            }
        }
    }

}
