/*
 * Mirrors the server's contact list for one cusid and user ticket into the local contacts
 * provider. fetchContacts first takes a snapshot of every local uid through loadDbContacts, then
 * requests the list. In the response, each server row is inserted and struck from the snapshot,
 * and the uids left in the snapshot are deleted, so contacts no longer on the server are removed.
 * A static syncing flag is raised before the request and cleared when the response or a request
 * error arrives, with a SyncDoneEvent posted on EventBus. The optional SyncCallback gets 1 when a
 * list was applied and 0 on failure.
 */
package com.teltario.robot.contentprovider.family;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.contentprovider.ContentUris2;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles syncing contact data with AR server
 */

public class ContactsSyncer {

    private Context context;
    /**
     * Snapshot of local uids, filled by loadDbContacts and consumed by the response handler of
     * this instance. Two fetchContacts calls on one instance would share this list.
     */
    private ArrayList<String> dbContactUids = new ArrayList<>();

    public ContactsSyncer(Context context) {
        this.context = context;
    }


    public interface SyncCallback {
        void onSyncResult(int result);
    }

    /**
     * Carries no data. Subscribers learn only that a sync attempt ended, whether it succeeded or
     * failed, and can then read isSyncing.
     */
    public static class SyncDoneEvent {

    }

    // Set while a contact sync is in progress
    private static boolean syncing = false;

    /**
     * The flag is static, so it reflects a sync on any instance. Overlapping syncs clear it as
     * soon as the first one finishes.
     */
    public static boolean isSyncing() {
        return syncing;
    }

    private void loadDbContacts() {
        Log.d("SyncContacts", "Execute getDBContactsList");
        String uid;
        // Cleared first so that a repeated call on the same instance does not keep uids from an
        // earlier snapshot.
        dbContactUids.clear();
        Uri uri = ContentUris2.Contacts.contentUri;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"uid"},
                                         null, null, null);
        if (cursor != null) {
            // moveToFirst runs only when rows exist. An empty table leaves the list empty, so an
            // OK response then inserts rows and deletes nothing.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    uid = cursor.getString(0);
                    dbContactUids.add(uid);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    public void fetchContacts(String cusid, String userticket, final SyncCallback callback) {
        // Raised before the request is issued. It is cleared at the end of the listener and in the
        // exception path below.
        syncing = true;
        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {

            }

            @Override
            public void onResponse(Bundle bundle) {
                // A null bundle skips every table change and the callback, but the flag is still
                // cleared and SyncDoneEvent still posted below.
                if (bundle != null) {
                    int responseCode = bundle.getInt("http_response_state");
                    String response = bundle.getString("response");
                    Log.d("SyncContacts", "getContacts - responseCode is: " + responseCode);
                    Log.d("SyncContacts", "getContacts - response is: " + response);

                    // This path requires HTTP 200 as well as a body. Any other code, or a missing
                    // body, reports 0 and leaves the table untouched.
                    if (responseCode == 200 && response != null) {
                        final String OK = "OK";
                        final String NO_DATA_FOUND = "NO_DATA_FOUND";
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            String status = responseObject.getString("status");
                            if (TextUtils.equals(status, OK)) {
                                JSONArray jsonArray = responseObject.getJSONArray("rows");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    // Each of nickname, cusid, userid and status is required. A
                                    // missing one throws JSONException, which stops the loop,
                                    // keeps the rows already inserted, skips the deletions and
                                    // reports 0.
                                    String userName = obj.getString("nickname");
                                    String uid = obj.getString("cusid");
                                    String userId = obj.getString("userid");
                                    String contactStatus = obj.getString("status");

                                    // Striking matched uids leaves only the local uids that are
                                    // absent from the server. Example: snapshot [A, B, C] and
                                    // server rows [B, D] insert B and D, leave [A, C], and the
                                    // loop below deletes A and C. indexOf removes one occurrence
                                    // per server row.
                                    int removeIdx = dbContactUids.indexOf(uid);
                                    if (removeIdx != -1) {
                                        Log.d("SyncContacts", "Found UID is: " + dbContactUids.get(removeIdx));
                                        dbContactUids.remove(removeIdx);
                                    }

                                    ContentValues values = new ContentValues();
                                    values.put("uid", uid);
                                    values.put("user_id", userId);
                                    values.put("user_name", userName);
                                    values.put("contacts_status", contactStatus);
                                    Uri contactUri = ContentUris2.Contacts.contentUri;
                                    context.getContentResolver().insert(contactUri, values);
                                }

                                // Deletion runs only after all the inserts, so only uids missing
                                // from the whole response are removed.
                                for (int i = 0; i < dbContactUids.size(); i++) {
                                    Uri uri = ContentUris2.Contacts.contentUri;
                                    context.getContentResolver().delete(uri, "uid = ?", new String[]{dbContactUids.get(i)});
                                    Log.d("SyncContacts", "Remove contact, UID is: " + dbContactUids.get(i));
                                }

                                if (callback != null) {
                                    // In this branch the callback fires before CONTACTS_SYNCED is
                                    // written; the NO_DATA_FOUND branch writes the flag first.
                                    callback.onSyncResult(1);
                                }

                                SharedPreferences prefs = context.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
                                // CONTACTS_SYNCED is written only when it is still false, after
                                // the first applied response, and this class never resets it.
                                if (!prefs.getBoolean("CONTACTS_SYNCED", false)) {
                                    prefs.edit().putBoolean("CONTACTS_SYNCED", true).apply();
                                }

                            } else if (TextUtils.equals(status, NO_DATA_FOUND)) {
                                // If there is no data found, remove all local contacts
                                Uri contactUri = ContentUris2.Contacts.contentUri;
                                // An empty list on the server empties the local contact table
                                // through a null selection.
                                context.getContentResolver().delete(contactUri, null, null);

                                SharedPreferences prefs = context.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
                                if (!prefs.getBoolean("CONTACTS_SYNCED", false)) {
                                    prefs.edit().putBoolean("CONTACTS_SYNCED", true).apply();
                                }

                                if (callback != null) {
                                    callback.onSyncResult(1);
                                }
                            } else {
                                if (callback != null) {
                                    // Any other status string leaves the table as it was and
                                    // reports 0.
                                    callback.onSyncResult(0);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onSyncResult(0);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onSyncResult(0);
                        }
                    }
                }
                // Reached after every response handled above, including a null bundle.
                syncing = false;
                EventBus.getDefault().post(new SyncDoneEvent());
            }
        };

        try {
            // The snapshot is taken before the request, so rows inserted by the response are never
            // part of it.
            loadDbContacts();
            ArServerHelper arHelper = new ArServerHelper(context);
            arHelper.getContactApi().getContacts(cusid, userticket, listener);
        } catch (ArServerHelper.ArServerException e) {
            // A failure to build or send the request finishes the sync at once: the callback gets
            // 0, the flag is cleared and SyncDoneEvent is posted, matching the end of the
            // listener.
            e.printStackTrace();
            if (callback != null) {
                callback.onSyncResult(0);
            }
            syncing = false;
            EventBus.getDefault().post(new SyncDoneEvent());
        }
    }

}
