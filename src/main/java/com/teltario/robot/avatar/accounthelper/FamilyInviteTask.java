/*
 * Looks up a robot's family members on the server and sends a push notification to each member
 * whose authority value is 2 or 3. run issues the member query, and its listener parses the "rows"
 * array. For each matching member it builds a fresh payload with buildNotificationJson and sends
 * it with the customer id and ticket given to the constructor. The action field decides whether
 * the payload announces an invitation or its cancellation. Failures are only printed, and no
 * result is reported back to the caller.
 */
package com.teltario.robot.avatar.accounthelper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.ArServerHelper.ArServerException;
import com.teltario.arserverapi.ArServerHelper.FamilyApi;
import com.teltario.arserverapi.ArServerHelper.UserApi;
import com.teltario.arserverapi.HttpClient.ProgressListener;
import com.teltario.robot.avatar.R;
import com.teltario.robot.commonlibs.CommonUtils2;
import com.teltario.robot.commonlibs.NotificationHelper.RobotEvent;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the family members of a robot and sends a push message
 * to every member whose authority is 2 or 3.
 */
public class FamilyInviteTask implements Runnable {

  private Context context;
  private String cusId;
  private String ticket;
  private String robotUid;
  private String action;

  /**
   * Inserted into the localized notification body, which is used only when action is "invite".
   */
  private String familyName;

  public FamilyInviteTask(Context context, String cusId, String ticket, String robotUid,
                          String familyName, String action) {
    this.context = context;
    this.cusId = cusId;
    this.ticket = ticket;
    this.robotUid = robotUid;
    this.action = action;
    this.familyName = familyName;
  }

  @Override
  public void run() {
    ProgressListener progressListener = new ProgressListener() {
      @Override
      public void onProgress(Integer... values) {
        // Do Nothing

      }

      // Runs when the member query answers. A missing "rows" array, or a row lacking "authority"
      // or "uid", throws JSONException and ends the loop, so members after that row get no push.
      @Override
      public void onResponse(Bundle result) {
        try {
          String response = result.getString("response");
          if (response != null) {
            JSONObject jsonObj = new JSONObject(response);
            JSONArray data = jsonObj.getJSONArray("rows");
            for (int i = 0; i < data.length(); i++) {
              JSONObject userData = data.getJSONObject(i);
              int authority = userData.getInt("authority");
              String to = userData.getString("uid");
              // Example: rows with authority 1, 2 (uid u2) and 3 (uid u3) give two pushes, to u2
              // and u3, and the authority-1 member is skipped.
              if (authority == 2 | authority == 3) {
                ArServerHelper helper = new ArServerHelper(context);
                UserApi userApi = helper.getUserApi();
                try {
                  // The payload is rebuilt for each recipient, so each push carries its own
                  // timestamp. The send result is ignored, and a send failure for one member is
                  // printed while the loop moves on to the next.
                  userApi.sendPushMessage(cusId, to, "NA", buildNotificationJson(),
                      context.getPackageName(), "Y", ticket, new ProgressListener() {
                        @Override
                        public void onProgress(Integer... values) {
                          // Do Nothing
                        }

                        @Override
                        public void onResponse(Bundle result) {
                          // Do Nothing
                        }
                      });
                } catch (ArServerException e) {
                  e.printStackTrace();
                }
              }
            }
          }
        } catch (JSONException | NullPointerException e) {
          e.printStackTrace();
        }
      }
    };
    ArServerHelper arServerHelper = new ArServerHelper(context);
    FamilyApi familyApi = arServerHelper.getFamilyApi();
    try {
      familyApi.getFamilyMembers(robotUid, ticket, progressListener);
    } catch (ArServerException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the push payload as a JSON string. action must not be null, because equalsIgnoreCase on
   * null throws NullPointerException, which ends the member loop through the caller's catch.
   */
  private String buildNotificationJson() {
    // The token is read only to log whether it exists and is never put in the payload.
    String gcmToken = null;
    AccountManager am = AccountManager.get(context);
    Account[] accounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
    if (accounts.length > 0) {
      gcmToken = am.peekAuthToken(accounts[0], "gcmtoken");
    }
    if (!TextUtils.isEmpty(gcmToken)) {
      Log.i("zxc", "gcmToken present");
    }
    JSONObject jsonObj = new JSONObject();
    String body = String
        .format(context.getResources().getString(R.string.robot_notification_familyrequest_content),
        familyName);
    JSONObject additionalData = new JSONObject();
    try {
      // Any action other than "invite" (in any case) is sent as a cancellation, which carries no
      // title or content.
      if (action.equalsIgnoreCase("invite")) {
        jsonObj.put("category", RobotEvent.NOTIFICATION_AVATAR_INVITE_FAMILY_REQUEST.name());
        jsonObj.put("title", context.getResources()
            .getString(R.string.robot_notification_familyrequest_title));
        jsonObj.put("content", body);
      } else {
        jsonObj.put("category", RobotEvent.ACTION_CANCEL_INVITE_FAMILY_REQUEST.name());
      }
      jsonObj.put("type", 2);
      additionalData.put("cusid", cusId);
      // The nested object is stored as a string, so a customer id c1 arrives as the text
      // {"cusid":"c1"} inside the outer JSON rather than as a nested object.
      jsonObj.put("attachment", additionalData.toString());
      jsonObj.put("timestamp", new Date().getTime());
      jsonObj.put("robotuid", robotUid);
      jsonObj.put("app_version", CommonUtils2.getAppVersion(context));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonObj.toString();
  }

}
