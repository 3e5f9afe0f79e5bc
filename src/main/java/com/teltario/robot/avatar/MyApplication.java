/*
 * Sets up process-wide services when the app starts: Firebase, the RTC client with its CN
 * notification theme, and analytics, whose sending follows a stored opt-in flag.
 */
package com.teltario.robot.avatar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.robotrtcsdk.RtcClient;

public class MyApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        com.google.firebase.FirebaseApp.initializeApp(this);
        RtcClient.getInstance().init(this);
        // customize notification theme
        RtcClient.getInstance().setNotificationTheme(RtcClient.NotificationTheme.CN);
        super.onCreate();

        Resources res = getResources();
        AnalyticsTracker.init(this, res.getString(R.string.robot_debuganalyticsID),
                res.getString(R.string.robot_useranalyticsID), true);

        SharedPreferences sp = getSharedPreferences("sendGA", Context.MODE_PRIVATE);
        // sendGA defaults to true, so analytics stays on until the flag is stored as false.
        boolean isOptin = sp.getBoolean("sendGA", true);
        AnalyticsTracker.setEnabled(isOptin);
        Log.i("MyApplication", "sendGA = " + isOptin);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDexApplication installs the secondary dex files in its attachBaseContext, so this
        // super call has to stay.
        super.attachBaseContext(base);
    }
}
