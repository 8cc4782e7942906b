/*
 * Runs the camera for one scan in a set order: openDriver requests the CameraX provider and makes
 * one analysis thread, startPreview binds preview and analysis to the fragment's lifecycle once
 * the provider is ready, stopPreview unbinds them and closeDriver drops the request and shuts the
 * thread down. startPreview reads the future openDriver stores, so openDriver must come first.
 */
package com.gardevo.eva.scan.camera;

import android.content.Context;
import android.graphics.Rect;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.gardevo.eva.scan.client.CaptureActivityHandler;
import com.gardevo.eva.scan.client.ScanDialogFragment;
import com.gardevo.eva.utils.LogWrapper;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The back camera of one scan, through CameraX: shows the preview in the PreviewView and hands the
 * luminance of each analysed frame, upright, to the dialog's CaptureActivityHandler.
 */
public final class CameraXManager {

    private static final String TAG = "CameraXManager";

    private final Context context;
    private final PreviewView previewView;
    private ListenableFuture<ProcessCameraProvider> providerFuture;
    private ProcessCameraProvider cameraProvider;
    private ExecutorService analysisExecutor;
    private Camera camera;

    public CameraXManager(Context context, PreviewView previewView) {
        this.context = context;
        this.previewView = previewView;
    }

    public boolean isOpen() {
        return providerFuture != null;
    }

    public void openDriver(ScanDialogFragment fragment) {
        providerFuture = ProcessCameraProvider.getInstance(context);
        analysisExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Binds preview and analysis to the dialog's lifecycle once the camera provider is ready.
     */
    public void startPreview(ScanDialogFragment fragment) {
        // Taken once here, so the listener checks and uses this call's future and executor even if
        // closeDriver changes the fields before the provider is ready.
        final ListenableFuture<ProcessCameraProvider> future = providerFuture;
        final ExecutorService executor = analysisExecutor;
        // The listener runs on the main thread, so cameraProvider and camera are set there.
        future.addListener(() -> {
            // Closed before the provider was ready.
            if (future != providerFuture) {
                return;
            }
            try {
                cameraProvider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                // With KEEP_ONLY_LATEST, frames arriving while one is being decoded are dropped
                // except the newest, so decoding never works through a backlog.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                analysis.setAnalyzer(executor, image -> analyze(fragment, image));
                cameraProvider.unbindAll();
                camera = cameraProvider.bindToLifecycle(fragment, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
            } catch (Throwable t) {
                LogWrapper.e(TAG, "startPreview", t);
            }
        }, ContextCompat.getMainExecutor(context));
    }

    public void stopPreview() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        camera = null;
    }

    public void closeDriver() {
        // A null future makes isOpen false and makes a listener still waiting in startPreview
        // return without binding.
        providerFuture = null;
        if (analysisExecutor != null) {
            analysisExecutor.shutdown();
            analysisExecutor = null;
        }
    }

    /**
     * Throws while no camera is bound, so callers keep their torch state unchanged.
     */
    public void setTorch(boolean on) {
        if (camera == null) {
            throw new IllegalStateException("camera not bound");
        }
        camera.getCameraControl().enableTorch(on);
    }

    /**
     * The square in the middle of a view of the given size where codes are aimed at.
     */
    public Rect getFramingRect(int viewWidth, int viewHeight) {
        // Five eighths of the shorter side, multiplied before dividing: for 1080 by 1920, side is
        // 5400 / 8 = 675, left (1080 - 675) / 2 = 202 and top (1920 - 675) / 2 = 622, giving 202,
        // 622, 877, 1297.
        int side = Math.min(viewWidth, viewHeight) * 5 / 8;
        int left = (viewWidth - side) / 2;
        int top = (viewHeight - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    private void analyze(ScanDialogFragment fragment, ImageProxy image) {
        try {
            // A null handler or one of another type skips the frame.
            if (fragment.getHandler() instanceof CaptureActivityHandler) {
                ((CaptureActivityHandler) fragment.getHandler()).decode(luminance(image));
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "analyze", t);
        } finally {
            // Closing every frame, even after an error, lets CameraX deliver the next one.
            image.close();
        }
    }

    /**
     * The Y plane of the frame, turned by the frame's rotation so that a barcode held level on
     * the screen lies level in the data.
     */
    private static PlanarYUVLuminanceSource luminance(ImageProxy image) {
        ImageProxy.PlaneProxy plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] data = new byte[width * height];
        // Copied row by row because rowStride can exceed the width: with width 640 and stride 768,
        // row y starts at y * 768 and only its first 640 bytes are taken.
        for (int y = 0; y < height; y++) {
            buffer.position(y * rowStride);
            buffer.get(data, y * width, width);
        }
        int rotation = image.getImageInfo().getRotationDegrees();
        if (rotation == 90 || rotation == 270) {
            byte[] turned = new byte[data.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // For 90, pixel (x, y) goes to row x, column height - 1 - y of an image height
                    // wide; for 270, to row width - 1 - x, column y. With width 4 and height 2,
                    // the top-left pixel lands at index 1 or 6.
                    int target = rotation == 90 ? x * height + (height - 1 - y) : (width - 1 - x) * height + y;
                    turned[target] = data[y * width + x];
                }
            }
            // Width and height swap because the turned image is height pixels wide; the crop is
            // the whole image.
            return new PlanarYUVLuminanceSource(turned, height, width, 0, 0, height, width, false);
        }
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }
}
