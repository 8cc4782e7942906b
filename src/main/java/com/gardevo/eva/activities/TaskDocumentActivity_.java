/*
 * Concrete activity that links the layout to TaskDocumentActivity. It reads the "task" extra,
 * finds the views by id once the content view is set, wires the two action bar buttons and
 * provides an intent builder for starting it. In onCreate, extras are injected before the base
 * onCreate checks task, and the layout is set afterwards, which triggers the view binding.
 */
package com.gardevo.eva.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.tasks.DbTaskItem;
import com.radaee.reader.PDFLayoutView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskDocumentActivity_ extends TaskDocumentActivity
    implements HasViews, OnViewChangedListener
{


    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is made current while init_ and the base onCreate run, so
        // listener registration in init_ targets it. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Each setContentView override calls notifyViewChanged, which runs onViewChanged and fills
        // the view fields.
        setContentView(R.layout.activity_task_document);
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

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Ids missing from the layout leave the matching field null.
        pdfView = ((PDFLayoutView) hasViews.internalFindViewById(R.id.pdf_view));
        errorView = ((TextView) hasViews.internalFindViewById(R.id.error_view));
        documentList = ((ListView) hasViews.internalFindViewById(R.id.document_list));
        documentFileContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.document_file_container));
        mProgressView = ((ViewGroup) hasViews.internalFindViewById(R.id.m_progress_view));
        View view_ = hasViews.internalFindViewById(R.id.action_bar_menu_right);
        View view__ = hasViews.internalFindViewById(R.id.action_bar_menu_left);
        // The right button finishes the activity and the left one goes through backButton, so the
        // left button behaves like the back key.
        if (view_!= null) {
            view_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TaskDocumentActivity_.this.barClose(view);
                }
            });
        }
        if (view__ != null) {
            view__.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TaskDocumentActivity_.this.backButton(view);
                }
            });
        }
    }

    private void injectExtras_() {
        // Without extras or without a "task" key, task stays null and the base onCreate finishes
        // the activity.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("task")) {
                task = ((DbTaskItem) extras_.getSerializable("task"));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // The extras are read again so task follows the intent that replaced the current one.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<TaskDocumentActivity_.IntentBuilder_>
    {

        public Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TaskDocumentActivity_.class);
        }

        public TaskDocumentActivity_.IntentBuilder_ task(DbTaskItem task) {
            // The task goes into the intent under the same "task" key that injectExtras_ reads
            // back with getSerializable.
            return super.extra("task", task);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The start goes through the fragment if one is set, otherwise through the activity. A
            // plain context can only call startActivity, so no result comes back.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if ((context)instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity)(context)), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
