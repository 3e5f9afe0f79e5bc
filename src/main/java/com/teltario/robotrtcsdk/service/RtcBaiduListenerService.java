/*
 * An IntentService that forwards each delivered intent's extras, which may be null, to
 * PushEventHandler.onMessageReceived with the application context, on the service's worker thread.
 */
package com.teltario.robotrtcsdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.teltario.robotrtcsdk.PushEventHandler;

public class RtcBaiduListenerService extends IntentService {

    private static final String TAG = "RtcBaiduListenerService";

    public RtcBaiduListenerService() {
        super("RtcBaiduListenerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "baidu onMessageReceived: ");
        PushEventHandler.onMessageReceived(getApplicationContext(), intent.getExtras());
    }

}
