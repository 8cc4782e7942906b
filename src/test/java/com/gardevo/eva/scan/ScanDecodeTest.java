/*
 * Shows the scan dialog in checkpoint mode, expecting CP-0815, over a plain FragmentActivity and
 * feeds camera frames straight to its decoder. A wrong code is shown as invalid and blocks even
 * the right code for a while. After six seconds of main-looper time the right code is taken and
 * arrives on the app's event bus as a CheckpointResponse, which Results records.
 */
package com.gardevo.eva.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.fragments.menu.BarcodeQRScanDialogFragment;
import com.gardevo.eva.fragments.menu.BarcodeQRScanDialogFragment_;
import com.gardevo.eva.host.AppTestRunner;
import com.gardevo.eva.host.CameraFrame;
import com.gardevo.eva.host.Host;
import com.gardevo.eva.scan.client.CaptureActivityHandler;
import com.telrinix.evalarm.prod.R;

import java.time.Duration;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A code in front of the camera: the scan dialog's decoder reads it and reports its text. */
@RunWith(AppTestRunner.class)
public class ScanDecodeTest {

    /**
     * Keeps the code of the latest CheckpointResponse; null means no response was posted.
     */
    public static class Results {
        String code;

        @Subscribe
        public void on(Event.CheckpointResponse response) {
            code = response.code;
        }
    }

    @Test
    public void anUnexpectedCodeIsRefusedThenTheExpectedOneReported() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Robolectric reports no camera feature unless it is declared here.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Results results = new Results();
        EVApplication.mInstance.getEventBus().register(results);

        BarcodeQRScanDialogFragment dialog = BarcodeQRScanDialogFragment_.builder().build();
        dialog.setType(dialog.CHECKPOINT);
        dialog.setResultCode("CP-0815");
        dialog.show(host.getSupportFragmentManager(), "checkpoint");
        // Lets the dialog show and create its decoder before getHandler is read.
        Host.idle();
        // decode returns true when it takes the frame's code; at 336 it returns false because the
        // refusal still holds.
        assertTrue(decoder(dialog).decode(CameraFrame.showing("CP-4711")));
        assertTrue(Host.waitFor(() -> dialog.scannedStatus.getText().length() > 0, 5000));
        assertEquals(host.getString(R.string.invalid_code, "CP-4711"), dialog.scannedStatus.getText().toString());
        assertFalse(decoder(dialog).decode(CameraFrame.showing("CP-0815")));

        // the refusal stays on screen a while, then scanning goes on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Neither the wrong code nor the blocked right one posted a response.
        assertNull(results.code);
        assertTrue(decoder(dialog).decode(CameraFrame.showing("CP-0815")));
        assertTrue(Host.waitFor(() -> results.code != null, 5000));
        assertEquals("CP-0815", results.code);
    }

    /**
     * The dialog's handler is the decoder that frames are handed to.
     */
    private static CaptureActivityHandler decoder(BarcodeQRScanDialogFragment dialog) {
        return (CaptureActivityHandler) dialog.getHandler();
    }
}
