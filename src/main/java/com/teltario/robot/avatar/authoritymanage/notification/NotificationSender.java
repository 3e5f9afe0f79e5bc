/*
 * Builds JSON push messages about authority changes and sends them through the server's user API
 * without waiting for the outcome. Both public senders fill the same common fields through
 * fillNotificationJson: type, category, a millisecond timestamp, robotuid, title, content and app
 * version. The authority notification goes to a member's cusid for the avatar app. The
 * delete-family notification goes to the robot uid for the communicator app, with the removed
 * member in an attachment. Responses are ignored and an ArServerException is only printed, so
 * callers never learn whether delivery worked.
 */
package com.teltario.robot.avatar.authoritymanage.notification;

import android.content.Context;
import android.os.Bundle;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.commonlibs.CommonUtils2;
import com.teltario.robot.commonlibs.NotificationHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSender {

    /**
     * The category string becomes the "category" field, and robotUid fills "robotuid". Title and
     * content are empty strings.
     */
    public static void sendAuthorityNotification(Context context, String cusId, String receiverCusId, String category, String robotUid, String userTicket){
        // Type is fixed at 2 here, as in the delete-family sender.
        String notificationJson = buildNotificationJson(2, category, robotUid, "", "", context);
        ArServerHelper arServerHelper = new ArServerHelper(context);
        ArServerHelper.UserApi userApi = arServerHelper.getUserApi();

        try {
            // The listener ignores both progress and response, so a failed push is not reported
            // anywhere.
            userApi.sendPushMessage(cusId, receiverCusId, "NA", notificationJson, "com.teltario.robot.avatar", "Y", userTicket, new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... params) {}

                @Override
                public void onResponse(Bundle data) {}
            });
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the name of the enum constant as category and addresses the push to robotUid instead of
     * a member.
     */
    public static void sendDeleteFamilyNotification(Context context, String cusId, String deleteCusId, String robotUid, String userTicket){
        String notificationJson = buildAttachmentJson(2, NotificationHelper.RobotEvent.ACTION_DELETE_FAMILY_AUTHORITY_TO_ROBOT.name(), robotUid, deleteCusId, context);
        ArServerHelper arServerHelper = new ArServerHelper(context);
        ArServerHelper.UserApi userApi = arServerHelper.getUserApi();

        try {
            userApi.sendPushMessage(cusId, robotUid, "NA", notificationJson, "com.teltario.robot.communicator", "Y", userTicket, new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... params) {}

                @Override
                public void onResponse(Bundle data) {}
            });
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    private static String buildNotificationJson(int type, String category, String receiver, String title, String content, Context context) {
        JSONObject notification = new JSONObject();
        fillNotificationJson(notification, type, category, receiver, title, content, context);

        return notification.toString();
    }

    /**
     * Wraps the common fields and adds {"unbindcusid": cusid} under "attachment". If a put fails,
     * the object built so far is returned without the attachment.
     */
    private static String buildAttachmentJson(int type, String category, String receiver, String cusid, Context context) {
        JSONObject notification = new JSONObject();
        JSONObject attachment = new JSONObject();

        try {
            fillNotificationJson(notification, type, category, receiver, "", "", context);
            attachment.put("unbindcusid", cusid );
            notification.put("attachment", attachment);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return notification.toString();
    }

    /**
     * All puts share one try block, so the first JSONException skips the remaining fields and
     * leaves a partial object in notification.
     */
    private static void fillNotificationJson (JSONObject notification, int type, String category, String receiver, String title, String content, Context context) {
        try {
            notification.put("type", type);
            notification.put("category", category);
            // Milliseconds since the epoch at the moment the message is built, not when it is
            // sent.
            notification.put("timestamp", new Date().getTime());
            notification.put("robotuid", receiver);
            notification.put("title", title);
            notification.put("content", content);
            notification.put("app_version", CommonUtils2.getAppVersion(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
