/*
 * A concrete terms activity. It copies the "namespace" extra from its intent into the inherited
 * field, swaps in its own view-change notifier while the parent's onCreate runs, and then sets the
 * terms layout. The nested IntentBuilder_ lets callers attach the namespace extra and launch this
 * activity from a context or a fragment. setIntent injects the extra again, so namespace always
 * follows the current intent.
 */
package com.gardevo.eva.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TermsActivity_ extends TermsActivity
        implements HasViews {

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public final Map beans_ = new HashMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so that namespace is already set if the parent setup calls
        // getExtras.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the overridden setContentView below, which notifies view-change listeners
        // once the layout is in place.
        setContentView(R.layout.activity_terms);
    }

    @Override
    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras at all, namespace keeps its current value, which is null on first
        // creation.
        if (extras_!= null) {
            // Without the key, the field is left as it is rather than reset to null.
            if (extras_.containsKey("namespace")) {
                namespace = extras_.getString("namespace");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras so a new intent, for example one delivered to an already running
        // instance, updates namespace.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder {

        public Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TermsActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment takes precedence, then an Activity context with the stored options. A
            // plain Context can't receive results, so it starts the activity without a request
            // code.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_ namespace(String namespace) {
            // Stores the value under the same "namespace" key that injectExtras_ reads back.
            return (IntentBuilder_) super.extra("namespace", namespace);
        }

    }

}
