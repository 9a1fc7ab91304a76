/*
 * Checks TakePictureActivity and LocationCovert against a GeocoderStandIn that the JVM reaches as
 * its HTTP proxy. The screen first shows raw coordinates, and a worker thread replaces them with
 * the address it looks up; address waits for that replacement. The tests cover which coordinate
 * pair is looked up, what the lookup gives when the geocoder fails, and how SensorView draws its
 * compass scale from orientation events.
 */
package com.miviro.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.miviro.standin.GeocoderStandIn;
import com.th.peiwang.BridgeClient;
import com.th.peiwang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh geocoder, and the proxy properties are cleared after it, because they
 * apply to the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class TakePictureActivityTest {
    private GeocoderStandIn geocoder;

    @Before
    public void geocoder() throws Exception {
        geocoder = startGeocoder();
    }

    @After
    public void stop() {
        stopGeocoder(geocoder);
    }

    /** The geocoder stand-in on 127.0.0.1 as the JVM's HTTP proxy: the screen's address thread reaches only it. */
    static GeocoderStandIn startGeocoder() throws Exception {
        GeocoderStandIn geocoder = new GeocoderStandIn(0, Arrays.asList(
                "39.915,116.404,北京市东城区东华门街道1号", "31.2304,121.4737,上海市黄浦区人民大道200号"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(geocoder.getPort()));
        return geocoder;
    }

    static void stopGeocoder(GeocoderStandIn geocoder) {
        geocoder.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * The extras come as key and value pairs, so an odd count would read past the end of the
     * array.
     */
    private static TakePictureActivity start(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TakePictureActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(TakePictureActivity.class, intent).setup().get();
    }

    /** The address the screen shows, once its worker thread has replaced the coordinates with it. */
    static String address(TakePictureActivity a) {
        TextView view = (TextView) a.findViewById(R.id.take_picture_address);
        // While the text still looks like "number,number", the loop idles the looper and sleeps 50
        // ms, up to 100 times, about 5 s. After that it returns whatever text is shown.
        for (int i = 0; i < 100 && view.getText().toString().matches("[-0-9.]+,[-0-9.]+"); i++) {
            BridgeClient.idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return view.getText().toString();
    }

    @Test
    public void addressOfTheBd09PairFromTheGeocoder() {
        // A non-empty bd09 pair is looked up, giving Beijing; empty bd09 fields fall back to
        // lng/lat 121.47, 31.23, giving Shanghai.
        TakePictureActivity a = start("lng", "121.47", "lat", "31.23", "bd09_lng", "116.404", "bd09_lat", "39.915");
        assertEquals("北京市东城区东华门街道1号", address(a));
        a = start("lng", "121.47", "lat", "31.23", "bd09_lng", "", "bd09_lat", "");
        assertEquals("上海市黄浦区人民大道200号", address(a));
    }

    @Test
    public void geocoderErrorsGiveNoAddress() {
        assertEquals("北京市东城区东华门街道1号", LocationCovert.getAddress("116.404", "39.915"));
        assertEquals("", LocationCovert.getAddress("200", "95")); // status 2
        geocoder.stop();
        assertEquals("", LocationCovert.getAddress("116.404", "39.915"));
    }

    @Test
    public void compassScaleFollowsTheOrientationSensor() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        // An orientation sensor is registered, so the screen's SensorView has events to listen to.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        ((ShadowSensorManager) shadowOf(sm)).addSensor(orientation);
        TakePictureActivity a = start("lng", "116.404", "lat", "39.915");
        assertEquals("北京市东城区东华门街道1号", address(a)); // the address thread is done before the stand-in stops
        SensorView compass = (SensorView) a.findViewById(R.id.take_picture_sensor);
        // A 600 px wide view puts its middle at x 300.
        compass.layout(0, 0, 600, 100);
        float density = a.getResources().getDisplayMetrics().density;

        // Each case lists the heading, the first tick label and that label's x. For 95.6, the
        // scale starts at 65, so 70 lies 5 degrees in, at 50 px. For 10.6, the scale starts at
        // 340, at 0 px. For 357.6, it starts at 327, so 330 is at 30 px.
        int[][] cases = {{95, 70, 50}, {10, 340, 0}, {357, 330, 30}};
        for (int[] c : cases) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(orientation).setValues(new float[]{c[0] + 0.6f, 0, 0}).build());
            Canvas canvas = new Canvas(Bitmap.createBitmap(600, 100, Bitmap.Config.ARGB_8888));
            compass.draw(canvas);
            ShadowCanvas drawn = shadowOf(canvas);
            // first tick label at the first multiple of ten, 10 px a degree; the heading over the middle
            assertEquals(String.valueOf(c[1]), drawn.getDrawnTextEvent(0).text);
            assertEquals(c[2], drawn.getDrawnTextEvent(0).x, 0.01);
            // The fourth label is 30 degrees past the first, wrapping past 360, so 340 + 30 reads
            // 10.
            assertEquals(String.valueOf((c[1] + 30) % 360), drawn.getDrawnTextEvent(3).text);
            assertEquals(c[0] + "°", drawn.getDrawnTextEvent(7).text);
            assertEquals(300, drawn.getDrawnTextEvent(7).x, 0.01);
            assertEquals(20 * density, drawn.getDrawnTextEvent(7).y, 0.01);
        }
    }
}
