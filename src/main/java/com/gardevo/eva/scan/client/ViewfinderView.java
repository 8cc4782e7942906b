/*
 * Draws the scan overlay from the framing rectangle that the camera manager computes for the
 * view's current size, and draws nothing until setCameraManager has been called. Each onDraw steps
 * the laser's brightness once and asks for a redraw of the frame area 80 ms later, so the line
 * pulses for as long as the view keeps drawing.
 */
package com.gardevo.eva.scan.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.gardevo.eva.scan.camera.CameraXManager;
import com.telrinix.evalarm.prod.R;

/**
 * Laid over the camera preview: darkens everything outside the framing rectangle and sweeps a
 * line through it while a scan runs.
 */
public final class ViewfinderView extends View {

    private static final int MASK_COLOR = 0x60000000;
    private static final long ANIMATION_DELAY = 80L;
    /**
     * One brightness step per drawn frame: at 80 ms a frame, the eight values make one full pulse
     * from 0 up to 255 and back every 640 ms.
     */
    private static final int[] LASER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int laserColor;
    private CameraXManager cameraManager;
    private int laserAlphaIndex;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        laserColor = ContextCompat.getColor(context, R.color.possible_result_points);
    }

    public void setCameraManager(CameraXManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    /**
     * A new scan starts: the view is drawn afresh.
     */
    public void drawViewfinder() {
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect(getWidth(), getHeight());
        int width = getWidth();
        int height = getHeight();

        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, frame.top, paint);
        // The side and bottom strips reach one pixel past the frame's bottom, and the right strip
        // starts one pixel past its right edge, so the mask meets the frame with no gap.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        paint.setColor(laserColor);
        paint.setAlpha(LASER_ALPHA[laserAlphaIndex]);
        laserAlphaIndex = (laserAlphaIndex + 1) % LASER_ALPHA.length;
        int middle = frame.height() / 2 + frame.top;
        // The line is three pixels high, centred in the frame: top 100 and height 400 give middle
        // 300 and a line from 299 to 302, inset from the frame's sides.
        canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
