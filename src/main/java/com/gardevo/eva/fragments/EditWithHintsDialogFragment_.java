/*
 * Concrete subclass of EditWithHintsDialogFragment that supplies the layout, binds the view fields
 * by ID, wires the close and done buttons, and then calls afterViews so the parent can fill the
 * UI. Binding runs through OnViewChangedNotifier: onCreate registers this fragment with its own
 * notifier, onViewCreated fires it, and onViewChanged does every lookup through
 * internalFindViewById against contentView_. onDestroyView drops the view references again.
 * Instances are made with builder(), whose build attaches the collected arguments.
 */
package com.gardevo.eva.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditWithHintsDialogFragment_ extends EditWithHintsDialogFragment
    implements HasViews, OnViewChangedListener
{

    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped only around init_, so registerOnViewChangedListener
        // attaches this fragment to onViewChangedNotifier_; the previous notifier is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        // contentView_ is null before onCreateView and after onDestroyView, so lookups outside
        // that span return null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The layout is inflated only when the superclass returns no view, and it is not
            // attached to the container, which the fragment does itself.
            contentView_ = inflater.inflate(R.layout.fragment_edit_status_dialog, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these fields drops references to views from the destroyed hierarchy.
        contentView_ = null;
        buttonBarClose = null;
        done = null;
        editor = null;
        list = null;
        title = null;
        enteredChars = null;
        deactivateDone = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EditWithHintsDialogFragment_ .FragmentBuilder_ builder() {
        return new EditWithHintsDialogFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup casts to the field's type; an ID missing from the layout leaves the field
        // null.
        buttonBarClose = ((ImageButton) hasViews.internalFindViewById(R.id.button_bar_close));
        done = ((ImageButton) hasViews.internalFindViewById(R.id.done));
        editor = ((EditText) hasViews.internalFindViewById(R.id.editor));
        list = ((ListView) hasViews.internalFindViewById(R.id.list));
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        enteredChars = ((TextView) hasViews.internalFindViewById(R.id.entered_chars));
        deactivateDone = ((View) hasViews.internalFindViewById(R.id.deactivate_done));
        View view_buttonBarClose = ((View) hasViews.internalFindViewById(R.id.button_bar_close));
        // Each click listener is set only when its view exists and forwards to the parent's
        // buttonBarClose or done method.
        if (view_buttonBarClose!= null) {
            view_buttonBarClose.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EditWithHintsDialogFragment_ .this.buttonBarClose(view);
                }

            }
            );
        }
        View view_done = ((View) hasViews.internalFindViewById(R.id.done));
        if (view_done!= null) {
            view_done.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EditWithHintsDialogFragment_ .this.done(view);
                }

            }
            );
        }
        // afterViews comes last because tryApplyDataToUI dereferences every field assigned above.
        afterViews();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<EditWithHintsDialogFragment_ .FragmentBuilder_ , EditWithHintsDialogFragment> {


        @Override
        public EditWithHintsDialogFragment build() {
            // build creates this subclass rather than the base class, so the view binding above
            // happens, while the declared return type stays the base class.
            EditWithHintsDialogFragment_ fragment_ = new EditWithHintsDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
