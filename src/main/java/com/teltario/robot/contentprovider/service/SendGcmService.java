/*
 * Sends a push message from one user to another through the server's user API. The intent carries
 * the message category in "action" and the sender and recipient in "from" and "to". sendGcm builds
 * a JSON payload and posts it with the user ticket, and the reply is ignored.
 */
package com.teltario.robot.contentprovider.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.commonlibs.CommonUtils2;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SendGcmService extends IntentService {
    public SendGcmService() {
        super("SendGcmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getStringExtra("action");
            String source = intent.getStringExtra("from");
            String target = intent.getStringExtra("to");

            sendGcm(source, target, action);
        }
    }

    private void sendGcm(String source, String target, String action) {
        ArServerHelper.UserApi userApi = new ArServerHelper(this).getUserApi();
        try {
            // This call must come first, because buildGcmMessage loads the account tokens and
            // userTicket on the next line is read only after it returns.
            String gcmMsg = buildGcmMessage(action);
            userApi.sendPushMessage(source, target, "NA", gcmMsg , "com.teltario.robot.communicator", "N", userTicket, new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... values) {}

                @Override
                public void onResponse(Bundle data) {}
            });
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The payload holds a fixed type of 2, the category, the current time in epoch milliseconds,
     * the robot uid, an empty title and content, and the app version.
     */
    private String buildGcmMessage(String category) {
        JSONObject jsonObject = new JSONObject();
        loadAccountInfo();
        try {
            jsonObject.put("type", 2);
            jsonObject.put("category", category);
            jsonObject.put("timestamp", new Date().getTime());
            jsonObject.put("robotuid", robotUid);
            jsonObject.put("title", "");
            jsonObject.put("content", "");
            jsonObject.put("app_version", CommonUtils2.getAppVersion(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Start as empty strings so the payload has a value when no account exists; peekAuthToken can
     * still set them to null.
     */
    private String robotUid = "";
    private String userTicket = "";

    private void loadAccountInfo() {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if(accounts.length > 0) {
            robotUid = accountManager.peekAuthToken(accounts[0], "robot_uid");
            userTicket = accountManager.peekAuthToken(accounts[0], "userticket");
        }
    }
}
