/*
 * Stand-in for the scan UI library's camera.CameraManager (the camera/decoder UI library built on
 * zxing core, not on Maven Central): opens the back camera onto the preview surface, starts the
 * preview, asks for one preview frame at a time, and closes the camera.
 */
package com.google.zxing.client.android.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.client.android.camera.open.OpenCamera;

import java.io.IOException;

public final class CameraManager {

    private OpenCamera camera;
    private boolean previewing;

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            Camera theCamera = Camera.open();
            if (theCamera == null) {
                throw new IOException("Camera.open() failed to return object from driver");
            }
            camera = new OpenCamera(theCamera);
        }
        camera.getCamera().setPreviewDisplay(holder);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /** null while no camera is open */
    public synchronized OpenCamera getCamera() {
        return camera;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.getCamera().release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.getCamera().startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.getCamera().setOneShotPreviewCallback(null);
            camera.getCamera().stopPreview();
            previewing = false;
        }
    }

    /** The next preview frame goes to callback (once). */
    public synchronized void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (camera != null && previewing) {
            camera.getCamera().setOneShotPreviewCallback(callback);
        }
    }
}
