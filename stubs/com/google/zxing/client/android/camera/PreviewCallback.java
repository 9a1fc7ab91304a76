/*
 * Stand-in for the scan UI library's camera.PreviewCallback (the camera/decoder UI library built on
 * zxing core, not on Maven Central): takes each NV21 preview frame, reports on the first frame after
 * the camera opens whether the preview is dark, and decodes the frame with zxing core. A decoded
 * frame goes to the screen's dealDecode on the main thread; otherwise the next frame is asked for.
 */
package com.google.zxing.client.android.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.BaseCaptureActivity;
import com.google.zxing.common.HybridBinarizer;

public final class PreviewCallback implements Camera.PreviewCallback {

    /** mean luminance (0-255) of the Y plane below which the preview counts as dark */
    private static final int DARK_THRESHOLD = 50;

    public interface InitCameraListener {
        void initFinish(boolean isdark);
    }

    private static InitCameraListener initListener;

    public static void setInitListener(InitCameraListener listener) {
        initListener = listener;
    }

    private final BaseCaptureActivity activity;
    private final CameraManager cameraManager;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean darkReported;

    public PreviewCallback(BaseCaptureActivity activity, CameraManager cameraManager) {
        this.activity = activity;
        this.cameraManager = cameraManager;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        if (!darkReported) {
            darkReported = true;
            long sum = 0;
            for (int i = 0; i < width * height; i++) {
                sum += data[i] & 0xFF;
            }
            final boolean isdark = sum / (width * height) < DARK_THRESHOLD;
            final InitCameraListener listener = initListener;
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.initFinish(isdark);
                    }
                });
            }
        }

        Result result = null;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            reader.reset();
        }

        if (result != null) {
            final Result rawResult = result;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.dealDecode(rawResult, null, 1f);
                }
            });
        } else {
            cameraManager.requestPreviewFrame(this);
        }
    }
}
