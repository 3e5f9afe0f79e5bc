/*
 * Each intent schedules the "GcmRegisterJob" job to run once, between 10 and 30 seconds later,
 * only while a network is connected. setUpdateCurrent replaces a pending job with the same tag, so
 * repeated intents do not queue extra runs.
 */
package com.teltario.robotrtcsdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.evernote.android.job.JobRequest;

public class RtcRegisterService extends IntentService {

    private static final String TAG = "RtcRegisterService";

    public RtcRegisterService() {
        super("RtcRegisterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent: ");
        // Create the scheduler job.
        new JobRequest.Builder("GcmRegisterJob")
                .setExecutionWindow(10000L, 30000L)
                .setRequirementsEnforced(true)
                .setUpdateCurrent(true)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .build().schedule();
    }

}
