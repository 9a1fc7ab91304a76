/*
 * Static facade over one shared ThPushManager: getThPushManager creates it, initThPush opens the
 * socket and then logs in with the configured username, heartbeat and socketConnect keep the link
 * alive, and disconnect tears it down. Calls must follow that order, because initThPush, heartbeat
 * and socketConnect do nothing while the manager is null, and publishToCustomID uses it directly.
 * Connection results go into the shared isConnect flag. A partial wake lock is held from the start
 * of initialisation until the connect or login outcome arrives.
 */
package com.th.msgpush;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.th.processlive.service.OnePixLiveService;
import com.th.thpush.MessageListener;

import org.json.JSONArray;
import org.json.JSONException;

public class ThPush {

    /**
     * Created lazily by getThPushManager and shared by every static method here.
     */
    private static ThPushManager thPushManager = null;
    /**
     * Set true after a successful login or heartbeat, and false on any login, connection or
     * heartbeat failure.
     */
    public static boolean isConnect = false;
    private static String mSocketAdress = "http://203.0.113.10:3002";
    private static String mUsername = "sampleapp";
    private static Context mContext;

    /**
     * Writes both this class's copy and the manager's static address, so the change applies
     * whether or not the manager exists yet; a socket already created keeps its address until init
     * runs again.
     */
    public static void setSocketAdress(String adress) {
        ThPush.mSocketAdress = adress;
        ThPushManager.socketAdress = adress;
    }


    /**
     * Only read inside the connect success callback of initThPush, so it must be set before that
     * callback runs.
     */
    public static void setUsername(String username) {
        ThPush.mUsername = username;
    }


    /**
     * The first call creates the manager with appkey "sampleapp" and bizid "0" and pushes
     * mSocketAdress into the manager's static address; later calls return the same instance.
     */
    public static ThPushManager getThPushManager() {
        if (thPushManager == null) {
            thPushManager = new ThPushManager("sampleapp", "0");
            ThPushManager.socketAdress = mSocketAdress;
        }
        return thPushManager;
    }

    //消息推送初始化
    public static void initThPush(Context context){
        // Saved for disconnect, which passes it to OnePixLiveService.stopService.
        mContext = context;
        if (thPushManager != null) {
            PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wl = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "bright");
            // Not reference counted, so a single release in whichever callback fires drops the
            // lock, however many acquires came before.
            wl.setReferenceCounted(false);
            wl.acquire();

            /**
             * 连接服务器，初始化资源
             */
            thPushManager.init(new MessageListener() {
                @Override
                public void onSuccess(Object... objects) {
                    /*
                     * 连接服务器成功，使用自定义ID登录
                     */
                    thPushManager.connectByCustomID(mUsername, new MessageListener() {
                        @Override
                        public void onSuccess(Object... objects) {
                            isConnect = true;
                            System.out.println("用户登录成功");
                            /**
                             * 获取完connack的回掉数据后释放唤醒锁
                             */
                            wl.release();
                        }

                        @Override
                        public void onFailure(Object... objects) {
                            isConnect = false;
                            wl.release();
                        }
                    });
                }

                @Override
                public void onFailure(Object... objects) {
                    /*
                     * 连接服务器失败，释放唤醒锁
                     */
                    isConnect = false;
                    wl.release();
                    JSONArray arr = null;
                    // JSONArray's constructor taking an array exists only from API 19, so older
                    // devices skip both the logging and the timer start.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

                        try {
                            arr = new JSONArray(objects);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        System.out.println("初始化失败"+arr);

                        // timerMsg may not exist yet; when it does, its schedule is started from
                        // the current time.
                        if(OnePixLiveService.timerMsg !=null){
                            OnePixLiveService.timerMsg.startTimerSchedule(System.currentTimeMillis());
                        }
                    }

                }
            });
        }
    }


    /**
     * Sends one heartbeat; the result updates isConnect, and on success the OnePixLiveService
     * timer is cancelled only while isappopen is true.
     */
    public static void heartbeat(Context context){
        if(thPushManager !=null){
            thPushManager.heartbeat(new MessageListener() {
                @Override
                public void onSuccess(Object... args) {
                    //建立心跳成功
                    isConnect = true;
                    System.out.println("建立心跳成功");
                    if(OnePixLiveService.isappopen && OnePixLiveService.timerMsg !=null){
                        OnePixLiveService.timerMsg.cancelTimer();
                    }

                }

                @Override
                public void onFailure(Object... args) {
                    //建立心跳失败
                    isConnect = false;
                    System.out.println("建立心跳失败");
                }
            });
        }

    }

    //用户间消息互推
    public static void publishToCustomID(String customID,String sendMsg,String bizid,MessageListener listener){
        // Requires getThPushManager to have run first; while the socket is not connected the
        // manager sends nothing and never calls listener.
        thPushManager.publishToCustomID(customID, sendMsg,bizid,listener);
    }

      //推送服务断开连接
    public static void disconnect(){

        if (thPushManager != null) {
            thPushManager.disconnect();
        }
        // Runs even when no manager exists, and uses the context saved by initThPush.
        OnePixLiveService.stopService(mContext);
    }

    //推送服务手动重新连接
    public static void socketConnect(Context context){
        if (thPushManager != null) {
            PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wl = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "bright");
            wl.setReferenceCounted(false);
            //重新连接已发起则释放唤醒锁，否则释放后重新初始化（初始化另取唤醒锁）
            wl.acquire();
            // connect returns true when an existing socket was not connected and a reconnect was
            // started; it returns false when the socket is already connected or was never created,
            // and then the whole init path runs again with its own wake lock.
            if(thPushManager.connect()){
                wl.release();
            }else{
                wl.release();
                initThPush(context);
            }
        }
    }
}
