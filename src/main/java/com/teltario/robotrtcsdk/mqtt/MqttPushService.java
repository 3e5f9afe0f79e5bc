/*
 * Started service form of the MQTT push keeper. It sets up the shared MqttClient from the stored
 * uid and ticket, with the same rules as MqttPushJobService. Each start command re-checks the
 * setup and connects, and START_STICKY asks the system to restart the service after its process is
 * killed.
 */
package com.teltario.robotrtcsdk.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.robotrtcsdk.util.SharedPreferencesHelper;

public class MqttPushService extends Service {
    private final static String TAG = "MqttPushService";

    private MqttClient mMqttClient;

    public MqttPushService() {
        // The singleton is fetched when the service is constructed, so every instance drives the
        // same connection.
        mMqttClient = MqttClient.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "MqttPushService start");
        // If the push flag is false, the process exits here before any MQTT setup happens.
        if (!SharedPreferencesHelper.isUseBaiduPush(getApplicationContext())) {
            stopSelf();
            System.exit(0);
        }
        setupMqtt();
    }

    /**
     * The client is rebuilt only when the stored uid differs from its client id. A missing uid or
     * ticket stops the service and ends the process.
     */
    private void setupMqtt() {
        String rtcUid = SharedPreferencesHelper.getRtcUid(getApplicationContext());
        if (mMqttClient.isInit() && mMqttClient.getClientId().equals(rtcUid)) {
            return;
        }
        String asusTicket = SharedPreferencesHelper.getAsusTicket(getApplicationContext());
        if (TextUtils.isEmpty(rtcUid) || TextUtils.isEmpty(asusTicket)) {
            Log.d(TAG, "MqttPushService stopSelf, cusId:" + rtcUid + ", ticket empty:" + TextUtils.isEmpty(asusTicket));
            stopSelf();
            System.exit(0);
            return;
        }
        mMqttClient.init(this, rtcUid, asusTicket);
        mMqttClient.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        setupMqtt();
        mMqttClient.connect();
        // START_STICKY makes the system recreate the service after its process is killed, so
        // onStartCommand runs again and reconnects.
        return START_STICKY;
    }
}
