// Stand-in for Flurry's FlurryAgentListener (com.flurry.android:analytics), which is not served here.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
