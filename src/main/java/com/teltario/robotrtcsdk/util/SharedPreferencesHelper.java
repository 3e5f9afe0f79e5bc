/*
 * Stores the RTC session values (UID, JWT, ticket and notification theme) in the app's default
 * SharedPreferences, and the push flag in a separate Tray preference module named rtcModule. When
 * nothing is stored, each string getter returns an empty string and the flag getter returns false.
 * Each SharedPreferences setter writes with commit. When the Tray module is first created, it
 * imports the flag from the default preferences file, so a value saved there earlier carries over.
 */
package com.teltario.robotrtcsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.grandcentrix.tray.core.SharedPreferencesImport;
import net.grandcentrix.tray.TrayPreferences;

public class SharedPreferencesHelper {

    private static final String TAG = SharedPreferencesHelper.class.getSimpleName();
    private static final String RTC_UID = "rtc_uid";
    private static final String JWTOKEN = "jwtoken";
    private static final String ASUS_TICKET = "asus_ticket";
    private static final String USE_BAIDU_PUSH = "rtc_use_baidu_push";
    private static final String NOTIFICATION_THEME = "notification_theme";
    /**
     * Because missing keys return this default, callers cannot tell an unset value from one stored
     * as empty.
     */
    private static final String EMPTY = "";

    public static final String getRtcUid(Context context) {
        return getSharedPreferences(context).getString(RTC_UID, EMPTY);
    }

    public static final void setRtcUid(Context context, String uid) {
        // commit writes synchronously, so a read right after this call sees the new UID; on the
        // main thread it blocks for that write.
        getSharedPreferences(context).edit().putString(RTC_UID, uid).commit();
    }

    public static final String getJwToken(Context context) {
        return getSharedPreferences(context).getString(JWTOKEN, EMPTY);
    }

    public static final void setJwtoken(Context context, String jwToken) {
        getSharedPreferences(context).edit().putString(JWTOKEN, jwToken).commit();
    }

    public static final String getAsusTicket(Context context) {
        return getSharedPreferences(context).getString(ASUS_TICKET, EMPTY);
    }

    public static final void setAsusTicket(Context context, String asusTicket) {
        getSharedPreferences(context).edit().putString(ASUS_TICKET, asusTicket).commit();
    }

    public static final boolean isUseBaiduPush(Context context) {
        // A new RtcPreferences is built on every call; its onCreate import runs only when the
        // module is first created, not on each construction.
        return new RtcPreferences(context).getBoolean(USE_BAIDU_PUSH, false);
    }

    public static final void setUseBaiduPush(Context context, boolean isUseBaiduPush) {
        new RtcPreferences(context).put(USE_BAIDU_PUSH, isUseBaiduPush);
    }

    public static final String getNotificationTheme(Context context) {
        return getSharedPreferences(context).getString(NOTIFICATION_THEME, EMPTY);
    }

    public static final void setNotificationTheme(Context context, String theme) {
        getSharedPreferences(context).edit().putString(NOTIFICATION_THEME, theme).commit();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static class RtcPreferences extends TrayPreferences {

        RtcPreferences(Context context) {
            // The module name and version 1 identify this store; onCreate runs when the module has
            // no stored version yet.
            super(context, "rtcModule", 1);
        }

        @Override
        protected void onCreate(int initialVersion) {
            // The import reads from the file named after the package plus _preferences, which is
            // the file getDefaultSharedPreferences uses, and keeps the same key in the module.
            super.onCreate(initialVersion);

            // Move the flag over from the default shared preferences
            migrate(new SharedPreferencesImport(getContext(), getContext().getPackageName() + "_preferences", USE_BAIDU_PUSH, USE_BAIDU_PUSH));
        }
    }
}
