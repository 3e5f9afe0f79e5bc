// Stand-in for Google Analytics' Tracker (play-services-analytics), which is not served here.
// send() has no server to dispatch to: it writes the hit, with the tracker's id and current
// screen, to the log under the tag "GAv4", as the real library does at verbose level.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setSampleRate(double sampleRate) {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.v("GAv4", "Hit delivery requested: " + hit);
    }
}
