/*
 * Hangs up the current RTC call on any broadcast, whatever its action, but only while
 * CallActivity.active is set and the "videophone_share_pref_calling" preference is true; if that
 * preference is absent it counts as false, and nothing happens.
 */
package com.teltario.robot.videophone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.teltario.robot.videophone.activity.CallActivity;
import com.teltario.robotrtcsdk.RtcClient;

public class HangupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (CallActivity.active) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("videophone_share_pref", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("videophone_share_pref_calling", false)) {
                RtcClient.getInstance().hangup();
            }
        }
    }
}
