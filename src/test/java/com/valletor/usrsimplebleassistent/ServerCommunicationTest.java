/*
 * Calls ServerCommunication's static methods against the test server and collects what each passes
 * to its Action1 callback. The update-key test turns on one server error at a time (returnCode,
 * code, fault) and expects null for each. The last test checks value escaping in XmlResqString.
 */
package com.valletor.usrsimplebleassistent;

import com.valletor.usrsimplebleassistent.net.XmlResqString;
import com.valletor.usrsimplebleassistent.rfidmodule.common.ServerCommunication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.functions.Action1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The SOAP client (ServerCommunication → WebServiceUtil → the ksoap2 stand-in) against the DecodeService stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ServerCommunicationTest extends DetectorCase {
    /**
     * Synchronized because the callback can run on another thread while the test thread reads the
     * list.
     */
    private final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
    private final Action1<String> collect = answers::add;

    /**
     * Clears the list, calls getUpdateKey, waits up to 5000 ms and returns the first answer. On
     * timeout get(0) throws, so a null result means the callback really passed null.
     */
    private String updateKey() {
        answers.clear();
        ServerCommunication.getUpdateKey("00", SERIAL, collect);
        waitFor(() -> !answers.isEmpty(), 5000);
        return answers.get(0);
    }

    @Test
    public void updateKeyComesBackAndErrorRepliesGiveNull() {
        launch(ZXMainActivity.class, null);
        server.updateKeyBytes = 192;
        assertEquals(series(0, 191), updateKey());
        assertEquals("pasGetUpdateKey", server.requests.get(0).get("op"));
        assertEquals("", server.requests.get(0).get("Token"));
        // Each error setting is reset before the next one, so every null below has a single cause.
        server.returnCode = "1120";
        assertNull(updateKey());
        server.returnCode = null;
        server.code = "9999";
        assertNull(updateKey());
        server.code = null;
        server.fault = true;
        assertNull(updateKey());
    }

    @Test
    public void tokenIsFetchedOnAWorkerThread() {
        launch(ZXMainActivity.class, null);
        ServerCommunication.getToken(collect);
        assertTrue(waitFor(() -> !answers.isEmpty(), 5000));
        assertEquals("T1", answers.get(0));
    }

    @Test
    public void inputXmlEscapesItsValues() throws Exception {
        // The < and & in the value must come out as &lt; and &amp;.
        assertEquals("<gt:QxInput xmlns:gt=\"http://schema.example/service/schema\">\n<gt:a>&lt;1&amp;</gt:a></gt:QxInput>",
                XmlResqString.getQxDetailInputXML("Qx", new JSONObject("{\"a\":\"<1&\"}")).trim());
    }
}
