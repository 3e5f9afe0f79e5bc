/*
 * Builds an intent for NotificationSendService that describes a home-camera event, then starts
 * that service. The user's stored auth tokens supply the sender and addressing fields, and the
 * category chooses the recipients, group, target package and display text. Open and close events
 * go to the robot uid with group "Admin", which the send service may expand into admin uids.
 * Hangup goes to the cusid passed in extra. Media-upload triggers go to the robot uid for the
 * communicator package.
 */
package com.teltario.robot.homecam.handler;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.robot.commonlibs.NotificationHelper.RobotEvent;
import com.teltario.robot.homecam.R;
import com.teltario.robot.homecam.utils.AuthTokenHelper;
import com.teltario.robot.homecam.utils.DateFormatUtils;

/**
 * NotificationHelper send home camera related notification to peer
 */
public class NotificationHelper {

    /**
     * Send homecam related notification to peer
     * @param context         Context
     * @param category        RobotEvent.name()
     * @param extra           extra text of the notification, or the cusid to notify on hangup
     */
    public void sendHomeCamNotification(Context context, String category, String extra) {
        String title = "";
        String content = "";
        if (context == null) {
            return;
        }
        // The code below indexes the tokens in the order the names are passed: [0] isadmin, [1]
        // username, [2] cusid, [3] robot_uid, [4] useruuid, [5] gcmtoken.
        String[] tokens = AuthTokenHelper.getAuthTokens(context, "isadmin", "username",
                "cusid", "robot_uid", "useruuid", "gcmtoken");
        Log.i("HomeCam", "gcmToken is empty = " + TextUtils.isEmpty(tokens[5]));
        // Without an isadmin value nothing is sent. This includes a hangup, even though its target
        // comes from extra.
        if (TextUtils.isEmpty(tokens[0])) {
                return;
        }
        Intent intent = new Intent(context, NotificationSendService.class);

        // Any value other than the exact string "true" counts as not admin.
        boolean isadmin_caller = tokens[0].equals("true");
        if (category.equals(RobotEvent.NOTIFICATION_HOMECAM_OPEN.name())) {
            intent.putExtra("to", new String[]{tokens[3]});
            intent.putExtra("group", "Admin");
            // Caller's cusid
            intent.putExtra("CALLER_CUSID", tokens[2]);
            intent.putExtra("packageName", "com.teltario.robot.avatar");

            title = context.getString(R.string.hc_remote_control_info);
            content = tokens[1] + " " + context.getString(R.string.hc_is_connecting) + "\n" + extra;
        } else if (category.equals(RobotEvent.ACTION_HOMECAM_CLOSE.name())) {
            intent.putExtra("to", new String[]{tokens[3]});
            intent.putExtra("group", "Admin");
            // Caller's cusid
            intent.putExtra("CALLER_CUSID", tokens[2]);
            intent.putExtra("packageName", "com.teltario.robot.avatar");
            intent.putExtra("extra", extra);

            title = context.getString(R.string.hc_remote_control_info);
            content = tokens[1] + " " + context.getString(R.string.hc_the_connection_has_been_terminated) + "\n"
                    + getCurrentTimeText();
        } else if (category.equals(RobotEvent.ACTION_HOMECAM_HANGUP.name())) {
            // A hangup needs a target cusid in extra. Without one the notification is dropped.
            if (extra == null) {
                return;
            }
            intent.putExtra("to", new String[]{extra});
            intent.putExtra("group", "NA");
            intent.putExtra("action", category);
            // Caller's cusid
            intent.putExtra("CALLER_CUSID", extra);
            intent.putExtra("packageName", "com.teltario.robot.avatar");

            title = "hangup";
            content = "hangup";
        } else if (category.equals(RobotEvent.ACTION_TRIGGER_MEDIA_UPLOAD.name())) {
            intent.putExtra("to", new String[]{tokens[3]});
            intent.putExtra("group", "NA");
            intent.putExtra("action", category);
            intent.putExtra("CALLER_CUSID", tokens[2]);
            intent.putExtra("extra", extra);
            intent.putExtra("packageName", "com.teltario.robot.communicator");

            title = "trigger file upload";
            content = "trigger file upload";
        }


        // A category that matches none of the branches still reaches this point. The service then
        // starts with empty title and content and no "to" or "group" extras.
        intent.putExtra("type", 2);
        intent.putExtra("category", category);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("from", tokens[2]);
        intent.putExtra("robotuid", tokens[3]);
        intent.putExtra("event_person_useruuid", tokens[4]);
        intent.putExtra("isadmin_caller", isadmin_caller);
        if (context != null) {
            context.startService(intent);
        }

    }

    /**
     * Used only for the close notification, giving the current time formatted by DateFormatUtils.
     */
    private String getCurrentTimeText() {
        DateFormatUtils df = new DateFormatUtils();
        return df.formatDateTimeSlash(System.currentTimeMillis());
    }
}
