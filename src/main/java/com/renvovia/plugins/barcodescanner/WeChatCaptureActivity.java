/*
 * An Android scanning screen that shows a camera preview, lets the base capture activity decode a
 * code, and hands the decoded text back to the caller as an activity result. onCreate binds the
 * views and obtains a sensor manager. onResume gives the scanner overlay the camera manager and
 * registers the light-sensor and preview-init listeners, and onPause releases the camera and
 * unregisters the sensor listener. When the preview reports a dark scene through initFinish, the
 * flash icon is shown, and tapping it switches the camera to torch mode.
 */
package com.renvovia.plugins.barcodescanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.Result;
import com.google.zxing.client.android.AutoScannerView;
import com.google.zxing.client.android.BaseCaptureActivity;
import com.google.zxing.client.android.camera.PreviewCallback;
import com.th.crashlog.AppManager;
import com.th.peiwang.R;

public class WeChatCaptureActivity extends BaseCaptureActivity implements PreviewCallback.InitCameraListener {

    private SurfaceView surfaceView;
    private AutoScannerView autoScannerView;
    private static final String TAG = WeChatCaptureActivity.class.getSimpleName();
    private SensorManager sensorManager;
    private float minlux = 10;
    private ImageView flashIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with finishActivity in onDestroy, so AppManager tracks this screen only while it
        // exists.
        AppManager.getAppManager().addActivity(this);

        setContentView(R.layout.activity_wechat_capture);
        surfaceView = findViewById(R.id.preview_view);
        autoScannerView = findViewById(R.id.autoscanner_view);

        // Obtained once here, then reused by onResume and onPause to register and unregister
        // lightSensorListener.
        sensorManager = LightSensorUtil.getSensorManager(this);

        flashIcon = findViewById(R.id.flash_icon);
        flashIcon.setOnClickListener(flashClickListener);

    }

    // 光线传感器监听
    private SensorEventListener lightSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                float lux = event.values[0];
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // cameraManager is inherited from the base activity and is handed to the overlay again on
        // every resume.
        autoScannerView.setCameraManager(cameraManager);

        LightSensorUtil.registerLightSensor(sensorManager, lightSensorListener);
        // Lets PreviewCallback call initFinish on this activity once camera setup has judged the
        // scene dark or not.
        PreviewCallback.setInitListener(this);
    }


    @Override
    public SurfaceView getSurfaceView() {
        // Falls back to a fresh lookup when called before onCreate has assigned the field.
        return null == surfaceView ? findViewById(R.id.preview_view) : surfaceView;
    }


    @Override
    public void dealDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        Log.i(TAG, "dealDecode ~~~~~ " + rawResult.getText() + " " + barcode + " " + scaleFactor);
        playBeepSoundAndVibrate(true, false);
        // The torch may have been switched on by flashClickListener, so it is turned off before
        // the screen closes.
        if (cameraManager.getCamera() != null) {
            Camera.Parameters param = cameraManager.getCamera().getCamera().getParameters();
            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cameraManager.getCamera().getCamera().setParameters(param);
        }
        Intent intent = new Intent();
        // The caller reads the decoded text from the "SCAN_RESULT" extra together with RESULT_OK.
        intent.putExtra("SCAN_RESULT", rawResult.getText());
        setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while paused, and stops sensor events from reaching this activity.
        cameraManager.closeDriver();
        LightSensorUtil.unregisterLightSensor(sensorManager, lightSensorListener);
    }

    private View.OnClickListener flashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing when no camera is open, for example before the driver has started.
            if (cameraManager.getCamera() != null) {
                Camera.Parameters param = cameraManager.getCamera().getCamera().getParameters();
                param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cameraManager.getCamera().getCamera().setParameters(param);
            }
        }
    };

    @Override
    public void initFinish(boolean isdark) {
        if (isdark) {
            flashIcon.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the icon takes no layout space in bright scenes.
            flashIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        AppManager.getAppManager().finishActivity(this);
        super.onDestroy();
    }
}
