/*
 * Shows a live camera preview with a compass dial driven by the orientation sensor. It also shows
 * the place name for coordinates passed in the launching intent, which is looked up on a
 * background thread. The camera is opened in onResume and released in onPause. Preview starts in
 * whichever of onResume or surfaceCreated runs second, because it needs both the camera and the
 * surface. Every exit path goes through finishWith, which sets the result extras. One tap saves a
 * JPEG and finishes; failure to open the camera or to save finishes with success=false and
 * cancel=false.
 */
package com.miviro.camera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.th.peiwang.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 拍照界面：相机预览 + 指南针刻度(SensorView) + 坐标对应的地址(LocationCovert)
 * 拍一张照片存到外部存储，返回 success/path；返回键取消 (success=false, cancel=true)
 */
public class TakePictureActivity extends Activity implements SurfaceHolder.Callback, SensorEventListener {

    private Camera camera;
    private SurfaceHolder holder;
    private SensorView sensorView;
    private TextView addressView;
    private SensorManager sensorManager;
    private Sensor orientation;
    /**
     * Set when a capture begins and never cleared. Every path after the picture callback finishes
     * the activity, so this flag only needs to block extra taps during the capture.
     */
    private boolean taking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_picture);
        sensorView = findViewById(R.id.take_picture_sensor);
        addressView = findViewById(R.id.take_picture_address);
        ((SurfaceView) findViewById(R.id.take_picture_preview)).getHolder().addCallback(this);
        findViewById(R.id.take_picture_shoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        // 百度逆地理编码默认用bd09坐标，有bd09就用bd09，否则用lng/lat
        Intent intent = getIntent();
        String lng = intent.getStringExtra("bd09_lng");
        String lat = intent.getStringExtra("bd09_lat");
        // An empty string counts as missing, the same as null. If either bd09 value is absent,
        // both values are taken from the plain extras.
        if (lng == null || lng.length() == 0 || lat == null || lat.length() == 0) {
            lng = intent.getStringExtra("lng");
            lat = intent.getStringExtra("lat");
        }
        // The inner Runnable can only capture final locals, so the chosen values are copied here.
        final String fLng = lng;
        final String fLat = lat;
        // The raw "lng,lat" text is shown at once and stays there if the lookup yields nothing.
        addressView.setText(lng + "," + lat);
        // getAddress 是同步网络请求，放到子线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String address = LocationCovert.getAddress(fLng, fLat);
                // The view may only be touched on the UI thread, so the result is posted back
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (address.length() > 0) {
                            addressView.setText(address);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (orientation != null) {
            sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_UI);
        }
        try {
            // Camera.open returns null on a device without a back camera and throws if the camera
            // is busy. Both cases fall through to the failure result below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            finishWith(false, false, null);
            return;
        }
        // If the surface is not ready yet, surfaceCreated starts the preview later instead.
        if (holder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released here so other apps can use it and so the next onResume can open
        // it again.
        sensorManager.unregisterListener(this);
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            finishWith(false, false, null);
        }
    }

    private void takePicture() {
        if (camera == null || taking) {
            return;
        }
        // The flag is set before the asynchronous capture so that taps made while it runs return
        // early.
        taking = true;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                savePicture(data);
            }
        });
    }

    // 保存jpeg到外部存储 DCIM/Camera
    private void savePicture(byte[] data) {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The millisecond timestamp keeps names distinct between shots. Locale.US keeps the digits
        // ASCII whatever the device language is.
        File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()) + ".jpg");
        FileOutputStream out = null;
        try {
            dir.mkdirs();
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            finishWith(false, false, null);
            return;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finishWith(true, false, file.getAbsolutePath());
    }

    /**
     * A success result carries path with RESULT_OK. A failure carries cancel with RESULT_CANCELED.
     * success itself is always included.
     */
    private void finishWith(boolean success, boolean cancel, String path) {
        Intent data = new Intent();
        data.putExtra("success", success);
        if (success) {
            data.putExtra("path", path);
        } else {
            data.putExtra("cancel", cancel);
        }
        setResult(success ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWith(false, true, null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder stops a later onResume from binding the preview to a surface that no
        // longer exists.
        this.holder = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // 方向传感器 values[0] 方位角 0~359
        sensorView.reDraw((int) event.values[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
