package com.gardevo.eva.scan.client;

import android.graphics.Bitmap;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;

import com.gardevo.eva.scan.camera.CameraXManager;
import com.google.zxing.Result;

/**
 * Base of the camera scan dialogs. The camera manager hands each preview frame to the dialog's
 * CaptureActivityHandler, which calls handleDecode on the main thread once a code is read.
 */
public abstract class ScanDialogFragment extends DialogFragment {

    public abstract ViewfinderView getViewfinderView();

    /**
     * The CaptureActivityHandler of the running scan, or null while no scan runs.
     */
    public abstract Handler getHandler();

    public abstract CameraXManager getCameraManager();

    public abstract void drawViewfinder();

    /**
     * A code was read. barcode is null when the frame came without a picture.
     */
    public abstract void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor);
}
