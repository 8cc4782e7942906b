/*
 * Subclass of the detailed-maps dialog fragment that binds its views and click handlers through a
 * view-change notifier. onCreate installs this fragment's own notifier, and init_ registers the
 * fragment with it as a listener. onCreateView keeps the parent's view, or inflates the dialog
 * layout when the parent returns none. onViewCreated then fires the notifier, which calls
 * onViewChanged to look up each view by id, attach the click listeners and finally run afterViews.
 * onDestroyView clears the references, and builder() creates instances that carry arguments.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.ui.SlidingLayer;
import com.radaee.reader.PDFLayoutView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DetailedMapsDialogFragment_ extends DetailedMapsDialogFragment implements HasViews, OnViewChangedListener {
    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Installs this fragment's notifier so that the registration made in init_ goes to it; the
        // previous notifier is put back after the parent onCreate so that other fragments keep
        // theirs.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(final int id) {
        // Returns null before onCreateView and after onDestroyView, so any lookup made at those
        // times leaves the bound fields null.
        return contentView_ == null ? null : contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the fixed dialog layout only when the parent supplies no view of its own.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_detailed_map_dialog, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references after the view is destroyed stops the fragment from reaching
        // views that no longer belong to a live layout.
        contentView_ = null;
        detailedMapSlider = null;
        mSlidingMapList = null;
        buttonBarClose = null;
        mFilterList = null;
        pdfView = null;
        title = null;
        emptyView = null;
    }

    private void init_(final Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run after contentView_ is set, because it triggers onViewChanged, whose lookups
        // read contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(final HasViews hasViews) {
        detailedMapSlider = hasViews.internalFindViewById(R.id.button_bar_list);
        mSlidingMapList = hasViews.internalFindViewById(R.id.sliding_map_list);
        buttonBarClose = hasViews.internalFindViewById(R.id.button_bar_close);
        mFilterList = hasViews.internalFindViewById(R.id.filter_detailed_list);
        pdfView = hasViews.internalFindViewById(R.id.pdf_view);
        title = hasViews.internalFindViewById(R.id.title);
        emptyView = hasViews.internalFindViewById(R.id.empty_view);
        // Listener wiring is skipped when the layout lacks the id, so a missing button does not
        // cause a crash.
        if (detailedMapSlider != null) {
            detailedMapSlider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DetailedMapsDialogFragment_.this.onActionBarMapListClicked();
                }
            });
        }
        if (buttonBarClose != null) {
            buttonBarClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DetailedMapsDialogFragment_.this.buttonBarClose(view);
                }
            });
        }
        // afterViews runs only after every field is bound and both listeners are attached.
        afterViews();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, DetailedMapsDialogFragment> {

        @Override
        public DetailedMapsDialogFragment build() {
            DetailedMapsDialogFragment_ fragment_ = new DetailedMapsDialogFragment_();
            // args holds the bundle built up through the builder, and the returned instance is
            // this subclass, so the view wiring above applies to it.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
