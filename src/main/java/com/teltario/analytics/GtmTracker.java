/*
 * Loads a Google Tag Manager container and reads two string values from it: an analytics id keyed
 * by the app's package name and build type, and a sample rate. initGtm starts the asynchronous
 * load, and the callback fills the static fields and then notifies the caller. Because of this,
 * getAnalyticsId and getAnalyticsRate return "-1" until a load succeeds. The ready flag is set at
 * the start and cleared only when loading fails.
 */
package com.teltario.analytics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.concurrent.TimeUnit;

public class GtmTracker {
    private static String tag = "RobotGTM";

    private static boolean ready = false;
    private static String analyticsId = "-1";

    private static String sampleRate = "-1";

    private static Context appContext;
    private static boolean isUserBuild = false;

    public interface ContainerLoadListener {
        void onContainerLoaded();
    }

    public static void initGtm(Context context, final ContainerLoadListener listener) {
        // Marked ready before the load finishes; a failed result turns it off again, and a
        // successful one leaves it on.
        setReady(true);

        final TagManager tagManager = TagManager.getInstance(context);
        tagManager.setVerboseLoggingEnabled(true);

        appContext = context;
        // Wait up to two seconds for the container
        tagManager.loadContainerPreferNonDefault("GTM-XXXXXX", 0).setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {

                // On failure the listener is not called, so a caller waiting for onContainerLoaded
                // gets no signal other than isReady returning false.
                if (!containerHolder.getStatus().isSuccess()) {
                    Log.e(tag, "failure loading container");
                    GtmTracker.setReady(false);
                    return;
                }
                Container container = containerHolder.getContainer();

                // Both values are read before the listener fires, so its handler can already use
                // the getters.
                requestAnalyticsId(appContext, container);
                requestSampleRate(container);

                listener.onContainerLoaded();

            }
        }, 2, TimeUnit.SECONDS);
    }

    private static void requestAnalyticsId(Context context, Container container) {
        // The key is the package name plus ".user" on user builds and ".userdebug" otherwise, so
        // package "p" looks up "p.user". If the lookup throws, analyticsId keeps its earlier
        // value.
        isUserBuild = Build.TYPE.equals("user");
        try {
            analyticsId = isUserBuild
                    ? container.getString(context.getPackageName() + ".user")
                    : container.getString(context.getPackageName() + ".userdebug");
            log(tag, "request GA_Id: " + analyticsId + "PackageName: " + context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "request GA_Id Exception: " + e);
        }
    }

    private static void requestSampleRate(Container container) {
        try {
            sampleRate = container.getString("Sample_Rate");
            log(tag, "request Rate: " + sampleRate);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "request Rate Exception: " + e);
        }
    }

    public static String getAnalyticsId() {
        log(tag, "getAnalyticsId: " + analyticsId);
        return analyticsId;
    }

    public static String getAnalyticsRate() {
        log(tag, "getAnalyticsRate: " + sampleRate);
        return sampleRate;
    }

    public static void setReady(boolean readyState) {
        ready = readyState;
    }

    public static boolean isReady() {
        return ready;
    }

    // Logging is disabled
    private static void log(String tag, String message) {
    }
}
