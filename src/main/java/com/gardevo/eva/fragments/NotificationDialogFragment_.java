/*
 * Subclass of NotificationDialogFragment that inflates its layout, binds the notification cell and
 * two buttons once the view exists, and sends button clicks to the superclass methods seeMore and
 * close. In onCreate it makes its own OnViewChangedNotifier the current one, so that init_
 * registers this fragment as a listener, and then restores the previous notifier. onViewCreated
 * fires that notifier, which calls onViewChanged; view lookups go through internalFindViewById
 * against contentView_, and afterViews runs last. onDestroyView clears every view reference, and
 * the nested builder creates instances that carry the builder's argument bundle.
 */
package com.gardevo.eva.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.widgets.AlarmNotificationCell;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NotificationDialogFragment_
    extends NotificationDialogFragment
    implements HasViews, OnViewChangedListener
{

    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must wrap init_, because registerOnViewChangedListener attaches to whichever
        // notifier is current at that moment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so a lookup yields null
        // instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Fall back to the fragment's own layout when the superclass supplies no view
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_notification_dialog, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets the old view hierarchy be released while the fragment instance lives
        // on.
        contentView_ = null;
        notificationCell = null;
        seeMore = null;
        close = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding therefore happens only after contentView_ has been set in onCreateView.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static NotificationDialogFragment_ .FragmentBuilder_ builder() {
        return new NotificationDialogFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        notificationCell = ((AlarmNotificationCell) hasViews.internalFindViewById(R.id.notification_cell));
        seeMore = ((Button) hasViews.internalFindViewById(R.id.see_more));
        close = ((Button) hasViews.internalFindViewById(R.id.close));
        // A button missing from the layout leaves its field null, and then no listener is
        // attached.
        if (seeMore!= null) {
            seeMore.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    NotificationDialogFragment_.this.seeMore(view);
                }

            }
            );
        }
        if (close!= null) {
            close.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    NotificationDialogFragment_.this.close(view);
                }

            }
            );
        }
        // Runs last so that afterViews sees every bound field.
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder< NotificationDialogFragment_ .FragmentBuilder_, NotificationDialogFragment>
    {


        @Override
        public NotificationDialogFragment build() {
            // The builder always creates this subclass, so view binding happens, and it attaches
            // the arguments collected by the builder.
            NotificationDialogFragment_ fragment_ = new NotificationDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
