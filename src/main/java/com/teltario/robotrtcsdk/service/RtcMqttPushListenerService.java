package com.teltario.robotrtcsdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.teltario.robotrtcsdk.PushEventHandler;

public class RtcMqttPushListenerService extends IntentService {

    private static final String TAG = "RtcMqttPushListener";

    public RtcMqttPushListenerService() {
        super("RtcMqttPushListenerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // MQTT push entry point. It forwards intent extras unchanged to PushEventHandler, like the
        // Baidu service.
        Log.d(TAG, "mqtt onMessageReceived: ");
        PushEventHandler.onMessageReceived(getApplicationContext(), intent.getExtras());
    }

}
