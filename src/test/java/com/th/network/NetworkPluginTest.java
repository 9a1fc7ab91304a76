package com.th.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.th.peiwang.BridgeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkPluginTest {

    @Test
    public void isNetworkEnableReportsTheActiveNetwork() {
        BridgeClient b = BridgeClient.start();
        BridgeClient.Result r = b.exec("NetworkPlugin", "isNetworkEnable", "[]", "n1").get(0);
        assertEquals(1, r.status);
        assertEquals("networkInfo is connectted,netType = 0", r.message);

        ConnectivityManager cm = (ConnectivityManager) b.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        r = b.exec("NetworkPlugin", "isNetworkEnable", "[]", "n2").get(0);
        assertEquals(9, r.status);
        assertEquals("networkInfo is null", r.message);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        r = b.exec("NetworkPlugin", "isNetworkEnable", "[]", "n3").get(0);
        assertEquals(9, r.status);
        assertEquals("networkInfo is not connectted", r.message);
    }
}
