/*
 * Subclass of CheckpointManagementFragment that inflates the checkpoint_management layout when the
 * parent supplies no view, binds the parent's public view fields by id and wires the create button
 * to createCheckpoint. It registers itself with a notifier during onCreate, and onViewCreated
 * fires that notifier, so onViewChanged fills the fields before the parent's onActivityCreated
 * reads them. onDestroyView clears the view references, and builder() returns a FragmentBuilder_
 * whose build() creates an instance carrying its arguments.
 */
package com.gardevo.eva.fragments.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CheckpointManagementFragment_
    extends CheckpointManagementFragment
    implements HasViews, OnViewChangedListener
{

    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the static register call in init_ attach this instance to its own
        // notifier; the previous notifier is restored afterwards so other instances are
        // unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        // Returns null once the view is destroyed, so any later lookups yield null.
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated with attachToRoot false, because the fragment manager adds the view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.checkpoint_management, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references lets the old view hierarchy be released while the fragment
        // itself lives on.
        contentView_ = null;
        emptyView = null;
        searchBarButton = null;
        searchBarCancel = null;
        searchText = null;
        checkpointsList = null;
        searchBar = null;
        createCheckpoint = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static CheckpointManagementFragment_.FragmentBuilder_ builder() {
        return new CheckpointManagementFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        emptyView = hasViews.internalFindViewById(R.id.empty_view);
        searchBarButton = hasViews.internalFindViewById(R.id.search_bar_button);
        searchBarCancel = hasViews.internalFindViewById(R.id.search_bar_cancel);
        searchText = hasViews.internalFindViewById(R.id.search_text);
        checkpointsList = hasViews.internalFindViewById(R.id.checkpoints_list);
        searchBar = hasViews.internalFindViewById(R.id.search_bar);
        createCheckpoint = hasViews.internalFindViewById(R.id.create_checkpoint);
        // Guarded because the lookup returns null when the layout has no view with this id.
        if (createCheckpoint!= null) {
            createCheckpoint.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    createCheckpoint(view);
                }

            }
            );
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder
    {


        @Override
        public CheckpointManagementFragment build() {
            CheckpointManagementFragment_ fragment_ = new CheckpointManagementFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
