/*
 * Collects app analytics events, timings, screen views and device properties and forwards them to
 * the Flurry agent. initTracker must run first: it records the app version, builds the agent with
 * the session listener and sets the user id. Until that listener reports a started session, each
 * send method appends a category and a parameter map to two parallel pending lists. The listener
 * then sets agentReady and replays the lists in order before clearing them, after which sends go
 * straight to FlurryAgent.logEvent. All state is static, so the whole process shares one tracker.
 */
package com.teltario.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

public class FlurryTracker {

    private static String TAG = "FlurryTracker";

    private static Context appContext;

    private static String appVersion = "unknown";

    private static String trackingId = "-1";

    private static final String PRODUCTION_ANALYTICS_ID = "YOUR_FLURRY_API_KEY_USER";
    private static final String DEBUG_ANALYTICS_ID = "YOUR_FLURRY_API_KEY_DEBUG";
    /**
     * Only a build whose Build.TYPE is exactly "user" picks the production key; any other type,
     * such as "userdebug" or "eng", picks the debug key.
     */
    private static final String analyticsKey = (Build.TYPE.equals("user"))
            ? PRODUCTION_ANALYTICS_ID
            : DEBUG_ANALYTICS_ID;

    private static FlurryAgent.Builder flurryConfig;

    /**
     * The key passed in, not analyticsKey, is what identifies the app to the agent. isLongSession
     * picks between two builder setups that differ in how long a paused session may resume and
     * whether uncaught exceptions are captured.
     */
    public static void initTracker(Context context, String flurryAppKey, boolean isLongSession) {
        appContext = context.getApplicationContext();
        longSessionMode = isLongSession;
        trackingId = flurryAppKey;

        PackageManager packageManager = context.getPackageManager();
        try {
            // If the package lookup throws, appVersion keeps its previous value ("unknown" on the
            // first call), and setUserInfo still runs with it.
            appVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "get appVersion fail: " + e.getLocalizedMessage());
        }
        Log.v(TAG, "InitTracker: " + trackingId + " ,App Version: " + appVersion);

        if (longSessionMode) {
            // Long-session mode lets a session resume for 60 × 1000 × 60 × 4 = 14,400,000 ms after
            // the app pauses, and it leaves crash capture off.
            flurryConfig = new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withListener(agentListener)
                    .withCaptureUncaughtExceptions(false)
                    .withLogLevel(2)
                    .withContinueSessionMillis(60L * 1000 * 60 * 4) // four hours
                    .withPulseEnabled(true);
        } else {
            flurryConfig = new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withListener(agentListener)
                    .withCaptureUncaughtExceptions(true)
                    .withLogLevel(2)
                    .withContinueSessionMillis(10000L) // Session expiration timeout is 10 seconds if false, to make sure new App will start new Session.
                    .withPulseEnabled(true);
        }
        // build registers agentListener, whose onSessionStarted callback is what later releases
        // the queued events.
        flurryConfig.build(appContext, trackingId);

        // Runs after the version lookup because the user id is prefixed with appVersion: version
        // "2.1" and user id "abc" give "2.1_abc".
        setUserInfo();
    }

    private static void setUserInfo() {
        logDebug(TAG, "setUserInfomations: ");
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.setUserId(appVersion + "_" + AnalyticsUserInfo.getUserId());
    }

    private static boolean longSessionMode = false;

    private static boolean sessionStarted =false;

    public static void startSession(Context context) {
        logDebug(TAG, "onStart: onStartSession");
        try {
            FlurryAgent.onStartSession(context);
        } catch (Exception e) {
            Log.e(TAG, "Fail start flurry session: " + e.getLocalizedMessage());
        }
    }

    public static void stopSession(Context context) {
        Log.v(TAG, "onStop: ");
        try {
            FlurryAgent.onEndSession(context);
        } catch (Exception e) {
            Log.e(TAG, "Fail stop flurry session: " + e.getLocalizedMessage());
        }
    }

    private static boolean agentReady = false;
    /**
     * Parallel to pendingCategories: entry i of each list forms one queued logEvent call, so both
     * lists must always be appended to and cleared together.
     */
    private static List<Map<String, String>> pendingParams = new ArrayList<>();
    private static List<String> pendingCategories = new ArrayList<>();
    private static FlurryAgentListener agentListener = new FlurryAgentListener() {
        @Override
        public void onSessionStarted() {
            logDebug(TAG, "FlurryAgentListener: ");
            // No shown code sets agentReady back to false, so after the first session start every
            // send skips the queue.
            agentReady = true;
            onAgentReady();

        }
    };

    static void onAgentReady() {
        sendPendingEvents();
    }



    /**
     * Each call produces two Flurry events: one named after the category holding the single pair
     * action→label, and a "Total Events" roll-up. For category "Home", action "Tap" and label
     * "Start", the roll-up holds All Category=Home, All Action=Tap, All Label=Start, "Event
     * Category: Home"=Tap and "Event Action: Tap"=Start. When queued, the two events take two
     * consecutive slots.
     */
    public static void sendEvent(Context context, String category, String action, String label) {
        Map<String, String> params = new HashMap<>();
        params.put(action, label);

        Map<String, String> paramsPerParts = new HashMap<>();
        paramsPerParts.put("All Category", category);
        paramsPerParts.put("All Action", action);
        paramsPerParts.put("All Label", label);
        paramsPerParts.put("Event Category: " + category, action);
        paramsPerParts.put("Event Action: " + action, label);


        if (agentReady) {
            FlurryAgent.logEvent(category, params);
            FlurryAgent.logEvent("Total Events", paramsPerParts);
            Log.v(TAG, "Flurry Send Events: " + category + ", " + action + ", " + label);
        } else {
            pendingCategories.add(category);
            pendingParams.add(params);
            pendingCategories.add("Total Events");
            pendingParams.add(paramsPerParts);
            logDebug(TAG, "Temp Events: " + pendingCategories.size());
        }
    }


    /**
     * The raw duration is never sent; formatSendTime reduces it to a bucket label stored under a
     * combined key, so category "Launch", var "cold", label "main" and 95000 ms give "Launch -
     * cold - main" → "2 minutes".
     */
    public static void sendTiming(Context context, String category, String timingVar, String timingLabel, Long timingValue) {
        Map<String, String> params = new HashMap<>();

        String valueString = formatSendTime(timingValue);

        params.put(category + " - " + timingVar + " - " + timingLabel, valueString);

        if (agentReady) {
            FlurryAgent.logEvent("Send Times", params);
            Log.v(TAG, "Flurry Send Times: " + category + ", " + timingVar + ", " + timingLabel + ", " + valueString);
        } else {
            pendingCategories.add("Send Times");
            pendingParams.add(params);
            logDebug(TAG, "Temp Times: " + pendingCategories.size());
        }
    }


    public static void sendScreen(Context context, String screenName) {
        Map<String, String> params = new HashMap<>();
        params.put("all Screens", screenName);

        if (agentReady) {
            FlurryAgent.logEvent("Screen", params);
            // A page view is recorded with the event; queued "Screen" entries get the same call
            // when they are replayed.
            FlurryAgent.onPageView();
            Log.v(TAG, "Flurry Send Views: " + screenName);
        } else {
            pendingCategories.add("Screen");
            pendingParams.add(params);
            logDebug(TAG, "Temp Screen: " + pendingCategories.size());
        }
    }

    /**
     * Expects at least eight values, in the order of the keys below; a shorter list makes List.get
     * throw before anything is logged or queued.
     */
    public static void sendCustomDimensions(List<String> customDimensions) {

        Map<String, String> params = new HashMap<>();
        params.put("Build.MODEL", customDimensions.get(0));
        params.put("APP_VERSION", customDimensions.get(1));
        params.put("ASUS_SKU", customDimensions.get(2));
        params.put("ASUS_VERSION", customDimensions.get(3));
        params.put("Build.FINGERPRINT", customDimensions.get(4));
        params.put("BUILD_PRODUCT", customDimensions.get(5));
        params.put("Build.TYPE", customDimensions.get(6));
        params.put("PRODUCT_NAME", customDimensions.get(7));

        if (agentReady) {
            FlurryAgent.logEvent("CustomDimension", params);
            logDebug(TAG, "Flurry Send CustomDimension: " + params);
        } else {
            pendingCategories.add("CustomDimension");
            pendingParams.add(params);
            logDebug(TAG, "Temp CustomDimension: " + pendingCategories.size());
        }
    }




    /**
     * Replays queued entries by index in insertion order, so events keep the order they were sent
     * in. The category string decides any extra step: "Screen" entries also record a page view,
     * while "Send Times" only changes the log prefix. Both lists are cleared only after the whole
     * loop has run.
     */
    private static void sendPendingEvents() {
        if (pendingCategories.size() > 0) {
            for (int i = 0; i < pendingCategories.size(); i++) {
                FlurryAgent.logEvent(pendingCategories.get(i), pendingParams.get(i));

                String prefix = "sendEvents: ";
                if (pendingCategories.get(i).equals("Send Times")) {
                    prefix = "sendTimes: ";
                } else if (pendingCategories.get(i).equals("Screen")) {
                    FlurryAgent.onPageView();
                    prefix = "sendView: ";
                }
                Log.v(TAG, "Temp " + i + " Flurry " + prefix + pendingCategories.get(i) + ", " + pendingParams.get(i));
            }
            pendingParams.clear();
            pendingCategories.clear();
            Log.v(TAG, "clear Temp table");
        }
    }

    /**
     * Maps a duration in milliseconds to a coarse bucket label. The division is done on long
     * values, so the sub-second part is dropped before floor: 10999 ms gives sec 10 and "10
     * seconds", while 11000 ms gives "20 seconds". Past 60 seconds the checks switch to minutes,
     * so 95000 ms gives min ≈ 1.58 and "2 minutes", and more than 3600 whole seconds gives "more
     * than one hour". A null timingValue throws on unboxing.
     */
    private static String formatSendTime(Long timingValue) {

        String format = "null";
        double sec = Math.floor(timingValue / 1000);
        double min = sec / 60;

        if (sec <= 10) {
            format = "10 seconds";
        } else if (sec <= 20) {
            format = "20 seconds";
        } else if (sec <= 30) {
            format = "30 seconds";
        } else if (sec <= 40) {
            format = "40 seconds";
        } else if (sec <= 50) {
            format = "50 seconds";
        } else if (sec <= 60) {
            format = "1 minutes";
        } else if (min <= 2) {
            format = "2 minutes";
        } else if (min <= 3) {
            format = "3 minutes";
        } else if (min <= 4) {
            format = "4 minutes";
        } else if (min <= 5) {
            format = "5 minutes";
        } else if (min <= 10) {
            format = "10 minutes";
        } else if (min <= 15) {
            format = "15 minutes";
        } else if (min <= 20) {
            format = "20 minutes";
        } else if (min <= 30) {
            format = "30 minutes";
        } else if (min <= 40) {
            format = "40 minutes";
        } else if (min <= 50) {
            format = "50 minutes";
        } else if (min <= 60) {
            format = "60 minutes";
        } else if (min > 60) {
            format = "more than one hour";
        }

        return format;
    }

    private static void logDebug(String tag, String msg) {
        Log.v(tag, msg);
    }
}
