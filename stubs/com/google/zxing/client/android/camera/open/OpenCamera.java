/*
 * Stand-in for the scan UI library's camera.open.OpenCamera (the camera/decoder UI library built on
 * zxing core, not on Maven Central): the opened android.hardware.Camera as CameraManager hands it out.
 */
package com.google.zxing.client.android.camera.open;

import android.hardware.Camera;

public final class OpenCamera {

    private final Camera camera;

    public OpenCamera(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }
}
