/*
 * Turns incoming push intents into side effects and, where the message warrants it, a saved and
 * displayed notification, with one intent handled at a time on the IntentService worker thread.
 * onHandleIntent takes one of two inputs: ready-made fields in intent extras, or a JSON envelope
 * whose "message" string is itself JSON. In the second case the fields pass through
 * handleNotification into createNotificationInfo, which branches on the category. Each branch
 * starts other services, posts EventBus events, writes preferences or queries content providers,
 * and returns null when nothing should be shown. Otherwise saveNotificationToDb inserts a row and
 * stores its Uri in the info, which showNotification then reads, so saving must come before
 * showing. The wakeLock field is the only state shared across calls: onHandleIntent takes it and
 * onDestroy releases it.
 */
package com.teltario.robot.avatar.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.teltario.analytics.AnalyticsTracker;
import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.MainActivity;
import com.teltario.robot.avatar.NotificationInfo;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.authoritymanage.constant.AuthorityModels;
import com.teltario.robot.avatar.authoritymanage.model.InviteResult;
import com.teltario.robot.avatar.authoritymanage.service.ChangeAuthorityService;
import com.teltario.robot.avatar.authoritymanage.utils.FamilyRelationUtils;
import com.teltario.robot.avatar.event.BatteryEvent;
import com.teltario.robot.avatar.event.ChargeEvent;
import com.teltario.robot.avatar.event.CommandResultEvent;
import com.teltario.robot.avatar.event.NotificationEvent;
import com.teltario.robot.avatar.event.ParentalControlEvent;
import com.teltario.robot.avatar.event.RobotStateEvent;
import com.teltario.robot.avatar.event.TutorialIncompleteEvent;
import com.teltario.robot.avatar.HomeCamHelper;
import com.teltario.robot.avatar.setting.PatrolDbHelper;
import com.teltario.robot.commonlibs.CommonUtils2;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.commonlibs.event.MigrationEvent;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.family.FamilyHelper;
import com.teltario.robot.contentprovider.family.Results;
import com.teltario.robot.homecam.receiver.HomeCamReceiver;
import com.teltario.robot.homecam.utils.AuthTokenHelper;
import com.teltario.robot.videophone.activity.CallActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an IntentService, so onHandleIntent calls happen one after another on a single worker
 * thread and never overlap. The instance, and with it the cusId, userTicket and wakeLock fields,
 * lives until the queue drains, after which onDestroy runs.
 */
public class GcmEventService extends IntentService {

    /**
     * Raw API level compared with Build.VERSION.SDK_INT in getNotificationLayout. At 23 and above
     * a single layout is used; below it the layout depends on screen width.
     */
    private static final int VERSION_M = 23;
    /**
     * Filled from the account's "cusid" token in onHandleIntent and handed to
     * FamilyHelper.checkFamilyBinding. It is only assigned when an account exists, so if no
     * account is found it keeps the value from an earlier intent handled by the same instance.
     */
    private String cusId;
    /**
     * Filled from the account's "userticket" token for each intent that reaches the account
     * lookup, and passed with cusId to the family-binding check. Like cusId, it is left unchanged
     * when no account of the expected type exists.
     */
    public String userTicket;

    /**
     * Acquired in onHandleIntent. A previously held lock is released when a new one is taken, and
     * the last one is released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * The string given to the IntentService constructor names the worker thread that runs
     * onHandleIntent.
     */
    public GcmEventService() {
        super("GcmEventService");
    }

    @Override
    public void onCreate() {
        // The superclass onCreate sets up the worker thread and its queue, so it must run before
        // any intent is delivered.
        super.onCreate();
        Log.i("zxc","GcmEventService, onCreate");
    }

    /**
     * Chooses between two input formats. If "notification_only" is set, the extras already hold
     * every field and the message is saved and shown straight away. Otherwise the "data" extra
     * must hold a JSON envelope, and the account tokens are read first because the family-binding
     * check needs them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("zxc","GcmEventService, onHandleIntent");
        Bundle extra = intent.getExtras();
        String data;
        // With no extras there is neither the flag nor a "data" string to read, so the intent is
        // dropped.
        if(extra == null)
            return;

        // This path skips all JSON parsing and account lookup and goes straight to
        // createNotificationInfo. That method still runs its category branches, so categories
        // handled purely as side effects still return null here and nothing is shown.
        boolean notificationOnly = extra.getBoolean("notification_only", false);
        if(notificationOnly) {
            // Missing "type" defaults to 2. This matters later because showNotification gives type
            // 1 the emergency styling, forced vibration and the homecam button, while other values
            // follow the category rules.
            int type = intent.getIntExtra("type", 2);
            String category = intent.getStringExtra("category");
            // The fallback time is computed on every call, even when the extra is present, and is
            // only used when "timestamp" is missing.
            long timestamp = intent.getLongExtra("timestamp", new Date().getTime());
            String from = intent.getStringExtra("from");
            String title = intent.getStringExtra("title");
            String content = intent.getStringExtra("content");
            String robotId = intent.getStringExtra("robotuid");
            String robotName = intent.getStringExtra("ROBOTNAME");
            String packageName = intent.getStringExtra("packageName");
            String className = intent.getStringExtra("className");
            String extraData = intent.getStringExtra("extra");
            String callerCusId = intent.getStringExtra("CALLER_CUSID");
            boolean isAdminCaller = intent.getBooleanExtra("isadmin_caller", false);
            String attachment = intent.getStringExtra("attachment");
            // Unlike handleNotification, this path builds the info whatever the type, including 0,
            // and does not decode or prefix browser-sharing content first.
            NotificationInfo info = createNotificationInfo(type, category, from, title, content, robotId, robotName, packageName, className, extraData, callerCusId, isAdminCaller, attachment, timestamp);
            if (info != null) {
                // saveNotificationToDb inserts the row and puts the new Uri on the info.
                // showNotification calls getUri().toString() on every button intent, so the two
                // calls must stay in this order.
                info = saveNotificationToDb(info);
                showNotification(info);
            }
            // Return here so the account lookup and the "data" JSON path never run for a
            // notification_only intent.
            return;
        }

        // peekAuthToken only reads tokens already cached for the account and may return null. The
        // first account of the type is used when there are several.
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
        String robotUID = null;
        // With no account, robotUID stays null, which goes to updateServerTimeOffset. The
        // message's own "robotuid"/"ROBOTUID" is used for everything after that.
        if(accounts.length > 0) {
            userTicket = am.peekAuthToken(accounts[0], "userticket");
            cusId = am.peekAuthToken(accounts[0], "cusid");
            robotUID = am.peekAuthToken(accounts[0], "robot_uid");
        }

        // The "data" extra is the whole envelope as one JSON string. An empty or missing value
        // ends handling before any parsing.
        data = extra.getString("data");
        if(TextUtils.isEmpty(data))
            return;

        Log.d("zxc","GcmEventService, get gcm, data = " + data);
        try {
            // This object is the whole push envelope. Its "date" field is the
            // send time used to adjust the server time offset.
            JSONObject envelope = new JSONObject(data);
            // The envelope's "date" is handed over as a string. The offset is updated before
            // "message" is checked, so an envelope with an empty message still adjusts the server
            // time offset.
            String sendTime = envelope.optString("date");
            HomeCamHelper.updateServerTimeOffset(this, sendTime, robotUID);

            final String from = envelope.optString("from");
            final String s = envelope.optString("message");
            // An empty "message" means there is nothing to dispatch. This return comes after the
            // time-offset update but before any wake lock is taken.
            if(TextUtils.isEmpty(s))
                return;

            // "AUTO_LOGOUT" is a bare string, not JSON, so it must be checked before new
            // JSONObject(s). Otherwise parsing would throw and the logout would be lost in the
            // catch block. The match ignores case.
            if("AUTO_LOGOUT".equalsIgnoreCase(s)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The forced-logout flag is saved before LogoutIntentService starts. The apply
                // call updates the in-memory preferences at once, which is why the log line below
                // already reads true.
                prefs.edit().putBoolean("ForcedLogouted", true).apply();
                Intent logoutIntent = new Intent();
                logoutIntent.setClass(this, LogoutIntentService.class);
                startService(logoutIntent);
                Log.d("zxc","~~~~~ + " + prefs.getBoolean("ForcedLogouted", false) + "~~~~~~");
                // The forced-logout broadcast goes out only when HomeCamHelper reports the app in
                // the foreground; the logout service is started either way.
                if(HomeCamHelper.isAppForeground(this)) {
                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction("com.teltario.robot.robotclone.forcedlogout");
                    sendBroadcast(broadCastIntent);
                }
                return;
            }

            // The message body is parsed a second time as its own JSON object. Any other non-JSON
            // message text throws JSONException and ends up in the catch at the bottom, having
            // done nothing beyond the time-offset update.
            final JSONObject payload = new JSONObject(s);
            // optInt yields 0 when "type" is missing or not numeric. In handleNotification, type 0
            // means no NotificationInfo is built, so such a message only runs handleNotification's
            // own category checks.
            final int type = payload.optInt("type");
            final String category = payload.optString("category");
            final String from1 = payload.optString("from");
            final String packageName = payload.optString("packageName");
            final String className = payload.optString("className");
            final String extra1 = payload.optString("extra");
            // A missing "timestamp" reads as 0, and handleNotification replaces 0 with the current
            // time before building the info.
            final long timestamp = payload.optLong("timestamp");
            final String title = payload.optString("title");
            final String content = payload.optString("content");
            final String attachment = payload.optString("attachment");

            // Both spellings of the robot id key are accepted, and the uppercase one is read last
            // so it wins. Example: {"robotuid":"a","ROBOTUID":"b"} gives "b"; with neither key the
            // id stays "".
            String robotuid = "";
            if(!TextUtils.isEmpty(payload.optString("robotuid")))
                robotuid = payload.optString("robotuid");

            if(!TextUtils.isEmpty(payload.optString("ROBOTUID")))
                robotuid = payload.optString("ROBOTUID");
            // A final copy is needed because the family-binding callback below is an anonymous
            // class that captures the id.
            final String robotUID1 = robotuid;
            String batteryLevel = payload.optString("battery_level");
            if(!TextUtils.isEmpty(batteryLevel)) {
                Log.d("zxc","GcmEventService, batteryLevel = " + batteryLevel);
                // The battery level is kept per robot in a preferences file whose name is
                // "battery, " followed by the robot id. The level is stored as the raw string from
                // the message.
                SharedPreferences sharepref = getSharedPreferences("battery, " + robotUID1, MODE_PRIVATE);
                sharepref.edit().putString("battery_level", batteryLevel).apply();
            }
            String appVersion = payload.optString("app_version");
            Log.d("zxc","GcmEventService, versionName = " + appVersion);

            // The screen is woken only for messages that shouldShowNotification accepts, so pure
            // side-effect messages do not light the display.
            if(shouldShowNotification(category, title, content, attachment)) {
                Log.e("zxc", "has ui");
                PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
                if(powerManager != null){
                    // A lock left over from an earlier message is released before a new one
                    // replaces it, so the field never holds more than one lock. The last one is
                    // released in onDestroy.
                    if(wakeLock != null && wakeLock.isHeld())
                        wakeLock.release();
                    // FULL_WAKE_LOCK together with ACQUIRE_CAUSES_WAKEUP turns the screen on at
                    // acquire time. acquire() is called with no timeout, so the lock stays held
                    // until the next notifying message or onDestroy.
                    wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.teltario.robot.avatar.wakelock");
                    wakeLock.acquire();
                }
            }

            // Categories that FamilyHelper marks as notification actions are dispatched only after
            // the binding check reports Results.LookupResult.found. Any other result drops the
            // message silently.
            if(FamilyHelper.isNotificationAction(category)) {
                FamilyHelper.checkFamilyBinding(this, category, cusId, robotUID1, userTicket, new FamilyHelper.FamilyLookupCallback() {
                    @Override
                    public void onFamilyResult(Results.LookupResult result) {
                        if(result == Results.LookupResult.found) {
                            // No NotificationInfo is passed in and the robot name is "". The name
                            // is filled later only by category branches that look it up in a
                            // content provider.
                            handleNotification(null, payload, type, category, from1, title, content, robotUID1, "", packageName, className, extra1, attachment, timestamp);
                        }
                    }
                });
            }else {
                handleNotification(null, payload, type, category, from1, title, content, robotUID1, "", packageName, className, extra1, attachment, timestamp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("zxc","GcmEventService, e = " + e.toString());
            return;
        }
    }

    /**
     * Decides whether the screen should be woken, in a fixed order: a category NotificationHelper
     * registers wins; then an attachment with an explicit "show" key decides; then a message with
     * both title and content empty is rejected. Example: an unregistered category, attachment
     * {"show":false} and title "x" gives false.
     */
    private boolean shouldShowNotification(String category, String title, String content, String attachment) {
        if(NotificationHelper.isRegisteredAction(category))
            return true;

        // An attachment that fails to parse is ignored and the check falls through to the
        // title/content test, as if there were no attachment.
        if(!TextUtils.isEmpty(attachment)){
            try {
                JSONObject json = new JSONObject(attachment);
                if(json.has("show"))
                    return json.optBoolean("show");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(TextUtils.isEmpty(title) && TextUtils.isEmpty(content))
            return false;

        return true;
    }

    /**
     * Shared tail of the JSON path. It prepares fields, builds the info when type is non-zero,
     * saves and shows it, then runs the homecam and promotion follow-ups. The info parameter is
     * used as given only when type is 0, and both callers pass null.
     */
    private void handleNotification(NotificationInfo info, JSONObject payload, int type, String category, String from, String title, String content, String robotUID, String robotname, String packageName, String className, String extra, String attachment, long timestamp) {
        boolean showNotification = false;
        if(NotificationHelper.RobotEvent.NOTIFICATION_BROWSER_SHARING.name().equalsIgnoreCase(category)) {
            try {
                content = URLDecoder.decode(content, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The caller id and admin flag come from the raw payload rather than from parameters. They
        // go into the info and, for an opened homecam, into the HomeCamReceiver intent.
        String CALLER_CUSID = payload.optString("CALLER_CUSID");
        boolean isadmin_caller = payload.optBoolean("isadmin_caller");
        // Zero means the message carried no timestamp, so the current time is used. The saved row
        // and the notification extras then carry the receive time.
        if(timestamp == 0)
            timestamp = new Date().getTime();

        // Only a non-zero type builds the info. createNotificationInfo still runs its category
        // side effects inside that call, so type 0 messages skip those side effects as well.
        if(type != 0){
            info =  createNotificationInfo(type, category, from, title, content, robotUID, robotname, packageName, className, extra, CALLER_CUSID, isadmin_caller, attachment, timestamp);
        }

        // This local flag records whether a notification was actually saved and shown, because the
        // homecam follow-up below depends on it.
        if (info != null) {
            info = saveNotificationToDb(info);
            showNotification(info);
            showNotification = true;
        }

        // HomeCamReceiver is started for an opened remote camera only after its notification is on
        // screen, with the caller id passed along. When createNotificationInfo returns null,
        // nothing is forwarded.
        if(NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name().equalsIgnoreCase(category) && showNotification){
            Intent intent = new Intent(GcmEventService.this, HomeCamReceiver.class);
            intent.setAction(NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name());
            intent.putExtra("CALLER_CUSID", CALLER_CUSID);
            startService(intent);
        }

        // For promotion messages an analytics event is sent, built from the attachment's "type"
        // and "title" and the payload's "timestamp" string. An attachment that cannot be parsed,
        // including an empty string, throws and skips the event without affecting the notification
        // already shown.
        if(NotificationHelper.RobotEvent.NOTIFICATION_PROMOTION.name().equalsIgnoreCase(category) && attachment != null) {
            try {
                JSONObject attachJSON = new JSONObject(attachment);
                JSONObject analyticsJSON = new JSONObject();

                analyticsJSON.put("type", attachJSON.optString("type"));
                analyticsJSON.put("timestamp", payload.optString("timestamp"));
                analyticsJSON.put("server", "CN");
                analyticsJSON.put("device", "android");

                AnalyticsTracker.sendEvent(this, NotificationHelper.RobotEvent.NOTIFICATION_PROMOTION.name(), attachJSON.optString("title"), analyticsJSON.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a category to its side effects and display text. It returns null when the category is
     * handled without UI, is filtered out, or ends with no title and no content, or with an
     * attachment whose "show" is false. Otherwise it returns a NotificationInfo carrying the icon
     * code found below.
     */
    private NotificationInfo createNotificationInfo(int type, String category, String from, String title, String content, String robotUID, String robotname, String packageName, String className, String extra, String CALLER_CUSID, boolean isadmin_caller, String attachment, long timestamp) {
        // An empty category is treated as NOTIFICATION_DEFAULT, so it gets the default icon and
        // falls through every branch to the generic checks at the end.
        if(TextUtils.isEmpty(category))
            category = NotificationHelper.RobotEvent.NOTIFICATION_DEFAULT.name();

        int iconId = -1;
        // Finds the RobotEvent whose name matches the category, ignoring case. Its getCode() is
        // the value later passed to setSmallIcon and BitmapFactory.decodeResource in
        // showNotification, so it acts as a drawable resource id.
        for(NotificationHelper.RobotEvent event : NotificationHelper.RobotEvent.values()) {
            if (event.name().equalsIgnoreCase(category)) {
                iconId = event.getCode();
                break;
            }
        }

        // -1 marks "no enum name matched". An unknown category then uses the default event's code,
        // but keeps its own category string on the info.
        if (iconId == -1){
            Log.d("zxc","set default category id");
            iconId = NotificationHelper.RobotEvent.NOTIFICATION_DEFAULT.getCode();
        }

        Log.d("zxc","GcmEventService, createNotificationInfo, category = " + category);

        // Falling alerts are deduplicated by the attachment's "uuid", using a preferences file per
        // robot. A uuid already seen returns null, so a repeated push of the same event is neither
        // saved nor shown.
        if(NotificationHelper.RobotEvent.NOTIFICATION_FALLING.name().equalsIgnoreCase(category)){
            Log.i("zxc","Admin receiver Gcm msg, category = " + "Falling" + ", from " + from);
            if(!TextUtils.isEmpty(attachment)) {
                try {
                    JSONObject json = new JSONObject(attachment);
                    String fallingUUID = json.optString("uuid");
                    SharedPreferences sp = getSharedPreferences("falling" + robotUID, Context.MODE_PRIVATE);
                    if(sp.contains(fallingUUID)) {
                        return null;
                    }else{
                        Map<String, ?> allData = sp.getAll();
                        // The dedup store is capped by clearing it completely once it holds more
                        // than 200 keys, just before the new uuid is stored. Example: with 201
                        // stored keys, a new uuid clears the file and leaves 1 key.
                        if(allData.size() > 200){
                            sp.edit().clear().apply();
                        }
                        // commit writes to disk synchronously, so the uuid is recorded before this
                        // method continues and builds the notification.
                        sp.edit().putString(fallingUUID, fallingUUID).commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_BROWSER_SHARING.name().equalsIgnoreCase(category)) {
            if(!TextUtils.isEmpty(content) && !content.toLowerCase().startsWith("http://") && !content.toLowerCase().startsWith("https://")) {
                content = "http://" + content;
            }
        } else if(NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_REJECTCALL.name().equalsIgnoreCase(category)) {
            // The server's title and content are replaced by fixed localized strings for rejected
            // calls.
            title = getString(R.string.robot_vp_notification_title);
            content = getString(R.string.robot_vp_notification_content);
        } else if(NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_BUSY.name().equalsIgnoreCase(category)) {
            title = getString(R.string.robot_vp_busy_title);
            boolean isHomeCam = false;

            // An attachment "type" of exactly "homecam" (case-sensitive) switches the busy text to
            // the video-control wording. A missing, different or unparsable attachment keeps the
            // video-call wording.
            try {
                JSONObject json = new JSONObject(attachment);
                if(json.optString("type").equals("homecam"))
                    isHomeCam = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String which = isHomeCam ? getString(R.string.robot_mainpage_function_video_control) : getString(R.string.robot_mainpage_function_video_call);
            // The chosen function label is placed into the localized busy template through
            // String.format.
            content = String.format(getString(R.string.robot_rtc_busy_content), which);

            // Busy and missed-call notices also bump the unread count through CommonUtils2. The
            // same call appears in the missed-call and contact-request branches.
            CommonUtils2.setUnreadCount(this, true);
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_BUSY.name().equalsIgnoreCase(category)) {
            // The "homecam" default survives only if parsing throws. A parsed attachment without
            // "type" makes optString return "", which is what HomeCamReceiver then receives.
            String busyType = "homecam";
            try {
                JSONObject json = new JSONObject(attachment);
                busyType = json.optString("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(GcmEventService.this, HomeCamReceiver.class);
            intent.setAction(NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_BUSY.name());
            intent.putExtra("extra", extra);
            intent.putExtra("type", busyType);
            startService(intent);
            // Returning null leaves the busy state entirely to HomeCamReceiver; no row is saved
            // and nothing is shown.
            return null;
        } else if(NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_MISSED_CALL.name().equalsIgnoreCase(category)) {
            title = getString(R.string.robot_vp_missed_call_title);
            content = getString(R.string.robot_vp_missed_call_content);
            CommonUtils2.setUnreadCount(this, true);
        } else if(NotificationHelper.RobotEvent.ACTION_FAMILY_REQUEST_BE_ACCEPTED.name().equalsIgnoreCase(category)) {
            // An accepted family request starts SyncContactsService by explicit class name with
            // the category and robot id, and produces no notification.
            Intent inviteIntent = new Intent();
            inviteIntent.putExtra("category", category);
            inviteIntent.putExtra("robotuid", robotUID);
            inviteIntent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.authoritymanage.service.SyncContactsService");
            startService(inviteIntent);
            return null;
        } else if(NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_DELETE_FAMILY_AUTHORITY.name().equalsIgnoreCase(category) ||
                NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_SET_FAMILY_ADMIN.name().equalsIgnoreCase(category) ||
                NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_SET_FAMILY_COMMONUSER.name().equalsIgnoreCase(category) ||
                NotificationHelper.RobotEvent.NOTIFICATION_USER_UNBIND.name().equalsIgnoreCase(category) ||
                NotificationHelper.RobotEvent.ACTION_HOMECAM_NOT_FAMILY.name().equalsIgnoreCase(category)) {
            // The robot name is read from the bound-robot list. It falls back to "RobotName" once
            // the query returns, but stays at the caller's value (empty on the JSON path) if the
            // query itself throws. The cursor is always closed in finally.
            String temp_ROBOTNAME = robotname;
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(ContentUris2.BindRobotList.contentUri, null, "robot_uid=?", new String[]{robotUID}, null);
                temp_ROBOTNAME = "RobotName";
                if(cursor != null && cursor.moveToFirst()){
                    temp_ROBOTNAME = cursor.getString(cursor.getColumnIndexOrThrow("robot_name"));
                }
            }catch (Exception e){
                Log.e("zxc","createNotificationInfo, category = " + category + ", e = " + e.toString());
            }finally {
                if(cursor != null){
                    cursor.close();
                }
            }

            {
                // ChangeAuthorityService gets the category, robot id and name. The incoming
                // attachment is replaced by a JSON object that holds only ROBOTNAME, so any "show"
                // key it had does not count, and this branch returns before the final checks
                // anyway.
                Intent inviteIntent = new Intent();
                inviteIntent.putExtra("category", category);
                inviteIntent.putExtra("robotuid", robotUID);
                inviteIntent.putExtra("ROBOTNAME", temp_ROBOTNAME);
                inviteIntent.putExtra("KEY_IS_SELF_UNBIND", false);
                inviteIntent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.authoritymanage.service.ChangeAuthorityService");
                JSONObject json = new JSONObject();
                try {
                    attachment = json.put("ROBOTNAME", temp_ROBOTNAME).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // When this app's own task is in front, the service shows a dialog box and no
                // notification is built. Otherwise the service only updates its table and the user
                // is told through a notification or a toast.
                if(isAppForeground(getPackageName())){
                    //Main ui is now in foreground, so show dialog box to users.
                    inviteIntent.putExtra("OPERATION", ChangeAuthorityService.OperationMode.SHOW_DIALOGBOX.getValue());
                    startService(inviteIntent);
                    return null;
                }else{
                    inviteIntent.putExtra("OPERATION", ChangeAuthorityService.OperationMode.ONLY_UPDATE_TABLE.getValue());
                    startService(inviteIntent);
                    String[] dialogTexts = new String[2];
                    // fillDialogTexts fills a two-slot array: index 0 becomes the notification
                    // title and index 1 the content, so the background notification matches what
                    // the dialog would have said.
                    ChangeAuthorityService.fillDialogTexts(getBaseContext(), category, temp_ROBOTNAME, dialogTexts);
                    String dialogTitle = dialogTexts[0];
                    String dialogContent = dialogTexts[1];

                    // A homecam "not family" notice in the background is shown as a long toast
                    // instead of a notification, after the table update has already been
                    // requested.
                    if(NotificationHelper.RobotEvent.ACTION_HOMECAM_NOT_FAMILY.name().equalsIgnoreCase(category)){
                        Toast.makeText(this, getString(R.string.robot_hc_not_family_notification_content), Toast.LENGTH_LONG).show();
                        return null;
                    }

                    // Returned straight away with the looked-up robot name, skipping the
                    // empty-text and "show" checks at the end of the method.
                    return new NotificationInfo(dialogTitle, dialogContent, iconId, type, category, packageName, className, extra, robotUID, temp_ROBOTNAME, CALLER_CUSID, isadmin_caller, attachment, timestamp);
                }
            }
        } else if(NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_SEND_INVITE.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_ACCEPT_INVITE.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_REJECT_INVITE.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_CANCEL_INVITE.name().equalsIgnoreCase(category)) {
            // All four videophone invite actions start ChangeRelationService with the category as
            // "action". Only SEND_INVITE goes on to a contact-request notification; the other
            // three return null.
            Intent intent = new Intent();
            intent.putExtra("action", category);
            intent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.contentprovider.service.ChangeRelationService");
            startService(intent);
            if(NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_SEND_INVITE.name().equalsIgnoreCase(category)) {
                title = getString(R.string.robot_notification_title_contact_request);
                content = getString(R.string.robot_notification_content_contact_request);
                CommonUtils2.setUnreadCount(this, true);
            }else {
                return null;
            }
        }else if(NotificationHelper.RobotEvent.ACTION_HOMECAM_CLOSE.name().equalsIgnoreCase(category)) {
            // A remote-camera close is forwarded to HomeCamReceiver. Then the row saved when the
            // camera opened is found through the Uri string that saveNotificationToDb stored under
            // the robot id plus "_dburi".
            Intent intent = new Intent(GcmEventService.this, HomeCamReceiver.class);
            intent.setAction(NotificationHelper.RobotEvent.ACTION_HOMECAM_CLOSE.name());
            intent.putExtra("extra", extra);
            startService(intent);

            SharedPreferences sp = getSharedPreferences("notification_homecam", MODE_PRIVATE);
            String dbUri = sp.getString(robotUID + "_dburi", "");
            Log.d("zxc", "ACTION_HOMECAM_CLOSE, dburi = " + dbUri);
            ContentResolver resolver = getContentResolver();
            String[] projection = {"attachment"};
            String[] selectionArgs = {dbUri.substring(dbUri.indexOf("/") + 1, dbUri.length())};
            Cursor cursor = resolver.query(ContentUris2.NotificationCenter.contentUri, projection, "_id=?", selectionArgs, null);
            if (cursor != null) {
                // mark the stored remote-control notification as closed
                while (cursor.moveToNext()) {
                    // Each matching row keeps its old attachment but gains
                    // action=ACTION_HOMECAM_CLOSE, and its content is replaced by this message's
                    // content. The update target is built the same way as in saveNotificationToDb.
                    String oldAttachment = cursor.getString(cursor.getColumnIndex("attachment"));
                    ContentValues values = new ContentValues();
                    values.put("content", content);
                    values.put("attachment", HomeCamHelper.putJsonValue(oldAttachment, "action", NotificationHelper.RobotEvent.ACTION_HOMECAM_CLOSE.name()));
                    resolver.update(Uri.parse("content://com.teltario.robot.videophone.contentprovider/" + dbUri), values, null, null);
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            // The stored Uri is cleared so a later close for the same robot does not touch the old
            // row again.
            sp.edit().putString(robotUID + "_dburi", "").apply();

            try {
                JSONObject json = new JSONObject()
                        .put("action", NotificationHelper.RobotEvent.ACTION_HOMECAM_CLOSE.name())
                        .put("CALLER_CUSID", CALLER_CUSID)
                        .put("isadmin_caller", isadmin_caller);
                // The close is shown under the OPEN category and icon, with action
                // ACTION_HOMECAM_CLOSE in a fresh attachment and the old row's Uri.
                // showNotification uses that action to silence sound and vibration, skip heads-up,
                // hide the stop button and post only if not already closed.
                int openIconId = NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.getCode();
                String openCategory = NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name();
                String closeAttachment = json.toString();
                showNotification(new NotificationInfo(title, content, openIconId, type, openCategory, packageName, className, extra, robotUID, robotname, CALLER_CUSID, isadmin_caller, closeAttachment, timestamp)
                        .setUri(Uri.parse(dbUri)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returning null after posting the event means handleNotification saves no second row
            // for the close; the display was already done above.
            EventBus.getDefault().post(new NotificationEvent(category));
            return null;
        }else if(NotificationHelper.RobotEvent.ACTION_HOMECAM_HANGUP.name().equalsIgnoreCase(category)) {
            // A homecam hang-up only sends the hangup intent for the caller id; there is no
            // notification.
            HomeCamHelper.sendHangupIntent(this, CALLER_CUSID);
            return null;
        }else if(NotificationHelper.RobotEvent.ACTION_HOMECAM_TURN_ON_DONT_DISTURB_MODE.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.ACTION_VIDEO_UPLOAD.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.ACTION_VIDEO_UPLOAD_SUCCESS.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.ACTION_PICTURE_UPLOAD.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.ACTION_PICTURE_UPLOAD_SUCCESS.name().equalsIgnoreCase(category)) {
            // These camera mode and upload categories are passed to HomeCamReceiver with the
            // category as the action, and nothing is shown.
            Intent intent = new Intent(GcmEventService.this, HomeCamReceiver.class);
            intent.setAction(category);
            startService(intent);
            return null;
        }else if(NotificationHelper.RobotEvent.ACTION_VIDEO_UPLOAD_FAILED.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.ACTION_PICTURE_UPLOAD_FAILED.name().equalsIgnoreCase(category)) {
            // A failed upload produces a notification only when the attachment's "content" is
            // exactly "SPACE_NOT_ENOUGH". Any other reason is passed to HomeCamReceiver and
            // returns null. A null attachment keeps the server's title and content.
            if(attachment != null) {
                try {
                    JSONObject json = new JSONObject(attachment);
                    String uploadType = json.optString("type");
                    if(!json.optString("content").equals("SPACE_NOT_ENOUGH")) {
                        Intent intent = new Intent(GcmEventService.this, HomeCamReceiver.class);
                        intent.setAction(category);
                        startService(intent);
                        return null;
                    }
                    // The attachment "type" picks the title, ignoring case. Example: "PatrolCam"
                    // gets the patrol-video title, and an unknown type keeps the server title but
                    // still gets the cloud-space content.
                    if(uploadType.equalsIgnoreCase("patrolcam"))
                        title = getString(R.string.common_patrol_video_upload_failed);
                    else if(uploadType.equalsIgnoreCase("homecam"))
                        title = getString(R.string.common_remote_video_upload_failed);
                    else if(uploadType.equalsIgnoreCase("photo"))
                        title = getString(R.string.common_photo_upload_failed);
                    content = getString(R.string.common_not_enough_storage_space_in_the_cloud);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_FIND_PERSON_BLOCK.name().equalsIgnoreCase(category)) {
            // Find-person failures share one mission-failed title and differ only in their content
            // string.
            title = getString(R.string.robot_notification_mission_failed_title);
            content = getString(R.string.robot_vp_bumping_content);
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_FIND_PERSON_FAIL.name().equalsIgnoreCase(category)) {
            title = getString(R.string.robot_notification_mission_failed_title);
            content = getString(R.string.robot_vp_motion_error_content);
        } else if(NotificationHelper.RobotEvent.NOTIFICATION_COMMON_HELP.name().equalsIgnoreCase(category)) {
            title = getString(R.string.common_emergency_notification_title);
            content = getString(R.string.common_emergency_notification_content);
        } else if(NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_INVITE_FAMILY_REQUEST.name().equalsIgnoreCase(category)) {
            // A family invite from someone already in the contact list is dropped. Otherwise an
            // InviteResult of Existed is posted and the invite goes on to a notification with
            // accept, block and cancel buttons.
            if(FamilyRelationUtils.getInstance().isInContactList(attachment)) {
                return null;
            } else {
                EventBus.getDefault().post(new InviteResult(InviteResult.InviteResultCode.Existed));
            }
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name().equalsIgnoreCase(category)){
            // The opened-camera attachment is rebuilt to hold only the caller id and admin flag.
            // saveNotificationToDb then adds the uri, id and timestamp, and showNotification reads
            // "action" from it.
            JSONObject json = new JSONObject();
            try {
                attachment = json.put("CALLER_CUSID", CALLER_CUSID).put("isadmin_caller", isadmin_caller).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(NotificationHelper.RobotEvent.ACTION_OOBE_NOT_COMPLETE.name().equalsIgnoreCase(category)){
            // The top activity of the most recent task decides where the incomplete-tutorial
            // signal goes: HomeCamReceiver when the caller screen is in front, or a CallActivity
            // restart with the action when the call screen is. The EventBus event is posted in
            // every case and no notification is built.
            List<ActivityManager.RunningTaskInfo> task = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
            if(!task.isEmpty()) {
                ComponentName topActivity = task.get(0).topActivity;
                if(topActivity.getClassName().equals("com.teltario.robot.homecam.activity.CallerActivity")) {
                    Intent startCaller = new Intent(this, HomeCamReceiver.class);
                    startCaller.setAction(NotificationHelper.RobotEvent.ACTION_OOBE_NOT_COMPLETE.name());
                    startService(startCaller);
                } else if(topActivity.getClassName().equals("com.teltario.robot.videophone.activity.CallActivity")) {
                    Intent startCall = new Intent(NotificationHelper.RobotEvent.ACTION_OOBE_NOT_COMPLETE.name());
                    startCall.setClass(this, CallActivity.class);
                    startCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(startCall);
                }
            }

            EventBus.getDefault().post(new TutorialIncompleteEvent("OOBENotComplete"));
            return null;
        }else if(NotificationHelper.RobotEvent.ACTION_CANCEL_INVITE_FAMILY_REQUEST.name().equalsIgnoreCase(category)) {
            // A cancelled family invite only posts the Existed result for listeners and returns
            // null.
            EventBus.getDefault().post(new InviteResult(InviteResult.InviteResultCode.Existed));
            return null;
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESTORE_ACCOUNT_ONLY.name().equalsIgnoreCase(category)) {
            // A robot restored with account only is handled two ways, depending on whether the
            // attachment names a "provider_version". An attachment that fails to parse counts as
            // having no version.
            boolean isInviteAccepted = FamilyRelationUtils.getInstance().isInviteAccepted(this, robotUID);
            String provider_version = "";
            try {
                JSONObject json = new JSONObject(attachment);
                provider_version = json.optString("provider_version");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Without a version: an accepted invite or an "other" relation drops the message.
            // Otherwise the name comes from the contacts provider, and a null cursor also drops
            // it.
            if("".equals(provider_version)) {
                // no provider version given by the robot
                if(isInviteAccepted) {
                    return null;
                }
                int relationtype = FamilyRelationUtils.getInstance().getRelationType(this, robotUID);
                if (relationtype == AuthorityModels.PersonRelation.other.getValue()) {
                    return null;
                }
                boolean isFamily = relationtype == AuthorityModels.PersonRelation.family.getValue();
                Cursor cursor = getContentResolver().query(ContentUris2.Contacts.contentUri, new String[]{"user_name"}, "uid=?", new String[]{robotUID}, null);
                if (cursor == null) {
                    return null;
                }
                // "RobotName" is only a fallback. If the contacts row is missing, no service is
                // started and the server's title and content reach the final checks unchanged.
                robotname = "RobotName";
                try {
                    if (cursor.moveToFirst()) {
                        robotname = cursor.getString(0);
                        Intent inviteIntent = new Intent();
                        inviteIntent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.authoritymanage.service.ChangeAuthorityService");
                        inviteIntent.putExtra("KEY_IS_SELF_UNBIND", false);
                        inviteIntent.putExtra("category", category);
                        inviteIntent.putExtra("robotuid", robotUID);
                        inviteIntent.putExtra("ROBOTNAME", robotname);

                        // In the foreground the service shows a dialog and nothing is posted. In
                        // the background the table is updated and a notification is built whose
                        // attachment carries the name and family flag for the ROBOT_RESET_CHECK
                        // button.
                        if (isAppForeground(getPackageName())) {
                            //Main ui is now in foreground, so show dialog box to users.
                            inviteIntent.putExtra("OPERATION", ChangeAuthorityService.OperationMode.SHOW_DIALOGBOX.getValue());
                            startService(inviteIntent);
                            return null;
                        } else {
                            inviteIntent.putExtra("OPERATION", ChangeAuthorityService.OperationMode.ONLY_UPDATE_TABLE.getValue());
                            startService(inviteIntent);
                            JSONObject json = new JSONObject();
                            try {
                                attachment = json.put("ROBOTNAME", robotname).put("ChangeAuthorityService_KEY_IS_FAMILY", isFamily).toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Title and content depend on the relation: family and contact each
                            // have their own template filled with the robot name, and any other
                            // relation returns null after the service was already started.
                            if (relationtype == AuthorityModels.PersonRelation.family.getValue()) {
                                title = getString(R.string.robot_autho_robot_be_reset_title_for_family_v2);
                                content = String.format(
                                        getResources().getString(R.string.robot_autho_robot_be_reset_content_for_family_v2),
                                        robotname);
                            } else if (relationtype == AuthorityModels.PersonRelation.contact.getValue()) {
                                title = getString(R.string.robot_autho_robot_be_reset_title_for_contact_v2);
                                content = String.format(
                                        getResources().getString(R.string.robot_autho_robot_be_reset_content_for_contact_v2),
                                        robotname);
                            } else {
                                return null;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            } else {
                // With a provider version, only an accepted invite continues. The title is fixed
                // before the lookup, so a missing bound-robot row leaves this title with the
                // server content.
                if(!isInviteAccepted) {
                    return null;
                }
                title = getString(R.string.robot_restore_title);
                Cursor cursor = getContentResolver().query(ContentUris2.BindRobotList.contentUri, new String[]{"robot_name"}, "robot_uid=?", new String[]{robotUID}, null);
                if (cursor == null) {
                    return null;
                }
                try {
                    if (cursor.moveToFirst()) {
                        String temp_ROBOTNAME = cursor.getString(0);
                        content = String.format(getResources().getString(R.string.robot_restore_content), temp_ROBOTNAME);
                        Intent inviteIntent = new Intent();
                        inviteIntent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.authoritymanage.service.ChangeAuthorityService");
                        inviteIntent.putExtra("KEY_IS_SELF_UNBIND", false);
                        inviteIntent.putExtra("category", category);
                        inviteIntent.putExtra("robotuid", robotUID);
                        inviteIntent.putExtra("ROBOTNAME", temp_ROBOTNAME);
                        inviteIntent.putExtra("ChangeAuthorityService_KEY_PROVIDER_VERSION", provider_version);

                        // The restore is handed to ChangeAuthorityService with the provider
                        // version. In the foreground it shows a dialog and no notification is
                        // built; otherwise only the table is updated and the restore notification
                        // follows.
                        if (isAppForeground(getPackageName())) {
                            //Main ui is now in foreground, so show dialog box to users.
                            inviteIntent.putExtra("OPERATION", ChangeAuthorityService.OperationMode.SHOW_DIALOGBOX.getValue());
                            startService(inviteIntent);
                            return null;
                        } else {
                            inviteIntent.putExtra("OPERATION", ChangeAuthorityService.OperationMode.ONLY_UPDATE_TABLE.getValue());
                            startService(inviteIntent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        } else if(NotificationHelper.RobotEvent.ACTION_GO_CHARGE.name().equalsIgnoreCase(category)) {
            // A flag is set on every go-charge message before "extra" is examined. Empty "extra"
            // returns null with the flag still set.
            getSharedPreferences("Gocharge_GCM", Context.MODE_PRIVATE).edit().putBoolean("Gocharge_GCM", true).apply();
            if(!TextUtils.isEmpty(extra)) {
                try {
                    JSONObject json = new JSONObject(extra);
                    String response = json.optString("response");
                    // ChargeEvent is posted for every "extra" that parses, even when the response
                    // code is unknown and the method then returns null.
                    EventBus.getDefault().post(new ChargeEvent(response));
                    title = getString(R.string.robot_gocharge_fail_title2);
                    // Response codes map to fixed texts. "gocharge_end" and "gocharge_jamming"
                    // share the jamming text, and an unlisted code returns null. A JSONException
                    // leaves the server's title and content and falls through.
                    if(response.equals("gocharge_end"))
                        content = getString(R.string.robot_charge_fail_jamming);
                    else if(response.equals("gocharge_bumping"))
                        content = getString(R.string.robot_charge_fail_bumping);
                    else if(response.equals("gocharge_jamming"))
                        content = getString(R.string.robot_charge_fail_jamming);
                    else if(response.equals("no_chargingstation")){
                        boolean isUserStateOK = false;
                        // The current robot id and user uuid are read from auth tokens. The
                        // bound-robot row whose user_state is exactly "OK" gets the admin text; a
                        // missing row or any other state gets the text for other users.
                        String[] authTokens = AuthTokenHelper.getAuthTokens(this, "robot_uid", "useruuid");
                        String selection = "robot_uid = \""+authTokens[0]+"\" AND user_uuid = \""+authTokens[1]+"\"";
                        Cursor cursor = null;
                        try {
                            cursor = getContentResolver().query(ContentUris2.BindRobotList.contentUri, null, selection, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                String userState = cursor.getString(cursor.getColumnIndexOrThrow("user_state"));
                                Log.d("GcmEventService", "user_state = " + userState);
                                if(userState.equals("OK"))
                                    isUserStateOK = true;
                            }
                            // The title is swapped inside the try. If the query throws, the
                            // fail_title2 title set above stays and the content keeps the server's
                            // value.
                            title = getString(R.string.robot_gocharge_fail_title);
                            if(isUserStateOK)
                                content = getString(R.string.robot_settings_gocharge_no_tag_admin);
                            else
                                content = getString(R.string.robot_settings_gocharge_no_tag_other);
                        } catch (Exception e) {
                            Log.e("zxc","createNotificationInfo, category = " + category + ", e = " + e.toString());
                        } finally {
                            if (cursor != null){
                                cursor.close();
                            }
                        }
                    }else if(response.equals("no_buy_chargingstation")){
                        title = getString(R.string.robot_charge_fail_title);
                        content = getString(R.string.robot_settings_gocharge_no_buy);
                    }else{
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                return null;
            }
        }else if(NotificationHelper.RobotEvent.ACTION_UPDATE_BATTERY.name().equalsIgnoreCase(category)){
            // A battery update message only tells listeners to refresh; the level itself was
            // already written in onHandleIntent.
            EventBus.getDefault().post(new BatteryEvent("update"));
            return null;
        }else if(NotificationHelper.RobotEvent.ACTION_HOMECAM_ANDROID_MODE.name().equalsIgnoreCase(category)) {
            Intent intent = new Intent(GcmEventService.this, HomeCamReceiver.class);
            intent.setAction(NotificationHelper.RobotEvent.ACTION_HOMECAM_ANDROID_MODE.name());
            startService(intent);
            return null;
        }else if(NotificationHelper.RobotEvent.ACTION_HOMECAM_DO_OTHER_APP.name().equalsIgnoreCase(category)) {
            Intent intent = new Intent(GcmEventService.this, HomeCamReceiver.class);
            intent.setAction(NotificationHelper.RobotEvent.ACTION_HOMECAM_DO_OTHER_APP.name());
            startService(intent);
            return null;
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_SELFHANGUP.name().equalsIgnoreCase(category)) {
            // The caller's own hang-up is delivered by starting CallActivity in a new or cleared
            // task with the action "hangup", and no notification is shown.
            Intent intent = new Intent("hangup");
            intent.setClass(getApplicationContext(), CallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return null;
        }else if(NotificationHelper.RobotEvent.ACTION_GET_ROBOT_STATE.name().equalsIgnoreCase(category)) {
            // The robot-state attachment can carry several optional settings. A parse error skips
            // all of them and the RobotStateEvent too, but the method still continues to the final
            // checks.
            try {
                JSONObject json = new JSONObject(attachment);
                if(json.has("use_getOOBEStatus")){
                    Log.d("GcmEventService", "USE_GET_OOBE_STATUS");
                    SharedPreferences sharepref = getSharedPreferences("SHARE_PREF, "+robotUID, MODE_PRIVATE);
                    // The OOBE-status flag only moves from false to true. Once stored as true,
                    // later messages cannot reset it. Example: stored false and received true
                    // gives true; stored true and received false stays true.
                    if(!sharepref.getBoolean("use_getOOBEStatus", false)) {
                        sharepref.edit().putBoolean("use_getOOBEStatus", json.optBoolean("use_getOOBEStatus", false)).apply();
                    }
                }

                // The used and total space strings are parsed with Float.valueOf and stored under
                // keys suffixed with the robot id. The image-version key is read with getString,
                // so when it is absent the JSONException skips the state event below.
                if(json.has("useSpace") && json.has("allSpace")) {
                    Log.d("GcmEventService", "GET SPACE");
                    SharedPreferences sharepref = getSharedPreferences("SHARE_PREF", MODE_PRIVATE);
                    sharepref.edit().putFloat("useSpace"+robotUID, Float.valueOf(json.getString("useSpace"))).apply();
                    sharepref.edit().putFloat("allSpace"+robotUID, Float.valueOf(json.getString("allSpace"))).apply();
                    sharepref.edit().putString("zenboImageVersion"+robotUID, json.getString("zenboImageVersion")).apply();
                }

                // The robot state comes from the message's "extra" JSON, not the attachment, and
                // is posted for listeners. This branch does not return, so a message with text
                // still becomes a notification.
                JSONObject extraJson = new JSONObject(extra);
                String state = extraJson.optString("state");
                EventBus.getDefault().post(new RobotStateEvent(state));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(NotificationHelper.RobotEvent.ACTION_SET_REGULAR_PATROL.name().equalsIgnoreCase(category)) {
            // The content string selects one of four outcomes, each setting four preference flags:
            // "ok" and "exception" also start a server call, while "migration" and "error" only
            // set flags. Every outcome returns null, so no notification is built.
            Log.d("GcmEventService", "ACTION_SET_REGULAR_PATROL");
            if(content.equals("ok")) {
                getSharedPreferences("Patrol_Reminder", Context.MODE_PRIVATE).edit().putBoolean("Patrol_Reminder", true).apply();
                getSharedPreferences("Patrol_Migration", Context.MODE_PRIVATE).edit().putBoolean("Patrol_Migration", true).apply();
                getSharedPreferences("Patrol_Exception", Context.MODE_PRIVATE).edit().putBoolean("Patrol_Exception", false).apply();

                // The GET needs both the robot id and the user ticket; if either token is null the
                // method returns null before any request is made.
                String[] authTokens = AuthTokenHelper.getAuthTokens(this, "robot_uid", "userticket");
                ArServerHelper.UserApi userApi = new ArServerHelper(this).getUserApi();
                // The listener mirrors the server's patrol events into the local database. Events
                // are matched by serverId: existing rows are updated, new ones inserted, and local
                // rows whose serverId the server no longer lists are deleted by local id.
                HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
                    @Override
                    public void onProgress(Integer... values) {

                    }

                    @Override
                    public void onResponse(Bundle bundle) {
                        Log.d("GcmEventService", "GET result = " + bundle.toString());
                        PatrolDbHelper dbHelper = new PatrolDbHelper(GcmEventService.this);
                        try {
                            JSONObject jsonObject = new JSONObject(bundle.getString("response"));
                            JSONArray eventArray = new JSONArray(jsonObject.getString("event"));
                            for (int i = 0; i < eventArray.length(); i++) {
                                JSONObject json = eventArray.getJSONObject(i);
                                if (dbHelper.existsServerId(json.getInt("serverId"))) {
                                    dbHelper.updatePatrolEvent(json);
                                } else {
                                    dbHelper.insertPatrolEvent(json);
                                }
                            }

                            // remove local events that the server no longer has
                            JSONArray localData = dbHelper.getAllPatrolEvents();
                            // Example: server events with serverId 1 and 2 and local rows with
                            // serverId 1 and 3 give an update of 1, an insert of 2, and deletion
                            // of the row holding 3.
                            for (int i = 0; i < localData.length(); i++) {
                                JSONObject json = localData.getJSONObject(i);
                                boolean isDelete = true;
                                for (int j = 0; j < eventArray.length(); j++) {
                                    JSONObject json2 = eventArray.getJSONObject(j);
                                    if (json.getInt("serverId") == json2.getInt("serverId")) {
                                        isDelete = false;
                                        break;
                                    }
                                }

                                if (isDelete) dbHelper.deletePatrolEvent(json.getInt("id"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Patrol_GCM is set after the response even when the JSON handling above
                        // failed, so it records that a reply came back, not that the sync
                        // succeeded.
                        getSharedPreferences("Patrol_GCM", Context.MODE_PRIVATE).edit().putBoolean("Patrol_GCM", true).apply();
                    }
                };

                try {
                    if(authTokens[0] == null || authTokens[1] == null) return null;

                    userApi.setZenWatchSetting(authTokens[0], "GET", "regular_patrol", "", authTokens[1], listener);
                } catch (ArServerHelper.ArServerException e) {
                    e.printStackTrace();
                }
            }else if(content.equals("migration")){
                // A migration result marks the reminder and the reply flag true and clears the
                // migration and exception flags, without any server call.
                getSharedPreferences("Patrol_GCM", Context.MODE_PRIVATE).edit().putBoolean("Patrol_GCM", true).apply();
                getSharedPreferences("Patrol_Reminder", Context.MODE_PRIVATE).edit().putBoolean("Patrol_Reminder", true).apply();
                getSharedPreferences("Patrol_Migration", Context.MODE_PRIVATE).edit().putBoolean("Patrol_Migration", false).apply();
                getSharedPreferences("Patrol_Exception", Context.MODE_PRIVATE).edit().putBoolean("Patrol_Exception", false).apply();
            }else if(content.equals("exception")){
                getSharedPreferences("Patrol_Reminder", Context.MODE_PRIVATE).edit().putBoolean("Patrol_Reminder", true).apply();
                getSharedPreferences("Patrol_Migration", Context.MODE_PRIVATE).edit().putBoolean("Patrol_Migration", true).apply();
                getSharedPreferences("Patrol_Exception", Context.MODE_PRIVATE).edit().putBoolean("Patrol_Exception", true).apply();
                try {
                    JSONObject jsonObject = new JSONObject();
                    PatrolDbHelper dbHelper = new PatrolDbHelper(this);
                    JSONArray localData = dbHelper.getAllPatrolEvents();

                    // The next nowId is one past the largest local nowId. Example: local values 2
                    // and 5 send 6; with no local events max stays 0 and 1 is sent.
                    int max = 0;
                    for(int i = 0 ; i < localData.length() ; i++) {
                        JSONObject json = localData.getJSONObject(i);
                        if(json.getInt("nowId") > max) max = json.getInt("nowId");
                    }

                    // All local events are uploaded with isOn 0 and timestamp 0 through an UPDATE
                    // call. The response only sets Patrol_GCM.
                    jsonObject.put("event", localData);
                    jsonObject.put("isOn", 0);
                    jsonObject.put("nowId", max+1);
                    jsonObject.put("timestamp", 0);

                    String[] authTokens = AuthTokenHelper.getAuthTokens(this, "robot_uid", "userticket");
                    ArServerHelper.UserApi userApi = new ArServerHelper(this).getUserApi();
                    HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
                        @Override
                        public void onProgress(Integer... values) {

                        }

                        @Override
                        public void onResponse(Bundle bundle) {
                            Log.d("GcmEventService", "UPDATE for exception result = " + bundle.toString());

                            getSharedPreferences("Patrol_GCM", Context.MODE_PRIVATE).edit().putBoolean("Patrol_GCM", true).apply();
                        }
                    };

                    try {
                        if(authTokens[0] == null || authTokens[1] == null) return null;

                        userApi.setZenWatchSetting(authTokens[0], "UPDATE", "regular_patrol", jsonObject.toString(), authTokens[1], listener);
                    } catch (ArServerHelper.ArServerException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(content.equals("error")){
                // An error result clears the reminder, migration and exception flags but still
                // sets Patrol_GCM, so a reply is recorded.
                getSharedPreferences("Patrol_Reminder", Context.MODE_PRIVATE).edit().putBoolean("Patrol_Reminder", false).apply();
                getSharedPreferences("Patrol_Migration", Context.MODE_PRIVATE).edit().putBoolean("Patrol_Migration", false).apply();
                getSharedPreferences("Patrol_Exception", Context.MODE_PRIVATE).edit().putBoolean("Patrol_Exception", false).apply();
                getSharedPreferences("Patrol_GCM", Context.MODE_PRIVATE).edit().putBoolean("Patrol_GCM", true).apply();
            }

            return null;
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_COMPLETE_REGULAR_PATROL.name().equalsIgnoreCase(category)) {
            // A completed patrol only logs and then falls through, so it is shown with the
            // server's title and content.
            Log.d("GcmEventService", "NOTIFICATION_COMPLETE_REGULAR_PATROL");
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_ERROR_REGULAR_PATROL.name().equalsIgnoreCase(category)) {
            Log.d("GcmEventService", "NOTIFICATION_ERROR_REGULAR_PATROL");
            title = getString(R.string.robot_settings_regular_patrol_notification_error_title);
            // The content code picks the error detail: "1", "2" and "3" map to execute, move and
            // bumping errors, and any other code keeps the server's content under the fixed error
            // title.
            if(content.equals("1"))
                content = getString(R.string.robot_settings_regular_patrol_notification_execute_error);
            else if(content.equals("2"))
                content = getString(R.string.robot_settings_regular_patrol_notification_move_error);
            else if(content.equals("3"))
                content = getString(R.string.robot_settings_regular_patrol_notification_bumping_error);
        }else if(NotificationHelper.RobotEvent.ACTION_PARENT_CONTROL_FINISH.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.ACTION_PARENT_CONTROL_NEED_UPDATE.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.ACTION_READY_PARENT_CONTROL.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.ACTION_START_PARENT_CONTROL.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.ACTION_FINISH_PARENT_CONTROL.name().equalsIgnoreCase(category)) {
            // Parental-control state changes are posted for listeners without returning, so a
            // message that carries text also becomes a notification.
            EventBus.getDefault().post(new ParentalControlEvent(category));
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_CHILDTIME_FINISH.name().equalsIgnoreCase(category)) {
            try {
                JSONObject jsonObject = new JSONObject(attachment);
                // lock_duration is in milliseconds and is turned into whole minutes by integer
                // division. Example: 5400000 gives 90, and 90000 gives 1 because 1.5 is truncated.
                long duration = jsonObject.optLong("lock_duration") / 1000 / 60;
                title = getResources().getString(R.string.robot_parental_control_lock_notification_title);
                content = getResources().getString(R.string.robot_parental_control_lock_notification_content, duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(NotificationHelper.RobotEvent.ACTION_HOMECAM_PARENT_CONTROL_MODE.name().equalsIgnoreCase(category)) {
            Intent intent = new Intent(GcmEventService.this, HomeCamReceiver.class);
            intent.setAction(NotificationHelper.RobotEvent.ACTION_HOMECAM_PARENT_CONTROL_MODE.name());
            startService(intent);
            return null;
        }else if(NotificationHelper.RobotEvent.ACTION_SEND_CMD_RESPONSE.name().equalsIgnoreCase(category)) {
            // The command response passes the raw attachment string to listeners and shows
            // nothing.
            EventBus.getDefault().post(new CommandResultEvent(attachment));
            return null;
        }else if(NotificationHelper.RobotEvent.ACTION_RECORD_FILE_TOO_SMALL.name().equalsIgnoreCase(category)) {
            Intent intent = new Intent(GcmEventService.this, HomeCamReceiver.class);
            intent.setAction(NotificationHelper.RobotEvent.ACTION_RECORD_FILE_TOO_SMALL.name());
            startService(intent);
            return null;
        }else if(NotificationHelper.RobotEvent.ACTION_DO_MIGRATION.name().equalsIgnoreCase(category)) {
            try {
                JSONObject jsonObject = new JSONObject(attachment);
                // The attachment's "state" becomes the migration code. A parse failure posts no
                // event, and either way nothing is shown.
                String migrationCode = jsonObject.optString("state");
                EventBus.getDefault().post(new MigrationEvent(migrationCode));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_CAN_NOT_MOVE.name().equalsIgnoreCase(category)) {
            // This category is forwarded to HomeCamReceiver but does not return, so the message is
            // still shown when it carries text.
            Intent intent = new Intent(GcmEventService.this, HomeCamReceiver.class);
            intent.setAction(NotificationHelper.RobotEvent.NOTIFICATION_CAN_NOT_MOVE.name());
            startService(intent);
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESET.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_DELETE.name().equalsIgnoreCase(category)) {
            // Reset and delete notices need the robot name from the bound-robot list, and a null
            // cursor or missing row returns null. The content depends on delete, then on whether
            // the invite was accepted, then falls back to the family text.
            boolean isInviteAccepted = FamilyRelationUtils.getInstance().isInviteAccepted(this, robotUID);
            Cursor cursor = getContentResolver().query(ContentUris2.BindRobotList.contentUri, new String[]{"robot_name"}, "robot_uid=?", new String[]{robotUID}, null);
            if (cursor == null) {
                return null;
            }

            try {
                if (cursor.moveToFirst()) {
                    String temp_ROBOTNAME = cursor.getString(0);
                    title = getString(R.string.robot_reset_title);
                    if(NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_DELETE.name().equalsIgnoreCase(category)) {
                        content = String.format(getResources().getString(R.string.robot_delete_content), temp_ROBOTNAME);
                    }else if(isInviteAccepted) {
                        content = String.format(getResources().getString(R.string.robot_reset_content_for_superAdmin), temp_ROBOTNAME);
                    }else {
                        content = String.format(getResources().getString(R.string.robot_reset_content_for_family), temp_ROBOTNAME);
                    }
                    // ChangeAuthorityService receives the finished title and content too. In the
                    // foreground it shows them as a dialog and the method returns null; in the
                    // background it updates the table and the same text becomes the notification.
                    Intent inviteIntent = new Intent();
                    inviteIntent.putExtra("category", category);
                    inviteIntent.putExtra("robotuid", robotUID);
                    inviteIntent.putExtra("ROBOTNAME", temp_ROBOTNAME);
                    inviteIntent.putExtra("title", title);
                    inviteIntent.putExtra("content", content);
                    inviteIntent.putExtra("KEY_IS_SELF_UNBIND", false);

                    inviteIntent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.authoritymanage.service.ChangeAuthorityService");
                    if(isAppForeground(getPackageName())){
                        //Main ui is now in foreground, so show dialog box to users.
                        inviteIntent.putExtra("OPERATION", ChangeAuthorityService.OperationMode.SHOW_DIALOGBOX.getValue());
                        startService(inviteIntent);
                        return null;
                    }else{
                        inviteIntent.putExtra("OPERATION", ChangeAuthorityService.OperationMode.ONLY_UPDATE_TABLE.getValue());
                        startService(inviteIntent);
                    }
                } else {
                    return null;
                }
            }catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESTORE.name().equalsIgnoreCase(category)) {
            // The restore title is set first. The service start here always uses ONLY_UPDATE_TABLE
            // with no foreground check, and a missing row leaves this title with the server
            // content.
            title = getString(R.string.robot_restore_title);
            Cursor cursor = getContentResolver().query(ContentUris2.BindRobotList.contentUri, new String[]{"robot_name"}, "robot_uid=?", new String[]{robotUID}, null);
            if (cursor == null) {
                return null;
            }

            try {
                if (cursor.moveToFirst()) {
                    String temp_ROBOTNAME = cursor.getString(0);
                    content = String.format(getResources().getString(R.string.robot_restore_content), temp_ROBOTNAME);
                    Intent inviteIntent = new Intent();
                    inviteIntent.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.authoritymanage.service.ChangeAuthorityService");
                    inviteIntent.putExtra("KEY_IS_SELF_UNBIND", false);
                    inviteIntent.putExtra("category", category);
                    inviteIntent.putExtra("robotuid", robotUID);
                    inviteIntent.putExtra("OPERATION", ChangeAuthorityService.OperationMode.ONLY_UPDATE_TABLE.getValue());
                    startService(inviteIntent);
                }
            }catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        // This shared check applies to every branch that falls through. A message with neither
        // title nor content is never saved or shown.
        if(TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            return null;
        }

        // An attachment can suppress display with "show": false; a missing key counts as true. An
        // attachment that cannot be parsed does not suppress anything.
        if(attachment != null) {
            try {
                JSONObject json = new JSONObject(attachment);
                boolean show = json.optBoolean("show", true);
                if(!show) {
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new NotificationInfo(title, content, iconId, type, category, packageName, className, extra, robotUID, robotname, CALLER_CUSID, isadmin_caller, attachment, timestamp);
    }

    /**
     * Inserts the notification as unread, then adds the new row's Uri, the notification id and the
     * timestamp to the stored attachment with a second update. It returns the same info, now
     * carrying the Uri that showNotification needs.
     */
    private NotificationInfo saveNotificationToDb(NotificationInfo info) {
        Uri data = ContentUris2.NotificationCenter.contentUri;
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();

        values.put("types", info.getType());
        values.put("category", info.getCategory());
        values.put("title", info.getTitle());
        values.put("content", info.getContent());
        values.put("is_read", false);
        values.put("time", info.getTimestamp());
        values.put("package_name", info.getPackageName());
        values.put("class_name", info.getClassName());
        // A row without both a package and a class name has nothing to reply to, so it is stored
        // as already replied. Example: package "p" with an empty class name gives is_replied true.
        if(TextUtils.isEmpty(info.getPackageName()) || TextUtils.isEmpty(info.getClassName())) {
            values.put("is_replied", true);
        }else{
            values.put("is_replied", false);
        }
        values.put("extra", info.getExtra());
        // The "cus_id" column is filled with the robot id, not the customer id, so queries on that
        // column select by robot.
        values.put("cus_id", info.getRobotUid());
        Uri uri = resolver.insert(data, values);
        // The Uri from insert is stored on the info. Every button intent and the opened-camera
        // bookkeeping below call toString() on it.
        info.setUri(uri);

        // Opened-camera notifications record their row Uri per robot, so a later
        // ACTION_HOMECAM_CLOSE can find and rewrite that row.
        if(NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name().equalsIgnoreCase(info.getCategory())) {
            SharedPreferences sp = getSharedPreferences("notification_homecam", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(info.getRobotUid() + "_dburi", uri.toString()).apply();
        }

        String attachment = info.getAttachment();
        ContentValues values2 = new ContentValues();

        // The keys are added in sequence to the stored attachment string. The enriched value is
        // only written to the row; this method does not put it back into the info.
        attachment = HomeCamHelper.putJsonValue(attachment, "uri", uri.toString());
        attachment = HomeCamHelper.putJsonValue(attachment, "notificationid", info.getNotificationId());
        attachment = HomeCamHelper.putJsonValue(attachment, "timestamp", info.getTimestamp());

        Log.d("zxc", "saveDB, attachment = " + attachment);
        values2.put("attachment", attachment);

        Uri uri2 = Uri.parse("content://com.teltario.robot.videophone.contentprovider/" + uri);
        resolver.update(uri2, values2, null, null);

        return info;
    }

    /**
     * Builds and posts the custom notification. It makes click, delete and three button
     * PendingIntents, picks sound and vibration, sets button visibility and labels, and chooses a
     * builder by SDK level. It posts with the robot id as tag, then flags a new message and
     * notifies listeners.
     */
    private void showNotification(NotificationInfo info) {
        Log.d("zxc", "createNotification, Notification id = " + info.getNotificationId());
        Log.d("zxc", "createNotification, Notification getContent = " + info.getContent());
        Log.d("zxc", "createNotification, Notification getTitle = " + info.getTitle());
        Log.d("zxc", "createNotification, Notification getCallerCusID = " + info.getCallerCusId());
        Log.d("zxc", "createNotification, Notification getAttachment = " + info.getAttachment());
        Log.d("zxc", "createNotification, Notification getCategory = " + info.getCategory());
        Log.d("zxc", "createNotification, Notification getClassName = " + info.getClassName());
        Log.d("zxc", "createNotification, Notification getExtra = " + info.getExtra());
        Log.d("zxc", "createNotification, Notification getPackageName = " + info.getPackageName());
        Log.d("zxc", "createNotification, Notification getRobotName = " + info.getRobotName());
        Log.d("zxc", "createNotification, Notification getRobotUID = " + info.getRobotUid());
        Log.d("zxc", "createNotification, Notification getIconid = " + info.getIconId());
        Log.d("zxc", "createNotification, Notification getUri = " + info.getUri());
        Log.d("zxc", "createNotification, Notification getType = " + info.getType());
        Log.d("zxc", "createNotification, Notification getNotificationid = " + info.getNotificationId());
        Log.d("zxc", "createNotification, Notification getTimestamp = " + info.getTimestamp());

        int type = info.getType();
        int id = info.getNotificationId();
        // The current time serves as the displayed time and, cast to int, as the request code for
        // every PendingIntent here. That gives each new notification fresh PendingIntents instead
        // of updating those of an earlier one with matching intents.
        long now = new Date().getTime();
        long timestamp = info.getTimestamp();
        String robotUID = info.getRobotUid();

        // Tapping the body opens MainActivity in a cleared new task, with every field of the info
        // copied into extras so the activity can act without rereading the database.
        Intent clickIntent = new Intent(this, MainActivity.class);
        clickIntent.putExtra("title",info.getTitle());
        clickIntent.putExtra("content",info.getContent());
        clickIntent.putExtra("type",info.getType());
        clickIntent.putExtra("notificationid",id);
        clickIntent.putExtra("category", info.getCategory());
        clickIntent.putExtra("uri", info.getUri().toString());
        clickIntent.putExtra("packageName", info.getPackageName());
        clickIntent.putExtra("className", info.getClassName());
        clickIntent.putExtra("extra", info.getExtra());
        clickIntent.putExtra("robotuid", info.getRobotUid());
        clickIntent.putExtra("ROBOTNAME", info.getRobotName());
        clickIntent.putExtra("CALLER_CUSID", info.getCallerCusId());
        clickIntent.putExtra("attachment", info.getAttachment());
        clickIntent.putExtra("isadmin_caller", info.isAdminCaller);
        clickIntent.putExtra("timestamp", timestamp);
        clickIntent.setAction("Notification");

        // Reset and delete notices carry an extra flag so that MainActivity can start its
        // reset-check handling when the notification is tapped.
        if(NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESET.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_DELETE.name().equalsIgnoreCase(info.getCategory())) {
            Log.d("test12345", "set action for ACTION_ROBOT_RESET_CHECK");
            clickIntent.putExtra("ChangeAuthorityService_KEY_RobotResetStartActivity", true);
        }

        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent clickPending = PendingIntent.getActivity(this, (int)now, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //pending intent for notification canceled
        Intent cancel = new Intent(this, com.teltario.robot.avatar.broadcastreceiver.MyReceiver.class);
        cancel.putExtra("notificationid", id);
        cancel.putExtra("robotuid", info.getRobotUid());
        cancel.setAction("com.teltario.robot.avatar.intent.action.CANCEL_NOTIFICATION");
        PendingIntent deletePending = PendingIntent.getBroadcast(this, (int)now, cancel, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent = new Intent();
        intent.putExtra("notificationid", id);
        intent.putExtra("uri", info.getUri().toString());
        intent.putExtra("robotuid", info.getRobotUid());
        intent.putExtra("updateCount", true);
        if (NotificationHelper.RobotEvent.NOTIFICATION_REMINDER_EVENT_TODO.name().equalsIgnoreCase(info.getCategory())) {
            intent.setAction("com.teltario.robot.avatar.intent.action.EVENT_UNDONE");
            intent.putExtra("packageName", info.getPackageName());
            intent.putExtra("className", info.getClassName());
            intent.putExtra("extra", HomeCamHelper.putJsonValue(info.getExtra(), "todo_result", "0"));
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_INVITE_FAMILY_REQUEST.name().equalsIgnoreCase(info.getCategory())) {
            intent.setAction("com.teltario.robot.avatar.intent.action.RECIVE_FAMILY_INVITE_ACCEPT");
            String attachment = info.getAttachment();
            // An empty attachment is passed on as is, and only a non-empty one gets action
            // "accept" added. The center button does the same with "block".
            attachment = TextUtils.isEmpty(attachment) ? attachment : HomeCamHelper.putJsonValue(attachment, "action", "accept");
            intent.putExtra("attachment", attachment);
            intent.putExtra("robotUID", info.getRobotUid());
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_SLAM_CONNECTION_CHECK.name().equalsIgnoreCase(info.getCategory())) {
            intent.setAction("com.teltario.robot.avatar.intent.action.SLAM_CONNECTION_CHECK_CANCEL");
            intent.putExtra("packageName", info.getPackageName());
            intent.putExtra("className", info.getClassName());
            intent.putExtra("extra", HomeCamHelper.putJsonValue(info.getExtra(), "action", "cancel"));
        }else {
            intent.setAction("com.teltario.robot.avatar.intent.action.CANCEL_NOTIFICATION");
        }

        PendingIntent leftPending = PendingIntent.getBroadcast(
                this, (int)now, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Only family invites give the center button its own block action. Both other branches
        // cancel, and the button is only visible for invites.
        Intent centerIntent = new Intent();
        centerIntent.putExtra("notificationid", id);
        centerIntent.putExtra("uri", info.getUri().toString());
        centerIntent.putExtra("robotuid", info.getRobotUid());
        centerIntent.putExtra("updateCount", true);
        if(NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_INVITE_FAMILY_REQUEST.name().equalsIgnoreCase(info.getCategory())) {
            centerIntent.setAction("com.teltario.robot.avatar.intent.action.RECIVE_FAMILY_INVITE_BLOCK");
            String attachment = info.getAttachment();
            attachment = TextUtils.isEmpty(attachment) ? attachment : HomeCamHelper.putJsonValue(attachment, "action", "block");
            centerIntent.putExtra("attachment", attachment);
            centerIntent.putExtra("robotUID", info.getRobotUid());
        }else if(NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_SEND_INVITE.name().equalsIgnoreCase(info.getCategory())) {
            centerIntent.setAction("com.teltario.robot.avatar.intent.action.CANCEL_NOTIFICATION");
        }else {
            centerIntent.setAction("com.teltario.robot.avatar.intent.action.CANCEL_NOTIFICATION");
        }

        PendingIntent centerPending = PendingIntent.getBroadcast(
                this, (int)now, centerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent rightIntent = new Intent();
        rightIntent.putExtra("notificationid", id);
        rightIntent.putExtra("uri", info.getUri().toString());
        rightIntent.putExtra("robotuid", info.getRobotUid());
        rightIntent.putExtra("updateCount", true);

        // Type 1 is tested before any category, so an emergency-type message always opens the
        // homecam. A falling alert of type 1 also reports the falling info, while a falling alert
        // of another type only reports it.
        if(type == 1){
            if(NotificationHelper.RobotEvent.NOTIFICATION_FALLING.name().equalsIgnoreCase(info.getCategory())) {
                rightIntent.setAction("com.teltario.robot.avatar.intent.action.OPEN_HOMECAM_AND_NOTIFY_ROBOT_GOT_FALLING_INFO");
                rightIntent.putExtra("type", info.getType());
                rightIntent.putExtra("packageName", info.getPackageName());
                rightIntent.putExtra("className", info.getClassName());
                rightIntent.putExtra("extra", HomeCamHelper.putJsonValue(info.getExtra(), "action", "ok"));
            }else {
                rightIntent.setAction("com.teltario.robot.avatar.intent.action.OPEN_HOMECAM");
                rightIntent.putExtra("type", info.getType());
            }
        } else if(NotificationHelper.RobotEvent.NOTIFICATION_COMMON_LOW_BATTERY.name().equalsIgnoreCase(info.getCategory())) {
            rightIntent.setAction("com.teltario.robot.avatar.intent.action.OPEN_HOMECAM");
            rightIntent.putExtra("type", 2);
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_BUSY.name().equalsIgnoreCase(info.getCategory())) {
            rightIntent.setAction("com.teltario.robot.avatar.intent.action.HANGUP_CALL");
        } else if(NotificationHelper.RobotEvent.NOTIFICATION_BROWSER_SHARING.name().equalsIgnoreCase(info.getCategory())) {
            rightIntent.setAction("com.teltario.robot.avatar.intent.action.GO_WEBSITE");
            // The website button takes its url from info.url rather than from the content string
            // prefixed in createNotificationInfo.
            rightIntent.putExtra("url", info.url);
        } else if(NotificationHelper.RobotEvent.NOTIFICATION_REMINDER_EVENT_TODO.name().equalsIgnoreCase(info.getCategory())) {
            rightIntent.setAction("com.teltario.robot.avatar.intent.action.EVENT_DONE");
            rightIntent.putExtra("packageName", info.getPackageName());
            rightIntent.putExtra("className", info.getClassName());
            rightIntent.putExtra("extra", HomeCamHelper.putJsonValue(info.getExtra(), "todo_result", "1"));
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_DELETE_FAMILY_AUTHORITY.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_SET_FAMILY_ADMIN.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_SET_FAMILY_COMMONUSER.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_USER_UNBIND.name().equalsIgnoreCase(info.getCategory())){

            rightIntent.setAction("com.teltario.robot.avatar.intent.action.STATUS_CHANGE");
            rightIntent.putExtra("category", info.getCategory());
            rightIntent.putExtra("ChangeBindRobotUID", info.getRobotUid());
            rightIntent.putExtra("ChangeBindRobotName", info.getRobotName());
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_SLAM_CONNECTION_CHECK.name().equalsIgnoreCase(info.getCategory())) {
            rightIntent.setAction("com.teltario.robot.avatar.intent.action.SLAM_CONNECTION_CHECK_OK");
            rightIntent.putExtra("packageName", info.getPackageName());
            rightIntent.putExtra("className", info.getClassName());
            rightIntent.putExtra("extra", HomeCamHelper.putJsonValue(info.getExtra(), "action", "ok"));
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_FALLING.name().equalsIgnoreCase(info.getCategory())) {
            rightIntent.setAction("com.teltario.robot.avatar.intent.action.NOTIFY_ROBOT_GOT_FALLING_INFO");
            rightIntent.putExtra("packageName", info.getPackageName());
            rightIntent.putExtra("className", info.getClassName());
            rightIntent.putExtra("extra", HomeCamHelper.putJsonValue(info.getExtra(), "action", "ok"));
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESTORE_ACCOUNT_ONLY.name().equalsIgnoreCase(info.getCategory())) {
            rightIntent.setAction("com.teltario.robot.avatar.intent.action.ROBOT_RESET_CHECK");
            rightIntent.putExtra("attachment", info.getAttachment());
        }else if(NotificationHelper.RobotEvent.ACTION_GO_CHARGE.name().equalsIgnoreCase(info.getCategory())) {
            try {
                JSONObject json = new JSONObject(info.jsonContent);
                String response = json.optString("response");
                if(response.equals("no_chargingstation")) {
                    String[] authTokens = AuthTokenHelper.getAuthTokens(this, "robot_uid", "useruuid");
                    String selection = "robot_uid = \""+authTokens[0]+"\" AND user_uuid = \""+authTokens[1]+"\"";
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(ContentUris2.BindRobotList.contentUri, null, selection, null, null);
                        boolean isUserStateOK = false;
                        if (cursor != null && cursor.moveToFirst()) {
                            String userState = cursor.getString(cursor.getColumnIndexOrThrow("user_state"));
                            Log.d("GcmEventService", "user_state = " + userState);
                            if(userState.equals("OK"))
                                isUserStateOK = true;
                        }

                        if (isUserStateOK) {
                            rightIntent.setAction("com.teltario.robot.avatar.intent.action.OPEN_SETTING");
                        } else {
                            rightIntent.setAction("com.teltario.robot.avatar.intent.action.CANCEL_NOTIFICATION");
                        }
                    } catch (Exception e) {
                        Log.e("zxc","createNotification, category = " + info.getCategory() + ", e = " + e.toString());
                    } finally {
                        if (cursor != null){
                            cursor.close();
                        }
                    }
                }else if(response.equals("no_buy_chargingstation")){
                    rightIntent.setAction("com.teltario.robot.avatar.intent.action.OPEN_CHARGESTATION_WEB");
                }else{
                    rightIntent.setAction("com.teltario.robot.avatar.intent.action.CANCEL_NOTIFICATION");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_MISSED_CALL.name().equalsIgnoreCase(info.getCategory())) {
            rightIntent.setAction("com.teltario.robot.avatar.intent.action.OPEN_MISSED_CALLS");
        }else if(NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_SEND_INVITE.name().equalsIgnoreCase(info.getCategory())) {
            rightIntent.setAction("com.teltario.robot.avatar.intent.action.OPEN_CONTACTS");
            rightIntent.putExtra("action", info.getCategory());
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_COMPLETE_REGULAR_PATROL.name().equalsIgnoreCase(info.getCategory())) {
            rightIntent.setAction("com.teltario.robot.avatar.intent.action.OPEN_MULTIMIDIASHARE");
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_CHILDTIME_FINISH.name().equalsIgnoreCase(info.getCategory())) {
            rightIntent.setAction("com.teltario.robot.avatar.intent.action.RELEASE_ROBOT_LOCK");
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name().equalsIgnoreCase(info.getCategory())) {
            // The stop button carries the caller id so the receiver can end that remote session.
            // setupButtons may hide this button again for admin callers or closed sessions.
            rightIntent.setAction("com.teltario.robot.avatar.intent.action.STOP_REMOTE_HOMECAM");
            rightIntent.putExtra("CALLER_CUSID", info.getCallerCusId());
        }else if(NotificationHelper.RobotEvent.ACTION_VIDEO_UPLOAD_FAILED.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.ACTION_PICTURE_UPLOAD_FAILED.name().equalsIgnoreCase(info.getCategory())) {
            rightIntent.setAction("com.teltario.robot.avatar.intent.action.CLOUD_SPACE_NOT_ENOUGH");
        }else {
            rightIntent.setAction("com.teltario.robot.avatar.intent.action.CANCEL_NOTIFICATION");
        }

        PendingIntent rightPending = PendingIntent.getBroadcast(
                this, (int)now, rightIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The layout depends on SDK level and screen width through getNotificationLayout. The icon
        // bitmap is decoded from the same code that is used as the small icon.
        RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), getNotificationLayout());
        remoteViews.setImageViewBitmap(R.id.iv_icon, BitmapFactory.decodeResource(getResources(), info.getIconId()));
        remoteViews.setTextViewText(R.id.tv_title, info.getTitle());
        remoteViews.setTextViewText(R.id.tv_contenttext, info.getContent());
        remoteViews.setTextViewText(R.id.tv_timestamp, DateFormat.getTimeFormat(this).format(now));

        remoteViews.setOnClickPendingIntent(R.id.btn_function_left, leftPending);
        remoteViews.setOnClickPendingIntent(R.id.btn_function_center, centerPending);
        remoteViews.setOnClickPendingIntent(R.id.btn_function_right, rightPending);

        // -1 stands in for "no AudioManager". Since it is not RINGER_MODE_SILENT, vibration stays
        // on in that case.
        int ringerMode = -1;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null)
            ringerMode = audioManager.getRingerMode();

        boolean useVibrate = (ringerMode != AudioManager.RINGER_MODE_SILENT);

        Uri notificationRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
        // Type 1 forces vibration even in silent mode and uses the emergency title color. Its
        // sound is looked up through HomeCamHelper under the notification ringtone key, with the
        // system default as fallback.
        if(type == 1) {
            useVibrate = true;
            String attach_key = "notification_ringtone_data";
            notificationRingtoneUri = HomeCamHelper.getRingtoneUri(this, attach_key, notificationRingtoneUri);
            remoteViews.setTextColor(R.id.tv_title, getResources().getColor(R.color.robot_notification_title_sos_text));
        }else {
            if(NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name().equalsIgnoreCase(info.getCategory())) {
                String attach_key = "remote_control_ringtone_data";
                notificationRingtoneUri = HomeCamHelper.getRingtoneUri(this, attach_key, notificationRingtoneUri);
            }else if(NotificationHelper.RobotEvent.NOTIFICATION_ALARM_UNREACHABLE.name().equalsIgnoreCase(info.getCategory())) {
                // An unreachable-alarm notice has an empty sound Uri and no vibration, because
                // sound is handed to AlarmService, which is started here.
                notificationRingtoneUri = Uri.parse("");
                useVibrate = false;
                startService(new Intent(this, AlarmService.class));
            }else {
                String attach_key = "notification_ringtone_data";
                notificationRingtoneUri = HomeCamHelper.getRingtoneUri(this, attach_key, notificationRingtoneUri);
            }
            remoteViews.setTextColor(R.id.tv_title, getResources().getColor(R.color.robot_notification_title_normal_text));
        }

        // Defaults are used only by the pre-O builders. On O and above the channel's vibration
        // setting applies instead.
        int defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        if(!useVibrate)
            defaults = Notification.DEFAULT_LIGHTS;

        // A closed remote-camera session is shown with lights only and no sound, because it
        // updates a session the user already heard about. The action is read from info.jsonData
        // after checking that the attachment is not empty.
        if(NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name().equalsIgnoreCase(info.getCategory())) {
            if(!TextUtils.isEmpty(info.getAttachment())) {
                try {
                    JSONObject json = new JSONObject(info.jsonData);
                    String action = json.optString("action");
                    if(NotificationHelper.RobotEvent.ACTION_HOMECAM_CLOSE.name().equalsIgnoreCase(action)) {
                        notificationRingtoneUri = null;
                        defaults = Notification.DEFAULT_LIGHTS;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Categories and type 1 in this list show only the right button. Family invites show the
        // left and center buttons with padding, and everything else hides the whole button bar and
        // shows the placeholder view.
        if(NotificationHelper.RobotEvent.NOTIFICATION_FALLING.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_BROWSER_SHARING.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_WEATHER_EARTHQUAKE.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_WEATHER_TSUNAMI.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_DELETE_FAMILY_AUTHORITY.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_SET_FAMILY_ADMIN.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_SET_FAMILY_COMMONUSER.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_USER_UNBIND.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_COMMON_HELP.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_SLAM_CONNECTION_CHECK.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.ACTION_VIDEO_UPLOAD_FAILED.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.ACTION_PICTURE_UPLOAD_FAILED.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_MISSED_CALL.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_SEND_INVITE.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_COMPLETE_REGULAR_PATROL.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESTORE_ACCOUNT_ONLY.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_CHILDTIME_FINISH.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_BUSY.name().equalsIgnoreCase(info.getCategory())
                || type == 1
                || NotificationHelper.RobotEvent.NOTIFICATION_COMMON_LOW_BATTERY.name().equalsIgnoreCase(info.getCategory())
                ){
            remoteViews.setViewVisibility(R.id.btn_function_left, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.ll_btn_function_center, View.GONE);
            remoteViews.setViewVisibility(R.id.btn_function_right, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.layout_bottom, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.fake_v, View.GONE);
        } else if(NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_INVITE_FAMILY_REQUEST.name().equalsIgnoreCase(info.getCategory())) {
            remoteViews.setViewVisibility(R.id.btn_function_left, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.ll_btn_function_center, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.transparent_view, View.GONE);
            remoteViews.setViewVisibility(R.id.padding_view, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.layout_bottom, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.fake_v, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.btn_function_left, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.ll_btn_function_center, View.GONE);
            remoteViews.setViewVisibility(R.id.btn_function_right, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_bottom, View.GONE);
            remoteViews.setViewVisibility(R.id.fake_v, View.VISIBLE);
        }

        // Labels are set after visibility on purpose: setupButtons can make the right button
        // INVISIBLE for opened-camera notices, and the VISIBLE set above would override that if
        // the order were reversed.
        setupButtons(remoteViews, info);
        NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification myNotification;
        // Three builder paths follow. O and above use a notification channel, N up to O uses
        // NotificationCompat with defaults and sound, and older versions use Notification.Builder
        // with the views set on the notification's fields.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // All notifications share one high-importance channel id. Creating a channel that
                // already exists keeps its original sound and vibration, so the per-message
                // ringtone and vibration choice only take effect when the channel is first
                // created.
                String channelId = "com.teltario.robot.avatar";
                String channelName = getResources().getString(R.string.robot_notification);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(useVibrate);
                notificationChannel.setSound(notificationRingtoneUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                if(notifyManager != null)
                    notifyManager.createNotificationChannel(notificationChannel);
                Notification.Builder notifyBuilder = new Notification.Builder(this, channelId)
                        .setContentTitle(info.getTitle())
                        .setContentText(info.getContent())
                        .setSmallIcon(info.getIconId())
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), info.getIconId()))
                        .setAutoCancel(true)
                        .setContentIntent(clickPending)
                        .setDeleteIntent(deletePending)
                        .setWhen(now)
                        .setCustomBigContentView(remoteViews)
                        .setCustomHeadsUpContentView(remoteViews);
                myNotification = notifyBuilder.build();
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setContentTitle(info.getTitle())
                        .setContentText(info.getContent())
                        .setSmallIcon(info.getIconId())
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), info.getIconId()))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(defaults)
                        .setAutoCancel(true)
                        .setSound(notificationRingtoneUri)
                        .setContentIntent(clickPending)
                        .setDeleteIntent(deletePending)
                        .setWhen(now)
                        .setCustomBigContentView(remoteViews)
                        .setCustomHeadsUpContentView(remoteViews);
                myNotification = builder.build();
            }
        } else {
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(info.getTitle())
                    .setContentText(info.getContent())
                    .setSmallIcon(info.getIconId())
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), info.getIconId()))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(defaults)
                    .setAutoCancel(true)
                    .setSound(notificationRingtoneUri)
                    .setContentIntent(clickPending)
                    .setDeleteIntent(deletePending)
                    .setWhen(now);
            myNotification = builder.build();
            myNotification.bigContentView = remoteViews;

            // Heads-up display is set from Lollipop on, except for a closed remote-camera notice.
            // An opened-camera notice with an empty attachment gets no heads-up view either.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(!NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name().equalsIgnoreCase(info.getCategory()))
                    myNotification.headsUpContentView = remoteViews;
                else {
                    if(!TextUtils.isEmpty(info.getAttachment())) {
                        try {
                            JSONObject json = new JSONObject(info.getAttachment());
                            String action = json.optString("action");
                            if(!NotificationHelper.RobotEvent.ACTION_HOMECAM_CLOSE.name().equalsIgnoreCase(action))
                                myNotification.headsUpContentView = remoteViews;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Posting uses the robot id as tag together with the id, so each robot's notifications
        // replace only their own. Opened-camera notices follow special rules, and with an empty
        // attachment nothing is posted.
        if(!NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name().equalsIgnoreCase(info.getCategory())) {
            if (notifyManager != null) notifyManager.notify(robotUID, id, myNotification);
        } else{
            String attachment = info.getAttachment();
            if(!TextUtils.isEmpty(attachment)) {
                try {
                    JSONObject json = new JSONObject(attachment);
                    String action = json.optString("action");

                    // A close update is posted only while HomeCamHelper says the notice is not
                    // already closed. After either kind of camera notice, the closed flag is reset
                    // to false.
                    if(NotificationHelper.RobotEvent.ACTION_HOMECAM_CLOSE.name().equalsIgnoreCase(action)) {
                        if (!HomeCamHelper.isNotificationClosed(this, info.getRobotUid()) && notifyManager != null) {
                            notifyManager.notify(robotUID, id, myNotification);
                        }

                    }else{
                        if (notifyManager != null) notifyManager.notify(robotUID, id, myNotification);
                    }

                    HomeCamHelper.setNotificationClosed(this, info.getRobotUid(), false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // These run even when the camera rules above posted nothing, so the new-message flag and
        // the NotificationEvent do not prove a notification is on screen.
        HomeCamHelper.setHasNewMsg(this, true);
        EventBus.getDefault().post(new NotificationEvent("createNotification"));
    }

    /**
     * Picks the notification layout. From API 23 there is one layout; earlier versions choose by
     * smallestScreenWidthDp in buckets 320, 360, 480, 600, 720, 768 and 800. Example: 411 gives
     * the 360 layout and 600 gives the 600 layout.
     */
    private int getNotificationLayout() {
        int layoutResId;
        Configuration configuration = getResources().getConfiguration();

        if (Build.VERSION.SDK_INT >= VERSION_M) {
            layoutResId = R.layout.robot_notification_layout_m;
        } else {
            if (configuration.smallestScreenWidthDp < 360) {
                layoutResId = R.layout.robot_notification_layout_320;
            } else if (configuration.smallestScreenWidthDp >= 360 && configuration.smallestScreenWidthDp < 480) {
                layoutResId = R.layout.robot_notification_layout_360;
            } else if (configuration.smallestScreenWidthDp >= 480 && configuration.smallestScreenWidthDp < 600) {
                layoutResId = R.layout.robot_notification_layout_480;
            } else if (configuration.smallestScreenWidthDp >= 600 && configuration.smallestScreenWidthDp < 720) {
                layoutResId = R.layout.robot_notification_layout_600;
            } else if (configuration.smallestScreenWidthDp >= 720 && configuration.smallestScreenWidthDp < 768) {
                layoutResId = R.layout.robot_notification_layout_720;
            } else if (configuration.smallestScreenWidthDp >= 768 && configuration.smallestScreenWidthDp < 800) {
                layoutResId = R.layout.robot_notification_layout_768;
            } else if (configuration.smallestScreenWidthDp >= 800) {
                layoutResId = R.layout.robot_notification_layout_800;
            } else {
                layoutResId = R.layout.robot_notification_layout_360;
            }
        }

        Log.d("zxc", "smallestScreenWidthDp = " + configuration.smallestScreenWidthDp);
        return layoutResId;
    }

    private void setupButtons(RemoteViews remoteViews, NotificationInfo info) {
        String category = info.getCategory();
        int type = info.getType();
        Log.d("zxc","setupBtn, category = " + category);

        if(type == 1 || NotificationHelper.RobotEvent.NOTIFICATION_COMMON_LOW_BATTERY.name().equalsIgnoreCase(category)) {
            remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(R.string.common_video_control));
            remoteViews.setTextViewText(R.id.btn_function_left, getResources().getString(R.string.robot_i_know));
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_CAMERA_FINDPERSON_FAIL.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_REMINDER_EVENT_COMING.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_SLAM_START.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_SLAM_WARNING.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_SLAM_SUCCESS.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_REJECTCALL.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_BUSY.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_VOICE_MSG_SEND_MSG_FINISH.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_WEATHER_EARTHQUAKE.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_WEATHER_TSUNAMI.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_COMMON_TASK_WAITING_FOR_WORK.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_FIND_PERSON_BLOCK.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_FIND_PERSON_FAIL.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_REMIND_FESTIVAL.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_ERROR_REGULAR_PATROL.name().equalsIgnoreCase(category)
                ) {
            remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(R.string.robot_i_know));
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.name().equalsIgnoreCase(category)) {
            // Admin callers never get the stop button, and other callers lose it once the
            // attachment's action is ACTION_HOMECAM_CLOSE. The labels below are set either way, so
            // only visibility changes.
            if(info.isAdminCaller)
                remoteViews.setViewVisibility(R.id.btn_function_right, View.INVISIBLE);
            else {
                if (!TextUtils.isEmpty(info.getAttachment())) {
                    try {
                        JSONObject json = new JSONObject(info.getAttachment());
                        String action = json.optString("action");
                        if (NotificationHelper.RobotEvent.ACTION_HOMECAM_CLOSE.name().equalsIgnoreCase(action))
                            remoteViews.setViewVisibility(R.id.btn_function_right, View.INVISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            remoteViews.setTextViewText(R.id.btn_function_left, getResources().getString(R.string.robot_i_know));
            remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(R.string.robot_stop));
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_BROWSER_SHARING.name().equalsIgnoreCase(category)) {
            remoteViews.setTextViewText(R.id.btn_function_left, getResources().getString(R.string.robot_i_know));
            remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(R.string.robot_go_to_website));
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_ALARM_UNREACHABLE.name().equalsIgnoreCase(category)) {
            remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(R.string.robot_stop_alarm));
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_REMINDER_EVENT_TODO.name().equalsIgnoreCase(category)) {
            remoteViews.setTextViewText(R.id.btn_function_left, getResources().getString(R.string.robot_undo));
            remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(R.string.robot_done));
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_DELETE_FAMILY_AUTHORITY.name().equalsIgnoreCase(category) ||
                NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_SET_FAMILY_ADMIN.name().equalsIgnoreCase(category) ||
                NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_SET_FAMILY_COMMONUSER.name().equalsIgnoreCase(category) ||
                NotificationHelper.RobotEvent.NOTIFICATION_USER_UNBIND.name().equalsIgnoreCase(category) ) {
            remoteViews.setTextViewText(R.id.btn_function_left, getResources().getString(R.string.robot_autho_confirm_later));
            remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(R.string.robot_autho_check));
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_INVITE_FAMILY_REQUEST.name().equalsIgnoreCase(category)) {
            remoteViews.setTextViewText(R.id.btn_function_left, getResources().getString(R.string.robot_autho_accept));
            remoteViews.setTextViewText(R.id.btn_function_center, getResources().getString(R.string.robot_autho_block));
            remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(android.R.string.cancel));
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_SLAM_CONNECTION_CHECK.name().equalsIgnoreCase(category)) {
            remoteViews.setTextViewText(R.id.btn_function_left, getResources().getString(android.R.string.cancel));
            remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(android.R.string.ok));
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_MISSED_CALL.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_SEND_INVITE.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_COMPLETE_REGULAR_PATROL.name().equalsIgnoreCase(category)
                || NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESTORE_ACCOUNT_ONLY.name().equalsIgnoreCase(category)) {
            remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(R.string.robot_autho_check));
            remoteViews.setTextViewText(R.id.btn_function_left, getResources().getString(R.string.robot_i_know));
        }else if(NotificationHelper.RobotEvent.NOTIFICATION_CHILDTIME_FINISH.name().equalsIgnoreCase(category)) {
            remoteViews.setTextViewText(R.id.btn_function_left, getResources().getString(R.string.robot_parental_control_release_robot_lock));
            remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(R.string.robot_i_know));
        }else if(NotificationHelper.RobotEvent.ACTION_GO_CHARGE.name().equalsIgnoreCase(category)) {
            try {
                JSONObject json = new JSONObject(info.jsonContent);
                String response = json.optString("response");
                // The right-button label repeats the same user_state lookup as showNotification,
                // so the label matches the action. An "OK" user sees the scan label and everyone
                // else sees OK; a failed query leaves the layout's default label.
                if(response.equals("no_chargingstation")) {
                    String[] authTokens = AuthTokenHelper.getAuthTokens(this, "robot_uid", "useruuid");
                    String selection = "robot_uid = \""+authTokens[0]+"\" AND user_uuid = \""+authTokens[1]+"\"";
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(ContentUris2.BindRobotList.contentUri, null, selection, null, null);
                        boolean isUserStateOK = false;
                        if (cursor != null && cursor.moveToFirst()) {
                            String userState = cursor.getString(cursor.getColumnIndexOrThrow("user_state"));
                            Log.d("GcmEventService", "user_state = " + userState);
                            if(userState.equals("OK"))
                                isUserStateOK = true;
                        }

                        if (isUserStateOK) {
                            remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(R.string.robot_gocharge_fail_btn_scan));
                        } else {
                            remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(android.R.string.ok));
                        }
                    } catch (Exception e) {
                        Log.e("zxc","setupBtn, category = " + category + ", e = " + e.toString());
                    } finally {
                        if (cursor != null){
                            cursor.close();
                        }
                    }
                }else if(response.equals("no_buy_chargingstation")){
                    remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(android.R.string.ok));
                }else{
                    remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(android.R.string.ok));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(NotificationHelper.RobotEvent.ACTION_VIDEO_UPLOAD_FAILED.name().equalsIgnoreCase(info.getCategory())
                || NotificationHelper.RobotEvent.ACTION_PICTURE_UPLOAD_FAILED.name().equalsIgnoreCase(info.getCategory())) {
                // Failed uploads, which only reach this point for the cloud-full case, get a
                // delete label on the right button. That button fires the CLOUD_SPACE_NOT_ENOUGH
                // action.
                remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(R.string.common_go_to_delete));
        }else {
            remoteViews.setTextViewText(R.id.btn_function_right, getResources().getString(android.R.string.ok));
        }
    }

    /**
     * Compares the package of the top activity of the most recent task with the given package,
     * ignoring case. With no task at all (the app closed), the app is not in front.
     */
    private boolean isAppForeground(String packageName) {
        Log.d("zxc","isAppForeground, packageName = " + packageName);
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager == null)
            return false;

        String currentApp = "";
        // Only the most recent task is requested, so the check sees the package of the top
        // activity of that task.
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
        if(taskList.isEmpty())
            return false;
        ComponentName componentName = taskList.get(0).topActivity;
        currentApp = componentName.getPackageName();
        Log.d("zxc","isAppForeground, currentApp = " + currentApp);

        if(TextUtils.isEmpty(currentApp))
            return false;

        // Callers pass getPackageName(), so this is true only when one of this app's own
        // activities is on top of the most recent task.
        return currentApp.equalsIgnoreCase(packageName);
    }

    @Override
    public void onDestroy() {
        Log.d("zxc","GcmEventService, onDestroy");
        // IntentService destroys itself after the queue drains, so the wake lock taken for the
        // last notifying message is released here.
        if(wakeLock != null) {
            Log.d("zxc","GcmEventService, release wakelock~");
            wakeLock.release();
            wakeLock = null;
        }

        super.onDestroy();
    }
}
