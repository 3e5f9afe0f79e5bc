package com.teltario.robotrtcsdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.evernote.android.job.f;

public class RtcRegisterService extends IntentService {

    private static final String TAG = "RtcRegisterService";

    public RtcRegisterService() {
        super("RtcRegisterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent: ");
        // Create the scheduler job.
        new f.b_2("GcmRegisterJob")
                .a(10000L, 30000L)
                .a(true)
                .b(true)
                .a(f.c_2.CONNECTED)
                .a().x();
    }

}
