/*
 * Static accessors over one private SharedPreferences file. The file holds a tutorial flag that
 * defaults to true and a four-field connection history record. The preferences object is loaded on
 * the first call that passes a non-null context, then cached in a static field for all later
 * calls. Until then, reads return defaults and writes are skipped.
 */
package com.teltario.robot.homecam.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class HomecamPrefs {
    private static SharedPreferences prefs;
    private static String mUnused = "";

    public static void setBackChargingTutorialOn(Context context, Boolean BackChargingTutorialOn) {
        if (prefs == null && context != null)
            prefs = context.getSharedPreferences("homecam_settings", Context.MODE_PRIVATE);

        // commit writes synchronously, so the value is stored when the call returns.
        if (prefs != null)
            prefs.edit().putBoolean("KEY_BACK_CHARGING_TUTORIAL_ON", BackChargingTutorialOn).commit();
    }

    public static Boolean isBackChargingTutorialOn(Context context) {
        if (prefs == null && context != null)
            prefs = context.getSharedPreferences("homecam_settings", Context.MODE_PRIVATE);

        if (prefs != null)
            return prefs.getBoolean("KEY_BACK_CHARGING_TUTORIAL_ON", true);
        else
            return true;
    }

    public static void saveHistoryLog(Context context, String cusId, String name, String startTime, String status) {
        if (prefs == null && context != null)
            prefs = context.getSharedPreferences("homecam_settings", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Each field uses its own editor and commit, so saving a record performs four separate
            // writes.
            prefs.edit().putString("KEY_HISTORY_LOG_BY_HOMECAM_CONNECTING_CUSID", cusId).commit();
            prefs.edit().putString("KEY_HISTORY_LOG_BY_HOMECAM_CONNECTING_NAME", name).commit();
            prefs.edit().putString("KEY_HISTORY_LOG_BY_HOMECAM_CONNECTING_STARTTIME", startTime).commit();
            prefs.edit().putString("KEY_HISTORY_LOG_BY_HOMECAM_CONNECTING_STATUS", status).commit();
        }
    }

    public static String[] getHistoryLog(Context context) {
        // The indices are fixed: 0 is cusId, 1 is name, 2 is startTime and 3 is status. Slots stay
        // null when no preferences are available, and are empty strings for keys never saved.
        String[] result = new String[4];
        if (prefs == null && context != null)
            prefs = context.getSharedPreferences("homecam_settings", Context.MODE_PRIVATE);
        if (prefs != null) {
            result[0] = prefs.getString("KEY_HISTORY_LOG_BY_HOMECAM_CONNECTING_CUSID", "");
            result[1] = prefs.getString("KEY_HISTORY_LOG_BY_HOMECAM_CONNECTING_NAME", "");
            result[2] = prefs.getString("KEY_HISTORY_LOG_BY_HOMECAM_CONNECTING_STARTTIME", "");
            result[3] = prefs.getString("KEY_HISTORY_LOG_BY_HOMECAM_CONNECTING_STATUS", "");
        }
        return result;
    }
}
