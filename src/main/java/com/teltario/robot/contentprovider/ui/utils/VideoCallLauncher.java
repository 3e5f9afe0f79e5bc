/*
 * Starts a video call screen through an implicit action intent, but only after DataUsageUtils
 * reports through its callback that the data usage check passed. The shorter overload turns the
 * self camera on.
 */
package com.teltario.robot.contentprovider.ui.utils;

import android.content.Context;
import android.content.Intent;

import com.teltario.robot.contentprovider.network.DataUsageUtils;

public class VideoCallLauncher {
    public static void launch(final Context context, final String name, final String cusId, final Boolean enableVideo) {
        launch(context, name, cusId, enableVideo, true);
    }

    public static void launch(final Context context, final String name, final String cusId, final Boolean enableVideo, final Boolean selfCameraOn) {
        DataUsageUtils.checkDataUsage(context, DataUsageUtils.DataUsageType.videophone, false, new DataUsageUtils.DataUsageCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    Intent intent = new Intent("com.teltario.robot.videophone.action.CALL");
                    intent.putExtra("calling_contact_name", name);
                    intent.putExtra("checked_cusId", cusId);
                    // Boolean arguments bind to the Serializable overload of putExtra, so they are
                    // stored boxed and a null is kept as null.
                    intent.putExtra("enable_video", enableVideo);
                    intent.putExtra("self_camera_on", selfCameraOn);
                    // NEW_TASK is needed because context may not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });
    }
}
