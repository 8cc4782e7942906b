package com.gardevo.eva.host;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The host's part of a camera: a preview frame's luminance (the Y plane the camera delivers) that
 * shows a QR code holding the given text, as a camera pointed at the code would see it.
 */
public final class CameraFrame {

    private CameraFrame() {
    }

    public static LuminanceSource showing(String text) throws Exception {
        int size = 480;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] y = new byte[size * size];
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                y[row * size + col] = (byte) (code.get(col, row) ? 20 : 235);
            }
        }
        return new PlanarYUVLuminanceSource(y, size, size, 0, 0, size, size, false);
    }
}
