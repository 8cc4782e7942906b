package com.gardevo.eva.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

public class CameraXFlashlightHelper {
    public final CameraManager cameraManager;
    public String cameraId;

    /**
     * cameraId stays null when the service is missing, there are no cameras, or listing fails.
     * That makes setTorch a no-op.
     */
    public CameraXFlashlightHelper(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager != null) {
            try {
                // Get the camera ID
                if (cameraManager.getCameraIdList().length > 0) {
                    // Always the first listed ID, whatever its facing.
                    cameraId = cameraManager.getCameraIdList()[0]; // Default to the first camera
                }
            } catch (CameraAccessException e) {
                LogWrapper.e("CameraXFlashlightHelper", "Failed to get camera ID", e);
            }
        }
    }

    /**
     * Toggle the flashlight based on the provided state.
     *
     * @param on True to turn the flashlight on, false to turn it off.
     */
    public void setTorch(boolean on) {
        if (cameraManager != null && cameraId != null) {
            try {
                cameraManager.setTorchMode(cameraId, on);
            } catch (CameraAccessException e) {
                LogWrapper.e("CameraXFlashlightHelper", "Failed to set torch", e);
            }
        }
    }
}
