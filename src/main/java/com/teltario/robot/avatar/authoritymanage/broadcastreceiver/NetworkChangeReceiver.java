/*
 * Broadcast receiver that checks the active network each time it fires and, when the device is
 * offline, re-sends an in-process broadcast through LocalBroadcastManager using this class's full
 * name as the action. onReceive stores the context in a field before calling
 * checkNetworkConnection, which reads that field.
 */
package com.teltario.robot.avatar.authoritymanage.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NetworkChangeReceiver", "Execute NetworkChangeReceiver");
        this.context = context;
        checkNetworkConnection();
    }

    /**
     * Check if there is any connectivity
     * @return boolean
     */
    private Boolean checkNetworkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means no default network at all, which counts as offline just like
        // a network that exists but is not connected.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        if (isConnected) {
            Log.d("NetworkChangeReceiver", "You are online");
            return true;
        }
        else{
            Log.d("NetworkChangeReceiver", "You are off line");
            // Sent only on loss of connectivity; components listening locally for this action get
            // no signal when the device comes back online.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                    "com.teltario.robot.avatar.authoritymanage.broadcastreceiver.NetworkChangeReceiver"));
            return false;
        }

    }

}
