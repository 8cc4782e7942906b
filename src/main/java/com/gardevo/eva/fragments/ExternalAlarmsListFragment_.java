/*
 * Concrete subclass of ExternalAlarmsListFragment that inflates fragment_alarms_list when the
 * parent supplies no view and binds the list and listEmptyView fields. Binding follows the
 * OnViewChangedNotifier path: onCreate registers the fragment, onViewCreated notifies it, and
 * onViewChanged looks up the views in contentView_. onDestroyView clears them again. Unlike the
 * dialog subclass it sets no click listeners and calls no afterViews hook. Instances are made
 * through builder(), whose build attaches the arguments.
 */
package com.gardevo.eva.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ExternalAlarmsListFragment_
    extends ExternalAlarmsListFragment
    implements HasViews, OnViewChangedListener
{

    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The own notifier is installed only around init_, so the registration in init_ goes to
        // onViewChangedNotifier_; the previous static notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        // Returns null whenever there is no content view, i.e. before onCreateView and after
        // onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The fallback layout is used only when the superclass creates no view, and it is not
        // attached to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_alarms_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clearing these fields releases the views of the destroyed hierarchy.
        list = null;
        listEmptyView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ExternalAlarmsListFragment_ .FragmentBuilder_ builder() {
        return new ExternalAlarmsListFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An ID missing from the layout leaves the corresponding field null.
        list = ((ListView) hasViews.internalFindViewById(R.id.list));
        listEmptyView = ((TextView) hasViews.internalFindViewById(R.id.list_empty_view));
    }

    public static class FragmentBuilder_ extends FragmentBuilder<ExternalAlarmsListFragment_ .FragmentBuilder_ , ExternalAlarmsListFragment> {


        @Override
        public ExternalAlarmsListFragment build() {
            // The subclass is returned so the binding above runs, although callers see the base
            // type.
            ExternalAlarmsListFragment_ fragment_ = new ExternalAlarmsListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
