/*
 * Drives CallRecoderPlugin through the bridge client under Robolectric and plays the system's part
 * of a call. The test sends phone-state and outgoing-call broadcasts and builds CallRecoderService
 * from the Intent the plugin started, since Robolectric records startService but creates nothing.
 * It reads the private MediaRecorder through reflection and its shadow state, then writes fake
 * captured bytes to the recorder's output path. It checks the single answer, which arrives later
 * and so must be fetched with poll rather than taken from exec's return. Every test starts with
 * all six permissions granted; only the permission test takes one away.
 */
package com.th.callrecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.th.peiwang.BridgeClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class CallRecoderPluginTest {
    /**
     * setUp grants these, and answerPermissions sends them back as the request's names. Android
     * pairs names and results by index, so the first result always belongs to RECORD_AUDIO.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.MODIFY_AUDIO_SETTINGS};
    private Application app;
    private BridgeClient b;
    /**
     * Pre-incremented in exec, so the first callback id is CallRecoderPlugin1 and each call in a
     * test gets its own id.
     */
    private int cb;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        b = BridgeClient.start();
    }

    private List<BridgeClient.Result> exec(String action, String args) {
        // Returns only the answers sent during the call; an action that answers later, or only
        // after a permission prompt, gives an empty list.
        return b.exec("CallRecoderPlugin", action, args, "CallRecoderPlugin" + (++cb));
    }

    /** The system's side of a call: one broadcast, delivered on the main looper. */
    private void broadcast(String action, String key, String value) {
        app.sendBroadcast(new Intent(action).putExtra(key, value));
        // Receivers run on the main looper, so idling it here makes the broadcast's effects
        // visible before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private void phone(String state) {
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE, state);
    }

    /** startCallRecoder through the bridge, then the service Android would create from its Intent. */
    private ServiceController<CallRecoderService> startRecoder(String appNo) {
        // startCallRecoder sends no answer of its own, so an empty list is the expected success.
        assertTrue(exec("startCallRecoder", "[\"" + appNo + "\"]").isEmpty());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallRecoderService.class.getName(), started.getComponent().getClassName());
        // Building the service from the recorded Intent gives it exactly the extras the plugin
        // set, such as the app number that picks the output folder.
        return Robolectric.buildService(CallRecoderService.class, started).create();
    }

    private static MediaRecorder recorder() throws Exception {
        // myRecorder is private; reading it from the object getRecoder returns lets tests compare
        // instances to see whether a new recording began.
        Field f = CallphoneRecoder.class.getDeclaredField("myRecorder");
        f.setAccessible(true);
        return (MediaRecorder) f.get(CallphoneRecoder.getRecoder(RuntimeEnvironment.getApplication()));
    }

    private static File write(File file, String text) throws Exception {
        // Creates missing folders so records can be planted under external storage before the
        // plugin lists them.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static void assertResult(List<BridgeClient.Result> r, int status, String message) {
        // Every action checked with this answers exactly once; 1 and 9 are Cordova's OK and ERROR
        // status ordinals.
        assertEquals(1, r.size());
        assertEquals(status, r.get(0).status);
        assertEquals(message, r.get(0).message);
    }

    @Test
    public void outgoingCallIsRecordedAndAnswered() throws Exception {
        ServiceController<CallRecoderService> service = startRecoder("APP1");
        // The outgoing-call broadcast comes first, so the OFFHOOK that follows counts as a call
        // this app dialled, which is the case that records.
        broadcast(Intent.ACTION_NEW_OUTGOING_CALL, Intent.EXTRA_PHONE_NUMBER, "10086");
        phone("OFFHOOK");

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Recording also turns the speaker on and sets the voice-call stream to its maximum
        // volume.
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        MediaRecorder recorder = recorder();
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, shadow.getAudioSource());
        File output = new File(shadow.getOutputPath());
        // With app number APP1 the file lands in peiwang/APP1 under external storage, the same
        // folder getRecords and deleteRecord use.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "peiwang/APP1"), output.getParentFile());

        write(output, "abc"); // what the microphone captured
        // IDLE ends the call: the plugin reads the file back and answers the startCallRecoder
        // callback, which poll collects.
        phone("IDLE");
        List<BridgeClient.Result> r = b.poll(100);
        assertEquals(1, r.size());
        assertEquals(1, r.get(0).status);
        JSONObject answer = new JSONObject(r.get(0).message);
        assertEquals(output.getName(), answer.getString("filename"));
        // The three bytes abc Base64-encode to YWJj; the trailing newline is part of the text the
        // plugin sends.
        assertEquals("YWJj\n", answer.getString("base64Code"));
        // The time has a four-digit year and two-digit fields, joined by dashes, a space and
        // colons.
        assertTrue(answer.getString("createtime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Once it has answered, the service is stopped.
        assertEquals(CallRecoderService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Once the service is gone, no call is recorded.
        service.destroy();
        phone("OFFHOOK");
        // The check relies on a started recording putting a new MediaRecorder into myRecorder, so
        // the same instance means nothing was recorded.
        assertSame(recorder, recorder());
    }

    @Test
    public void recorderErrorsAnswerTheCallback() throws Exception {
        // The app number with .. is accepted here and refused only when recording would start, so
        // the error arrives on OFFHOOK.
        ServiceController<CallRecoderService> service = startRecoder("../../x");
        phone("OFFHOOK");
        assertResult(b.poll(100), 9, "invalid dirname");
        phone("IDLE");
        // Ending the call and the service lets the second half start from a fresh service.
        service.destroy();

        // Nothing captured: the file is never written.
        startRecoder("APP1");
        phone("OFFHOOK");
        phone("IDLE");
        // Reading back a file that was never written fails, and the callback gets an error whose
        // message is null error.
        assertResult(b.poll(100), 9, "null error");
    }

    @Test
    public void incomingCallOnlySwitchesToSpeaker() throws Exception {
        startRecoder("APP1");
        MediaRecorder before = recorder();
        // RINGING before OFFHOOK marks an incoming call: the speaker still comes on, but no
        // recorder is made, nothing is answered and the service keeps running.
        phone("RINGING");
        phone("OFFHOOK");
        phone("IDLE");
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertSame(before, recorder());
        assertTrue(b.poll(100).isEmpty());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void recordsAreListedAndDeletedOnlyInsideTheirFolder() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        // One record sits inside peiwang/APP1 and a file with the same name sits at the storage
        // root; the traversal attempts below must leave the second one alone.
        File record = write(new File(ext, "peiwang/APP1/a.m4a"), "abc");
        File outside = write(new File(ext, "a.m4a"), "abc");

        // getRecords answers at once with a JSON array giving filename, base64 contents and path
        // for each file in the app's folder.
        List<BridgeClient.Result> r = exec("getRecords", "[\"APP1\"]");
        assertEquals(1, r.get(0).status);
        JSONArray records = new JSONArray(r.get(0).message);
        assertEquals(1, records.length());
        assertEquals("a.m4a", records.getJSONObject(0).getString("filename"));
        assertEquals("YWJj\n", records.getJSONObject(0).getString("base64"));
        assertEquals(new File(ext, "peiwang/APP1/a.m4a").getPath(),
                new File(records.getJSONObject(0).getString("path")).getPath());
        // A folder that does not exist and one named with .. both answer success with an empty
        // message rather than an array.
        assertResult(exec("getRecords", "[\"NOAPP\"]"), 1, "");
        assertResult(exec("getRecords", "[\"../..\"]"), 1, "");

        // deleteRecord takes the app number, then the filename. peiwang/.. is the storage root,
        // which exists and holds a.m4a, yet the answer is NODIR and the file survives.
        assertResult(exec("deleteRecord", "[\"..\",\"a.m4a\"]"), 9, "NODIR");
        assertTrue(outside.exists());
        assertResult(exec("deleteRecord", "[\"NOAPP\",\"a.m4a\"]"), 9, "NODIR");
        assertResult(exec("deleteRecord", "[\"APP1\",\"a.m4a\"]"), 1, "SUCCESS");
        assertFalse(record.exists());
        // The second delete finds the folder but not the file, giving NOFILE.
        assertResult(exec("deleteRecord", "[\"APP1\",\"a.m4a\"]"), 9, "NOFILE");
    }

    @Test
    public void startCallDialsAndStopCallRecoderStopsTheService() {
        // startCall answers nothing and launches ACTION_CALL with a tel URI from the bridge's
        // activity.
        assertTrue(exec("startCall", "[\"10086\"]").isEmpty());
        Intent call = shadowOf(b.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());

        assertTrue(exec("stopCallRecoder", "[]").isEmpty());
        // With no service running, stopCallRecoder stops nothing.
        assertNull(shadowOf(app).getNextStoppedService());
        startRecoder("APP1");
        assertTrue(exec("stopCallRecoder", "[]").isEmpty());
        assertEquals(CallRecoderService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** The user's answer to the open permission request, delivered as Android delivers it. */
    private void answerPermissions(int... results) {
        // The request was started as an activity for result; answering that exact Intent with the
        // names and results extras returns it the way the framework does.
        ShadowActivity activity = shadowOf(b.activity);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void actionWaitsForThePermissionGrant() {
        // With one permission missing, the plugin asks instead of acting and holds the action
        // until the answer comes.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(exec("startCallRecoder", "[\"APP1\"]").isEmpty());
        // All six granted: the held startCallRecoder runs and starts the service.
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(CallRecoderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertTrue(exec("startCallRecoder", "[\"APP1\"]").isEmpty());
        // One denial, here RECORD_AUDIO, drops the held action without any answer.
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(b.poll(100).isEmpty());

        // getRecords waits too, and answers once all are granted.
        assertTrue(exec("getRecords", "[\"APP1\"]").isEmpty());
        // The permissions are granted on the app as well, so the plugin's own check passes; new
        // int[6] is six PERMISSION_GRANTED results, since that constant is 0.
        shadowOf(app).grantPermissions(PERMISSIONS);
        answerPermissions(new int[6]);
        // The held getRecords then answers success with an empty message, as for a folder that
        // does not exist.
        assertResult(b.poll(100), 1, "");
    }
}
