/*
 * Binds the task-items dialog's layout to the fields and click handlers of
 * TaskItemsDialogFragment. In onCreate, this instance's own notifier is made current just long
 * enough for init_ to register the fragment as its listener. onCreateView records the root view.
 * onViewCreated then fires that notifier, so onViewChanged looks up each widget inside the root,
 * attaches click listeners that call the parent's handler methods, and finally calls afterViews.
 * onDestroyView drops the root and every bound widget reference, and the nested builder is how
 * callers obtain a configured instance.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telrinix.evalarm.prod.R;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskItemsDialogFragment_ extends TaskItemsDialogFragment implements HasViews, OnViewChangedListener {
    /**
     * Root of the inflated hierarchy; internalFindViewById searches only below it, so lookups
     * return null until onCreateView sets it and again after onDestroyView clears it.
     */
    public View contentView_;
    /**
     * Per-instance notifier: onCreate makes it current so registration lands here, and
     * onViewCreated fires it to trigger onViewChanged.
     */
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?>, Object> beans_ = new HashMap<>();

    public TaskItemsDialogFragment_() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // replaceNotifier installs this instance's notifier and hands back the previous one, which
        // is restored after super.onCreate, so only the registration done in init_ is captured by
        // this fragment.
        OnViewChangedNotifier contentChangedNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        this.init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(contentChangedNotifier);
    }

    @Override
    public View internalFindViewById(final int id) {
        return (this.contentView_ == null) ? null : this.contentView_.findViewById(id);
    }

    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // A view supplied by the parent wins; the layout is inflated only when the parent returns
        // null, with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        Object contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_task_list_details, container, false);
        }
        this.contentView_ = (View)contentView_;
        return (View)contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view hierarchy, so every widget field is nulled here to
        // avoid holding views of a destroyed layout.
        this.contentView_ = null;
        this.title = null;
        this.report = null;
        this.itemDescription = null;
        this.list = null;
        this.markAsDone = null;
        this.rightNavBtn = null;
        this.markAsLoad = null;
        this.descriptionView = null;
        this.buttonBarClose = null;
        this.scanTypeContainer = null;
        this.comment = null;
        this.status = null;
    }

    private void init_(final Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which is this instance's own because
        // onCreate swapped it in just before calling init_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after the parent's onViewCreated; contentView_ is already set by then, so the
        // lookups in onViewChanged find the widgets.
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    @NonNull
    public static FragmentBuilder_ builder() {
        // Arguments collected on the returned builder become the fragment's arguments when build
        // is called.
        return new FragmentBuilder_();
    }

    public void onViewChanged(@NonNull final HasViews hasViews) {
        // Any id missing from the layout yields null, and casting null succeeds, so the field is
        // simply left null and the matching listener below is skipped.
        this.title = (TextView)hasViews.internalFindViewById(R.id.title);
        this.report = (TextView)hasViews.internalFindViewById(R.id.report);
        this.itemDescription = (AutoLinkTextView)hasViews.internalFindViewById(R.id.item_description);
        this.list = (ExpandableListView)hasViews.internalFindViewById(R.id.list);
        this.markAsDone = (Button)hasViews.internalFindViewById(R.id.mark_as_done);
        this.rightNavBtn = (ImageButton)hasViews.internalFindViewById(R.id.button_bar_search);
        this.markAsLoad = (ProgressBar)hasViews.internalFindViewById(R.id.mark_as_load);
        this.descriptionView = (ScrollView)hasViews.internalFindViewById(R.id.description_view);
        this.buttonBarClose = (ImageButton)hasViews.internalFindViewById(R.id.button_bar_close);
        this.scanTypeContainer = (ViewGroup)hasViews.internalFindViewById(R.id.scan_type_container);
        this.comment = (Button)hasViews.internalFindViewById(R.id.comment);
        this.status = (TextView)hasViews.internalFindViewById(R.id.status_task);
        // These three views are not kept as fields; they share one handler, typeChoose, which
        // receives the clicked view to tell them apart.
        final View barcode = hasViews.internalFindViewById(R.id.type_barcode_qr);
        final View nfc = hasViews.internalFindViewById(R.id.type_nfc);
        final View touch = hasViews.internalFindViewById(R.id.cancel_type);
        if (this.buttonBarClose != null) {
            this.buttonBarClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    TaskItemsDialogFragment_.this.buttonBarClose(v);
                }
            });
        }
        if (null != barcode) {
            barcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    TaskItemsDialogFragment_.this.typeChoose(v);
                }
            });
        }
        if (null != nfc) {
            nfc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    TaskItemsDialogFragment_.this.typeChoose(v);
                }
            });
        }
        if (null != touch) {
            touch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    TaskItemsDialogFragment_.this.typeChoose(v);
                }
            });
        }
        if (this.markAsDone != null) {
            this.markAsDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    TaskItemsDialogFragment_.this.markAsDone(v);
                }
            });
        }
        if (this.comment != null) {
            this.comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    TaskItemsDialogFragment_.this.comment(v);
                }
            });
        }
        if (this.report != null) {
            this.report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    TaskItemsDialogFragment_.this.report(v);
                }
            });
        }
        // Runs last so the parent's afterViews sees every field bound and every listener attached.
        this.afterViews();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, TaskItemsDialogFragment> {
        @NonNull
        public TaskItemsDialogFragment build() {
            // The builder instantiates this subclass, so the view wiring above takes effect, while
            // callers only see the parent type.
            final TaskItemsDialogFragment_ fragment_ = new TaskItemsDialogFragment_();
            fragment_.setArguments(this.args);
            return fragment_;
        }
    }
}
