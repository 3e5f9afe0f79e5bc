/*
 * Receives Firebase data messages and copies each key/value pair of the data map into a Bundle of
 * strings. It then hands that Bundle to PushEventHandler.onMessageReceived, the same entry point
 * the intent-based push services use with their extras.
 */
package com.teltario.robotrtcsdk.service;

import android.os.Bundle;
import android.util.Log;

import com.teltario.robotrtcsdk.PushEventHandler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

public class RtcGcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "RtcGcmListenerService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "gcm onMessageReceived: ");
        Map<String, String> source = remoteMessage.getData();
        Bundle data = new Bundle();
        // A null map or key set still leads to a call, with an empty Bundle.
        if (source != null) {
            Set<String> keys = source.keySet();
            if (keys != null) {
                for (String key : keys) {
                    data.putString(key, source.get(key));
                }
            }
        }
        PushEventHandler.onMessageReceived(getApplicationContext(), data);
    }

}
