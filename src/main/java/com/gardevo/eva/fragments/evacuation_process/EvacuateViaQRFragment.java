/*
 * Runs a camera scanner dialog that reads a QR code and looks up the evacuation record for the
 * current alarm whose origin id matches the scanned text. onActivityCreated gets the database
 * helper and the DbEvacuation DAO, and builds the timer, beep and light helpers only when the
 * device has a camera. onResume then creates a CameraXManager, opens it in initCamera and attaches
 * a CaptureActivityHandler, and onPause stops and closes them again. Each decoded result goes
 * through handleDecode to handleDecodeInternally, which starts a background loader for the lookup.
 * onLoadFinished shows the outcome and posts an evacuation event for people not yet evacuated, and
 * done() clears the result and restarts the preview after a delay.
 */
package com.gardevo.eva.fragments.evacuation_process;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbEvacuation;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.fragments.alarm_details.IAlarmDetailsWizard;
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
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class EvacuateViaQRFragment extends ScanDialogFragment {

    /**
     * Loader id used both to restart the query loader for each scan and to destroy it once its
     * result has been shown, so a new scan replaces any query still pending under this id.
     */
    public final int LOADER_BARCODE_ID = 5234235;

    public final String TAG = EvacuateViaQRFragment.class.getSimpleName();

    public TextView scannedUser;

    public TextView scannedStatus;

    public TextView title;

    public TextView noCamera;

    public PreviewView previewView;

    public LinearLayout mProcess;

    /**
     * Dialog size in pixels from InsetsUtils.dialogSize with 0.95 for both axes; it is stored in
     * onCreateDialog and applied to the window in onStart.
     */
    public int screenHeight;
    public int screenWidth;

    public ViewfinderView viewfinderView;

    public ImageView imgResult;

    public ImageView closeScanner;

    public ImageView flashlight;

    public EVADatabaseHelper mDbHelper;
    /**
     * Stays null if getting the helper or DAO throws in onActivityCreated; the background query
     * then throws, the throwable is caught, and the scan is shown as not found.
     */
    public EVABaseDaoImpl evacuationDao;
    public PackageManager mPackageManager;
    /**
     * These three helpers are created only when the device reports a camera, and the later
     * lifecycle calls on them run behind the same check.
     */
    public InactivityTimer inactivityTimer;
    public BeepManager beepManager;
    public AmbientLightManager ambientLightManager;
    /**
     * Alarm whose evacuation records are searched; it is set through setAlarm or, if still null at
     * a decode, taken from the hosting wizard.
     */
    public DbAlarm alarm;
    public EventBus eventBus;

    /**
     * Set in onCreate only when the host activity implements IAlarmDetailsWizard, otherwise it
     * stays null.
     */
    public IAlarmDetailsWizard wizard;

    /**
     * Created lazily in initCamera and set back to null in onResume and onPause, so each resume
     * builds a new handler for the new camera manager.
     */
    public CaptureActivityHandler handler;
    /**
     * Both stay null in the shown code and are passed to the CaptureActivityHandler constructor.
     */
    public Collection decodeFormats;
    public String characterSet;
    public CameraXManager cameraManager;
    /**
     * Local record of the torch state, changed only by the torch methods and reset to false
     * whenever onResume creates a new camera manager.
     */
    public boolean flashlightOn = false;

    public ProgressBar mProgressBar;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested before the dialog is shown; the computed size is only
        // stored here because the window is sized later, in onStart.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Point dialogSize = InsetsUtils.dialogSize(getActivity(), 0.95d, 0.95d);
        screenWidth = dialogSize.x;
        screenHeight = dialogSize.y;
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // By onStart the dialog window exists, so the stored size can be applied; a missing
            // dialog or window is caught and printed.
            getDialog().getWindow().setLayout(screenWidth, screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);
        FragmentActivity parent = getActivity();
        if (parent instanceof IAlarmDetailsWizard) {
            wizard = (IAlarmDetailsWizard) parent;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        eventBus = EVApplication.mInstance.getEventBus();
        try {
            mDbHelper = EVApplication.mInstance.getDatabaseHelper();
            evacuationDao = (EVABaseDaoImpl) mDbHelper.getDao(DbEvacuation.class);
        } catch (Throwable t) {
            LogWrapper.e(TAG, "sql", t);
        }

        // Camera presence decides the whole setup: without it only the no-camera text is shown and
        // none of the scanner helpers are built.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                flashlight.setVisibility(View.VISIBLE);
            } else {
                flashlight.setVisibility(View.GONE);
            }

            noCamera.setVisibility(View.GONE);
            // Keeps the screen on while scanning; the flag is cleared again in onDestroy.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            inactivityTimer = new InactivityTimer(getActivity());
            beepManager = new BeepManager(getActivity());
            ambientLightManager = new AmbientLightManager(getActivity());

        } else {
            noCamera.setVisibility(View.VISIBLE);
            flashlight.setVisibility(View.GONE);
        }
    }

    /**
     * Click handler that turns the torch on or off depending on flashlightOn; it does nothing
     * until onResume has created a camera manager.
     */
    public void flashlight(View view) {
        try {
            if (cameraManager != null) {
                if (!flashlightOn) {
                    flashLightOn();
                } else {
                    flashLightOff();
                }
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "flashLight", t);
        }
    }

    public final void flashLightOff() {
        try {
            if (cameraManager != null) {
                cameraManager.setTorch(false);
                // The flag is only updated after setTorch returns, so if setTorch throws, the
                // recorded state stays as it was.
                flashlightOn = false;
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "flashLightOff", t);
        }
    }

    public final void flashLightOn() {
        try {
            if (cameraManager != null) {
                cameraManager.setTorch(true);
                flashlightOn = true;
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "flashLightOn", t);
        }
    }

    @Override
    public void onResume() {
        // Stored here so that onPause and onDestroy can repeat the same camera check.
        mPackageManager = getActivity().getPackageManager();
        if (mPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            noCamera.setVisibility(View.GONE);
            // A new manager bound to the preview view is created on every resume; onPause stops
            // and closes the previous one.
            cameraManager = new CameraXManager(getActivity(), previewView);
            flashlightOn = false;

            viewfinderView.setCameraManager(cameraManager);
            // Cleared so that initCamera builds a handler for this camera manager.
            handler = null;

            resetStatusView();

            initCamera();
            // The redraw is posted to the view's queue, so it runs after the resume work on the UI
            // thread.
            viewfinderView.post(() -> {
                viewfinderView.invalidate();
            });

            // Requires the helper built in onActivityCreated, which is created under the same
            // camera check.
            ambientLightManager.start(cameraManager);
            inactivityTimer.onResume();

            // Reset after initCamera has already passed them to the handler, so they only affect
            // handlers built later.
            decodeFormats = null;
            characterSet = null;
        } else {
            noCamera.setVisibility(View.VISIBLE);
        }

        super.onResume();
    }

    public void setAlarm(DbAlarm alarm) {
        this.alarm = alarm;
    }

    @Override
    public void onPause() {
        if (mPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            if (handler != null) {
                // The decode handler is stopped and dropped before the camera preview is stopped
                // and the driver closed.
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
        if (mPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            inactivityTimer.shutdown();
            if (getActivity() != null) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        super.onDestroy();
    }

    /**
     * Opens the camera driver, starts the preview and attaches a decode handler. It shows the
     * no-camera text if there is no manager or if opening throws, and it returns early when the
     * camera is already open so that the camera is not opened a second time.
     */
    public final void initCamera() {
        if(cameraManager == null) {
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

    public void restartPreviewAfterDelay(long delayMS) {
        // The restart_preview message is only scheduled while the fragment is attached and a
        // handler exists, but the status view is reset in every case.
        if (handler != null && isAdded()) {
            handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
        resetStatusView();
    }

    public final void resetStatusView() {
        // Shows the viewfinder and hides the result panel; any exception, for example from views
        // already cleared after the view was destroyed, is logged.
        try {
            viewfinderView.setVisibility(View.VISIBLE);
            mProcess.setVisibility(View.GONE);
        } catch (Exception e) {
            LogWrapper.e(TAG, "resetStatusView", e);
        }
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

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        // Reports scan activity to the inactivity timer, marks the result points on the captured
        // bitmap when one is given, then handles the result.
        inactivityTimer.onActivity();
        if (barcode != null) {
            drawResultPoints(barcode, scaleFactor, rawResult);
        }
        handleDecodeInternally(rawResult, barcode);
    }

    /**
     * Superimpose a line for 1D or dots for 2D to highlight the key features of the barcode.
     *
     * @param barcode   A bitmap of the captured image.
     * @param rawResult The decoded results which contains the points to draw.
     */
    public final void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
        ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0) {
            Canvas canvas = new Canvas(barcode);
            Paint paint = new Paint();
            paint.setColor(ContextCompat.getColor(getContext(), R.color.result_points));
            if (points.length == 2) {
                paint.setStrokeWidth(4.0f);
                drawLine(canvas, paint, points[0], points[1], scaleFactor);
            } else if (points.length == 4 &&
                    (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A ||
                            rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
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
     * Draws a line between the two scaled endpoints and skips it if either endpoint is null.
     */
    public static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
        if (a != null && b != null) {
            canvas.drawLine(scaleFactor * a.getX(),
                    scaleFactor * a.getY(),
                    scaleFactor * b.getX(),
                    scaleFactor * b.getY(),
                    paint);
        }
    }

    public void handleDecodeInternally(Result rawResult, Bitmap barcode) {
        // The scanned text is the id compared with origin_ext_id in the lookup.
        String chipID = rawResult.getText();

        // Shows progress and hides the previous outcome until the lookup finishes.
        mProgressBar.setVisibility(View.VISIBLE);
        mProcess.setVisibility(View.VISIBLE);

        scannedStatus.setVisibility(View.GONE);
        scannedUser.setVisibility(View.GONE);

        if (alarm == null)
            alarm = wizard.getDbAlarm();
        DbAlarm.State state = alarm.currentStatus;
        // For a stopped or cancelled alarm no lookup runs: progress is hidden, and done() clears
        // the panel and restarts the preview.
        if (state == DbAlarm.State.STOPPED || state == DbAlarm.State.CANCELLED) {
            mProgressBar.setVisibility(View.GONE);
            done();
            return;
        }

        // restartLoader with the same id replaces any earlier loader, and the new callbacks hold
        // this scan's text.
        LoaderManager.getInstance(this).restartLoader(LOADER_BARCODE_ID, null, new CameraCursorLoaderCallbacks(chipID));
    }

    public final void done() {

        // new Handler() uses the calling thread's looper; after 3000 ms the result views are
        // cleared, and restartPreviewAfterDelay(2000) resumes scanning about 5 s after done() was
        // called.
        new Handler().postDelayed(new Runnable() {
            @Override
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

        }, 3000);
    }

    public void closeScannerClick(View view){
        // Dismisses the dialog if it exists; failures are only printed.
        try {
            if (getDialog() != null) {
               getDialog().dismiss();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Loader callbacks for one scan, holding the scanned text so that the query and the result
     * message use the same value.
     */
    public class CameraCursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<DbEvacuation> {

        public String chipID;

        public CameraCursorLoaderCallbacks(String chipID) {
            this.chipID = chipID;
        }

        @NonNull
        @Override
        public Loader<DbEvacuation> onCreateLoader(int id, Bundle args) {
            return new AsyncTaskLoader<DbEvacuation>(getActivity()) {
                @Override
                public void onStartLoading() {
                    super.onStartLoading();
                    // forceLoad is needed because the loader keeps no cached result, so starting
                    // alone would deliver nothing.
                    forceLoad();
                }

                @Override
                public DbEvacuation loadInBackground() {
                    DbEvacuation evacuation = null;
                    try {
                        // Compares origin_ext_id with the scanned text as read, in upper case and
                        // in lower case (English locale), and compares alarm_id with the alarm's
                        // linking id. queryForFirst returns the first matching row or null, and
                        // any throwable also gives null, which is shown as not found.
                        evacuation = (DbEvacuation) evacuationDao.queryBuilder().where().
                                eq("origin_ext_id", chipID)
                                .or()
                                .eq("origin_ext_id", chipID.toUpperCase(Locale.ENGLISH))
                                .or()
                                .eq("origin_ext_id", chipID.toLowerCase(Locale.ENGLISH))
                                .and()
                                .eq("alarm_id", alarm.getLinkingId())

                                .queryForFirst();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    return evacuation;
                }
            };
        }

        @Override
        public void onLoadFinished(@NonNull Loader<DbEvacuation> loader, DbEvacuation data) {

            // getString and the views need the fragment attached, so a result that arrives after
            // detaching is dropped.
            if (getActivity() != null) {
                // Default message is the not-found text with the scanned id; it is replaced below
                // when a record was found.
                String statusText = getString(R.string.nfc_chip_not_found, chipID);
                String userName = null;

                if (data != null) {
                    userName = data.firstName + " " + data.lastName;
                    statusText = getString(R.string.success_evacuated, "").replace("\n", "");

                    // A record that is evacuated or has a pending state change gets the
                    // already-evacuated text, and no event is posted for it.
                    if (data.isEvacuated() || data.isStateChangePending) {
                        userName = data.firstName + " " + data.lastName;
                        statusText = getString(R.string.already_evacuated, "").replace("\n", "");
                    } else {
                        eventBus.post(new Event.EvacuateViaNFC(data));
                    }
                }

                // A found record gives at least " " as userName, so this check and the later ones
                // are true exactly when data is non-null.
                if (!TextUtils.isEmpty(userName)) {
                    scannedUser.setText(userName);
                }

                scannedStatus.setText(statusText);
                title.setVisibility(View.VISIBLE);
                String finalUserName = userName;
                // A found user shows the success image, also when already evacuated
                boolean userFound = !TextUtils.isEmpty(userName);

                // The outcome appears 1500 ms after a match or 3000 ms after a miss; done() then
                // clears it 3000 ms later and asks for a preview restart 2000 ms after that, so
                // for a match: beep at 1.5 s, cleared at 4.5 s, restart requested at 6.5 s.
                new Handler().postDelayed(() -> {
                    try {
                        beepManager.playBeepSoundAndVibrate(!TextUtils.isEmpty(finalUserName));
                        mProgressBar.setVisibility(View.GONE);
                        scannedStatus.setVisibility(View.VISIBLE);
                        scannedUser.setVisibility(View.VISIBLE);
                        imgResult.setBackgroundResource(userFound ?
                                R.drawable.registration_success : R.drawable.registration_no_success);
                        imgResult.setVisibility(View.VISIBLE);
                        title.setVisibility(View.INVISIBLE);
                        done();
                    } catch (Exception e) {
                        LogWrapper.e(TAG, "postDelayed", e);
                    }
                }, userName == null ? 3000 : 1500);

                try {
                    // The finished loader is destroyed after its result is used, and the next scan
                    // creates a new one through restartLoader.
                    LoaderManager.getInstance(EvacuateViaQRFragment.this).destroyLoader(LOADER_BARCODE_ID);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<DbEvacuation> loader) {
        }
    }
}
