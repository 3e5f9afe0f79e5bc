package com.teltario.robot.commonlibs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the app's screens. The app's pages are named by class name, so this library
 * does not compile against them.
 */
public class CommonUtils2 {
    private static final String APP_PACKAGE = "com.teltario.robot.avatar";
    private static final String HOME_PAGE = "com.teltario.robot.avatar.MainActivity";
    private static final String ACCOUNT_TYPE = "com.teltario.account.robot.asusservice";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether the device is a phone (has telephony, so a loudspeaker and earpiece). */
    public static boolean hasPhone(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** The app's versionName, or "" when it cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Records whether there are unread calls or invites (default preferences, "has_unread"). */
    public static void setUnreadCount(Context context, boolean hasUnread) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("has_unread", hasUnread).apply();
    }

    public static void openHomePage(Activity activity, String direction) {
        openPage(activity, HOME_PAGE, direction);
    }

    public static void openParentalControlPage(Activity activity, String direction) {
        openPage(activity, "com.teltario.robot.avatar.parentalcontrol.ParentalControlActivity", direction);
    }

    public static void openMultiMediaPage(Activity activity, String direction) {
        openPage(activity, "com.teltario.robot.multimediashare.MediaMainActivity", direction);
    }

    public static void openMorePage(Activity activity, String direction) {
        openPage(activity, "com.teltario.robot.avatar.more.MoreAppActivity", direction);
    }

    /**
     * The pages sit side by side above the home page: the page opens fresh (CLEAR_TOP), the page
     * it is opened from closes unless it is the home page, and it slides in from the given side
     * ("left", "right"; anything else shows no animation).
     */
    private static void openPage(Activity activity, String className, String direction) {
        Intent intent = new Intent();
        intent.setClassName(APP_PACKAGE, className);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        if (!HOME_PAGE.equals(activity.getClass().getName())) {
            activity.finish();
        }
        if ("left".equals(direction)) {
            activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        } else if ("right".equals(direction)) {
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            activity.overridePendingTransition(0, 0);
        }
    }

    /** Whether the robot has finished its first-run setup, as its state push reported. */
    public static boolean isOOBECompleted(Context context, String robotUid) {
        return context.getSharedPreferences("SHARE_PREF, " + robotUid, Context.MODE_PRIVATE).getBoolean("use_getOOBEStatus", false);
    }

    /** Has the watch service tell the watch app to upload its connection ids. */
    public static void notifyUploadConnectionId(Context context) {
        Intent intent = new Intent("com.teltario.robot.avatar.intent.action.NOTIFY_UPLOAD_CONNECTIONID");
        intent.setClassName(context, "com.teltario.robot.avatar.service.WatchService");
        context.startService(intent);
    }

    /** An ARGB hex string such as "ff0096ff" (a leading '#' is allowed) as a colour int. */
    public static int parseHexToInt(String hex) {
        return (int) Long.parseLong(hex.startsWith("#") ? hex.substring(1) : hex, 16);
    }

    public static void setDrawableColor(int color, Drawable drawable) {
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Whether the signed-in user is an admin of the current robot (account token "isadmin"). */
    public static boolean isAdminLoggedIn(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 && "true".equals(accountManager.peekAuthToken(accounts[0], "isadmin"));
    }

    /**
     * The JSON of a push message, with the keys the receiving side reads; null values are left
     * out. The timestamp and app version are added.
     */
    public static String buildJsonMessage(Context context, int type, String category, String title, String content,
                                          String from, String robotUid, String robotName, String packageName,
                                          String className, String extra, String callerCusid, String attachment,
                                          String action) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("category", category);
            json.put("title", title);
            json.put("content", content);
            json.put("from", from);
            json.put("robotuid", robotUid);
            json.put("robotname", robotName);
            json.put("packageName", packageName);
            json.put("className", className);
            json.put("extra", extra);
            json.put("CALLER_CUSID", callerCusid);
            json.put("attachment", attachment);
            json.put("action", action);
            json.put("timestamp", System.currentTimeMillis());
            json.put("app_version", getAppVersion(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
