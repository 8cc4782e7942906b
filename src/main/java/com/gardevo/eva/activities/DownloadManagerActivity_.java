/*
 * Concrete DownloadManagerActivity that binds the base class's fields to its layout and wires the
 * buttons. During creation it registers itself for view-changed callbacks, reads the "push" extra
 * and requests a window with no title. It then runs the base onCreate and sets the layout. Setting
 * the layout triggers onViewChanged, which fills the views, attaches the close, continue/pause and
 * stop handlers, and ends with initViews so a paused download is shown. IntentBuilder_ starts this
 * class and routes the launch through a fragment, an Activity or a plain Context.
 */
package com.gardevo.eva.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbPushNotification;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DownloadManagerActivity_
    extends DownloadManagerActivity
    implements HasViews, OnViewChangedListener
{

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is current only while init_ and the base onCreate run, so the
        // listener registered in init_ attaches here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the base onCreate has loaded the progress controller, so the initViews call
        // that follows binding sees it.
        setContentView(R.layout.activity_download_manager);
    }

    @Override
    public View internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The extras are read before the base onCreate, so the push field is filled by the time
        // the base class runs.
        injectExtras_();
        // Window features must be requested before any content is set, which is why this runs in
        // init_, ahead of setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant fires the notifier. Setting the content again rebinds the
        // fields and runs initViews again.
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

    public static DownloadManagerActivity_.IntentBuilder_ intent(Context context) {
        // Builds a launch request for this subclass, for example intent(context).start().
        return new DownloadManagerActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Lookups return null for ids missing from the layout. The casts fail only if a view with
        // that id has another type.
        close = (ImageView) hasViews.internalFindViewById(R.id.close);
        done = (TextView) hasViews.internalFindViewById(R.id.done);
        continuePause = (TextView) hasViews.internalFindViewById(R.id.continue_pause);
        stop = (TextView) hasViews.internalFindViewById(R.id.stop);
        title = (TextView) hasViews.internalFindViewById(R.id.title);
        progressState = (TextView) hasViews.internalFindViewById(R.id.progress_state);
        buttonArea = (android.view.ViewGroup) hasViews.internalFindViewById(R.id.button_area);
        progress = (android.widget.ProgressBar) hasViews.internalFindViewById(R.id.progress);
        // Both the done view and the close icon call close. Each listener is attached only when
        // its view exists.
        if (done!= null) {
            done.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    DownloadManagerActivity_.this.close();
                }

            }
            );
        }
        if (close!= null) {
            close.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    DownloadManagerActivity_.this.close();
                }

            }
            );
        }
        if (continuePause!= null) {
            continuePause.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    DownloadManagerActivity_.this.continuePause();
                }

            }
            );
        }
        if (stop!= null) {
            stop.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    DownloadManagerActivity_.this.stop();
                }

            }
            );
        }
        // Runs after every field and listener is set. It marks the views as bound and restores a
        // paused state.
        initViews();
    }

    private void injectExtras_() {
        // Missing extras or a missing "push" key leave push unchanged and do not clear it.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("push")) {
                this.push = ((DbPushNotification) extras_.getSerializable("push"));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reading the extras here keeps push in step with any Intent that is later set on the
        // activity.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<DownloadManagerActivity_ .IntentBuilder_>
    {

        public Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DownloadManagerActivity_.class);
        }

        /**
         * A fragment, when set, takes precedence so the result goes back to it. Otherwise an
         * Activity context starts for a result with lastOptions.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A plain Context cannot receive results, so it starts the activity without
                    // the request code or options.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
