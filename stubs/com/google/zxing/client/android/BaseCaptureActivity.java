/*
 * Stand-in for the scan UI library's BaseCaptureActivity (the camera/decoder UI library built on
 * zxing core, not on Maven Central): on resume it opens the camera onto the subclass's SurfaceView
 * once the surface exists, starts the preview and feeds frames to camera.PreviewCallback, which
 * decodes them with zxing core and calls dealDecode; on pause it closes the camera. It also beeps
 * and vibrates on request.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.camera.PreviewCallback;

import java.io.IOException;

public abstract class BaseCaptureActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = BaseCaptureActivity.class.getSimpleName();
    private static final long VIBRATE_DURATION = 200L;

    protected CameraManager cameraManager;
    private PreviewCallback previewCallback;
    private boolean hasSurface;
    private ToneGenerator toneGenerator;

    public abstract SurfaceView getSurfaceView();

    /** Called on the main thread with each decoded code; barcode may be null. */
    public abstract void dealDecode(Result rawResult, Bitmap barcode, float scaleFactor);

    @Override
    protected void onResume() {
        super.onResume();
        cameraManager = new CameraManager();
        previewCallback = new PreviewCallback(this, cameraManager);
        SurfaceHolder surfaceHolder = getSurfaceView().getHolder();
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        cameraManager.closeDriver();
        if (!hasSurface) {
            getSurfaceView().getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        super.onDestroy();
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            cameraManager.startPreview();
            cameraManager.requestPreviewFrame(previewCallback);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
        }
    }

    public void playBeepSoundAndVibrate(boolean playBeep, boolean vibrate) {
        if (playBeep) {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }
}
