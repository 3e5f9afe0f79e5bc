/*
 * Reads and writes patrol event rows through the content provider at
 * ContentUris2.PatrolEvent.contentUri, converting between provider columns and JSON objects with
 * camelCase keys (serverid becomes serverId, is_checked becomes isChecked, is_notify becomes
 * isNotify, and so on). The read methods build one JSONObject per cursor row and close the cursor
 * in a finally block. The write methods take the same JSON shape back: insert returns the
 * provider-assigned _id, update finds rows by serverid, and delete finds rows by _id. Each method
 * does nothing, or returns null, false or -1, when the context is null.
 */
package com.teltario.robot.avatar.setting;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.teltario.robot.contentprovider.ContentUris2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatrolDbHelper {
    private final String tag = "PatrolDBHelper";
    /**
     * Every provider call goes through this context's ContentResolver, so a null context turns
     * every method into a no-op.
     */
    private Context context;

    public PatrolDbHelper(Context context){
        this.context = context;
    }

    /**
     * Dumps every column except _id for each row to the debug log. No sort order is passed, so the
     * order is whatever the provider returns.
     */
    public void printPatrolEvents(){
        if(this.context != null){
            Cursor cursor = this.context.getContentResolver().query(ContentUris2.PatrolEvent.contentUri, null, null, null, null);
            if (cursor != null) {
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing;
                // the catch prints it, and finally still closes the cursor.
                try {
                    while (cursor.moveToNext()) {
                        int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"));
                        int eventId = cursor.getInt(cursor.getColumnIndexOrThrow("eventid"));
                        int enabled = cursor.getInt(cursor.getColumnIndexOrThrow("enable"));
                        String time = cursor.getString(cursor.getColumnIndexOrThrow("time"));
                        String week = cursor.getString(cursor.getColumnIndexOrThrow("week"));
                        String area = cursor.getString(cursor.getColumnIndexOrThrow("area"));
                        String isChecked = cursor.getString(cursor.getColumnIndexOrThrow("is_checked"));
                        int priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
                        int isNotify = cursor.getInt(cursor.getColumnIndexOrThrow("is_notify"));

                        Log.d(tag, "serverId is: " + serverId);
                        Log.d(tag, "eventId is: " + eventId);
                        Log.d(tag, "enable is: " + enabled);
                        Log.d(tag, "time is: " + time);
                        Log.d(tag, "week is: " + week);
                        Log.d(tag, "area is: " + area);
                        Log.d(tag, "isChecked is: " + isChecked);
                        Log.d(tag, "priority is: " + priority);
                        Log.d(tag, "isNotify is: " + isNotify);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Returns all rows sorted by the time column ascending, as an array of objects that also carry
     * the local _id under "id". It returns an empty array when there are no rows, and null only
     * when the context or the cursor is null.
     */
    public JSONArray getAllPatrolEvents(){
        if(this.context != null){
            Cursor cursor = this.context.getContentResolver().query(ContentUris2.PatrolEvent.contentUri, null, null, null, "time ASC");
            JSONArray patrolEvents = new JSONArray();
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"));
                        int eventId = cursor.getInt(cursor.getColumnIndexOrThrow("eventid"));
                        int enabled = cursor.getInt(cursor.getColumnIndexOrThrow("enable"));
                        String time = cursor.getString(cursor.getColumnIndexOrThrow("time"));
                        String week = cursor.getString(cursor.getColumnIndexOrThrow("week"));
                        String area = cursor.getString(cursor.getColumnIndexOrThrow("area"));
                        String isChecked = cursor.getString(cursor.getColumnIndexOrThrow("is_checked"));
                        int priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
                        int isNotify = cursor.getInt(cursor.getColumnIndexOrThrow("is_notify"));

                        JSONObject data = new JSONObject();
                        data.put("id", id);
                        data.put("serverId", serverId);
                        data.put("eventId", eventId);
                        data.put("enable", enabled);
                        data.put("time", time);
                        data.put("week", week);
                        data.put("area", area);
                        data.put("isChecked", isChecked);
                        data.put("priority", priority);
                        data.put("isNotify", isNotify);
                        patrolEvents.put(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
                return patrolEvents;
            }
        }
        return null;
    }

    /**
     * Looks up a single row by its local _id. The "id" put into the result is the argument, not a
     * column value. If several rows matched, the last one read would win; if none match, the
     * result is null.
     */
    public JSONObject getPatrolEvent(int recorderId){
        if(this.context != null) {
            Cursor cursor = this.context.getContentResolver().query(ContentUris2.PatrolEvent.contentUri, null, "_id=?", new String[]{String.valueOf(recorderId)}, null);
            JSONObject patrolEvent = null;
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"));
                        int eventId = cursor.getInt(cursor.getColumnIndexOrThrow("eventid"));
                        int enabled = cursor.getInt(cursor.getColumnIndexOrThrow("enable"));
                        String time = cursor.getString(cursor.getColumnIndexOrThrow("time"));
                        String week = cursor.getString(cursor.getColumnIndexOrThrow("week"));
                        String area = cursor.getString(cursor.getColumnIndexOrThrow("area"));
                        String isChecked = cursor.getString(cursor.getColumnIndexOrThrow("is_checked"));
                        int priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
                        int isNotify = cursor.getInt(cursor.getColumnIndexOrThrow("is_notify"));

                        patrolEvent = new JSONObject();
                        patrolEvent.put("id", recorderId);
                        patrolEvent.put("serverId", serverId);
                        patrolEvent.put("eventId", eventId);
                        patrolEvent.put("enable", enabled);
                        patrolEvent.put("time", time);
                        patrolEvent.put("week", week);
                        patrolEvent.put("area", area);
                        patrolEvent.put("isChecked", isChecked);
                        patrolEvent.put("priority", priority);
                        patrolEvent.put("isNotify", isNotify);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
                return patrolEvent;
            }
        }
        return null;
    }

    /**
     * Returns true as soon as at least one row has this serverid. A query failure is printed and
     * falls through to false.
     */
    public boolean existsServerId(int serverId){
        if(this.context != null) {
            Cursor cursor = this.context.getContentResolver().query(ContentUris2.PatrolEvent.contentUri, null, "serverid=?", new String[]{String.valueOf(serverId)}, null);
            if (cursor != null) {
                try {
                    return cursor.moveToNext();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Every key must be present in data: getInt and getString throw JSONException for a missing
     * key, and getInt also throws for a non-numeric value. No _id is put, so the provider assigns
     * it, and parseId reads it from the last path segment of the returned row URI.
     */
    public long insertPatrolEvent(JSONObject data) throws JSONException {
        if(this.context != null) {
            ContentValues values = new ContentValues();
            values.put("serverid", data.getInt("serverId"));
            values.put("eventid", data.getInt("eventId"));
            values.put("enable", data.getInt("enable"));
            values.put("time", data.getString("time"));
            values.put("week", data.getString("week"));
            values.put("area", data.getString("area"));
            values.put("is_checked", data.getString("isChecked"));
            values.put("priority", data.getInt("priority"));
            values.put("is_notify", data.getInt("isNotify"));
            Uri result = this.context.getContentResolver().insert(ContentUris2.PatrolEvent.contentUri, values);
            Log.d(tag, "InsertPatrolEvent return ID = " + ContentUris.parseId(result));
            return (ContentUris.parseId(result));
        }
        return -1;
    }

    /**
     * Rows are located by the serverId inside data rather than by _id, so every row sharing that
     * serverid is overwritten. serverid itself is only used in the selection and is never changed.
     */
    public void updatePatrolEvent(JSONObject data) throws JSONException {
        if(this.context != null) {
            ContentValues values = new ContentValues();
            values.put("eventid", data.getInt("eventId"));
            values.put("enable", data.getInt("enable"));
            values.put("time", data.getString("time"));
            values.put("week", data.getString("week"));
            values.put("area", data.getString("area"));
            values.put("is_checked", data.getString("isChecked"));
            values.put("priority", data.getInt("priority"));
            values.put("is_notify", data.getInt("isNotify"));
            this.context.getContentResolver().update(ContentUris2.PatrolEvent.contentUri, values, "serverid=?", new String[]{String.valueOf(data.getInt("serverId"))});
        }
    }

    /**
     * id is the local _id, the "id" field from the read methods or the value insertPatrolEvent
     * returns, not the serverId.
     */
    public void deletePatrolEvent(int id){
        if(this.context != null) {
            this.context.getContentResolver().delete(ContentUris2.PatrolEvent.contentUri, "_id=?", new String[]{ String.valueOf(id) } );
        }
    }
}
