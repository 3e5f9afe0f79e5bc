/*
 * Static helpers for the home-camera client that keep no state of their own. Everything they share
 * lives in three places: the notification-center and bound-robot tables behind content URIs, a few
 * SharedPreferences files, and the server reached through ArServerHelper. A notification row is
 * addressed by a dbUri path whose text after the first slash is the row _id, and the read, reply,
 * extra and delete helpers all act on that same table. The unread-list builder joins notification
 * rows against the bound-robot table, so only rows from bound robots, plus promotions, reach the
 * caller. Call-related helpers hand off to CallerActivity or HomeCamReceiver through explicit
 * intents.
 */
package com.teltario.robot.avatar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.service.AlarmService;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.homecam.activity.CallerActivity;
import com.teltario.robot.homecam.receiver.HomeCamReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeCamHelper {

    /**
     * Opens CallerActivity for a home-camera call to calledAccount with video off. The new-task
     * flag is what lets this be called with a non-Activity context such as a service or receiver.
     */
    public static void startCallerActivity(Context context, String calledAccount, int type) {
        Intent intent = new Intent(context, CallerActivity.class);
        intent.putExtra("enable_video", false);
        intent.putExtra("enable_home_camera", true);
        intent.putExtra("contacts", calledAccount);
        intent.putExtra("type", type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Delivers the hangup event to HomeCamReceiver through startService with an explicit
     * component, passing the other party's id under CALLER_CUSID.
     */
    public static void sendHangupIntent(Context context, String calledAccount) {
        Intent intent = new Intent(context, HomeCamReceiver.class);
        intent.setAction(NotificationHelper.RobotEvent.ACTION_HOMECAM_HANGUP.name());
        intent.putExtra("CALLER_CUSID", calledAccount);
        context.startService(intent);
    }

    /**
     * keySuffix is used as the whole preference key. "SOS" in any letter case yields the system
     * default notification sound and ignores preferences. Otherwise the stored string is parsed,
     * falling back to defaultSetting. With a non-SOS key and a null defaultSetting the result is
     * null, even when a value is stored under that key.
     */
    public static Uri getRingtoneUri(Context context, String keySuffix, Uri defaultSetting) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Uri ringtoneUri = null;
        if (keySuffix.equalsIgnoreCase("SOS"))
            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        else if (defaultSetting != null)
            ringtoneUri = Uri.parse(sp.getString(keySuffix, defaultSetting.toString()));
        return ringtoneUri;
    }

    /**
     * Hands url to whatever app handles ACTION_VIEW, in a new task. A null url does nothing, and
     * when no app can open the url a short toast is shown instead of letting the exception escape.
     */
    public static void openUrl(Context context, String url) {
        if (url == null) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "url error...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the hangup notification through the homecam handler's NotificationHelper; the
     * commonlibs NotificationHelper only supplies the action name here.
     */
    public static void handleHomeCamHangup(Context context, String calledAccount) {
        com.teltario.robot.homecam.handler.NotificationHelper helper = new com.teltario.robot.homecam.handler.NotificationHelper();
        helper.sendHomeCamNotification(context, NotificationHelper.RobotEvent.ACTION_HOMECAM_HANGUP.name(), calledAccount);
    }

    /**
     * dbUri is a path appended under the videophone provider authority, e.g.
     * "notification_center/42", and every row that URI addresses gets is_read set. A null context
     * or an empty dbUri makes this a no-op.
     */
    public static void markMessageRead(Context context, String dbUri) {
        if (context == null || TextUtils.isEmpty(dbUri)) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("is_read", true);
        Uri updateUri = Uri.parse("content://com.teltario.robot.videophone.contentprovider/" + dbUri);
        resolver.update(updateUri, values, null, null);
    }

    /** Deletes the notification_center row at dbUri (a path under the videophone provider). */
    public static void removeNotificationRecord(Context context, String dbUri) {
        if (context == null || TextUtils.isEmpty(dbUri)) {
            return;
        }
        context.getContentResolver().delete(Uri.parse("content://com.teltario.robot.videophone.contentprovider/" + dbUri), null, null);
    }

    /**
     * Marks one unreplied notification as replied and read, and forwards robotReply to the sender
     * through NotificationHelper.replyMessage.
     */
    public static void setMessageReplied(Context context, String dbUri, String robotReply) {
        if (context == null || TextUtils.isEmpty(dbUri)) {
            return;
        }
        // The row id is the text after the first slash: "notification_center/42" gives "42". With
        // no slash, indexOf returns -1, so the whole string is used.
        String msgID = dbUri.substring(dbUri.indexOf("/") + 1, dbUri.length());
        Log.e("zxc", "setIsReplied, msgID = " + msgID);
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{
                "_id",
                "is_replied",
                "package_name",
                "class_name",
                "cus_id"
        };
        // Only unreplied rows are scanned, so a row that was already replied is never matched and
        // gets neither a second reply nor an update.
        String selection = "is_replied != 1";
        String sort_order = "time DESC";

        Cursor cursor = resolver.query(ContentUris2.NotificationCenter.contentUri, projection, selection, null, sort_order);
        if (cursor != null) {
            // Linear scan that compares each _id as text against msgID; the first match is handled
            // and the loop stops.
            while (cursor.moveToNext()) {
                String notificationID = cursor.getString(cursor.getColumnIndex("_id"));
                if (notificationID.equalsIgnoreCase(msgID)) {
                    String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                    String className = cursor.getString(cursor.getColumnIndex("class_name"));
                    ContentValues values = new ContentValues();
                    values.put("is_replied", true);
                    values.put("is_read", true);
                    // the reply goes to the robot that sent the row (cus_id holds its uid)
                    NotificationHelper.replyMessage(context, packageName, className, robotReply, cursor.getString(cursor.getColumnIndex("cus_id")));

                    // Long.valueOf needs a numeric _id. The update targets that single row by
                    // appending its id to the table URI.
                    Uri updateUri = ContentUris.withAppendedId(ContentUris2.NotificationCenter.contentUri, Long.valueOf(notificationID));
                    Log.i("zxc", "setIsReplied, updateUri = " + updateUri);
                    resolver.update(updateUri, values, null, null);
                    break;
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }

    }

    /**
     * Sets key to value in a JSON object string and returns the new string. Empty or null input
     * starts a fresh object, e.g. ("", "a", 1) gives {"a":1}, and if that put fails the result is
     * null. Existing content is parsed and extended, replacing any earlier value under key. If the
     * content is not valid JSON or the put fails, the input string is returned unchanged.
     */
    public static String putJsonValue(String jsonContent, String key, Object value) {
        if (TextUtils.isEmpty(jsonContent)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return jsonObject.toString();
        }

        JSONObject json;
        try {
            json = new JSONObject(jsonContent);
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
            return jsonContent;
        }
        return json.toString();
    }


    /**
     * Deletes every notification-center row whose cus_id equals robotUID. The uid is passed as a
     * bound selection argument, so it is matched literally.
     */
    public static void removeNotificationsByRobotUid(Context context, String robotUID) {
        Log.d("zxc", "rmNotificationDBByRobotUID, robotUID = " + robotUID);
        Uri uri = ContentUris2.NotificationCenter.contentUri;
        context.getContentResolver().delete(uri, "cus_id=?", new String[]{robotUID});
    }

    /**
     * Checks the top activity of the first running task. Any class name starting with
     * "com.teltario.robot" counts, not only this package. With no task at all (the app closed),
     * the app is not in front.
     */
    public static boolean isAppForeground(Context context) {
        // getRunningTasks(1) returns at most the most recent task, and that task's top activity
        // alone decides the answer.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty())
            return false;
        ActivityManager.RunningTaskInfo foregroundTaskInfo = tasks.get(0);
        String currentActivity = foregroundTaskInfo.topActivity.getClassName();
        Log.d("zxc", "isActivityForeground, currentActivity = " + currentActivity);
        return !TextUtils.isEmpty(currentActivity) && currentActivity.startsWith("com.teltario.robot");
    }

    /**
     * Stops AlarmService through an explicit intent; stopping a service that is not running has no
     * effect.
     */
    public static void stopAlarmService(Context context) {
        Log.d("zxc", "stopAlarmService");
        context.stopService(new Intent(context, AlarmService.class));
    }

    /**
     * Replaces the extra column of one unreplied row, found the same way as in setMessageReplied:
     * the text after the first slash of dbUri is compared with each _id. Replied rows are excluded
     * by the selection, so their extra is left as it is.
     */
    public static void updateNotificationExtra(Context context, String dbUri, String extra) {
        Log.e("zxc", "updateDBExtra, uri = " + dbUri);
        Log.e("zxc", "updateDBExtra, extra = " + extra);
        if (context == null || TextUtils.isEmpty(dbUri)) {
            return;
        }
        String msgID = dbUri.substring(dbUri.indexOf("/") + 1, dbUri.length());
        Log.e("zxc", "updateDBExtra, msgID = " + msgID);
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{
                "_id",
                "is_replied",
                "extra"
        };
        String selection = "is_replied != 1";
        String sort_order = "time DESC";

        Cursor cursor = resolver.query(ContentUris2.NotificationCenter.contentUri, projection, selection, null, sort_order);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String notificationID = cursor.getString(cursor.getColumnIndex("_id"));
                if (notificationID.equalsIgnoreCase(msgID)) {
                    ContentValues values = new ContentValues();
                    values.put("extra", extra);
                    Uri updateUri = ContentUris.withAppendedId(ContentUris2.NotificationCenter.contentUri, Long.valueOf(notificationID));
                    Log.i("zxc", "updateDBExtra, updateUri = " + updateUri);
                    resolver.update(updateUri, values, null, null);
                    break;
                }
            }
            if (!cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Builds the list shown to the user from unread rows in five categories, newest first. Returns
     * null when the notification query yields no cursor or when no bound robot is in an accepted
     * state; otherwise the result may be an empty list.
     */
    public static ArrayList<NotificationInfo> getUnreadNotifications(Context context, String notifyUri) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContentUris2.NotificationCenter.contentUri;
        String[] projection = new String[]{
                "category",
                "types",
                "title",
                "content",
                "cus_id",
                "attachment",
                "package_name",
                "class_name",
                "extra",
                "is_read",
                "is_replied",
                "time"
        };
        // is_read is bound to "0", so only rows stored with 0 count as unread here; the five
        // category names fill the remaining arguments.
        String selection = "is_read = ? AND (category = ? OR category = ? OR category = ? OR category = ? OR category = ?)";
        String[] selectionArgs = new String[]{"0",
                NotificationHelper.RobotEvent.NOTIFICATION_FALLING.name(),
                NotificationHelper.RobotEvent.NOTIFICATION_COMMON_SEARCH_CHARGING_DOCK.name(),
                NotificationHelper.RobotEvent.NOTIFICATION_COMMON_HELP.name(),
                NotificationHelper.RobotEvent.NOTIFICATION_FOTA_SEND.name(),
                NotificationHelper.RobotEvent.NOTIFICATION_PROMOTION.name()
        };
        String sortOrder = "time DESC";
        NotificationInfo latestNotification = null;
        ArrayList<NotificationInfo> notifyList;
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            notifyList = new ArrayList<>();
            Log.d("zxc", "getUnreadNotification, cursor.getCount() = " + cursor.getCount());
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int type = cursor.getInt(cursor.getColumnIndex("types"));
                    String category = cursor.getString(cursor.getColumnIndex("category"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                    String className = cursor.getString(cursor.getColumnIndex("class_name"));
                    String extra = cursor.getString(cursor.getColumnIndex("extra"));
                    long timestamp = cursor.getLong(cursor.getColumnIndex("time"));
                    String uuid = cursor.getString(cursor.getColumnIndex("cus_id"));
                    String attachment = cursor.getString(cursor.getColumnIndex("attachment"));

                    boolean isRead = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;
                    boolean isReplied = cursor.getInt(cursor.getColumnIndex("is_replied")) == 1;
                    String robotName = null, callerCusID = null, dbUri = null;
                    int notificationID = -1;
                    boolean isAdminCaller = false;
                    // A missing or unparseable attachment leaves the defaults: null strings, id -1
                    // and not admin. optString yields "" for absent keys, so a parsed attachment
                    // without "uri" gives a dbUri of "" rather than null.
                    if (!TextUtils.isEmpty(attachment)) {
                        try {
                            JSONObject jsonObj = new JSONObject(attachment);
                            robotName = jsonObj.optString("ROBOTNAME");
                            callerCusID = jsonObj.optString("CALLER_CUSID");
                            isAdminCaller = jsonObj.optBoolean("isadmin_caller");
                            dbUri = jsonObj.optString("uri");
                            notificationID = jsonObj.optInt("notificationid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    NotificationInfo info = new NotificationInfo(title, content, notificationID, type,
                            category, packageName, className, extra, uuid, robotName, callerCusID,
                            isAdminCaller, attachment, timestamp);
                    Log.d("zxc", "type = " + type + "\n"
                            + "content = " + content + "\n"
                            + "title = " + title + "\n"
                            + "category = " + category + "\n"
                            + "notificationId = " + notificationID + "\n"
                            + "packageName = " + packageName + "\n"
                            + "className = " + className + "\n"
                            + "extra = " + extra + "\n"
                            + "robotUID = " + uuid + "\n"
                            + "robotName = " + robotName + "\n"
                            + "callerCusID = " + callerCusID + "\n"
                            + "isAdminCaller = " + isAdminCaller + "\n"
                            + "attachment = " + attachment + "\n"
                            + "dburi = " + dbUri + "\n"
                            + "timestamp = " + timestamp + "\n"
                            + "isRead = " + isRead + "\n"
                            + "isReplied = " + isReplied);

                    // FOTA rows whose extra lacks a title or content are dropped here, and the
                    // same check keeps them from becoming the highlighted entry below.
                    if (!isFotaMessageIncomplete(info))
                        notifyList.add(info);

                    // The row whose attachment uri matches notifyUri, ignoring case, is remembered
                    // so it can be moved to the front. If several rows match, the last one scanned
                    // wins, which is the oldest.
                    if (!TextUtils.isEmpty(notifyUri)
                            && notifyUri.equalsIgnoreCase(dbUri)
                            && !isFotaMessageIncomplete(info)) {
                        latestNotification = info;
                    }
                }
            }
            if (!cursor.isClosed()) cursor.close();
        } else {
            return null;
        }
        // Collects the uids of robots the user is bound to: rows whose state is acceptInvite or OK
        // in any case, with a non-empty user_uuid.
        ArrayList<String> uidsOfAvatar = new ArrayList<>();
        Cursor bindrobotCursor = resolver.query(ContentUris2.BindRobotList.contentUri,
                new String[]{
                        "robot_uid",
                        "user_state",
                        "user_uuid"
                }, null, null, null);
        if (bindrobotCursor != null && bindrobotCursor.getCount() > 0) {
            while (bindrobotCursor.moveToNext()) {
                if (("acceptInvite".equalsIgnoreCase(bindrobotCursor.getString(bindrobotCursor.getColumnIndex("user_state")))
                        || "OK".equalsIgnoreCase(bindrobotCursor.getString(bindrobotCursor.getColumnIndex("user_state"))))
                        && !TextUtils.isEmpty(bindrobotCursor.getString(bindrobotCursor.getColumnIndex("user_uuid")))) {
                    uidsOfAvatar.add(bindrobotCursor.getString(bindrobotCursor.getColumnIndex("robot_uid")));
                }
            }
        }
        if (bindrobotCursor != null) bindrobotCursor.close();

        // With no bound robot nothing is returned at all, not even promotion rows.
        if (uidsOfAvatar.size() == 0) {
            return null;
        }
        // The matched entry is taken out and reinserted at index 0; the other entries keep their
        // newest-first order.
        if (latestNotification != null) {
            notifyList.remove(latestNotification);
            notifyList.add(0, latestNotification);
        }
        // Walks backwards so that removing index i does not shift entries not yet checked. Entries
        // from unbound robots are dropped, while promotions stay whatever their robot. Example: [A
        // from a bound robot, B from an unbound robot, P a promotion from an unbound robot] ends
        // as [A, P].
        for (int i = notifyList.size() - 1; i >= 0; i--) {
            NotificationInfo element = notifyList.get(i);
            if (!uidsOfAvatar.contains(element.getRobotUid())
                    && !NotificationHelper.RobotEvent.NOTIFICATION_PROMOTION.name().equalsIgnoreCase(element.getCategory())) {
                notifyList.remove(i);
            }
        }
        return notifyList;
    }

    /**
     * Reads the per-notification closed flag from the "notification_homecam" file, under the key
     * notifyUri plus "_isClosed". A notification that was never set counts as open;
     * setNotificationClosed writes the same key.
     */
    public static boolean isNotificationClosed(Context context, String notifyUri) {
        SharedPreferences sp = context.getSharedPreferences("notification_homecam", Context.MODE_PRIVATE);
        return sp.getBoolean(notifyUri + "_isClosed", false);
    }

    public static void setNotificationClosed(Context context, String notifyUri, boolean isClosed) {
        SharedPreferences sp = context.getSharedPreferences("notification_homecam", Context.MODE_PRIVATE);
        // apply writes to disk in the background, but a read made right afterwards in this process
        // already sees the new value.
        sp.edit().putBoolean(notifyUri + "_isClosed", isClosed).apply();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectMgr.getActiveNetworkInfo();
        // A connection that is still being set up counts as connected; no active network gives
        // false.
        return (netInfo != null && (netInfo.isConnectedOrConnecting()));
    }

    /**
     * Asks the server for the robot's battery_info setting with a GET. callback receives the raw
     * "response" string only when a response bundle arrives. On a null bundle or a request error
     * it is never called, so a caller cannot rely on being called back.
     */
    public static void requestBatteryInfo(Context context, String robotUid, String userTicket, MainActivity.TextCallback callback) {
        if (context == null) return;
        ArServerHelper arServerHelper = new ArServerHelper(context);
        ArServerHelper.UserApi userApi = arServerHelper.getUserApi();
        try {
            userApi.setZenWatchSetting(robotUid, "GET", "battery_info", "", userTicket, new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... values) {

                }

                @Override
                public void onResponse(Bundle response) {
                    if (response != null) {
                        callback.onResult(response.getString("response"));
                    }
                }
            });
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns this package's versionName, or null if the package lookup fails.
     */
    public static String getAppVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        String appVersion = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            appVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Stores the new-message flag in the "msg" preferences file under hasNewMsg.
     */
    public static void setHasNewMsg(Context context, boolean hasNewMsg){
        SharedPreferences sp = context.getSharedPreferences("msg", Context.MODE_PRIVATE);
        sp.edit().putBoolean("hasNewMsg", hasNewMsg).apply();
    }

    /**
     * Pushes an ACTION_FINISH_PARENT_CONTROL message to robotUid through the server, using the cus
     * id and ticket of the first robot-service account.
     */
    public static void releaseRobotLock(Context context, String robotUid) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
        String cusId = null;
        String userTicket = null;
        // Without such an account, cusId and userTicket stay null and are still passed to
        // sendPushMessage.
        if (accounts.length > 0) {
            cusId = am.peekAuthToken(accounts[0], "cusid");
            userTicket = am.peekAuthToken(accounts[0], "userticket");
        }
        JSONObject replyMessage = new JSONObject();
        try {
            replyMessage.put("type", 2);
            replyMessage.put("category", NotificationHelper.RobotEvent.ACTION_FINISH_PARENT_CONTROL.name());
            // attachment is an empty JSON object serialised to the string "{}", not a nested
            // object.
            replyMessage.put("attachment", new JSONObject().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArServerHelper helper = new ArServerHelper(context);
        ArServerHelper.UserApi api = helper.getUserApi();
        try {
            api.sendPushMessage(cusId, robotUid, "NA", replyMessage.toString(), "com.teltario.robot.communicator", "N", userTicket, new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... integers) {

                }

                // The result is only logged; nothing reports success or failure back to the
                // caller.
                @Override
                public void onResponse(Bundle bundle) {
                    if (bundle != null) {
                        Log.d("zxc", "releaseRobotLock, sendPushMessageCallback, responseCode = " + bundle.getInt("http_response_state") + ", response = " + bundle.getString("response"));
                    }
                }
            });
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores how far the local clock runs ahead of the server time given in timeStr, in per-robot
     * preferences named "share_pref, " plus robotUid. timeStr is read as GMT in US format:
     * month/day/year, then a 12-hour clock time with AM or PM.
     */
    public static void updateServerTimeOffset(Context context, String timeStr, String robotUid) {
        if (!TextUtils.isEmpty(timeStr)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                // The offset is positive when the local clock is ahead: if local now is 5000 ms
                // later than the parsed time, 5000 is stored. A parse failure is caught and
                // logged, and any earlier offset stays in place.
                long offset = System.currentTimeMillis() - sdf.parse(timeStr).getTime();
                SharedPreferences sharedPref = context.getSharedPreferences("share_pref, " + robotUid, Context.MODE_PRIVATE);
                sharedPref.edit().putLong("server_time_offset", offset).apply();
            } catch (Exception e) {
                Log.e("zxc", "updateOffset, exception = " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Only FOTA_SEND rows with a non-empty extra are checked, and such a row counts as incomplete
     * when its extra JSON has an empty or missing title or content. Null info, other categories,
     * an empty extra and an extra that is not valid JSON all count as complete.
     */
    private static boolean isFotaMessageIncomplete(NotificationInfo info) {
        String category;
        String extra;
        if (info != null
                && !TextUtils.isEmpty((category = info.getCategory()))
                && !TextUtils.isEmpty((extra = info.getExtra()))
                && NotificationHelper.RobotEvent.NOTIFICATION_FOTA_SEND.name().equalsIgnoreCase(category)) {
            try {
                JSONObject json = new JSONObject(extra);
                String title = json.optString("title");
                String content = json.optString("content");
                return TextUtils.isEmpty(title) || TextUtils.isEmpty(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
