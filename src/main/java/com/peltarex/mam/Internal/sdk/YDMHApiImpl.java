/*
 * Implements IYDMHAPI by launching another installed app with the auth request in its Intent
 * extras, and by turning a returned Intent's extras into a SendAuth.Resp for the caller's handler.
 * The target package defaults to a built-in name, and a packageName entry in config.properties on
 * the class loader overrides it.
 */
package com.peltarex.mam.Internal.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class YDMHApiImpl implements IYDMHAPI {

    private Context mContext;
    private String mAppId;

    protected YDMHApiImpl(Context context,String appId) {
        mContext = context;
        mAppId = appId;
    }

    @Override
    public boolean handleIntent(Intent data,IYDMHAPIEventHandler handler) {
        // Only a null Intent is rejected. Missing extras still produce a Resp with errCode 10 and
        // a null authCode, and the handler is called without a null check.
        if (data == null) {
            return false;
        }
            SendAuth.Resp resp = new SendAuth.Resp(data.getExtras());
            handler.onResp(resp);
            return true;
    }

    @Override
    public boolean sendReq(SendAuth.Req req) {
        // Validation comes first, so an invalid scope never launches the other app.
        if (!req.checkArgs()) {
            Log.e("YDMHApiImpl", "sendReq checkArgs fail");
            return false;
        } else {
            Bundle bundle = new Bundle();
            req.toBundle(bundle);
            // The app id travels in the same bundle under its own key.
            bundle.putString("_ydmhapi_sendauth_req_appId", this.mAppId);

            try {

                String packageName = "com.peltarex.mam.Internal";
                String configuredPackage = readData(this.mContext);
                // An empty or missing configured name keeps the default package.
                if (!TextUtils.isEmpty(configuredPackage)){
                    packageName = configuredPackage;
                }
                Log.i("YDMHApiImpl", "packageName=" + packageName);
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity. The setFlags call that follows then throws, and the catch
                // turns that into false.
                Intent intent = this.mContext.getPackageManager().getLaunchIntentForPackage(packageName);//apk的包名
                // NEW_TASK allows the start from a non-activity context. NO_HISTORY keeps the
                // launched activity out of the back stack once the user leaves it, and CLEAR_TOP
                // closes activities above an existing instance of it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(bundle);
                this.mContext.startActivity(intent);
                return true;
            } catch (Exception e) {
                Log.e("YDMHApiImpl", "startActivity fail, exception = " + e.getMessage());
            }
            return false;
        }


    }

    /**
     * Returns the packageName property from config.properties, found through the thread's context
     * class loader. It returns null when the key is absent or loading fails. A missing resource
     * gives a null stream, so load throws and the catch absorbs the error.
     */
    public static String readData(Context context){

        Properties props = new Properties();
        /* getResourceAsStream 读取配置文件 */
        InputStream in = null;
        try {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream("config.properties");
            props.load(in);
            // The finally block still closes the stream after this return.
            return props.getProperty("packageName");
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
