/*
 * Binds AlarmSOSLocationFragment to the fragment_sos_location layout through the
 * AndroidAnnotations view-change notifier. onCreate registers this instance while its own notifier
 * is installed. onCreateView inflates the layout when the superclass supplies none. onViewCreated
 * then triggers onViewChanged, which looks up the views and wires the message field to msg() and
 * the connect button to btnConnect(). onDestroyView drops all view references.
 */
package com.gardevo.eva.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AlarmSOSLocationFragment_
    extends AlarmSOSLocationFragment
    implements HasViews, OnViewChangedListener
{

    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map beans_ = new HashMap < Class < ? > , Object > ();
    public View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with whichever notifier is current, so this instance's notifier is
        // swapped in around the call and the previous one put back afterwards.
        OnViewChangedNotifier previousNotifer = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifer);
    }

    @Override
    public View internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so every lookup yields
        // null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Falls back to inflating the layout when the superclass gives no view. attachToRoot is
        // false because the fragment manager adds the view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_sos_location, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The references are cleared after super, so the base onDestroyView can still remove the
        // map fragment first.
        super.onDestroyView();
        contentView_ = null;
        msg = null;
        coordinates = null;
        accuracy = null;
        loadingCoordinates = null;
        noConnectionView = null;
        btnConnect = null;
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
        // Each assignment relies on the view with that id having the field's widget type.
        msg = hasViews.internalFindViewById(R.id.msg);
        coordinates = hasViews.internalFindViewById(R.id.coordinates);
        accuracy = hasViews.internalFindViewById(R.id.accuracy);
        loadingCoordinates = hasViews.internalFindViewById(R.id.loading_coordinates);
        noConnectionView = hasViews.internalFindViewById(R.id.no_connection_view);
        btnConnect = hasViews.internalFindViewById(R.id.btn_connect);
        View view_msg = hasViews.internalFindViewById(R.id.msg);
        // Click handlers are attached only when the id exists in the inflated layout.
        if (view_msg != null) {
            view_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlarmSOSLocationFragment_.this.msg();
                }
            });
        }
        View view_btnConnect = hasViews.internalFindViewById(R.id.btn_connect);
        if (view_btnConnect != null) {
            view_btnConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlarmSOSLocationFragment_.this.btnConnect();
                }
            });
        }
    }

}
