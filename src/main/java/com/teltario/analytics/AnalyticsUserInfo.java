package com.teltario.analytics;

import android.os.Build;

/**
 * The id that analytics reports the user under: the device's serial number.
 */
class AnalyticsUserInfo {

    static String getUserId() {
        return Build.SERIAL;
    }
}
