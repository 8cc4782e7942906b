/*
 * Supplies the layout, view bindings and click wiring for the scanner fragment through the
 * AndroidAnnotations notifier mechanism. onCreate swaps in this fragment's own notifier around
 * super.onCreate and registers this instance as its listener. onCreateView inflates
 * fragment_evacuate_qr unless the parent returned a view, and onViewCreated fires the notifier,
 * which calls onViewChanged to look up each view field by id and attach the flashlight and close
 * handlers. onDestroyView clears those fields again, and builder() creates instances carrying
 * arguments.
 */
package com.gardevo.eva.fragments.evacuation_process;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.scan.client.ViewfinderView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EvacuateViaQRFragment_
    extends EvacuateViaQRFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-fragment notifier; listeners registered while it is swapped in during onCreate are
     * attached to it.
     */
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Inflated root used for id lookups; it is null before onCreateView and after onDestroyView.
     */
    public View contentView_;
    public final Map beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so that init_ registers with it, then restores the
        // previous notifier after super.onCreate.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public View internalFindViewById(int id) {
        // With no view, every lookup returns null, and the fields set in onViewChanged are null
        // too.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent takes precedence; the layout is inflated only as a
        // fallback.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_evacuate_qr, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every view reference when the view is destroyed, so no field still points at views
        // from the destroyed layout.
        contentView_ = null;
        scannedUser = null;
        scannedStatus = null;
        title = null;
        noCamera = null;
        previewView = null;
        mProcess = null;
        viewfinderView = null;
        imgResult = null;
        closeScanner = null;
        flashlight = null;
        mProgressBar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Firing here runs onViewChanged, so the view fields are set before onActivityCreated
        // reads noCamera and flashlight.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EvacuateViaQRFragment_ .FragmentBuilder_ builder() {
        return new EvacuateViaQRFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        scannedUser = ((TextView) hasViews.internalFindViewById(R.id.scanned_user));
        scannedStatus = ((TextView) hasViews.internalFindViewById(R.id.scanned_status));
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        noCamera = ((TextView) hasViews.internalFindViewById(R.id.no_camera));
        previewView = ((PreviewView) hasViews.internalFindViewById(R.id.preview_view));
        mProcess = ((LinearLayout) hasViews.internalFindViewById(R.id.qr_process));
        viewfinderView = ((ViewfinderView) hasViews.internalFindViewById(R.id.viewfinder_view));
        imgResult = ((ImageView) hasViews.internalFindViewById(R.id.img_result));
        closeScanner = ((ImageView) hasViews.internalFindViewById(R.id.close_scanner));
        flashlight = ((ImageView) hasViews.internalFindViewById(R.id.flashlight));
        mProgressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.mProgressBar));
        {
            View view = hasViews.internalFindViewById(R.id.flashlight);
            // Click listeners are attached only if the layout contains the view.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        EvacuateViaQRFragment_.this.flashlight(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.close_scanner);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        EvacuateViaQRFragment_.this.closeScannerClick(view);
                    }

                }
                );
            }
        }
    }

    /**
     * build() creates this subclass so that the view bindings apply, and hands it the arguments
     * collected by the builder.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<EvacuateViaQRFragment_ .FragmentBuilder_ , EvacuateViaQRFragment> {


        @Override
        public EvacuateViaQRFragment build() {
            EvacuateViaQRFragment_ fragment_ = new EvacuateViaQRFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
