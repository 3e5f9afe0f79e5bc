/*
 * JobService that keeps the shared MqttClient connected. On creation it checks the push flag in
 * SharedPreferencesHelper and ends the process if the flag is false. It then builds the client
 * from the stored uid and ticket, and listens for connectivity changes to rebuild and reconnect.
 * onStartJob repeats that setup and connect, and onDestroy removes the receiver.
 */
package com.teltario.robotrtcsdk.mqtt;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.robotrtcsdk.util.SharedPreferencesHelper;

public class MqttPushJobService extends JobService {
    private final static String TAG = "MqttPushJobService";
    /**
     * Holds the process-wide singleton, so client state outlives any single instance of this
     * service.
     */
    private MqttClient mMqttClient = MqttClient.getInstance();
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "MqttPushJobService start");
        // If the flag is false, stopSelf is followed by System.exit(0), which ends the whole
        // process, so nothing after this runs.
        if (!SharedPreferencesHelper.isUseBaiduPush(getApplicationContext())) {
            stopSelf();
            System.exit(0);
        }
        setupMqtt();

        // On every connectivity change it re-runs the setup, in case the stored uid or ticket
        // changed, and then tries to connect. connect returns early when already connected.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: " + intent.getAction());
                setupMqtt();
                mMqttClient.connect();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        // This receiver is registered at runtime from onCreate and lives only as long as this
        // service instance.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Without it the service would leak the receiver.
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * The client is rebuilt only when its id differs from the stored uid. For example, with a
     * stored uid of "u1" and a client built with "u1" it returns at once, and a stored uid of "u2"
     * forces a fresh init.
     */
    private void setupMqtt() {
        String rtcUid = SharedPreferencesHelper.getRtcUid(getApplicationContext());
        if (mMqttClient.isInit() && mMqttClient.getClientId().equals(rtcUid)) {
            return;
        }
        String asusTicket = SharedPreferencesHelper.getAsusTicket(getApplicationContext());
        // With no uid or no ticket there is nothing to log in with, so the service stops and the
        // process exits.
        if (TextUtils.isEmpty(rtcUid) || TextUtils.isEmpty(asusTicket)) {
            Log.d(TAG, "MqttPushJobService stopSelf, cusId:" + rtcUid + ", ticket empty:" + TextUtils.isEmpty(asusTicket));
            stopSelf();
            System.exit(0);
            return;
        }
        mMqttClient.init(this, rtcUid, asusTicket);
        mMqttClient.connect();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "onStartJob: ");
        setupMqtt();
        mMqttClient.connect();
        // Returning true tells the system the job's work continues after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, "onStopJob: ");
        // Returning false asks the system not to reschedule the job after it is stopped.
        return false;
    }
}
