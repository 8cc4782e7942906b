/*
 * AndroidAnnotations-generated subclass that gives MediaRecorderActivity its views and its
 * filePath. onCreate reads the filePath extra before the parent requests the permission. Setting
 * the layout then triggers onViewChanged, which binds the timer text and the three buttons used by
 * InitUI and the update methods.
 */
package com.gardevo.eva.ui.filepicker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MediaRecorderActivity_ extends MediaRecorderActivity
    implements HasViews, OnViewChangedListener
{

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map beans_ = new HashMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This class's own notifier is made current while init_ registers the activity, and the
        // previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout last fires notifyViewChanged through the override below, binding the
        // views once the layout exists.
        setContentView(R.layout.activity_mediarecorder);
    }

    @Override
    public android.view.View internalFindViewById(int id) {
        return this.findViewById(id) ;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each view is looked up by id and cast to its expected type; an id missing from the
        // layout leaves that field null.
        timer = ((TextView) hasViews.internalFindViewById(R.id.tv_timer) );
        recordButton = ((ImageButton) hasViews.internalFindViewById(R.id.bt_record) );
        deleteButton = ((ImageButton) hasViews.internalFindViewById(R.id.bt_delete) );
        finishButton = ((ImageButton) hasViews.internalFindViewById(R.id.bt_finish) );
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("filePath")) {
                // The key must be exactly "filePath"; without it, the field keeps its previous
                // value.
                filePath = extras_.getString("filePath");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A replacement intent re-reads the extra, so filePath follows the latest intent.
        injectExtras_();
    }

}
