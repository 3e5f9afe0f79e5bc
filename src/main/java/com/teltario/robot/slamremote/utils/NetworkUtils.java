/*
 * Reports whether the device has an active network: true whenever the connectivity service returns
 * active network info, and false when the service or the active network is absent.
 */
package com.teltario.robot.slamremote.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static boolean isNetworkConnected(Activity activity) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return mNetworkInfo != null;
    }
}
