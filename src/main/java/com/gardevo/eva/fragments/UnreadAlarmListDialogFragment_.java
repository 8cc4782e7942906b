/*
 * Binds the unread alarms dialog. Once the view exists, it looks up the title, the list and the
 * close button, makes close call the parent's close method and then runs afterViews. The content
 * view comes from the parent's onCreateView or, failing that, from
 * fragment_unread_alarm_list_dialog. It is cleared together with the three fields in
 * onDestroyView. Instances are made through builder(), which sets the argument bundle.
 */
package com.gardevo.eva.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Fragment that binds the title, the list and the close button once its view exists, then hands
 * over to afterViews.
 */
public final class UnreadAlarmListDialogFragment_
    extends UnreadAlarmListDialogFragment
    implements HasViews, OnViewChangedListener
{

    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in init_ goes to this fragment's notifier only while it is current. The
        // earlier notifier is put back after the parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        // Lookups return null when no view exists, so the fields then stay null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The layout is inflated without attaching it to the container, because the fragment
            // manager adds the returned view itself.
            contentView_ = inflater.inflate(R.layout.fragment_unread_alarm_list_dialog, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the parent's teardown, which therefore still sees the views.
        contentView_ = null;
        title = null;
        list = null;
        close = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This triggers onViewChanged, where the fields are bound.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static UnreadAlarmListDialogFragment_ .FragmentBuilder_ builder() {
        return new UnreadAlarmListDialogFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        title = ((TextView) hasViews.internalFindViewById(R.id.unread_alarms_title));
        list = ((ListView) hasViews.internalFindViewById(R.id.unread_alarms_list));
        close = ((Button) hasViews.internalFindViewById(R.id.close));
        // Without a close button no listener is set, but afterViews still runs.
        if (close!= null) {
            close.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    UnreadAlarmListDialogFragment_.this.close(view);
                }

            }
            );
        }
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder< UnreadAlarmListDialogFragment_ .FragmentBuilder_, UnreadAlarmListDialogFragment>
    {


        @Override
        public UnreadAlarmListDialogFragment build() {
            // Creates this subclass so that the binding above runs; args holds whatever the
            // builder collected.
            UnreadAlarmListDialogFragment_ fragment_ = new UnreadAlarmListDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
