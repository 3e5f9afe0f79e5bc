/*
 * Runs asynchronously. restoreAccount reads the robot uids from the content provider and sends one
 * family-members request per uid. Each reply goes to updateRow, and the listeners share a
 * countdown and a result flag. The callback fires once, after the last reply, with false if any
 * request failed or any reply could not be used.
 */
package com.teltario.robot.avatar.accounthelper.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.contentprovider.ContentUris2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brings the account's robot rows (bind_robot_list) back in line with the cloud: for each bound
 * robot it asks for the family members; a robot that still has the account as a member gets its
 * row's user uuid, name and admin flag from the cloud, one that no longer has it loses its row.
 */
public class AccountHelper {

    private final Context context;
    /**
     * Compared with each member's "uid" in the family reply, to find this account's entry.
     */
    private final String cusid;
    private final String ticket;

    public AccountHelper(Context context, String cusid, String ticket) {
        this.context = context;
        this.cusid = cusid;
        this.ticket = ticket;
    }

    public interface AccountCallback {
        /** isRestored: every robot row was checked with the cloud. */
        void onComplete(boolean isRestored);
    }

    /**
     * With no robot rows, the callback runs at once on the caller's thread with true.
     */
    public void restoreAccount(final AccountCallback callback) {
        final String[] robotUids = boundRobotUids();
        if (robotUids.length == 0) {
            callback.onComplete(true);
            return;
        }
        // One-element arrays let the anonymous listeners change shared counters that Java's
        // capture rule would otherwise keep fixed. With 3 robots, pending starts at 3, and the
        // callback fires on the third reply, when it reaches 0.
        final int[] pending = {robotUids.length};
        final boolean[] restored = {true};
        // One helper means the server host is resolved once for all requests.
        ArServerHelper.FamilyApi familyApi = new ArServerHelper(context).getFamilyApi();
        for (final String robotUid : robotUids) {
            HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... values) {
                }

                @Override
                public void onResponse(Bundle bundle) {
                    // &= keeps false once any reply fails, so results true, false, true give
                    // false. Because &= does not short-circuit, updateRow still runs after an
                    // earlier failure. A null bundle counts as a failure.
                    restored[0] &= bundle != null && updateRow(robotUid, bundle.getString("response"));
                    if (--pending[0] == 0) {
                        callback.onComplete(restored[0]);
                    }
                }
            };
            try {
                familyApi.getFamilyMembers(robotUid, ticket, listener);
            } catch (ArServerHelper.ArServerException e) {
                // Reporting the exception as a null reply still counts this robot down, so the
                // callback fires.
                listener.onResponse(null);
            }
        }
    }

    /**
     * Returns every row's robot_uid in cursor order. The array is sized from getCount, and a null
     * cursor counts as no robots.
     */
    private String[] boundRobotUids() {
        Cursor cursor = context.getContentResolver().query(ContentUris2.BindRobotList.contentUri,
                new String[]{"robot_uid"}, null, null, null);
        if (cursor == null) {
            return new String[0];
        }
        String[] uids = new String[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            uids[i] = cursor.getString(0);
        }
        cursor.close();
        return uids;
    }

    /**
     * Returns true when the reply was used: a matching member updates the row, while an "OK" or
     * "NO_DATA_FOUND" status with no match deletes it. Any other reply, or a null or malformed
     * response, leaves the row alone and returns false.
     */
    private boolean updateRow(String robotUid, String response) {
        try {
            JSONObject result = new JSONObject(response);
            JSONArray rows = result.optJSONArray("rows");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject member = rows.getJSONObject(i);
                // The first member whose uid equals cusid is used, and later rows are not
                // examined.
                if (member.optString("uid").equals(cusid)) {
                    ContentValues values = new ContentValues();
                    values.put("user_uuid", member.optString("useruuId"));
                    values.put("user_name", member.optString("nickname"));
                    // An authority of 2 or more means admin, stored as the string "true" or
                    // "false". Authority 1 gives "false", 3 gives "true", and a missing key reads
                    // as 0 and gives "false".
                    values.put("is_admin", String.valueOf(member.optInt("authority") >= 2));
                    context.getContentResolver().update(ContentUris2.BindRobotList.contentUri, values,
                            "robot_uid=?", new String[]{robotUid});
                    return true;
                }
            }
            // Reached only when no member matched. A successful reply without the account means it
            // has left this robot, so the row is removed.
            if ("OK".equals(result.optString("status")) || "NO_DATA_FOUND".equals(result.optString("status"))) {
                context.getContentResolver().delete(ContentUris2.BindRobotList.contentUri, "robot_uid=?", new String[]{robotUid});
                return true;
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }
}
