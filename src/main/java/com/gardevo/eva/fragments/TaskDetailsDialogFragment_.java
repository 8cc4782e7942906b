/*
 * Binds the task details layout to the parent's view fields and click handlers once the fragment's
 * view exists. onCreate registers the instance with its own OnViewChangedNotifier, and
 * onCreateView keeps or inflates the content view. onViewCreated then fires the notifier, which
 * calls onViewChanged to look up each field through internalFindViewById, attach the four click
 * listeners and finally run afterViews. onDestroyView clears the same fields again, and
 * FragmentBuilder_ creates instances that carry an argument bundle.
 */
package com.gardevo.eva.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass in the AndroidAnnotations style: inflates fragment_task_details, binds the view fields,
 * wires the four click handlers and then calls afterViews.
 */
public final class TaskDetailsDialogFragment_
    extends TaskDetailsDialogFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root of the view hierarchy, set in onCreateView and cleared in onDestroyView; it is the only
     * source for internalFindViewById.
     */
    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped to this fragment's own notifier while init_
        // registers the listener, so the registration lands on onViewChangedNotifier_. The
        // previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView every lookup yields null, which leaves the
        // bound fields null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // A view returned by the parent wins. fragment_task_details is inflated only when the
        // parent returns null, and it is not attached to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_task_details, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The fields are cleared after the parent's onDestroyView, so the parent can still use
        // them there. Afterwards the fragment keeps no reference to the destroyed views.
        super.onDestroyView();
        contentView_ = null;
        name = null;
        description = null;
        sortKey = null;
        scanId = null;
        taskList = null;
        title = null;
        emptyView = null;
        scanType = null;
        scanRequired = null;
        buttonBarClose = null;
        startScan = null;
        buttonBarSearch = null;
        detailsContainer = null;
        taskListContainer = null;
        scanIdContainer = null;
        scanTypeContainer = null;
        taskListAdd = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Leads to onViewChanged on this fragment, because init_ registered it with this notifier.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Starting point for creating the fragment with arguments; call build on the result.
     */
    public static TaskDetailsDialogFragment_.FragmentBuilder_ builder() {
        return new TaskDetailsDialogFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the layout's view type for that id. An id absent from the layout
        // leaves its field null.
        name = ((EditText) hasViews.internalFindViewById(R.id.name));
        description = ((EditText) hasViews.internalFindViewById(R.id.description));
        sortKey = ((EditText) hasViews.internalFindViewById(R.id.sort_key));
        scanId = ((EditText) hasViews.internalFindViewById(R.id.scan_id));
        taskList = ((RecyclerView) hasViews.internalFindViewById(R.id.task_list));
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        emptyView = ((TextView) hasViews.internalFindViewById(R.id.empty_view));
        scanType = ((Spinner) hasViews.internalFindViewById(R.id.scan_type));
        scanRequired = ((CheckBox) hasViews.internalFindViewById(R.id.scan_required));
        buttonBarClose = ((ImageButton) hasViews.internalFindViewById(R.id.button_bar_close));
        startScan = ((ImageButton) hasViews.internalFindViewById(R.id.start_scan));
        buttonBarSearch = ((ImageButton) hasViews.internalFindViewById(R.id.button_bar_search));
        detailsContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.details_container));
        taskListContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.task_list_container));
        scanIdContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.scan_id_container));
        scanTypeContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.scan_type_container));
        taskListAdd = ((Button) hasViews.internalFindViewById(R.id.task_list_add));
        // Each listener is attached only when its button was found, and it forwards the clicked
        // view to the parent method of the same name.
        if (buttonBarClose != null) {
            buttonBarClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    TaskDetailsDialogFragment_.this.buttonBarClose(view);
                }

            }
            );
        }
        if (buttonBarSearch != null) {
            buttonBarSearch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    TaskDetailsDialogFragment_.this.buttonBarSearch(view);
                }

            }
            );
        }
        if (taskListAdd != null) {
            taskListAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    TaskDetailsDialogFragment_.this.taskListAdd(view);
                }

            }
            );
        }
        if (startScan != null) {
            startScan.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    TaskDetailsDialogFragment_.this.startScan(view);
                }

            }
            );
        }
        // Runs last, so the parent's afterViews sees every field and listener in place.
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<TaskDetailsDialogFragment_.FragmentBuilder_, TaskDetailsDialogFragment>
    {


        @Override
        public TaskDetailsDialogFragment build() {
            // The instance created is this subclass, so the binding above takes place; args is the
            // bundle collected by the builder.
            TaskDetailsDialogFragment_ fragment_ = new TaskDetailsDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
