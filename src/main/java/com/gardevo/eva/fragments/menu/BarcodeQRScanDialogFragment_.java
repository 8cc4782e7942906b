/*
 * Subclass that supplies the dialog's content view and binds its widgets and click listeners
 * through the AndroidAnnotations view-change notifier. onCreate registers the fragment with its
 * own OnViewChangedNotifier while that notifier is installed as the current one. onViewCreated
 * then fires it, and onViewChanged looks up each widget in contentView_ and wires the close and
 * flashlight clicks. onDestroyView drops the view references, and builder() creates instances that
 * carry arguments.
 */
package com.gardevo.eva.fragments.menu;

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

public final class BarcodeQRScanDialogFragment_
    extends BarcodeQRScanDialogFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Set in onCreateView, read by internalFindViewById, and cleared in onDestroyView. Lookups
     * return null while no view exists.
     */
    public View contentView_;
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier swaps the current static notifier, so the registerOnViewChangedListener
        // call in init_ attaches this fragment to its own notifier. Restoring the previous
        // notifier afterwards leaves other components' registrations untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass normally returns no view here, so fragment_evacuate_qr is inflated as the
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
        // Dropping these references keeps the fragment from holding the destroyed view hierarchy.
        // The next onViewChanged binds them again.
        contentView_ = null;
        scannedUser = null;
        scannedStatus = null;
        title = null;
        noCamera = null;
        previewView = null;
        mProcess = null;
        viewfinderView = null;
        imgResult = null;
        flashlight = null;
        closeScanner = null;
        mProgressBar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notification runs after super so that the view hierarchy exists when the widgets are
        // looked up.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A layout without one of these ids leaves the matching field null. Click listeners below
        // are attached only when their view was found.
        scannedUser = (TextView) hasViews.internalFindViewById(R.id.scanned_user);
        scannedStatus = (TextView) hasViews.internalFindViewById(R.id.scanned_status);
        title = (TextView) hasViews.internalFindViewById(R.id.title);
        noCamera = (TextView) hasViews.internalFindViewById(R.id.no_camera);
        previewView = (PreviewView) hasViews.internalFindViewById(R.id.preview_view);
        mProcess = (LinearLayout) hasViews.internalFindViewById(R.id.qr_process);
        viewfinderView = (ViewfinderView) hasViews.internalFindViewById(R.id.viewfinder_view);
        imgResult = (ImageView) hasViews.internalFindViewById(R.id.img_result);
        flashlight = (ImageView) hasViews.internalFindViewById(R.id.flashlight);
        closeScanner = (ImageView) hasViews.internalFindViewById(R.id.close_scanner);
        mProgressBar = (ProgressBar) hasViews.internalFindViewById(R.id.mProgressBar);
        {
            View view = closeScanner;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BarcodeQRScanDialogFragment_.this.closeScannerClick(view);
                    }
                });
            }
        }
        {
            View view = flashlight;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BarcodeQRScanDialogFragment_.this.flashlight(view);
                    }
                });
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<BarcodeQRScanDialogFragment_.FragmentBuilder_, BarcodeQRScanDialogFragment >
    {


        @Override
        public BarcodeQRScanDialogFragment build() {
            // Builds this subclass rather than the parent so that the view binding above runs, and
            // attaches the arguments collected by the builder.
            BarcodeQRScanDialogFragment_ fragment_ = new BarcodeQRScanDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
