/*
 * Shows a near-full-screen camera dialog that decodes barcodes and QR codes and turns each decoded
 * text into an event on the application EventBus. onResume builds a CameraXManager, opens the
 * preview and creates a CaptureActivityHandler, which passes decodes to handleDecode. onPause
 * tears these down again. Each decode restarts a loader: its background step either looks the code
 * up as a visitor through the web service or passes the text through. onLoadFinished then posts a
 * visitor, checkpoint or barcode event and dismisses, or shows a failure state and re-arms the
 * preview after a delay. Callers set scanType, and optionally the expected code, the code list and
 * the auto-scan flag, before a result arrives, because the loader reads them at that point.
 */
package com.gardevo.eva.fragments.menu;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.network.model.response.user.NetVisitor;
import com.gardevo.eva.network.model.response.user.NetVisitorObject;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.scan.camera.CameraXManager;
import com.gardevo.eva.scan.client.AmbientLightManager;
import com.gardevo.eva.scan.client.BeepManager;
import com.gardevo.eva.scan.client.CaptureActivityHandler;
import com.gardevo.eva.scan.client.InactivityTimer;
import com.gardevo.eva.scan.client.ScanDialogFragment;
import com.gardevo.eva.scan.client.ViewfinderView;
import com.gardevo.eva.utils.InsetsUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import retrofit.RetrofitError;

public class BarcodeQRScanDialogFragment extends ScanDialogFragment {

    /**
     * Widget references are assigned by BarcodeQRScanDialogFragment_ in onViewChanged and set back
     * to null in its onDestroyView. The lifecycle methods here dereference them directly.
     */
    public TextView scannedUser;
    public TextView scannedStatus;
    public TextView title;
    public TextView noCamera;
    public PreviewView previewView;
    public LinearLayout mProcess;
    public ViewfinderView viewfinderView;
    public ImageView imgResult;
    /**
     * Decode handler. It is null while the camera is closed, is recreated by initCamera on each
     * resume, and is cleared in onPause after quitSynchronously.
     */
    public CaptureActivityHandler handler;
    public ImageView flashlight;
    public ImageView closeScanner;
    public ProgressBar mProgressBar;

    /**
     * Only one loader slot is used. Each restartLoader with this id replaces the lookup for an
     * earlier scan, and onLoadFinished destroys the loader when it finishes.
     */
    public final int LOADER_BARCODE_ID = 54;
    public final String TAG = BarcodeQRScanDialogFragment.class.getSimpleName();
    /**
     * Holds the last torch state that setTorch accepted. onResume resets it together with the new
     * camera manager.
     */
    public boolean flashlightOn = false;
    /**
     * Passed unchanged into CaptureActivityHandler. Within this class they are only ever set to
     * null.
     */
    public Collection decodeFormats;
    public String characterSet;
    public InactivityTimer inactivityTimer;
    public BeepManager beepManager;
    public AmbientLightManager ambientLightManager;
    /**
     * Filled in onCreateDialog from InsetsUtils.dialogSize with factors of 0.95, and applied to
     * the dialog window in onStart.
     */
    public int screenWidth;
    public int screenHeight;
    public IDismissListener mListener;
    public CameraXManager cameraManager;

    public EventBus eventBus;

    public interface IDismissListener {
        void onDismissDialog();
    }

    /**
     * Expected values are VISITOR, CHECKPOINT or CHECKPOINT_ADD. With any other value the loader
     * returns null and onLoadFinished only destroys the loader.
     */
    public int scanType;
    /**
     * In CHECKPOINT mode, a non-null value is the only accepted code, and it takes priority over
     * resultCAMCodeList. When both are null, any code is accepted.
     */
    public String resultCode;

    /**
     * Matched with contains against the trimmed decoded text, so entries must equal that text
     * exactly.
     */
    public List resultCAMCodeList;

    public final int VISITOR = 1;
    public final int CHECKPOINT = 2;
    public final int CHECKPOINT_ADD = 3;

    public PackageManager mPackageManager;

    /**
     * Only forwarded inside CheckpointResponse events; this class does not act on it.
     */
    public boolean autoScan = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The size is stored here so that onStart can apply it to the window every time the dialog
        // starts.
        Point point = InsetsUtils.dialogSize(getActivity(), 0.95d, 0.95d);
        screenWidth = point.x;
        screenHeight = point.y;

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // getDialog() returns null when the fragment is not shown as a dialog. The catch keeps
            // that case from crashing onStart.
            getDialog().getWindow().setLayout(screenWidth, screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before onCreateDialog for DialogFragment to apply the theme and the
        // no-title style.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);

    }

    /**
     * The listener is invoked from onDestroy, so it also fires when the fragment is destroyed with
     * its activity, not only when the user closes the dialog.
     */
    public void setOnDismissListener(IDismissListener l) {
        mListener = l;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        eventBus = EVApplication.mInstance.getEventBus();

        // The timer, beep and ambient-light helpers are created only on the camera path. onResume,
        // onPause and onDestroy use them only behind the same feature check, so devices without a
        // camera never touch these null fields.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                flashlight.setVisibility(View.VISIBLE);
            } else {
                flashlight.setVisibility(View.GONE);
            }

            noCamera.setVisibility(View.GONE);

            // Keeps the activity window awake while scanning. onDestroy clears the flag.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            inactivityTimer = new InactivityTimer(getActivity());
            beepManager = new BeepManager(getActivity());
            ambientLightManager = new AmbientLightManager(getActivity());
            
        } else {
            noCamera.setVisibility(View.VISIBLE);
            flashlight.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        // Cached here and read again by onPause and onDestroy to repeat the camera check.
        mPackageManager = getActivity().getPackageManager();
        if (mPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            noCamera.setVisibility(View.GONE);
            // A new manager is built on every resume because onPause stops and closes the driver
            // of the previous one.
            cameraManager = new CameraXManager(getActivity(), previewView);
            flashlightOn = false;
            viewfinderView.setCameraManager(cameraManager);

            // Clearing the handler makes initCamera create a fresh one bound to the new camera
            // manager.
            handler = null;

            resetStatusView();

            initCamera();

            viewfinderView.post(() -> viewfinderView.invalidate());

            ambientLightManager.start(cameraManager);

            inactivityTimer.onResume();

            // initCamera has already handed the earlier values to the handler, so this reset only
            // affects the next resume.
            decodeFormats = null;
            characterSet = null;
        } else {
            noCamera.setVisibility(View.VISIBLE);

        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // The decode handler is stopped first, then the preview, then the driver, so the
            // camera is closed only after decoding has been shut down.
            if (handler != null) {
                handler.quitSynchronously();
                handler = null;
            }
            inactivityTimer.onPause();
            ambientLightManager.stop();

            if (cameraManager != null) {
                cameraManager.stopPreview();
                cameraManager.closeDriver();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            inactivityTimer.shutdown();
            // getActivity() can already be null by the time onDestroy runs, hence the check before
            // clearing the keep-screen-on flag.
            if (getActivity() != null) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        if (mListener != null) {
            mListener.onDismissDialog();
        }

        super.onDestroy();
    }

    /**
     * Opens the camera driver and preview, then creates the decode handler once. It returns early
     * if the camera is already open. If opening or preview throws, the no-camera text is shown and
     * the handler stays null, so no decodes arrive.
     */
    private void initCamera() {
        if (cameraManager == null) {
            LogWrapper.e("Fragment_QR", "cameraManager==null");
            noCamera.setVisibility(View.VISIBLE);
            return;
        }
        if (cameraManager.isOpen()) {
            LogWrapper.w("Fragment_QR", "initCamera() while already open");
            return;
        }
        try {
            cameraManager.openDriver(this);
            cameraManager.startPreview(this);
            if (handler == null) {
                handler = new CaptureActivityHandler(this, decodeFormats, null, characterSet, cameraManager);
            }
        } catch (Throwable e) {
            LogWrapper.w("Fragment_QR", "initCamera" + e);
            noCamera.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Posts R.id.restart_preview to the decode handler after the delay. The isAdded check skips
     * this once the fragment is detached. The status view is reset immediately in every case.
     */
    public void restartPreviewAfterDelay(long delayMS) {
        if (handler != null && isAdded()) {
            handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
        resetStatusView();
    }

    /**
     * Shows the viewfinder and hides the processing panel. The catch covers calls that arrive
     * after onDestroyView has cleared the views.
     */
    private void resetStatusView() {

        try {
            viewfinderView.setVisibility(View.VISIBLE);
            mProcess.setVisibility(View.GONE);
        } catch (Exception e) {
            LogWrapper.e(TAG, "resetStatusView", e);
        }

    }

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        inactivityTimer.onActivity();
        if (barcode != null) {
            drawResultPoints(barcode, scaleFactor, rawResult);
        }
        handleDecodeInternally(rawResult);

    }

    /**
     * Two points are drawn as a line, four points of a UPC-A or EAN-13 code as two lines (points
     * 0–1 and 2–3), and any other count as 10-pixel dots. Coordinates are multiplied by
     * scaleFactor, so a point (100, 50) with a factor of 2 lands at (200, 100).
     */
    private void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
        ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0) {
            Canvas canvas = new Canvas(barcode);
            Paint paint = new Paint();
            paint.setColor(ContextCompat.getColor(getContext(), R.color.result_points));
            if (points.length == 2) {
                paint.setStrokeWidth(4.0f);
                drawLine(canvas, paint, points[0], points[1], scaleFactor);
            } else if (points.length == 4 && (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A || rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
                drawLine(canvas, paint, points[0], points[1], scaleFactor);
                drawLine(canvas, paint, points[2], points[3], scaleFactor);
            } else {
                paint.setStrokeWidth(10.0f);
                for (ResultPoint point : points) {
                    if (point != null) {
                        canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
                    }
                }
            }
        }
    }

    /**
     * Trims the decoded text, shows the progress panel and hides the previous status, then
     * restarts the loader with callbacks that carry this code. restartLoader discards the pending
     * result of any earlier load with the same id.
     */
    public void handleDecodeInternally(Result rawResult) {

        String code = rawResult.getText().trim();
        LogWrapper.e(TAG, rawResult.getBarcodeFormat().name());
        mProgressBar.setVisibility(View.VISIBLE);
        mProcess.setVisibility(View.VISIBLE);
        scannedStatus.setVisibility(View.GONE);
        scannedUser.setVisibility(View.GONE);
        LoaderManager.getInstance(BarcodeQRScanDialogFragment.this).restartLoader(LOADER_BARCODE_ID, null, new CameraCursorLoaderCallbacks(code));

    }

    /**
     * Carries one decoded code into the loader. chipID is captured when the callbacks are created.
     */
    public class CameraCursorLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        public String chipID;

        public CameraCursorLoaderCallbacks(String id) {
            chipID = id;
        }

        @Override
        public Loader onCreateLoader(int i, Bundle bundle) {
            AsyncTaskLoader<Object> loader = new AsyncTaskLoader<Object>(getActivity()) {

                @Override
                public void onStartLoading() {
                    super.onStartLoading();
                    // AsyncTaskLoader does not load on its own when started, so without forceLoad
                    // loadInBackground would never run.
                    forceLoad();
                }

                @Override
                public Object loadInBackground() {
                    String chipId = chipID.trim();
                    if (scanType == VISITOR) {
                        return getVisitorByScanID(chipId);
                    } else if (scanType == CHECKPOINT || scanType == CHECKPOINT_ADD) {
                        return chipId;
                    }
                    return null;
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader loader, Object value) {
            // Results arriving after the fragment is detached are dropped, because the code below
            // needs getString and the activity.
            if (getActivity() == null) {
                return;
            }

            if (scanType == VISITOR) {
                // The not-found message is formatted from chipID up front but is shown only when
                // no usable visitor came back.
                String success = getString(R.string.nfc_chip_not_found, chipID);
                NetVisitor mVisitor = (NetVisitor) value;
                // A visitor flagged as deleted is handled the same way as a failed lookup: sound,
                // failure image, then done() re-arms scanning.
                if (mVisitor != null && !mVisitor.deleted) {
                    eventBus.post(new Event.VisitorResponse(mVisitor));
                    dismissAllowingStateLoss();
                } else {
                    scannedStatus.setText(success);
                    title.setVisibility(View.VISIBLE);
                    try {

                        beepManager.playBeepSoundAndVibrate(true);
                        mProgressBar.setVisibility(View.GONE);
                        scannedStatus.setVisibility(View.VISIBLE);
                        scannedUser.setVisibility(View.VISIBLE);
                        imgResult.setBackgroundResource(R.drawable.registration_no_success);
                        imgResult.setVisibility(View.VISIBLE);
                        title.setVisibility(View.INVISIBLE);

                        done();
                    } catch (Exception e) {
                        LogWrapper.e(TAG, "postDelayed", e);
                    }
                }
            } else if (scanType == CHECKPOINT) {
                // In CHECKPOINT mode, loadInBackground always returns a String here.
                String code = (String) value;
                code = code.trim();
                // For example, with resultCode "A1" a scan of " A1 " trims to "A1", matches, posts
                // CheckpointResponse and closes. A scan of "B2" shows the invalid-code state
                // instead.
                if (resultCode != null) {
                    if (resultCode.equals(code)) {
                        eventBus.post(new Event.CheckpointResponse(CHECKPOINT, code, autoScan));
                        dismissAllowingStateLoss();
                    } else {
                        showNotFound(code);
                    }
                } else if (resultCAMCodeList != null) {
                    if (resultCAMCodeList.contains(code)) {
                        eventBus.post(new Event.CheckpointResponse(CHECKPOINT, code, autoScan));
                        dismissAllowingStateLoss();
                    } else {
                        showNotFound(code);
                    }
                } else {
                    eventBus.post(new Event.CheckpointResponse(CHECKPOINT, code, autoScan));
                    dismissAllowingStateLoss();
                }
            } else if (scanType == CHECKPOINT_ADD) {
                // Codes scanned in CHECKPOINT_ADD mode are posted as a BarcodeResponse without any
                // comparison.
                eventBus.post(new Event.BarcodeResponse(((String) value).trim()));
                dismissAllowingStateLoss();
            }

            try {
                // Destroying the finished loader stops the LoaderManager from delivering the same
                // result to onLoadFinished again later.
                LoaderManager.getInstance(BarcodeQRScanDialogFragment.this).destroyLoader(LOADER_BARCODE_ID);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    }

    /**
     * After 3000 ms it hides the result panel and clears the texts, then asks for a preview
     * restart 2000 ms later. A failed scan therefore allows the next decode about five seconds
     * after the result.
     */
    private void done() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {

                    mProcess.setVisibility(View.GONE);
                    scannedUser.setText("");
                    scannedStatus.setText("");
                    imgResult.setVisibility(View.GONE);

                } catch (Exception e) {
                    LogWrapper.e(TAG, "postDelayed", e);
                }
                restartPreviewAfterDelay(2000);

            }
        }, 3 * 1000);
    }

    /**
     * Dismissing leads to onDestroy, which is where the dismiss listener is notified.
     */
    public void closeScannerClick(View view) {
        try {
            if (getDialog() != null) getDialog().dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the torch according to flashlightOn. The helpers change the flag only after setTorch
     * returns without throwing.
     */
    public void flashlight(View view) {
        if (cameraManager != null) {
            try {
                if (!flashlightOn) {
                    flashLightOn();
                } else {
                    flashLightOff();
                }
            } catch (Throwable throwable) {
                LogWrapper.e(TAG, "flashLight", throwable);
            }
        }
    }

    private void flashLightOff() {
        try {
            if (cameraManager != null) {
                cameraManager.setTorch(false);
                flashlightOn = false;
            }
        } catch (Throwable throwable) {
            LogWrapper.e(TAG, "flashLightOff", throwable);
        }
    }

    private void flashLightOn() {
        try {
            if (cameraManager != null) {
                cameraManager.setTorch(true);
                flashlightOn = true;
            }
        } catch (Throwable throwable) {
            LogWrapper.e(TAG, "flashLightOn", throwable);
        }
    }

    /**
     * Skips the line when either endpoint is null; endpoints are scaled the same way as the dots.
     */
    private static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
        if (a != null && b != null) {
            canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(), scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
        }
    }

    /**
     * Fetches a visitor by external ID through the web service and returns the NetVisitor, or null
     * on any failure. Because it blocks on the network, it is called from loadInBackground. When
     * the session namespace is "whw.group" the ID is first lowercased, and a 404 triggers a second
     * query with id exactly as passed. For example, "AB12" is queried as "ab12" and then as
     * "AB12".
     */
    public static Object getVisitorByScanID(String id) {
        NetVisitor netVisitor = null;
        String upperID = id.trim();
        try {

            // Without a session, no lowercasing happens.
            if (EVApplication.mInstance.getConnection().getSession() != null && EVApplication.mInstance.getConnection().getSession().namespace.equals("whw.group")) {
                upperID = upperID.toLowerCase(Locale.ENGLISH);
            }

            NetVisitorObject tagObject = WebServicesFactory.getInstance().getWsTas().getVisitorByExtID(upperID);
            if (tagObject != null && tagObject.visitor != null) {
                netVisitor = tagObject.visitor;
            }

        } catch (RetrofitError retrofitError) {

            // Retrofit errors other than 404, and errors without a response, fall through and
            // return null.
            if (retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 404) {
                // Retry with the untransformed ID for this namespace
                if (EVApplication.mInstance.getConnection().getSession() != null && EVApplication.mInstance.getConnection().getSession().namespace.equals("whw.group")) {
                    try {
                        NetVisitorObject tagObject = WebServicesFactory.getInstance().getWsTas().getVisitorByExtID(id);
                        if (tagObject != null && tagObject.visitor != null) {
                            netVisitor = tagObject.visitor;
                        }

                    } catch (Throwable tableThrowable) {
                        LogWrapper.e("BarcodeQRScanDialogFragment", "searchVisitor", tableThrowable);
                    }
                }

            }
        } catch (Throwable e) {
            LogWrapper.e("BarcodeQRScanDialogFragment", "searchVisitor", e);
        }
        return netVisitor;
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public CameraXManager getCameraManager() {
        return cameraManager;
    }

    /**
     * Read when a decode result is loaded, so it must be set before scanning produces a code.
     */
    public void setType(int scanType) {
        this.scanType = scanType;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultCodeList(List resultCAMCodeList) {
        this.resultCAMCodeList = resultCAMCodeList;
    }

    public void setAutoScan(boolean autoScan) {
        this.autoScan = autoScan;
    }

    /**
     * Shows the invalid-code message with the failure image and sound, then calls done() so
     * scanning resumes after the delays there.
     */
    public final void showNotFound(String code) {
        scannedStatus.setText(getString(R.string.invalid_code, code));
        title.setVisibility(View.VISIBLE);
        try {

            beepManager.playBeepSoundAndVibrate(true);
            mProgressBar.setVisibility(View.GONE);
            scannedStatus.setVisibility(View.VISIBLE);
            scannedUser.setVisibility(View.VISIBLE);
            imgResult.setBackgroundResource(R.drawable.registration_no_success);
            imgResult.setVisibility(View.VISIBLE);
            title.setVisibility(View.INVISIBLE);
            done();
        } catch (Exception e) {
            LogWrapper.e(TAG, "postDelayed", e);

        }
    }
}
