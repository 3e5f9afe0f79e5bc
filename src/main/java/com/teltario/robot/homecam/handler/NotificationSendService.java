/*
 * Turns a notification intent into one JSON message and pushes it to each recipient through the AR
 * server user API. onHandleIntent reads the extras and copies the addressing fields into instance
 * fields. It can resolve the "Admin" group into concrete uids, then buildMessageJson and
 * sendGcmMessage read those fields. IntentService handles intents one at a time on one worker
 * thread, so the fields hold the current intent's values between these calls.
 */
package com.teltario.robot.homecam.handler;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.commonlibs.CommonUtils2;
import com.teltario.robot.contentprovider.c.ContactQueries;
import com.teltario.robot.homecam.utils.AuthTokenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSendService extends IntentService {
    /**
     * These fields are set for each intent in onHandleIntent. The two public methods read them, so
     * they depend on onHandleIntent having run first.
     */
    private String group;
    private String robotUid;
    private String[] recipients;
    private String from;
    private String packageName;

    public NotificationSendService() {
        super("NotificationSendService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("HomeCam", "NotificationSendService, onHandleIntent");
        int type = intent.getIntExtra("type", 0);
        String category = intent.getStringExtra("category");
        String action = intent.getStringExtra("action");
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        group = intent.getStringExtra("group");
        packageName = intent.getStringExtra("packageName");
        String className = intent.getStringExtra("className");
        robotUid = intent.getStringExtra("robotuid");
        from = intent.getStringExtra("from");
        recipients = intent.getStringArrayExtra("to");
        String extra = intent.getStringExtra("extra");
        String callerCusid = intent.getStringExtra("CALLER_CUSID");
        String calleeUseruuid = intent.getStringExtra("event_person_useruuid");
        boolean isadmin_caller = intent.getBooleanExtra("isadmin_caller", false);

        // For "Admin", the recipients become the admin uids returned for this robot and caller,
        // and group switches to "NA". If the query returns no uids, the original "to" and "Admin"
        // stay.
        if ("Admin".equals(group)) {
            ArrayList<String> uidList = queryRecipients(group, callerCusid);
            if (uidList.size() != 0) {
                recipients = uidList.toArray(new String[0]);
                group = "NA";
            }
        }
        Log.d("HomeCam", "String.valueOf(group == null) = " + String.valueOf(group == null));
        Log.d("HomeCam", "String.valueOf(to == null) = " + String.valueOf(recipients == null));

        String jsonString = buildMessageJson(type, category, action, title, content, packageName, className, extra, callerCusid, calleeUseruuid, isadmin_caller);
        sendGcmMessage(jsonString);
    }

    public String buildMessageJson(int type, String category, String action, String title, String content,
                                   String packageName, String className, String extra, String callerCusid,
                                   String calleeUseruuid, boolean isadmin_caller) {

        JSONObject jsonObject = new JSONObject();
        try {

            // With no recipients the "to" key is left out, and sendGcmMessage then sends nothing.
            if (recipients != null && recipients.length > 0) {
                JSONArray to = new JSONArray();
                for (int i = 0; i < recipients.length; i++) {
                    to.put(i, recipients[i]);
                }
                jsonObject.put("to", to);
            }
            // org.json removes a key whose value is null, so extras that are absent, such as
            // action or className, do not appear in the message.
            jsonObject.put("type", type);
            jsonObject.put("category", category);
            jsonObject.put("action", action);
            jsonObject.put("title", title);
            jsonObject.put("content", content);
            jsonObject.put("from", from);
            jsonObject.put("group", group);
            jsonObject.put("robotuid", robotUid);
            // The timestamp is taken when the message is built, not when the event happened.
            jsonObject.put("timestamp", System.currentTimeMillis());
            jsonObject.put("packageName", packageName);
            jsonObject.put("className", className);
            jsonObject.put("CALLER_CUSID", callerCusid);
            jsonObject.put("event_person_useruuid", calleeUseruuid);
            jsonObject.put("isadmin_caller", isadmin_caller);
            jsonObject.put("extra", extra);
            jsonObject.put("app_version", CommonUtils2.getAppVersion(this));
            Log.e("HomeCam", "jsonObject = " + jsonObject.toString());
        } catch (JSONException e) {
            // After a JSON error the partly filled object is still returned and sent.
            Log.e("HomeCam", "NotificationReceiverService , e = " + e.toString());
        }

        return jsonObject.toString();
    }

    public void sendGcmMessage(String message) {
        Log.d("HomeCam", "NotificationSendService, sendGCMMessage");
        // Without a sender cusid nothing is sent.
        if (TextUtils.isEmpty(from)) {
            return;
        }

        String[] tokens = AuthTokenHelper.getAuthTokens(this, "userticket");
        ArServerHelper.UserApi userApi = new ArServerHelper(this).getUserApi();
        try {
            if (recipients != null && recipients.length > 0) {
                // Each recipient gets its own push request, and all of them share
                // responseCallback. An ArServerException ends the loop, so recipients after the
                // failing one get nothing.
                for (int i = 0; i < recipients.length; i++) {
                    userApi.sendPushMessage(from, recipients[i], group, message, packageName, "Y", tokens[0], responseCallback);
                }
            }
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the server's status, id and exception. Nothing is retried or reported back to the
     * sender.
     */
    private HttpClient.ProgressListener responseCallback = new HttpClient.ProgressListener() {

        @Override
        public void onProgress(Integer... values) {

        }

        @Override
        public void onResponse(Bundle msg) {
            if (msg != null) {
                int responseCode = msg.getInt("http_response_state");
                Log.d("HomeCam", "sendPushMessage responseCode = " + responseCode);
                String response = msg.getString("response");
                if (response != null) {
                    JSONObject json;
                    try {
                        json = new JSONObject(response);
                        Log.d("HomeCam", "sendPushMessageCallback, response = " + json.toString());
                        Log.d("HomeCam", "status = " + json.optString("status"));
                        Log.d("HomeCam", "id = " + json.optString("id"));
                        Log.d("HomeCam", "exception = " + json.optString("exception"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Picks the contacts query by role, ignoring case, scoped to this robot's uid and the caller's
     * cusid. Any other role returns null.
     */
    private ArrayList<String> queryRecipients(String targetRole, String callerCusid) {
        String[] token = AuthTokenHelper.getAuthTokens(this, "robot_uid");
        if ("Family".equalsIgnoreCase(targetRole)) {
            return ContactQueries.getInstance().getOtherUids(this, token[0], callerCusid);
        } else if ("Admin".equalsIgnoreCase(targetRole)) {
            return ContactQueries.getInstance().getAdminUids(this, token[0], callerCusid);
        }
        return null;
    }
}
