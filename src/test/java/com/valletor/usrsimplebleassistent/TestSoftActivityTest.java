/*
 * Robolectric tests of TestSoftActivity. The first test checks three things: the URL field starts
 * with the test server's base URL, the productMode and debugMode buttons turn the static
 * ProcessSoft.DebugMode off and on, and save stores the edited text under the serverurl
 * preference. The second test presses start and expects the expired dialog. It then checks that
 * the dialog's negative button finishes the activity without starting another one or changing
 * ServerCommunicationSoft.spaceBaseUrl.
 */
package com.valletor.usrsimplebleassistent;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.valletor.usrsimplebleassistent.Utils.PreferenceUtils;
import com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.ProcessSoft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TestSoftActivityTest extends DetectorCase {

    @Test
    public void serverUrlIsShownAndSavedAndTheModesSwitch() {
        TestSoftActivity ts = launch(TestSoftActivity.class, null).get();
        EditText url = (EditText) ts.findViewById(R.id.serverurl);
        assertEquals(server.baseUrl(), url.getText().toString());
        assertTrue(ProcessSoft.DebugMode);
        ts.findViewById(R.id.productMode).performClick();
        assertFalse(ProcessSoft.DebugMode);
        ts.findViewById(R.id.debugMode).performClick();
        assertTrue(ProcessSoft.DebugMode);
        url.setText("http://127.0.0.1:8099");
        ts.findViewById(R.id.save).performClick();
        assertEquals("http://127.0.0.1:8099", PreferenceUtils.getPrefString("serverurl", ""));
    }

    @Test
    public void startIsRefusedOnceTheAppHasExpired() {
        TestSoftActivity ts = launch(TestSoftActivity.class, null).get();
        // Read before start is pressed, so the last assert shows that the refused start left the
        // URL as it was.
        String base = com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.ServerCommunicationSoft.spaceBaseUrl;
        ts.findViewById(R.id.zxButtonStart).performClick();
        idle(0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        // The text reads: the app has expired, please contact the relevant staff.
        assertEquals("应用已过期，请联系相关人员", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(ts.isFinishing());
        // Null here means the refused start launched no activity.
        assertNull(shadowOf(ts).getNextStartedActivity());
        assertEquals(base, com.valletor.usrsimplebleassistent.rfidmoduleSoftMode.common.ServerCommunicationSoft.spaceBaseUrl);
    }
}
