/*
 * Starts the push workers when the app process starts, through ContentProvider.onCreate, which the
 * platform calls before Application.onCreate. The provider serves no data: query, getType and
 * insert return null, and delete and update return 0. onCreate reads the rtc_force_cn meta-data,
 * stores the push choice through SharedPreferencesHelper, and, when isUseBaiduPush then reports
 * true, launches the MQTT push worker and registers with XiaomiPush. RegisterXiaomiPush subscribes
 * to the notification topic after registration and calls itself again on a re-register request.
 */
package com.teltario.robotrtcsdk;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.teltario.robotrtcsdk.mqtt.MqttPushJobService;
import com.teltario.robotrtcsdk.mqtt.MqttPushService;
import com.teltario.robotrtcsdk.util.SharedPreferencesHelper;
import com.google.android.gms.common.GoogleApiAvailability;

public class InitContentProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        final String tag = "InitContentProvider";
        boolean forceCN = false;
        // A missing package entry or absent meta-data leaves forceCN false; both caught exceptions
        // are only logged.
        try {
            Bundle metadata = getContext().getPackageManager()
                    .getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metadata != null) {
                forceCN = metadata.getBoolean("rtc_force_cn", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(tag, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(tag, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        // Both branches store true through setUseBaiduPush. In the else branch the Play services
        // status is only logged and does not change the outcome.
        if (forceCN) {
            Log.d(tag, "push use cn");
            SharedPreferencesHelper.setUseBaiduPush(getContext(), true);
        } else {
            int playServiceStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
            Log.d(tag, "playServiceStatus: " + playServiceStatus);
            Log.d(tag, "push use cn");
            SharedPreferencesHelper.setUseBaiduPush(getContext(), true);
        }

        Log.d(tag, "InitContentProvider onCreate: " + SharedPreferencesHelper.isUseBaiduPush(getContext()));
        Context context = getContext();
        if (SharedPreferencesHelper.isUseBaiduPush(context)) {
            Log.d(tag, "start baidu worker: ");
            // On API 24 (N) and above, the worker is a JobScheduler job with id 145245 that runs
            // on any network. Scheduling the same id again replaces the pending job, and
            // MqttPushReceiver uses the same id. Below N, MqttPushService is started directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                JobInfo ji = new JobInfo.Builder(
                        145245,
                        new ComponentName(context, MqttPushJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build();
                jobScheduler.schedule(ji);
            } else {
                context.startService(new Intent(context, MqttPushService.class));
            }

            Log.d(tag, "start xiaomi worker: ");

            RegisterXiaomiPush();

        }
        return false;
    }

    /**
     * Registers only when shouldRegister agrees; otherwise it just logs. After registration, the
     * callback subscribes to the topic from getNotificationTheme. reRegister re-enters this
     * method, which checks shouldRegister again, so each retry depends on XiaomiPush's answer.
     */
    private void RegisterXiaomiPush() {
        final String tag = "InitContentProvider";
        if (XiaomiPush.getInstance().shouldRegister(getContext())) {
            XiaomiPush.getInstance().init(getContext(), new XiaomiPush.RegisteredListener() {
                @Override
                public void callback() {
                    Log.d(tag, "Register Xiaomi Push registered");
                    Log.d(tag, "Register xiamipush and topic: " + SharedPreferencesHelper.getNotificationTheme(getContext()));
                    XiaomiPush.getInstance().subscribe(getContext(), SharedPreferencesHelper.getNotificationTheme(getContext()));
                    Log.d(tag, "onCreate: " + XiaomiPush.getInstance().getToken(getContext()));
                }

                @Override
                public void reRegister() {
                    Log.d(tag, "RegisterXiaomiPush re-register");
                    RegisterXiaomiPush();
                }
            });
        } else {
            Log.d(tag, "Xiaomi Push already registered");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
