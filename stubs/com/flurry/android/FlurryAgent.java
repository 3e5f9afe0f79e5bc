// Stand-in for the Flurry analytics agent (com.flurry.android:analytics), which is not served here.
// There is no Flurry server: build() starts the session at once (the real agent starts it when
// the app comes to the foreground) and tells the listener; logged events and page views are
// written to the log under the tag "FlurryAgent" while logging is enabled.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;
    private static boolean logEvents = true;
    private static String apiKey;

    private FlurryAgent() {
    }

    public static class Builder {
        private boolean logEnabled;
        private FlurryAgentListener listener;

        public Builder withLogEnabled(boolean enabled) {
            logEnabled = enabled;
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withPulseEnabled(boolean enabled) {
            return this;
        }

        public void build(Context context, String apiKey) {
            FlurryAgent.apiKey = apiKey;
            FlurryAgent.logEnabled = logEnabled;
            if (listener != null) {
                listener.onSessionStarted();
            }
        }
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void setUserId(String userId) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (apiKey != null && logEnabled && logEvents) {
            Log.v(TAG, "logEvent " + eventId + " " + parameters);
        }
    }

    public static void onPageView() {
        if (apiKey != null && logEnabled && logEvents) {
            Log.v(TAG, "onPageView");
        }
    }
}
