/*
 * A Cordova plugin that downloads native APKs and zipped H5 app packages, installs or unpacks
 * them, launches installed apps, and reports install and update status back to JavaScript. execute
 * sends each action string to a private handler. The handlers share instance fields (package name,
 * file names, version) filled from the args array, plus the static callback context and progress
 * dialog that DownLoadThread and UnZipFileThread read. A download needs write-storage permission
 * first; if it is missing, execute requests it and onRequestPermissionResult later reruns
 * downloadApp with the saved args. Update checks compare the offered version with either the
 * installed package's versionName or the version kept in peiwang/<package>/appinfo.xml, using
 * compareVersion.
 */
package com.altelin.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.th.peiwang.R;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MdownloadPlugin extends CordovaPlugin {
    /**
     * The only permission hasPermisssion checks and the one requested before a download.
     */
    private String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    private String urlStr;//下载应用的地址
    private String packageName;//下载应用的包名
    private String fileSize;//下载应用的大小
    private String fileName;//文件名称
    /**
     * Relative prefix for every stored path, built as filePath + packageName + "/" + name under
     * the root returned by FileUtils.getSDPATH.
     */
    private String filePath = "peiwang/";//用来指定文件保存到sd卡的目录下
    private String appversion;//应用内部版本号

    private String zipname;//压缩包名称
    private String unzipName;//解压后的文件名称
    private String isUnzip;//是否解压文件
    /**
     * Static so the worker threads can reach it; each execute call overwrites it, which is why
     * each thread copies it into its own final field when it is created.
     */
    public static CallbackContext mCallbackContext;
    /**
     * Shared by downloadApp, unzipFile, both worker threads and the static progress handler; each
     * download or unzip replaces it with a new dialog.
     */
    public static ProgressDialog progressDialog;
    private Context context;
    /**
     * Kept so onRequestPermissionResult can rerun downloadApp with the arguments of the call that
     * triggered the permission request.
     */
    private JSONArray args;
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // These fields are refreshed on every call, and the handlers and threads read them instead
        // of parameters.
        mCallbackContext = callbackContext;
        context = this.cordova.getActivity();
        this.args = args;

        // A download starts here only when permission is already granted; otherwise the permission
        // result callback resumes it.
        if (action.equals("download")) {
            if (hasPermisssion()) {
                downloadApp(args);
            } else {
                PermissionHelper.requestPermissions(this, 0, permissions);
            }

        } else if(action.equals("lauchNativeApp")){
            launchNativeApp(args);
        }else if(action.equals("unzipFile")){
            unzipFile(args);
        }else if(action.equals("isInstalledNativeApp")){
            isInstalledNativeApp(args);
        }else if(action.equals("isInstalledH5App")){
            isInstalledH5App(args);
        }else if(action.equals("isInstalledApp")){
            isInstalledApp(args);
        }else if(action.equals("isUpdateWithAppStore")){
            isUpdateWithAppStore(args);
        }else if(action.equals("unInstalleH5App")){
            unInstalleH5App(args);
        }else{
            // Returning false makes Cordova report the action as invalid to JavaScript.
            return false;
        }

        // Known actions return true at once, even though most reply later through the callback,
        // often from a background thread.
        return true;
    }
    /**
     * Takes a JSON array string at index 0, adds an isUpdate flag to each entry and replies with
     * the whole array. app_type "0" is checked against the installed package and "1" against
     * appinfo.xml; entries of any other type pass through unchanged.
     */
    private void isUpdateWithAppStore(JSONArray args){
        String appInfos = args.optString(0);
        try {
            JSONArray appInfosJSONArray = new JSONArray(appInfos);
            for (int i = 0; i < appInfosJSONArray.length(); i++) {
                JSONObject jsonObject = appInfosJSONArray.getJSONObject(i);
                if (jsonObject.getString("app_type").equals("0")) {
                    packageName = jsonObject.getString("app_package");
                    // compareNativeVersion returns false for a package that is not installed, so a
                    // missing native app gets isUpdate false.
                    boolean isNewVersion = compareNativeVersion(context, packageName, jsonObject.getString("app_version"));
                    if (isNewVersion) {
                        jsonObject.put("isUpdate",true);
                    }else{
                        jsonObject.put("isUpdate",false);
                    }
                } else if(jsonObject.getString("app_type").equals("1")){
                    zipname = jsonObject.getString("app_filename");
                    String[] unzipNames = zipname.split("\\.");
                    unzipName = unzipNames[0];
                    packageName = jsonObject.getString("app_package");
                    FileUtils fileUtils = new FileUtils(context, "appselffilepath");
                    String mySDCardPath = fileUtils.getSDPATH();
                    // isUpdate becomes true only when appinfo.xml exists, holds a non-empty
                    // version and the offered app_version is newer; for example, offered "1.10"
                    // against stored "1.9" gives true.
                    boolean isdown = new FileUtils(context, "appselffilepath").isFileExist(filePath + packageName + "/appinfo.xml");
                    if (isdown) {
                        String currentVersion = FileUtils.getXmlAppVersion(mySDCardPath, filePath, packageName);
                        if (!currentVersion.equals("")) {
                            boolean isNewVersion = compareVersion(jsonObject.getString("app_version"), currentVersion);
                            if (isNewVersion) {
                                jsonObject.put("isUpdate",true);
                            }else{
                                jsonObject.put("isUpdate",false);
                            }
                        } else {
                            jsonObject.put("isUpdate",false);

                        }

                    } else {
                        jsonObject.put("isUpdate",false);
                    }
                }
            }
            mCallbackContext.success(appInfosJSONArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Filters the array down to apps that are present and flags each survivor with isUpdate. The
     * suppression covers JSONArray.remove, which the platform added in API 19.
     */
    @SuppressLint("NewApi")
    private void isInstalledApp(JSONArray args){
        String appInfos = args.optString(0);
        try {
            JSONArray appInfosJSONArray = new JSONArray(appInfos);
            // Walks from the end so that remove(i) only shifts entries already visited; a forward
            // loop would skip the entry after each removal.
            for (int i = appInfosJSONArray.length() - 1; i > -1; i--) {
                JSONObject jsonObject = appInfosJSONArray.getJSONObject(i);
                if (jsonObject.getString("app_type").equals("0")) {
                    packageName = jsonObject.getString("app_package");
                    boolean isInstalled = hasApplication(context, packageName);
                    if (isInstalled == true) {
                        boolean isNewVersion = compareNativeVersion(context, packageName, jsonObject.getString("app_version"));
                        if (isNewVersion) {
                            jsonObject.put("isUpdate",true);
                        }else{
                            jsonObject.put("isUpdate",false);
                        }
                    } else {
                        // A native entry whose package is not installed is dropped.
                        appInfosJSONArray.remove(i);//只删除是本地应用并且是原生的，原生不存在就删除
                    }
                } else if(jsonObject.getString("app_type").equals("1")){
                    zipname = jsonObject.getString("app_filename");
                    String[] unzipNames = zipname.split("\\.");
                    unzipName = unzipNames[0];
                    packageName = jsonObject.getString("app_package");
                    // An H5 entry counts as present if either the unpacked folder (the name before
                    // the first dot) or the zip itself exists; for example, "chat.zip" checks
                    // peiwang/<package>/chat and peiwang/<package>/chat.zip.
                    boolean isInstalled = new FileUtils(context, "appselffilepath").isFileExist(filePath + packageName + "/" + unzipName);
                    boolean isInstalled_zip = new FileUtils(context, "appselffilepath").isFileExist(filePath + packageName + "/" + zipname);
                    if (isInstalled||isInstalled_zip) {
                        FileUtils fileUtils = new FileUtils(context, "appselffilepath");
                        String mySDCardPath = fileUtils.getSDPATH();
                        boolean isdown = new FileUtils(context, "appselffilepath").isFileExist(filePath + packageName + "/appinfo.xml");
                        // The version check here follows the same rules as in
                        // isUpdateWithAppStore.
                        if (isdown) {
                            String currentVersion = FileUtils.getXmlAppVersion(mySDCardPath, filePath, packageName);
                            if (!currentVersion.equals("")) {
                                boolean isNewVersion = compareVersion(jsonObject.getString("app_version"), currentVersion);
                                if (isNewVersion) {
                                    jsonObject.put("isUpdate",true);
                                }else{
                                    jsonObject.put("isUpdate",false);
                                }
                            } else {
                                jsonObject.put("isUpdate",false);

                            }

                        } else {
                            jsonObject.put("isUpdate",false);
                        }
                    } else {
                        // An H5 entry with neither folder nor zip is dropped; entries of other
                        // app_type values are neither flagged nor removed.
                        appInfosJSONArray.remove(i);
                    }

                }

            }
            mCallbackContext.success(appInfosJSONArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Replies "0" when the package at index 2 is not installed, "2" when the version at index 3 is
     * newer than the installed one, and "1" otherwise.
     */
    private void isInstalledNativeApp(JSONArray args){
        packageName =args.optString(2);  //包名
        appversion = args.optString(3);    //app版本号
        boolean isInstalled = hasApplication(context,packageName);
        if(isInstalled==true) {
            boolean isNewVersion = compareNativeVersion(context, packageName, appversion);
            if(isNewVersion==true) {
                mCallbackContext.success("2");
            }else{
                mCallbackContext.success("1");
            }
        }else{
            mCallbackContext.success("0");
        }
    }
    /**
     * Uses the same 0/1/2 codes for an H5 package. Here installed means the zip named at index 0
     * exists under peiwang/<package>/, and the current version is read from appinfo.xml.
     */
    private void isInstalledH5App(JSONArray args){
        zipname =args.optString(0);      //传给插件的文件名称
        unzipName =args.optString(0).split("\\.")[0];
        appversion = args.optString(3);    //app版本号
        packageName = args.optString(2);  //包名
        boolean isInstalled = new FileUtils(context, "appselffilepath").isFileExist(filePath + packageName + "/" + zipname);
        if (isInstalled) {
            FileUtils fileUtils = new FileUtils(context, "appselffilepath");
            String mySDCardPath = fileUtils.getSDPATH();
            String currentVersion = FileUtils.getXmlAppVersion(mySDCardPath, filePath, packageName);
            boolean isNewVersion = compareVersion(appversion, currentVersion);
            if (isNewVersion) {
                mCallbackContext.success("2");
            } else {
                mCallbackContext.success("1");
            }
        }else{
            mCallbackContext.success("0");
        }
    }
    //解压文件功能
    private void unzipFile(JSONArray args){
        zipname =args.optString(0);      //传给插件的文件名称
        // The folder name is the text before the first dot, so "game.zip" unpacks into "game".
        unzipName =args.optString(0).split("\\.")[0];
        packageName = args.optString(2);  //包名
        isUnzip = args.optString(3);    //是否解压压缩包
        progressDialog = new ProgressDialog(cordova.getActivity());
        // 设置进度条风格，风格为圆形
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // ProgressDialog.show creates and shows a fresh dialog, and this is the instance
        // UnZipFileThread dismisses.
        progressDialog = ProgressDialog.show(cordova.getActivity(), "提示", "正在打开应用");
        new UnZipFileThread().start();
    }
    /**
     * Starts the launcher activity of the installed package named at index 2, or shows a toast if
     * it is not installed; no callback result is sent either way.
     */
    private void launchNativeApp(JSONArray args){
        packageName = args.optString(2);  //包名
        boolean isInstalled = hasApplication(context,packageName);
        if(isInstalled) {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            cordova.getActivity().startActivity(intent);
        }else{
            Toast.makeText(cordova.getActivity(), "应用未安装", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Scans every installed package and matches names case-insensitively, so "Com.Example" matches
     * "com.example".
     */
    private boolean hasApplication(Context context, String packageName){
        PackageManager packageManager = context.getPackageManager();

        List<PackageInfo> listPackageInfo = packageManager.getInstalledPackages(0);
        for(int i=0;i<listPackageInfo.size();i++){
            if(listPackageInfo.get(i).packageName.equalsIgnoreCase(packageName)){
                return true;
            }
        }
        return false;
    }
    /**
     * Finds the package the same way as hasApplication and returns true only when appversion is
     * newer than its versionName; an absent package gives false.
     */
    private boolean compareNativeVersion(Context context, String packageName,String appversion){
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> listPackageInfo = packageManager.getInstalledPackages(0);
        for(int i=0;i<listPackageInfo.size();i++){
            if(listPackageInfo.get(i).packageName.equalsIgnoreCase(packageName)){
                String currentVersion = listPackageInfo.get(i).versionName;
                return compareVersion(appversion,currentVersion);
            }
        }
        return false;
    }

    /**
     * Stores the url (index 0), file name (1), package (2), version (3) and size (4) in fields
     * before DownLoadThread reads them; the size must be a decimal integer string, because the
     * thread parses it with Integer.parseInt.
     */
    private void downloadApp(JSONArray args){

        urlStr = args.optString(0); //下载地址
        fileName = args.optString(1);  //文件名称
        packageName = args.optString(2);  //包名
        appversion = args.optString(3);    //app版本号
        fileSize = args.optString(4);    //文件大小

        progressDialog = new ProgressDialog(cordova.getActivity());
        progressDialog.setTitle("应用下载");
        progressDialog.setIcon(R.mipmap.icon);
        // The dialog is a horizontal bar that cannot be cancelled; the static handler sets its
        // maximum and its progress when messages arrive.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("应用下载中，请稍后！");
        progressDialog.incrementProgressBy(0);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new DownLoadThread().start();
    }
    /**
     * Downloads on a background thread and reports back on the UI thread. A ".apk" goes to the
     * "sdcard" root and is handed to the package installer. A ".zip" stays in "appselffilepath";
     * its version is recorded and "installSuccess" is sent. Other extensions keep the default
     * root.
     */
    private class DownLoadThread extends Thread {
        private String storePath = "appselffilepath";
        /**
         * Captured when the thread is built, so a later execute call that replaces
         * mCallbackContext cannot redirect this download's reply.
         */
        private final CallbackContext callbackContext = mCallbackContext;
        @Override
        public void run() {
            if(fileName.endsWith(".apk")){
                storePath = "sdcard"; //判断文件后缀名，如果是.apk结尾的话文件下载到SD卡
            }else if(fileName.endsWith(".zip")){
                storePath = "appselffilepath"; //判断文件后缀名，如果是.zip结尾的话文件下载到内部存储
            }
             final HttpDownloader httpDownLoader = new HttpDownloader(context,storePath);

            String storeSDCardPath = new FileUtils(context, storePath).getSDPATH();
            int result = -1;
            if (isInsideDir(storeSDCardPath + filePath, packageName + "/" + fileName)) {
                result = httpDownLoader.downfile(context,urlStr,filePath,fileName,packageName,Integer.parseInt(fileSize));
            }
            if (result == 0) {
                // The dialog and toasts are touched only on the UI thread, via runOnUiThread.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(cordova.getActivity(), "应用下载完成", Toast.LENGTH_LONG).show();
                        if (storePath.equals("sdcard")) {
                            installApp();
                        }else {
                            // The version written here is what isInstalledH5App and the update
                            // checks later read back from appinfo.xml.
                            int result = httpDownLoader.storeAppVersion(context, filePath, packageName, appversion);
                            if (result == 0) {
                               callbackContext.success("installSuccess");
                            }
                        }
                    }
                });

            }else if (result == 1) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "已有文件！", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }
                });
                callbackContext.success("installFailure");
            } else if (result == -1) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(cordova.getActivity(), "应用下载失败", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }
                });
                callbackContext.success("installFailure");
            }
        }
    };
    /**
     * Checks that both the zip and the target folder resolve inside peiwang, unpacks only when the
     * flag equals "1", and replies with a file: URL to the folder. Any other flag skips unpacking
     * but still returns the URL. An IOException from unzip is sent as an error carrying its
     * message, and finally dismisses the dialog on every path, including the early return.
     */
    private class UnZipFileThread extends Thread {
        /**
         * Copied at construction for the same reason as in DownLoadThread.
         */
        private final CallbackContext callbackContext = mCallbackContext;
        @Override
        public void run() {
            try {
                FileUtils fileUtils = new FileUtils(context, "appselffilepath");
                String mySDCardPath = fileUtils.getSDPATH();

                if (!isInsideDir(mySDCardPath + filePath, packageName + "/" + zipname)
                        || !isInsideDir(mySDCardPath + filePath, packageName + "/" + unzipName)) {
                    return;
                }

                if(isUnzip!=null&&"1".equals(isUnzip)) {

                    boolean isunzip = new FileUtils(context, "appselffilepath").isFileExist(filePath + packageName + "/" + unzipName);
                    if (isunzip) {
                        FileUtils.unzip(mySDCardPath + filePath + packageName + "/" + zipname, mySDCardPath + filePath + packageName + "/" + unzipName);

                    } else {   //没解过压则解压
                        FileUtils.unzip(mySDCardPath + filePath + packageName + "/" + zipname, mySDCardPath + filePath + packageName + "/" + unzipName);

                    }
                }
                // The trailing slash marks a directory URL; for example, package "p" and zip
                // "game.zip" give "file:<root>peiwang/p/game/".
                final String url = "file:"+mySDCardPath + filePath + packageName + "/" + unzipName+"/";
                callbackContext.success(url);

            } catch (IOException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }finally {
                progressDialog.dismiss();
            }
        }
    };
    private void installApp() {
        //文件全路径
        String filepath = Environment.getExternalStorageDirectory() + "/" + filePath + packageName + "/" + fileName;
        File file = new File(filepath);

        if(file.exists()){
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(this.cordova.getActivity().getApplicationContext(), "com.th.peiwang.provider", file);
            } else {
                apkUri = Uri.fromFile(file);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            try{
                cordova.getActivity().startActivity(intent);
            }catch (Exception e) {
                e.printStackTrace();

            }
        }else{
            Toast.makeText(cordova.getActivity(),"文件不存在或已被删除",Toast.LENGTH_SHORT).show();

        }

    }
    /**
     * Deletes the whole peiwang/<package> folder of an H5 app and replies only when the delete
     * succeeds.
     */
    private void unInstalleH5App(JSONArray args){
        packageName = args.optString(2);  //包名
        //peiwang/com.th.chatMain
        String mySDCardPath = new FileUtils(context, "appselffilepath").getSDPATH();
        // An empty package name resolves to peiwang itself, which isInsideDir rejects, so the
        // check also keeps the whole peiwang directory from being deleted.
        if (!isInsideDir(mySDCardPath + filePath, packageName)) {
            return;
        }
        boolean isInstalled = new FileUtils(context, "appselffilepath").isFileExist(filePath+packageName);
        if(isInstalled){
           String h5ZipPackagePath = new FileUtils(context, "appselffilepath").getFilePath(filePath+packageName);
           boolean result =  FileUtils.deleteDirectory(h5ZipPackagePath);
            if(result){
                mCallbackContext.success("卸载完成");
            }
        }


    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // context is set only by execute, so a null here means no call has run in this plugin
        // instance.
        if (context != null) {
            for (int r : grantResults) {
                // Any granted result resumes the pending download with the saved args; since only
                // one permission is requested, that means that permission.
                if (r == PackageManager.PERMISSION_GRANTED) {
                    downloadApp(args);
                    return;
                }
            }
            Toast.makeText(cordova.getActivity(), "必须允许该权限才能下载文件", Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Message what 0 sets the shared dialog's maximum from arg1 and what 1 sets its current
     * progress; other codes are ignored.
     */
    public static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        progressDialog.setMax(msg.arg1);
                        break;
                    case 1:
                        progressDialog.setProgress(msg.arg1);
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Overrides the CordovaPlugin hook and returns true only when every entry in permissions is
     * granted.
     */
    @Override
    public boolean hasPermisssion() {
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Canonicalises both paths, which resolves ".." and symbolic links, then requires the target
     * to start with the base plus a separator. For example, base /x/peiwang with "p/../../evil"
     * gives /x/evil and returns false, and an empty relative path gives the base itself and also
     * returns false. The separator keeps /x/peiwang2 from passing for /x/peiwang, and a
     * canonicalisation failure returns false.
     */
    private boolean isInsideDir(String baseDir, String relativePath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(baseDir, relativePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Returns true only when softVersion1 is strictly newer. Segments that are all digits are
     * compared as BigInteger, so long numbers cannot overflow; any other pair is compared as
     * strings. When all shared segments are equal, the one with more segments wins: "1.2.1"
     * against "1.2" gives true, and "1.2" against "1.2" gives false.
     */
    public boolean compareVersion(String softVersion1,String softVersion2){
        // 逐段比较，数字段按数值比：1.10 比 1.9 新
        String[] parts1 = softVersion1.split("\\.");
        String[] parts2 = softVersion2.split("\\.");
        for (int i = 0; i < parts1.length && i < parts2.length; i++) {
            int c = parts1[i].matches("\\d+") && parts2[i].matches("\\d+")
                    ? new BigInteger(parts1[i]).compareTo(new BigInteger(parts2[i])) : parts1[i].compareTo(parts2[i]);
            if (c != 0) {
                return c > 0;
            }
        }
        return parts1.length > parts2.length;
    }
}
