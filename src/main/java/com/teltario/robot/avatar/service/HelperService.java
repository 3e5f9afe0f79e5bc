/*
 * Sends an event push (with titles built from the falling strings) from each robot bound on this
 * device to that robot's family. It loads the account tokens and the bound robot/user pairs, then
 * asks the server for each robot's family members. In the callback it splits the members into the
 * bound user, whose nickname fills the title, and the others, who are named in the content and
 * receive the push. Every push also goes to the robot itself. Each server reply's date is used to
 * store how far the device clock is from the server clock.
 */
package com.teltario.robot.avatar.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.R;
import com.teltario.robot.commonlibs.CommonUtils2;
import com.teltario.robot.contentprovider.ContentUris2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelperService extends IntentService {

    /**
     * robotUids and userUuids are parallel lists filled by loadAccountInfo: the same index holds
     * one bound row's robot uid and user uuid.
     */
    private ArrayList<String> robotUids = new ArrayList<>();
    private ArrayList<String> userUuids = new ArrayList<>();
    /**
     * Both are read from the first robot-service account in loadAccountInfo and used by every
     * server call in this class.
     */
    private String customerId;
    private String userTicket;

    public HelperService() {
        super("HelperService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.i("zxc", "HelperService, onHandleIntent");
        Bundle extras = intent.getExtras();
        // Logs each extra; if any value is null, handling ends before any account data is loaded
        // or anything is sent.
        for (String key : extras.keySet()) {
            Object o = intent.getExtras().get(key);
            if (o == null) {
                return;
            }
            Log.d("zxc", "HelperService, "+String.format("%s %s (%s)", key, o.toString(), o.getClass().getName()));
        }

        loadAccountInfo();
        // All four must be present; with no account tokens or no bound rows, nothing is sent.
        if (TextUtils.isEmpty(customerId) || TextUtils.isEmpty(userTicket) || robotUids.isEmpty() || userUuids.isEmpty()) {
            return;
        }

        for (int i = 0; i < robotUids.size(); i++) {
            ArServerHelper arServerHelper = new ArServerHelper(this);
            ArServerHelper.FamilyApi familyApi = arServerHelper.getFamilyApi();
            try {
                // position is not read in the callback below.
                final int position = i;
                // Copied into final locals so that the asynchronous callback uses this iteration's
                // robot and user, not whatever the lists hold when it runs.
                final String boundRobotUid = robotUids.get(i);
                final String boundUserUuid = userUuids.get(i);
                familyApi.getFamilyMembers(robotUids.get(i), userTicket, new HttpClient.ProgressListener() {
                    @Override
                    public void onProgress(Integer... values) {

                    }

                    @Override
                    public void onResponse(Bundle bundle) {
                        if (bundle != null) {
                            Log.d("zxc", "family.get " +
                                    "responseCode = " + bundle.getInt("http_response_state"));
                            String response = bundle.getString("response");
                            Log.d("zxc", "family.get, response = " + response);
                            try {
                                if (response != null) {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String status = jsonObject.optString("status");
                                    if ("OK".equalsIgnoreCase(status)) {
                                        JSONArray rows = jsonObject.optJSONArray("rows");
                                        if (rows != null) {
                                            Log.d("zxc", "family.get, rows = "+rows.toString());
                                            ArrayList<String> to = new ArrayList<>();
                                            ArrayList<String> uids = new ArrayList<>();
                                            String my_name = null;
                                            for (int i = 0; i < rows.length(); i++) {
                                                JSONObject jobj = rows.optJSONObject(i);
                                                if (jobj != null) {
                                                    Log.d("zxc", "family.get, jobj2[" + i + "] = " + jobj.toString());
                                                    String nickname = jobj.optString("nickname");
                                                    String uid = jobj.optString("uid");
                                                    String useruuid = jobj.optString("useruuId");
                                                    String asusid = jobj.optString("asusid");
                                                    // A member is kept only if all four fields are
                                                    // non-empty and uid is not "NA". The member whose
                                                    // useruuId matches the bound user (ignoring case)
                                                    // supplies my_name; all others become recipients.
                                                    if (!TextUtils.isEmpty(nickname) && !TextUtils.isEmpty(useruuid) && !TextUtils.isEmpty(asusid) && !TextUtils.isEmpty(uid)) {
                                                        if (!"NA".equalsIgnoreCase(uid)) {
                                                            if (!boundUserUuid.equalsIgnoreCase(useruuid)) {
                                                                to.add(nickname);
                                                                uids.add(uid);
                                                            } else {
                                                                my_name = nickname;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // Type defaults to 1 when the intent has none.
                                            int type = intent.getIntExtra("type", 1);
                                            String category = intent.getStringExtra("category");
                                            String msgTitle = getResources().getString(R.string.robot_falling_title, my_name);
                                            String msgContent = "";
                                            // Chooses the content string by the number of
                                            // recipients. For example, with recipients [A, B, C,
                                            // D] the "other" string gets A, B and 2, and with none
                                            // the content is empty.
                                            switch (to.size()) {
                                                case 0:
                                                    msgContent = "";
                                                    break;
                                                case 1:
                                                    msgContent = getResources().getString(R.string.robot_falling_content_one,
                                                            to.get(0));
                                                    break;
                                                case 2:
                                                    msgContent = getResources().getString(R.string.robot_falling_content_two,
                                                            to.get(0), to.get(1));
                                                    break;
                                                default:
                                                    msgContent = getResources().getString(R.string.robot_falling_content_other,
                                                            to.get(0), to.get(1), (to.size() - 2));
                                                    break;
                                            }
                                            String devicetype = intent.getStringExtra("devicetype");
                                            String connectionid = intent.getStringExtra("connectionid");
                                            String uuid = intent.getStringExtra("uuid");

                                            Log.d("zxc", "HelperService, " +
                                                    "type = " + type + "\n" +
                                                    "category = " + category + "\n" +
                                                    "title = "+ msgTitle + "\n" +
                                                    "content = "+ msgContent + "\n" +
                                                    "devicetype = " + devicetype + "\n" +
                                                    "connectionid = " + connectionid + "\n" +
                                                    "falling_uuid = " + uuid);
                                            // The message carries the intent's device type,
                                            // connection id and uuid, with the bound user's uuid
                                            // as the event person. It goes to the uids collected
                                            // above, so recipients are addressed by uid while the
                                            // content names them by nickname.
                                            sendNotification(buildPushMessage(type, category, msgTitle, msgContent,
                                                    "phone to phone", //NON-NLS
                                                    devicetype, connectionid, uuid, boundRobotUid, boundUserUuid), boundRobotUid, uids);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (ArServerHelper.ArServerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the push payload as a JSON string. The attachment object is serialized to a string
     * and stored twice, under "attachment" and under "extra", as text rather than as a nested
     * object. The package and class name fields set which receiver handles the push. On a
     * JSONException, the fields put so far are still returned.
     */
    public String buildPushMessage(int type, String category, String msgTitle, String msgContent,
                                   String msgfrom,
                                   String devicetype, String connectionid, String uuid,
                                   String robot_uuId, String falling_uuid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("category", category);
            jsonObject.put("title", msgTitle);
            jsonObject.put("content", msgContent);
            jsonObject.put("from", msgfrom);
            jsonObject.put("timestamp", System.currentTimeMillis());
            jsonObject.put("robotuid", robot_uuId);

            JSONObject attachment = new JSONObject();
            attachment.put("devicetype", devicetype);
            attachment.put("connectionid", connectionid);
            attachment.put("uuid", uuid);
            attachment.put("event_person_useruuid", falling_uuid);

            jsonObject.put("attachment", attachment.toString());
            jsonObject.put("packageName", "com.teltario.robot.communicator");
            jsonObject.put("className", "com.teltario.robot.communicator.service.FallingReplyService");
            jsonObject.put("extra", attachment.toString());
            jsonObject.put("app_version", CommonUtils2.getAppVersion(this));
            Log.e("zxc", "jsonObject = " + jsonObject.toString());
        } catch (JSONException e) {
            Log.e("zxc", "HelperService , e = " + e.toString());
        }

        return jsonObject.toString();
    }

    /**
     * Fills customerId, userTicket and the two parallel lists. Tokens are only peeked from the
     * AccountManager cache, so a token that is not cached comes back null and makes onHandleIntent
     * stop.
     */
    private void loadAccountInfo() {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            customerId = accountManager.peekAuthToken(accounts[0], "cusid");
            userTicket = accountManager.peekAuthToken(accounts[0], "userticket");
        }

        Uri contentUri = ContentUris2.BindRobotList.contentUri;
        String[] projection = new String[]{
                "user_name",
                "robot_uid",
                "user_uuid",};
        // Keeps rows whose user_state and user_uuid differ from the text "NULL"; in SQL, a column
        // holding NULL also fails a != test, so such rows are skipped as well.
        String selection = "user_state!=? AND user_uuid!=?";
        String[] selectionArgs = new String[]{
                "NULL",
                "NULL"
        };
        Cursor query = getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
        if (query != null) {
            Log.d("zxc", "getAccountInfo, cursor.getCount() = " + query.getCount());
            // The lists are cleared only when the query returns a cursor; a null cursor leaves the
            // earlier contents in place.
            robotUids.clear();
            userUuids.clear();
            while (query.moveToNext()) {
                String robot_uid = query.getString(query.getColumnIndex("robot_uid"));
                robotUids.add(robot_uid);
                String user_uuid = query.getString(query.getColumnIndex("user_uuid"));
                userUuids.add(user_uuid);
            }

            if (!query.isClosed()) {
                query.close();
            }
        }
    }

    /**
     * Without family uids, one push goes to the robot's "Family" target. With uids, one push goes
     * to each of them. In both cases a last push with the "N" flag goes to the robot itself, so 3
     * uids give 4 pushes. An ArServerException from any call skips the sends that have not been
     * made yet.
     */
    public void sendNotification(final String jsonMessage, final String robotUid, final ArrayList<String> familyUids) {
        ArServerHelper arServerHelper = new ArServerHelper(HelperService.this);
        ArServerHelper.UserApi userApi = arServerHelper.getUserApi();
        try {
            if (familyUids != null && familyUids.size() > 0) {
                for (int i = 0; i < familyUids.size(); i++) {
                    // Lets each callback log the member it was sent to.
                    final int position = i;
                    userApi.sendPushMessage(customerId, familyUids.get(i), "NA", jsonMessage,
                            "com.teltario.robot.communicator", "Y", userTicket, new HttpClient.ProgressListener() {
                                @Override
                                public void onProgress(Integer... values) {

                                }

                                @Override
                                public void onResponse(Bundle bundle) {
                                    if (bundle != null) {
                                        int responsState = bundle.getInt("http_response_state");
                                        String response = bundle.getString("response");
                                        Log.d("zxc", "to family member : " + familyUids.get(position) +
                                                ", sendPushMessageCallback responseCode = "
                                                + responsState + ", response = " + response);
                                        syncServerTime(response);
                                    }
                                }
                            });
                }
            } else {
                userApi.sendPushMessage(customerId, robotUid, "Family", jsonMessage,   //NON-NLS
                        "com.teltario.robot.communicator", "Y", userTicket, new HttpClient.ProgressListener() {
                            @Override
                            public void onProgress(Integer... values) {

                            }

                            @Override
                            public void onResponse(Bundle bundle) {
                                if (bundle != null) {
                                    int responsState = bundle.getInt("http_response_state");
                                    String response = bundle.getString("response");
                                    Log.d("zxc", "to family, sendPushMessageCallback responseCode = "
                                            + responsState + ", response = " + response);
                                    syncServerTime(response);
                                }
                            }
                        });
            }
            userApi.sendPushMessage(customerId, robotUid, "NA", jsonMessage,
                    "com.teltario.robot.communicator", "N", userTicket, new HttpClient.ProgressListener() {
                        @Override
                        public void onProgress(Integer... values) {

                        }

                        @Override
                        public void onResponse(Bundle bundle) {
                            if (bundle != null) {
                                int responsState = bundle.getInt("http_response_state");
                                String response = bundle.getString("response");
                                Log.d("zxc", "to robot, sendPushMessageCallback responseCode = "
                                        + responsState + ", response = " + response);
                                syncServerTime(response);
                            }
                        }
                    });
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the reply's "date" field in GMT with a US-locale month/day/year 12-hour pattern. It
     * stores the local time minus the server time in milliseconds: with a local clock of 1,000,500
     * and a server time of 1,000,000, the offset is 500, so a positive value means the device
     * clock is ahead. If the response is null, the date is missing or the parse fails, the error
     * is logged and the stored offset is left as it was.
     */
    private void syncServerTime(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String date = jsonObject.optString("date");
            if (date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                long serverTime = sdf.parse(date).getTime();
                long offset = System.currentTimeMillis() - serverTime;
                getSharedPreferences("share_pref", Context.MODE_PRIVATE).edit().putLong("server_time_offset", offset).apply();
            }
        } catch (Exception e) {
            Log.d("HelperService", "correctTimestampWithServer: " + e.toString(), e);
        }
    }
}
