/*
 * Concrete screen that wires MyAttachmentActivity's views and extras through the
 * AndroidAnnotations API. onCreate installs its own view-change notifier, registers itself and
 * copies intent extras into the fields, runs the base onCreate, restores the previous notifier,
 * and only then sets the layout. Setting the layout triggers onViewChanged, which looks up the
 * views and attaches click handlers. Because extras are injected before the base onCreate runs,
 * its null checks on the ids see the injected values. IntentBuilder_ starts this screen from a
 * context or a fragment.
 */
package com.gardevo.eva.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;
import com.radaee.reader.PDFLayoutView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MyAttachmentActivity_ extends MyAttachmentActivity implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map beans_ = new HashMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap scopes the listener registration in init_ to this instance's notifier;
        // the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the base onCreate, whose data load reaches the views only
        // through a later main-thread callback.
        setContentView(R.layout.dialog_pdf_view);
    }

    @Override
    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every setContentView overload notifies listeners, so views are rebound whenever the
        // content changes.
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

    public static MyAttachmentActivity_.IntentBuilder_ intent(Context context) {
        return new MyAttachmentActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Binds view fields by id and routes clicks to close, mActionBarMenuLeft and
        // mActionBarMenuRight; a control missing from the layout gets no handler.
        errorView = ((TextView) hasViews.internalFindViewById(R.id.error_view));
        editBtn = ((TextView) hasViews.internalFindViewById(R.id.edit_btn));
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        pdfView = ((PDFLayoutView) hasViews.internalFindViewById(R.id.pdf_view));
        loadProgress = ((ProgressBar) hasViews.internalFindViewById(R.id.load_progress));
        webView = ((WebView) hasViews.internalFindViewById(R.id.web_view));
        close = ((ImageView) hasViews.internalFindViewById(R.id.close));
        View view_action_bar_menu_left = hasViews.internalFindViewById(R.id.action_bar_menu_left);
        View view_action_bar_menu_right = hasViews.internalFindViewById(R.id.action_bar_menu_right);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyAttachmentActivity_.this.close(view);
                }
            });
        }
        if (view_action_bar_menu_left != null) {
            view_action_bar_menu_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyAttachmentActivity_.this.mActionBarMenuLeft(view);
                }
            });
        }
        if (view_action_bar_menu_right != null) {
            view_action_bar_menu_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyAttachmentActivity_.this.mActionBarMenuRight(view);
                }
            });
        }
    }

    private void injectExtras_() {
        // Only keys present in the extras overwrite a field, so absent extras keep earlier values.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("alarmId")) {
                alarmId = extras_.getString("alarmId");
            }
            if (extras_.containsKey("attachmentId")) {
                attachmentId = extras_.getString("attachmentId");
            }
            if (extras_.containsKey("hasUpdatePermission")) {
                hasUpdatePermission = extras_.getBoolean("hasUpdatePermission");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A replaced intent re-reads its extras into the fields.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<MyAttachmentActivity_.IntentBuilder_> {

        public Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MyAttachmentActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // When a fragment is set, it starts the activity so the result returns to it.
            // Otherwise an Activity context starts it with the request code and options, and any
            // other context starts it plainly, with no result delivered.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }


    }

}
