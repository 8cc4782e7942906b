package com.gardevo.eva.scan.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gardevo.eva.scan.camera.CameraXManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.telrinix.evalarm.prod.R;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes the frames of one scan and reports the first code read to the dialog on the main
 * thread. After a result, frames are ignored until the dialog sends R.id.restart_preview.
 */
public final class CaptureActivityHandler extends Handler {

    private static final int DECODE_SUCCEEDED = 1;

    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    private final ScanDialogFragment fragment;
    private final MultiFormatReader reader = new MultiFormatReader();
    private volatile State state;

    /**
     * decodeFormats and characterSet may be null: all formats and the reader's default character
     * set are used then.
     */
    public CaptureActivityHandler(ScanDialogFragment fragment, Collection<BarcodeFormat> decodeFormats,
                                  Map<DecodeHintType, ?> baseHints, String characterSet,
                                  CameraXManager cameraManager) {
        super(Looper.getMainLooper());
        this.fragment = fragment;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        restartPreviewAndDecode();
    }

    /**
     * Decodes one frame on the calling thread. Returns true when a code was read; its result then
     * goes to the dialog's handleDecode.
     */
    public synchronized boolean decode(LuminanceSource source) {
        if (state != State.PREVIEW) {
            return false;
        }
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return false;
        } finally {
            reader.reset();
        }
        state = State.SUCCESS;
        obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
        return true;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            if (state != State.DONE) {
                restartPreviewAndDecode();
            }
        } else if (message.what == DECODE_SUCCEEDED) {
            if (state != State.DONE) {
                fragment.handleDecode((Result) message.obj, null, 1.0f);
            }
        }
    }

    /**
     * Stops the scan: frames still arriving are ignored and pending messages are dropped.
     */
    public void quitSynchronously() {
        synchronized (this) {
            state = State.DONE;
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(R.id.restart_preview);
    }

    private void restartPreviewAndDecode() {
        state = State.PREVIEW;
        fragment.drawViewfinder();
    }
}
