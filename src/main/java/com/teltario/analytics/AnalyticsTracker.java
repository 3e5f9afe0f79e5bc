/*
 * Routes app analytics to a Google Analytics tracker, to FlurryTracker, or to both, using only
 * static state shared by every caller. Each call picks its route from the region checks. When the
 * CTA flag is false, the SKU check fails and the device is in the checked market, hits go only to
 * Analytics. Otherwise they go to FlurryTracker, and also to Analytics when useLocalFallback is
 * set. The Analytics ID comes from a SharedPreferences cache or from an asynchronous GtmTracker
 * callback; until it arrives, each send skips the Analytics hit and may start a requery. Call
 * setEnabled(true) before init or any send, because initFromContext checks enabled only once.
 * onResume and onPause bracket the time a screen is shown.
 */
package com.teltario.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teltario.arserverapi.SystemPropertyReader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AnalyticsTracker {
    private static String TAG = "RobotTracker";

    /**
     * Keys the trackers map, so at most one Analytics tracker is created for each build type.
     */
    private enum TrackerType {
        TRACKER_USERDEBUG,
        TRACKER_USER,
    }

    // Keys for SharedPreferences
    private static String ANALYTICS_ID_KEY = "analytics-id-key";
    /**
     * Rate is stored as a String under this key, and queryAnalyticsId reads it back with
     * getString.
     */
    private static String RATE_KEY = "analytics-rate-key";
    private static String DATE_KEY = "analytics-date-key";
    /**
     * Fallback sample rate, passed as a percentage to setSampleRate when the user-build tracker is
     * created.
     */
    private static double DEFAULT_RATE = 100;

    // Google Analytics ID
    private static String analyticsId = "-1"; // -1 meaning no cached ID
    /**
     * "-1" or an empty string means no usable ID; every send method checks for both before
     * building a hit.
     */
    private static double rate = DEFAULT_RATE;
    /**
     * Wall-clock milliseconds of the latest queryAnalyticsId call; saved as the cache date when
     * the GtmTracker callback succeeds.
     */
    private static long lastQueryTime = -1;

    // Google tag manager query times
    private static int gtmQueryCount = 0;

    // CTA status
    private static boolean ctaAccepted = RegionChecker.isCtaAccepted();
    // build type status
    private static boolean isUserBuild = Build.TYPE.equals("user");
    // Flurry Initialized
    private static boolean flurryInitialized = false;

    /**
     * Master switch, false by default; while false, sends only log and onResume/onPause do
     * nothing.
     */
    private static boolean enabled = false;
    /**
     * Device dimensions and a new-session marker go only on the first Analytics screen view of the
     * process.
     */
    private static boolean dimensionsSent = false;
    /**
     * Set by sendScreen from needShowUp; onPause reports usage time only while it is true, then
     * clears it.
     */
    private static boolean screenChanged = false;
    /**
     * Set after the first initFromContext, even when disabled, so a later setEnabled(true) does
     * not rerun it; the retry path in the send methods issues the query instead.
     */
    private static boolean initialized = false;

    /**
     * Overwritten on every init call, so the latest caller's choice wins.
     */
    private static boolean useLocalFallback = true; // also send to Google Analytics when Flurry is used

    // Context information
    private static Context appContext;
    /**
     * Last screen name sent; a repeat of the same name is ignored by sendScreen.
     */
    private static String currentScreen;
    /**
     * Stays "-1" until init passes the region check and picks the user or debug key.
     */
    private static String flurryAppKey = "-1";
    /**
     * Set by onResume and read by onPause to measure how long the screen was shown.
     */
    private static long resumeTime;

    // Map storing trackers
    private static HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    // Strings for GTM ID
    private static String DEFAULT_ANALYTICS_ID = isUserBuild ? "UA-XXXXXXXX-1" : "UA-XXXXXXXX-2";

    // Strings for Custom Dimension
    private static final String APP_VERSION = getSystemProperty("ro.build.app.version"), SKU = getSystemProperty("ro.build.asus.sku"), SYSTEM_VERSION = getSystemProperty("ro.build.asus.version");
    // FINGERPRINT -> Build.FINGERPRINT
    // TYPE -> Build.TYPE
    // DEVICE -> Build.DEVICE
    private static final String PRODUCT = getSystemProperty("ro.build.product"), PRODUCT_NAME = getSystemProperty("ro.product.name");

    /**
     * initFromContext runs only the first time, but the fallback flag and the Flurry key are set
     * on every call. If enabled is still false here, FlurryTracker is initialized later by
     * sendScreen, onResume or onPause.
     */
    public static void init(Context context, String flurryDebugKey, String flurryUserKey, boolean useFallback){
        useLocalFallback = useFallback;
        if(!initialized) initFromContext(context);

        // The exact negation of the Analytics-only condition used elsewhere, so Flurry is set up
        // only where it will be used.
        if(ctaAccepted || RegionChecker.isCnSku() || !RegionChecker.isCnMarket(appContext)){
            if(isUserBuild){
                flurryAppKey = flurryUserKey;
            }else{
                flurryAppKey = flurryDebugKey;
            }
            // The flag keeps FlurryTracker from being initialized twice; the other three init
            // sites check it too.
            if(enabled && !flurryInitialized){
                FlurryTracker.initTracker(context, flurryAppKey, isUserBuild);
                sendFlurryDeviceInfo();
                flurryInitialized = true;
                Log.v(TAG, "FlurryTracker app: " + context.getPackageName() + ",appKey: " + flurryAppKey);
            }
        }
    }

    public static void setEnabled(boolean mode){
        enabled = mode;
    }

    /**
     * Both branches issue the same query when no ID is known. They differ only in that the Flurry
     * route needs useLocalFallback, because without it that route never sends to Analytics.
     */
    private static void initFromContext(Context context){
        appContext = context;
        if(enabled){
            if(!ctaAccepted && !RegionChecker.isCnSku() && RegionChecker.isCnMarket(appContext)){ // GTM
                if(analyticsId.equals("-1") || analyticsId.equals("")){ // not available
                    queryAnalyticsId(context);
                }
            }else if(useLocalFallback){
                if(analyticsId.equals("-1") || analyticsId.equals("")){ // not available
                    queryAnalyticsId(context);
                }
            }
        }
        // Logs the live CTA value, which can differ from the cached ctaAccepted field.
        Log.v(TAG, "getInitial: CTA: " + RegionChecker.isCtaAccepted() + " CNsku: " + RegionChecker.isCnSku() + " market: " + RegionChecker.isCnMarket(context));
        initialized = true;
    }

    /**
     * Trackers are created lazily and cached, so analyticsId and rate are captured once. An ID or
     * rate changed later does not reach an existing tracker. The user build dispatches every four
     * hours with sampling; userdebug dispatches every 30 seconds with verbose logging and no
     * sample rate.
     */
    private static Tracker getTracker(Context context){
        if(isUserBuild){
            if (!trackers.containsKey(TrackerType.TRACKER_USER)) {
                log(TAG, "getInstanceTracker: user");
                Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(analyticsId);
                GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(4 * 60 * 60); // 4 hours
                tracker.setSampleRate(rate);
                tracker.enableExceptionReporting(true);
                trackers.put(TrackerType.TRACKER_USER, tracker);
            }
            return trackers.get(TrackerType.TRACKER_USER);
        }else{
            if (!trackers.containsKey(TrackerType.TRACKER_USERDEBUG)) {
                log(TAG, "getInstanceTracker: userdebug");
                Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(analyticsId);
                GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(30); // 30 seconds
                GoogleAnalytics.getInstance(context).getLogger().setLogLevel(0);
                tracker.enableExceptionReporting(true);
                trackers.put(TrackerType.TRACKER_USERDEBUG, tracker);
            }
            return trackers.get(TrackerType.TRACKER_USERDEBUG);
        }
    }

    public static void sendEvent(final Context context, final String category, final String action, final String label, final Long value) {
        if(!initialized) initFromContext(context);

        log(TAG, "sendEvents mAnalyticsID: " + analyticsId + " GA Enable: " + enabled + " UserTracker: " + isUserBuild
                + " Initial: "+initialized);
        // When disabled, the event is dropped and only a log line is written.
        if(enabled) {
            if (!ctaAccepted && !RegionChecker.isCnSku() && RegionChecker.isCnMarket(appContext)) { // GTM
                // not available
                if (analyticsId.equals("-1") || analyticsId.equals("")) {
                    if(!GtmTracker.isReady()){
                        log(TAG, "Analytics query fail and retry");
                        queryAnalyticsId(context);
                    }
                } else {
                    HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
                    Tracker tracker = getTracker(context);

                    // A null value leaves the event without a value, since setValue takes a
                    // primitive.
                    if (value != null) {
                        event.setCategory(category).setAction(action).setLabel(label).setValue(value);
                    } else {
                        event.setCategory(category).setAction(action).setLabel(label);
                    }

                    tracker.send(event.build());
                    Log.v(TAG, "Send Events: " + category + " , " + action + " , " + label + " , " + value);
                }
            } else { // Flurry
                // The Analytics copy depends on the fallback flag and a known ID; the Flurry copy
                // below is sent either way.
                if(useLocalFallback){
                    if(analyticsId.equals("-1")|| analyticsId.equals("")){ // not available
                        if(!GtmTracker.isReady()){
                            log(TAG, "Analytics query fail and retry");
                            queryAnalyticsId(context);
                        }
                    }else{
                        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
                        Tracker tracker = getTracker(context);
                        if ( value != null ) {
                            event.setCategory(category).setAction(action).setLabel(label).setValue(value);
                        } else {
                            event.setCategory(category).setAction(action).setLabel(label);
                        }
                        tracker.send(event.build());
                    }
                }

                // FlurryTracker gets no value, so the numeric part of an event reaches only
                // Analytics.
                FlurryTracker.sendEvent(context, category, action, label);
                Log.v(TAG, "Send Events: " + category + " , " + action + " , " + label + " , " + value);
            }
        }else{
            Log.v(TAG, "Inspire is false");
        }
    }

    /**
     * Same routing and retry rules as sendEvent. value must not be null on the Analytics paths,
     * because setValue takes a primitive long.
     */
    public static void sendTiming(final Context context, final String category, final String variable, final String label, final Long value) {
        if(!initialized) initFromContext(context);
        if(enabled) {
            if (!ctaAccepted && !RegionChecker.isCnSku() && RegionChecker.isCnMarket(appContext)) { // GTM

                // not available
                if (analyticsId.equals("-1") || analyticsId.equals("")) {
                    if(!GtmTracker.isReady()){
                        log(TAG, "Analytics query fail and retry");
                        queryAnalyticsId(context);
                    }
                } else {
                    HitBuilders.TimingBuilder event = new HitBuilders.TimingBuilder();
                    Tracker tracker = getTracker(context);

                    // Unlike sendEvent, the value is always set, so a null Long fails on unboxing
                    // here.
                    event.setCategory(category).setVariable(variable).setLabel(label).setValue(value);
                    tracker.send(event.build());
                    Log.v(TAG, "Send sendTimes: " + category + " , " + variable + " , " + label + " , " + value);
                }
            } else { // Flurry
                if(useLocalFallback){
                    // not available
                    if(analyticsId.equals("-1") || analyticsId.equals("")){
                        if(!GtmTracker.isReady()){
                            log(TAG, "Analytics query fail and retry");
                            queryAnalyticsId(context);
                        }
                    }else{
                        HitBuilders.TimingBuilder event = new HitBuilders.TimingBuilder();
                        Tracker tracker = getTracker(context);
                        event.setCategory(category).setVariable(variable).setLabel(label).setValue(value);
                        tracker.send(event.build());
                    }
                }

                FlurryTracker.sendTiming(context, category, variable, label, value);
                Log.v(TAG, "Send sendTimes: " + category + " , " + variable + " , " + label + " , " + value);
            }
        }else{
            Log.v(TAG, "Inspire is false");
        }
    }

    /**
     * Same routing as sendEvent, plus de-duplication against currentScreen. screenName must not be
     * null, since equals is called on it.
     */
    public static void sendScreen (final Context context, String screenName, boolean needShowUp) {
        if(!initialized) initFromContext(context);
        if(enabled) {
            if (!ctaAccepted && !RegionChecker.isCnSku() && RegionChecker.isCnMarket(appContext)) { // GTM
                // not available
                if (analyticsId.equals("-1") || analyticsId.equals("")) {
                    if (!GtmTracker.isReady()) {
                        log(TAG, "Analytics query fail and retry");
                        queryAnalyticsId(context);
                    }
                } else {
                    HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
                    // On this route currentScreen changes only after a hit is sent, so a screen
                    // shown while the ID is missing is sent again on its next call.
                    if (!screenName.equals(currentScreen)) {
                        // Recorded before the send, so onPause measures this screen even if later
                        // steps are skipped.
                        AnalyticsTracker.screenChanged = needShowUp;

                        if (!dimensionsSent) {
                            setDeviceDimensions(builder);
                            // setNewSession is paired with the dimensions, so the first screen
                            // view opens a session that carries the device data.
                            builder.setNewSession();
                            dimensionsSent = true;
                        }
                        Tracker tracker = getTracker(context);
                        tracker.setScreenName(screenName);
                        tracker.send(builder.build());
                        currentScreen = screenName;
                        Log.v(TAG, "Send Screen: " + screenName);
                    }
                }
            } else { // Flurry
                // On the Flurry route the screen counts as current even when the Analytics copy
                // was skipped for a missing ID.
                if(!screenName.equals(currentScreen)) {
                    AnalyticsTracker.screenChanged = needShowUp;
                    if(useLocalFallback){
                        // not available
                        if(analyticsId.equals("-1")|| analyticsId.equals("")){
                            if(!GtmTracker.isReady()){
                                log(TAG, "Analytics query fail and retry");
                                queryAnalyticsId(context);
                            }
                        }else{
                            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
                            if(!dimensionsSent) {
                                setDeviceDimensions(builder);
                                builder.setNewSession();
                                dimensionsSent = true;
                            }
                            Tracker tracker = getTracker(context);
                            tracker.setScreenName(screenName);
                            tracker.send(builder.build());
                        }
                    }

                    // FlurryTracker may not be initialized yet if init ran while disabled, so it
                    // is initialized lazily before the first screen.
                    if(!flurryInitialized){
                        FlurryTracker.initTracker(context, flurryAppKey, isUserBuild);
                        sendFlurryDeviceInfo();
                        flurryInitialized = true;
                    }

                    FlurryTracker.sendScreen(context, screenName);
                    currentScreen = screenName;
                    Log.v(TAG, "Send Screen: " + screenName);
                }
            }
        }else{
            Log.v(TAG, "Inspire is false");
        }
    }

    /**
     * Loads the cached ID and rate, expires them after about 48 hours and, if none is left, asks
     * GtmTracker. The callback fills in the ID later, so the caller's current hit never uses it.
     */
    private static void queryAnalyticsId(final Context context){
        log(TAG, "queryAnalyticsID:");
        String id = "-1";
        long date = -1;
        double rateTemp = DEFAULT_RATE;

        try {
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            id = sharedPrefs.getString(ANALYTICS_ID_KEY, "-1");
            // If the stored rate fails to parse, id is already read but date stays -1, so the age
            // check below expires the ID anyway.
            rateTemp = Double.valueOf(sharedPrefs.getString(RATE_KEY, String.valueOf(DEFAULT_RATE)));
            date = sharedPrefs.getLong(DATE_KEY, -1);
            Log.v(TAG, "SharedPreferences ID: " + id + " rate: " + rateTemp + " date: " + date);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "SharedPreferences ID Exception: " + e.toString());
        }
        analyticsId = id;
        rate = rateTemp;

        lastQueryTime = Calendar.getInstance().getTime().getTime();
        // 2875 minutes, just under 48 hours
        if(Math.abs(lastQueryTime-date)/1000/60 > 2875 ){
            analyticsId = "-1";
            Log.v(TAG, "Last query Analytics ID over 48 hours. "+Math.abs(lastQueryTime-date)/1000/60/60);
        }

        if(analyticsId.equals("-1") || analyticsId.equals("")){
            // The listener runs after this method returns; both outcomes clear GtmTracker's ready
            // flag.
            GtmTracker.initGtm(context, new GtmTracker.ContainerLoadListener() {
                @Override
                public void onContainerLoaded() {
                    if(!GtmTracker.getAnalyticsId().equals("")){
                        analyticsId = GtmTracker.getAnalyticsId();
                        rate = Double.parseDouble(GtmTracker.getAnalyticsRate());
                        // Persists the new ID with lastQueryTime, the time the query started, so
                        // the 48-hour window counts from then.
                        saveAnalyticsData(appContext, analyticsId, rate, lastQueryTime);
                        GtmTracker.setReady(false);
                        Log.v(TAG, "onUpdateDone: ID: "+analyticsId+" Rate: "+rate);
                    }else{
                        analyticsId = DEFAULT_ANALYTICS_ID;
                        rate = DEFAULT_RATE;
                        GtmTracker.setReady(false);
                        Log.v(TAG, "onUpdateDone: Default Analytics ID: "+analyticsId+" "+rate);
                    }
                }
            });
        }

        // Example: on the eleventh call the count reaches 11, so the default ID replaces any
        // cached or pending value. A callback that completes later can still overwrite it.
        gtmQueryCount++;
        if(gtmQueryCount>10){
            analyticsId = DEFAULT_ANALYTICS_ID;
            rate = DEFAULT_RATE;
            GtmTracker.setReady(false);
            Log.v(TAG, "GTM query too many times: Default Analytics ID: "+analyticsId+" "+rate);
        }

        Log.v(TAG, "RobotTracker Info: v"+getVersion()+" Inspire Corvane: " + enabled + " User: " + isUserBuild + " ID: " + analyticsId
                + " Rate: " + rate + " CN: " + !(!ctaAccepted && !RegionChecker.isCnSku() && RegionChecker.isCnMarket(appContext)));
    }

    /**
     * apply() writes asynchronously. The rate is saved as a String to match the getString read in
     * queryAnalyticsId.
     */
    private static void saveAnalyticsData(Context context, String id, double rate, long date){
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPrefs.edit();

            editor.putString(ANALYTICS_ID_KEY, id);
            editor.putString(RATE_KEY, Double.toString(rate));
            editor.putLong(DATE_KEY, date);
            editor.apply();
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "saveAnalyticsData Exception: " + e.toString());
        }
    }

    /**
     * resumeTime is recorded on both routes; only the Flurry route also starts a FlurryTracker
     * session.
     */
    public static void onResume(Context context){
        if(enabled){
            if(ctaAccepted || RegionChecker.isCnSku()|| !RegionChecker.isCnMarket(appContext)){ // Flurry
                if(!flurryInitialized){
                    Log.e(TAG, "FlurryTracker ReTry init: " + context.getPackageName() + ",appKey: " + flurryAppKey);
                    FlurryTracker.initTracker(context, flurryAppKey, isUserBuild);
                    sendFlurryDeviceInfo();
                    flurryInitialized = true;
                }
                FlurryTracker.startSession(context);
            }
            resumeTime = System.currentTimeMillis();
        }
    }

    /**
     * Both routes report usage the same way, through sendTiming and sendEvent, so those hits
     * follow the usual routing. Only the Flurry route also stops the session.
     */
    public static void onPause(Context context){
        if(enabled){
            long duration = System.currentTimeMillis() - resumeTime;
            if(ctaAccepted || RegionChecker.isCnSku() || !RegionChecker.isCnMarket(appContext)){ // Flurry
                if(screenChanged) {
                    sendTiming(context, "Using Time Record", "Using Time", currentScreen, duration);
                    // The screen becomes the event action, and the bucketed duration becomes the
                    // label, so reports group by time ranges.
                    sendEvent(context, "Using Time Record", currentScreen, bucketDuration(duration), null);
                    screenChanged = false;
                }
                if(!flurryInitialized){
                    Log.e(TAG, "FlurryTracker ReTry init: " + context.getPackageName() + ",appKey: " + flurryAppKey);
                    FlurryTracker.initTracker(context, flurryAppKey, isUserBuild);
                    sendFlurryDeviceInfo();
                    flurryInitialized = true;
                }
                FlurryTracker.stopSession(context);
            }else{ // GA
                if(screenChanged) {
                    sendTiming(context, "Using Time Record", "Using Time", currentScreen, duration);
                    sendEvent(context, "Using Time Record", currentScreen, bucketDuration(duration), null);
                    screenChanged = false;
                }
            }
        }
    }

    private static void setDeviceDimensions(HitBuilders.ScreenViewBuilder builder) {
        // Custom dimension slots 1 to 9; the order matches the list in sendFlurryDeviceInfo, so
        // both back ends see the same fields in the same positions.
        builder.setCustomDimension(1, Build.MODEL).setCustomDimension(2, APP_VERSION).setCustomDimension(3, SKU).setCustomDimension(4, SYSTEM_VERSION).setCustomDimension(5, Build.FINGERPRINT).setCustomDimension(6, PRODUCT).setCustomDimension(7, Build.TYPE).setCustomDimension(8, Build.DEVICE).setCustomDimension(9, PRODUCT_NAME);
    }

    /**
     * Sent once per Flurry initialization, alongside each initTracker call.
     */
    private static void sendFlurryDeviceInfo(){
        List<String> info = new ArrayList<>();
        info.add(Build.MODEL);
        info.add(APP_VERSION);
        info.add(SKU);
        info.add(SYSTEM_VERSION);
        info.add(Build.FINGERPRINT);
        info.add(PRODUCT);
        info.add(Build.TYPE);
        info.add(Build.DEVICE);
        info.add(PRODUCT_NAME);

        FlurryTracker.sendCustomDimensions(info);
    }

    private static String getSystemProperty(String key) {
        return SystemPropertyReader.getSystemProperty(key, "unknown");
    }

    private static void log(String TAG, String info){
        Log.v(TAG, info);
    }

    /**
     * Maps a duration in milliseconds to an upper-bound label; each bound is inclusive. log/1000
     * is long division, so seconds are already truncated before floor. Example: 125000 ms gives
     * 125 s, logM 2.08, so the label is "3 minutes". 60500 ms gives 60 s, so "1 minutes". The last
     * branch catches everything above 60 minutes, so "null" is never returned for a real value. A
     * null argument fails on unboxing.
     */
    private static String bucketDuration(Long log) {
        double logS, logM;
        logS = Math.floor(log/1000);
        logM = logS/60;
        String retString = "null";

        if (logS<=10){
            retString = "10 seconds";
        } else if (logS<=20){
            retString = "20 seconds";
        } else if (logS<=30){
            retString = "30 seconds";
        } else if (logS<=40){
            retString = "40 seconds";
        } else if (logS<=50){
            retString = "50 seconds";
        } else if (logS<=60){
            retString = "1 minutes";
        } else if (logM<=2){
            retString = "2 minutes";
        } else if (logM<=3){
            retString = "3 minutes";
        } else if (logM<=4){
            retString = "4 minutes";
        } else if (logM<=5){
            retString = "5 minutes";
        } else if (logM<=10){
            retString = "10 minutes";
        } else if (logM<=15){
            retString = "15 minutes";
        } else if (logM<=20){
            retString = "20 minutes";
        } else if (logM<=30){
            retString = "30 minutes";
        } else if (logM<=40){
            retString = "40 minutes";
        } else if (logM<=50){
            retString = "50 minutes";
        } else if (logM<=60){
            retString = "60 minutes";
        } else if (logM>60){
            retString = "more than one hour";
        }
        return retString;
    }

    /**
     * Appears only in the query log line.
     */
    public static String getVersion(){
        return "2.03";
    }
}
