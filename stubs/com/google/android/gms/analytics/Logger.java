// Stand-in for Google Analytics' Logger (play-services-analytics), which is not served here.
package com.google.android.gms.analytics;

public interface Logger {
    void setLogLevel(int level);
}
