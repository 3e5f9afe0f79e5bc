/*
 * Answers two questions for callers outside the package. The first is whether an action string is
 * one of a fixed set of notification event names. The second is whether a user is still bound as
 * family to a robot. checkFamilyBinding validates its inputs, then either reads the local
 * bind-robot table through hasUserUuid or asks FamilySyncManager. When FamilySyncManager reports
 * an error, it falls back to that table. Results arrive through FamilyLookupCallback.
 */
package com.teltario.robot.contentprovider.family;

import static com.teltario.robot.commonlibs.NotificationHelper.RobotEvent.*;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.robot.contentprovider.ContentUris2;

/**
 * Provides external helper functions
 */

public class FamilyHelper {

    /**
     * Names of 11 RobotEvent constants, compared as strings, so renaming a constant changes which
     * action strings match.
     */
    private static final String notificationActions[] = { NOTIFICATION_SLAM_START.name(), NOTIFICATION_SLAM_WARNING.name(),
                                             NOTIFICATION_SLAM_SUCCESS.name(), NOTIFICATION_SLAM_CONNECTION_CHECK.name(),
                                             NOTIFICATION_HOMECAM_OPEN.name(), NOTIFICATION_HOMECAM_BUSY.name(),
                                             ACTION_HOMECAM_HANGUP.name(), ACTION_HOMECAM_TURN_ON_DONT_DISTURB_MODE.name(),
                                             ACTION_HOMECAM_CLOSE.name(), NOTIFICATION_COMMON_HELP.name(), NOTIFICATION_USER_UNBIND.name()};

    /**
     * Exact, case-sensitive linear match. A null action never matches, because
     * TextUtils.equals(null, name) is false for a non-null name.
     */
    public static boolean isNotificationAction(final String action) {

        for (int i = 0; i < notificationActions.length; i++) {
            if (TextUtils.equals(action, notificationActions[i])) {
                return true;
            }
        }
        return false;
    }

    public interface FamilyLookupCallback {
        void onFamilyResult(Results.LookupResult lookupResult);
    }

    /**
     * A null context, or a null or empty cusid, robotUid or token, answers notFound at once
     * without touching the provider or the server. action may be null. callback is called without
     * a null check.
     */
    public static void checkFamilyBinding(final Context context, final String action, final String cusid,
                                          final String robotUid,  final String token, final FamilyLookupCallback callback){
        if (context == null || cusid == null || TextUtils.equals(cusid, "") ||
            robotUid == null || TextUtils.equals(robotUid, "") ||
            token == null || TextUtils.equals(token, "")) {
            callback.onFamilyResult(Results.LookupResult.notFound);
            return;
        }

        // An unbind notification is judged only from the local table, with no call to
        // FamilySyncManager.
        if (TextUtils.equals(action, NOTIFICATION_USER_UNBIND.name())) {
            if (hasUserUuid(context, robotUid)) {
                callback.onFamilyResult(Results.LookupResult.found);
            } else {
                callback.onFamilyResult(Results.LookupResult.notFound);
            }
        } else {
            FamilySyncManager.checkMemberExists(context, robotUid, cusid, token,
                                                new FamilySyncManager.MemberCheckCallback() {
                @Override
                public void onResult(Results.CheckStatus result) {
                    if (result == Results.CheckStatus.found) {
                        callback.onFamilyResult(Results.LookupResult.found);
                    } else if (result == Results.CheckStatus.noFound) {
                        callback.onFamilyResult(Results.LookupResult.notFound);
                    } else {
                        // For the error status the local table decides, so a failed check still
                        // answers found when a user uuid is stored for the robot.
                        if (hasUserUuid(context, robotUid)) {
                            callback.onFamilyResult(Results.LookupResult.found);
                        } else {
                            callback.onFamilyResult(Results.LookupResult.notFound);
                        }
                    }
                }
            });
        }

    }

    /**
     * Returns true at the first row whose user_uuid is not the empty string. A null value also
     * counts, because TextUtils.equals(null, "") is false. Returns false for null arguments, a
     * null cursor or no qualifying row.
     */
    private static boolean hasUserUuid(final Context context, final String robotUid) {

        if (context == null || robotUid == null) {
            return false;
        }

        Cursor cursor = context.getContentResolver().query(ContentUris2.BindRobotList.contentUri,
                                                           new String[]{"user_uuid"}, "robot_uid=?",
                                                           new String[]{robotUid}, null);
        try {
        if (cursor != null && cursor.moveToFirst()) {
            do {
                try {
                    // A failure reading one row is printed, and the scan moves on to the next row.
                    String userUuid = cursor.getString(0);
                    Log.d("FamilyTool", "useruuid is: " + userUuid);
                    if (!TextUtils.equals(userUuid, "")) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        } finally {
            // The finally block also closes the cursor after the early return from inside the
            // loop.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }
}
