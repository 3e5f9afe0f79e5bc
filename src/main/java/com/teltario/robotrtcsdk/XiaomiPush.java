/*
 * Wraps the MiPush client SDK in one shared instance. init registers the app with the push service
 * and stores a listener. Later calls to registered() or reRegister() pass on to that listener, and
 * do nothing if init was never called. The alias and topic methods pass straight to the SDK with
 * no result callback. shouldRegister reports whether the calling process is the app's main
 * process.
 */
package com.teltario.robotrtcsdk;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

class XiaomiPush {
    public static final String TAG = "XiaomiPush";
    private static final XiaomiPush ourInstance = new XiaomiPush();

    /**
     * Set only by init, so it stays null until init runs and the two forwarding methods log but
     * notify no one.
     */
    private RegisteredListener mListener;

    public interface RegisteredListener {
        void callback();
        void reRegister();
    }

    static XiaomiPush getInstance() {
        return ourInstance;
    }

    private XiaomiPush() {
    }

    public void init(Context context, RegisteredListener listener) {
        //Init xiaomi push.
        MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        mListener = listener;
    }

    public String getToken(Context context) {
        return MiPushClient.getRegId(context);
    }

    //========================================
    // Push Alias Api
    //========================================
    public void setAlias(Context context, String alias) {
        // The SDK's last argument is passed as null here and in the three topic and alias calls
        // below.
        MiPushClient.setAlias(context, alias, null);
    }

    public void unsetAlias(Context context, String alias) {
        MiPushClient.unsetAlias(context, alias, null);
    }

    //========================================
    // Push Topic Api
    //========================================
    public void subscribe(Context context, String category) {
        MiPushClient.subscribe(context, category, null);
    }

    public void unsubscribe(Context context, String category) {
        MiPushClient.unsubscribe(context, category, null);
    }

    //////////////////////////////////////
    // In case of registered finish call.
    //////////////////////////////////////
    public void registered() {
        Log.d(TAG, "registered");
        if (mListener!=null) {
            mListener.callback();
        }
    }

    public void reRegister() {
        Log.d(TAG, "reRegister!");
        if (mListener!=null) {
            mListener.reRegister();
        }
    }

    /**
     * Finds the running-process entry whose pid is this process and whose name equals the package
     * name exactly. For package "com.app", a process named "com.app:push" has a different name and
     * gets false. With no matching entry the result is false.
     */
    public boolean shouldRegister(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
