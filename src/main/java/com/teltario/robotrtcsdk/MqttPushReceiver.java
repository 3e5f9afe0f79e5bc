/*
 * Restarts the MQTT push worker on any broadcast, without checking the action, as long as
 * SharedPreferencesHelper.isUseBaiduPush is true. On API 24 and above it schedules job id 145245,
 * the same id InitContentProvider uses, so a repeat replaces the pending job instead of adding
 * another. Below that it starts MqttPushService directly.
 */
package com.teltario.robotrtcsdk;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.teltario.robotrtcsdk.mqtt.MqttPushJobService;
import com.teltario.robotrtcsdk.mqtt.MqttPushService;
import com.teltario.robotrtcsdk.util.SharedPreferencesHelper;

public class MqttPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SharedPreferencesHelper.isUseBaiduPush(context)) {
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
        }
    }
}
