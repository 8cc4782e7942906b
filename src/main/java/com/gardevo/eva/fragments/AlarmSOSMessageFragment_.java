/*
 * Binds AlarmSOSMessageFragment to the fragment_sos_message layout through the AndroidAnnotations
 * view-change notifier. onCreate registers this instance while its own notifier is installed.
 * onCreateView inflates the layout when the superclass supplies none. onViewCreated triggers
 * onViewChanged, which looks up the list, message field and counter, then wires the field click to
 * msg() and list item clicks to onItemClicked. onDestroyView clears these references.
 */
package com.gardevo.eva.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AlarmSOSMessageFragment_
    extends AlarmSOSMessageFragment
    implements HasViews, OnViewChangedListener
{

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map beans_ = new HashMap < Class < ? > , Object > ();
    public View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ targets the current notifier, so this instance's notifier is
        // installed for the call and the previous one restored afterwards.
        OnViewChangedNotifier previousNotifer = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifer);
    }

    @Override
    public View internalFindViewById(int id) {
        // Returns null when no view exists, before onCreateView or after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflates the layout only if the superclass gives no view. The container is not attached
        // here because the fragment manager adds the view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_sos_message, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The references are cleared after the base teardown so destroyed views are not held.
        super.onDestroyView();
        contentView_ = null;
        list = null;
        msg = null;
        enteredChars = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // This binding runs from onViewCreated, before onActivityCreated, which is why the
        // superclass can use these fields there.
        list = hasViews.internalFindViewById(R.id.list);
        msg = hasViews.internalFindViewById(R.id.msg);
        enteredChars = hasViews.internalFindViewById(R.id.entered_chars);
        View view_msg = hasViews.internalFindViewById(R.id.msg);
        if (view_msg != null) {
            view_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlarmSOSMessageFragment_.this.msg();
                }
            });
        }
        // The clicked position becomes the index into defaultMessages, which matches because the
        // adapter is built over that same list in the same order.
        AdapterView view_list = ((AdapterView) hasViews.internalFindViewById(R.id.list));
        if (view_list!= null) {
            view_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                    AlarmSOSMessageFragment_.this.onItemClicked(index);
                }
            });
        }
    }

}
