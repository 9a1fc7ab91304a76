/*
 * Robolectric tests for MdownloadPlugin actions, using a local FileServer that serves
 * examples/download. Each test sends an action name, a JSON argument array and a callback id, then
 * waits with call or answer. Results are checked with assertOk and by inspecting files under the
 * package folder, toasts, started intents or the plugin's static progressDialog. install and
 * putZip prepare native and H5 apps, and assertSilent covers inputs that must produce no answer at
 * all.
 */
package com.altelin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.altelin.stubs.FileServer;
import com.th.peiwang.BridgeClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MdownloadPluginTest {
    /**
     * Relative to the test working directory. It must contain app.zip, which is both served and
     * copied by putZip.
     */
    private static final File SERVED = new File("examples/download");
    private FileServer server;
    private BridgeClient b;
    private String own;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which url reads back.
        server = new FileServer(0, SERVED);
        // Granted in setUp so downloads need no prompt. The prompt test denies it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        b = BridgeClient.start();
        // Package folders live here, for example own + "com.t.h5/app.zip". The trailing slash lets
        // names be appended directly.
        own = b.activity.getFilesDir() + "/peiwang/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getPort() + "/" + name;
    }

    /** calls, then polls until an answer comes (or 5 s pass) */
    private List<BridgeClient.Result> call(String action, String args, String cb) {
        return answer(b.exec("MdownloadPlugin", action, args, cb));
    }

    private List<BridgeClient.Result> answer(List<BridgeClient.Result> r) {
        // Polling is skipped when answers already came back, and the loop stops at the first
        // non-empty batch.
        for (int i = 0; i < 25 && r.isEmpty(); i++) {
            r = b.poll(200);
        }
        return r;
    }

    private void assertOk(String message, List<BridgeClient.Result> r) {
        // Exactly one answer with status 1 is expected, so a second answer in the same batch fails
        // here.
        assertEquals(1, r.size());
        assertEquals(1, r.get(0).status);
        assertEquals(message, r.get(0).message);
    }

    private void putZip(String pkg) throws Exception {
        // mkdirs comes first because Files.copy does not create parent folders and fails if the
        // target exists, so each package is prepared once per test.
        new File(own + pkg).mkdirs();
        Files.copy(new File(SERVED, "app.zip").toPath(), new File(own + pkg + "/app.zip").toPath());
    }

    /**
     * Registers the package with a version name and a com.x.Main-style activity carrying a
     * MAIN/LAUNCHER filter, so version checks and launches in the tests see an installed,
     * launchable app.
     */
    private void install(String pkg, String versionName) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = versionName;
        ShadowPackageManager pm = shadowOf(b.activity.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** calls an action that must not answer */
    private void assertSilent(String action, String args) {
        // Requires no immediate answer and none within a further 500 ms poll.
        assertTrue(b.exec("MdownloadPlugin", action, args, "MdX").isEmpty());
        assertTrue(b.poll(500).isEmpty());
    }

    @Test
    public void downloadH5ZipStoresItWithItsVersion() throws Exception {
        // The byte count is passed as the size argument. The progress dialog's max and progress
        // are then expected to equal it.
        byte[] served = Files.readAllBytes(new File(SERVED, "app.zip").toPath());
        // Arguments in order: URL, file name, package, version, size.
        List<BridgeClient.Result> r = call("download",
                "[\"" + url("app.zip") + "\",\"app.zip\",\"com.t.h5\",\"1.0.2\",\"" + served.length + "\"]", "Md1");

        assertOk("installSuccess", r);
        assertEquals("应用下载完成", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(served, Files.readAllBytes(new File(own + "com.t.h5/app.zip").toPath()));
        // The given version must be recorded for the package and readable through FileUtils.
        assertEquals("1.0.2", FileUtils.getXmlAppVersion(b.activity.getFilesDir() + "/", "peiwang/", "com.t.h5"));
        assertEquals(served.length, MdownloadPlugin.progressDialog.getMax());
        assertEquals(served.length, MdownloadPlugin.progressDialog.getProgress());
        // The dialog must be closed by the time the answer arrives.
        assertFalse(MdownloadPlugin.progressDialog.isShowing());
    }

    @Test
    public void failedDownloadAnswersInstallFailureAndLeavesNoFile() {
        List<BridgeClient.Result> r = call("download",
                "[\"" + url("missing.zip") + "\",\"missing.zip\",\"com.t.h5\",\"1.0.2\",\"10\"]", "Md1");

        assertOk("installFailure", r);
        assertEquals("应用下载失败", ShadowToast.getTextOfLatestToast());
        // A file absent on the server must leave no partial file in the package folder.
        assertFalse(new File(own + "com.t.h5/missing.zip").exists());
    }

    @Test
    public void downloadAsksForStorageFirstAndRunsOnceGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission denied, the call gives no immediate answer but must request storage
        // permission.
        assertTrue(b.exec("MdownloadPlugin", "download",
                "[\"" + url("app.zip") + "\",\"app.zip\",\"com.t.h5\",\"1.0.2\",\"506\"]", "Md1").isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(b.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Simulates the user granting the request. The download then runs and answers later, hence
        // the poll.
        b.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertOk("installSuccess", answer(b.poll(200)));
        assertTrue(new File(own + "com.t.h5/app.zip").exists());
    }

    @Test
    public void downloadedApkGoesToTheInstallerThroughTheFileProvider() {
        // An apk target with size 0 is expected to give no answer, only an installer intent.
        b.exec("MdownloadPlugin", "download",
                "[\"" + url("x.apk") + "\",\"x.apk\",\"com.t.nat\",\"2.0\",\"0\"]", "Md1");
        Intent intent = null;
        // Every poll must stay empty while waiting up to 25 rounds for the started activity.
        for (int i = 0; i < 25 && intent == null; i++) {
            assertTrue(b.poll(200).isEmpty());
            intent = shadowOf(b.activity).getNextStartedActivity();
        }

        // The apk is expected under external storage in peiwang/<package>, unlike the zips in the
        // files dir.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "peiwang/com.t.nat/x.apk").exists());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The content URI uses the provider authority plus an external root segment mirroring the
        // file path.
        assertEquals("content://com.th.peiwang.provider/external/peiwang/com.t.nat/x.apk", intent.getData().toString());
        // Flags must match exactly: a read grant for the installer plus a new task.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void unzipFileUnpacksInsideThePackageFolderOnly() throws Exception {
        putZip("com.t.h5");

        // The answer is a file: URL of a folder named after the zip without .zip, inside the
        // package folder.
        assertOk("file:" + own + "com.t.h5/app/", call("unzipFile", "[\"app.zip\",\"\",\"com.t.h5\",\"1\"]", "Md1"));
        assertTrue(new File(own + "com.t.h5/app/index.html").exists());
        assertTrue(new File(own + "com.t.h5/app/js/app.js").exists());
        assertFalse(MdownloadPlugin.progressDialog.isShowing());

        // A package of ../.. would point outside the package folder, so no answer is expected and
        // the dialog must not stay visible.
        assertSilent("unzipFile", "[\"app.zip\",\"\",\"../..\",\"1\"]");
        assertFalse(MdownloadPlugin.progressDialog.isShowing());
    }

    @Test
    public void installedH5AppIsComparedWithItsRecordedVersion() throws Exception {
        putZip("com.t.h5");
        new FileUtils(b.activity, "appselffilepath").writeXml("peiwang/", "com.t.h5", "1.0.2");

        // Answer codes: 2 when the requested version is newer than the recorded one, 1 when equal,
        // and 0 when the zip is missing. For example, recorded 1.0.2 against 1.0.3 gives 2.
        assertOk("2", call("isInstalledH5App", "[\"app.zip\",\"\",\"com.t.h5\",\"1.0.3\"]", "Md1"));
        assertOk("1", call("isInstalledH5App", "[\"app.zip\",\"\",\"com.t.h5\",\"1.0.2\"]", "Md2"));
        assertOk("0", call("isInstalledH5App", "[\"none.zip\",\"\",\"com.t.h5\",\"1\"]", "Md3"));

        // parts compare as numbers: 1.10 is newer than 1.9
        new FileUtils(b.activity, "appselffilepath").writeXml("peiwang/", "com.t.h5", "1.9");
        assertOk("2", call("isInstalledH5App", "[\"app.zip\",\"\",\"com.t.h5\",\"1.10\"]", "Md4"));
    }

    @Test
    public void installedNativeAppIsComparedWithItsVersionName() throws Exception {
        install("com.x", "1.1");

        // Uses the same 0/1/2 codes for native apps, compared with the installed versionName 1.1.
        assertOk("2", call("isInstalledNativeApp", "[\"\",\"\",\"com.x\",\"1.2\"]", "Md1"));
        assertOk("1", call("isInstalledNativeApp", "[\"\",\"\",\"com.x\",\"1.1\"]", "Md2"));
        assertOk("0", call("isInstalledNativeApp", "[\"\",\"\",\"com.none\",\"1\"]", "Md3"));
    }

    @Test
    public void appListsKeepInstalledAppsAndMarkUpdates() throws Exception {
        putZip("com.t.h5");
        new FileUtils(b.activity, "appselffilepath").writeXml("peiwang/", "com.t.h5", "1.0.2");
        install("com.x", "1.1");
        // quote turns the list into one JSON string, so it arrives as a single element of the
        // argument array.
        String apps = JSONObject.quote("[{\"app_type\":\"1\",\"app_package\":\"com.t.h5\",\"app_version\":\"1.0.3\",\"app_filename\":\"app.zip\"},"
                + "{\"app_type\":\"0\",\"app_package\":\"com.x\",\"app_version\":\"1.1\",\"app_filename\":\"\"},"
                + "{\"app_type\":\"0\",\"app_package\":\"com.none\",\"app_version\":\"1\",\"app_filename\":\"\"},"
                + "{\"app_type\":\"1\",\"app_package\":\"com.t.gone\",\"app_version\":\"1\",\"app_filename\":\"gone.zip\"}]");

        JSONArray installed = new JSONArray(call("isInstalledApp", "[" + apps + "]", "Md1").get(0).message);
        // Only installed entries come back: com.t.h5 flagged as an update (1.0.3 > 1.0.2) and
        // com.x not flagged. com.none and com.t.gone are dropped.
        assertEquals(2, installed.length());
        assertEquals("com.t.h5", installed.getJSONObject(0).getString("app_package"));
        assertTrue(installed.getJSONObject(0).getBoolean("isUpdate"));
        assertEquals("com.x", installed.getJSONObject(1).getString("app_package"));
        assertFalse(installed.getJSONObject(1).getBoolean("isUpdate"));

        JSONArray all = new JSONArray(call("isUpdateWithAppStore", "[" + apps + "]", "Md2").get(0).message);
        // All four entries are kept here, and only the first is flagged.
        assertEquals(4, all.length());
        assertTrue(all.getJSONObject(0).getBoolean("isUpdate"));
        for (int i = 1; i < 4; i++) {
            assertFalse(all.getJSONObject(i).getBoolean("isUpdate"));
        }

        // An argument that is not a JSON list gets no answer.
        assertSilent("isInstalledApp", "[\"not json\"]");
    }

    @Test
    public void lauchNativeAppStartsTheAppWithoutInvalidAction() throws Exception {
        install("com.x", "1.1");

        // A successful launch answers nothing, and the started intent must target the package.
        assertSilent("lauchNativeApp", "[\"\",\"\",\"com.x\"]");
        assertEquals("com.x", shadowOf(b.activity).getNextStartedActivity().getComponent().getPackageName());

        // An unknown package is expected to show a toast instead of starting anything.
        b.exec("MdownloadPlugin", "lauchNativeApp", "[\"\",\"\",\"com.none\"]", "Md2");
        assertEquals("应用未安装", ShadowToast.getTextOfLatestToast());

        // An unknown action answers at once with status 7.
        assertEquals(7, b.exec("MdownloadPlugin", "foo", "[]", "Md3").get(0).status);
    }

    @Test
    public void unInstalleH5AppDeletesThePackageFolder() throws Exception {
        putZip("com.t.h5");

        // The answer confirms removal and the whole package folder must be gone. A repeat call on
        // the absent folder answers nothing.
        assertOk("卸载完成", call("unInstalleH5App", "[\"\",\"\",\"com.t.h5\"]", "Md1"));
        assertFalse(new File(own + "com.t.h5").exists());
        assertSilent("unInstalleH5App", "[\"\",\"\",\"com.t.h5\"]");
    }
}
