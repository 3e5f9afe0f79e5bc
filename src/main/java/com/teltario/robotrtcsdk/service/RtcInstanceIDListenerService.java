/*
 * When the Firebase token refreshes, re-registration starts. Below Android N it starts a service
 * through the implicit action "rtc_token_refresh". On N and later it schedules the
 * "GcmRegisterJob" job: a run between 10 and 30 seconds later, only with a connected network,
 * replacing any pending job with that tag.
 */
package com.teltario.robotrtcsdk.service;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.evernote.android.job.JobRequest;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class RtcInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "RtcInstanceIDListenerService";

    @Override
    public void onTokenRefresh() {
        Log.d("", "onTokenRefresh: ");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Intent service = new Intent("rtc_token_refresh");
            // Setting the package limits the implicit intent to this app, which startService
            // requires for intents that name no component.
            service.setPackage(getPackageName());
            startService(service);
        } else {
            // Create the scheduler job.
            new JobRequest.Builder("GcmRegisterJob")
                    .setExecutionWindow(10000L, 30000L)
                    .setRequirementsEnforced(true)
                    .setUpdateCurrent(true)
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .build().schedule();
        }
    }

}
