/*
 * Keeps a robot's family member list in the local contact store in step with a remote server, then
 * fetches member photos. The constructor reads an auth token once. syncFamily uses that token for
 * an asynchronous request, and its listener does the rest in order: it deletes local members the
 * server no longer returns, upserts every valid returned row, reports that members are stored, and
 * starts one PhotoDownloadTask per new https photo URL. The tasks share the
 * finishedDownloads/totalDownloads counters so that the one whose count reaches the total reports
 * that photos are done. checkMemberExists is a static, store-free lookup for a single member uid.
 */
package com.teltario.robot.contentprovider.family;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.contentprovider.c.ContactQueries;
import com.teltario.robot.contentprovider.type.AuthorityStates;
import com.teltario.robot.contentprovider.type.UserRole;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilySyncManager {
    private Context context;
    private String authToken;
    /**
     * Shared by every PhotoDownloadTask of the current sync. syncFamily resets both before any
     * task starts, and each task's onPostExecute increments finishedDownloads and compares it to
     * totalDownloads.
     */
    private int finishedDownloads = 0;
    private int totalDownloads = 0;
    /**
     * Uid strings from the server that are treated as no uid at all. The comparison is exact, so
     * "na" still passes.
     */
    private final String[] invalidValues = new String[]{"NA", "null"};

    /**
     * Authority codes as they arrive in the server's "authority" field. The upsert loop maps them
     * to UserRole levels, and any other code leaves "is_admin" unset.
     */
    public enum MemberRole {

        COMMONUSER(1), ADMIN(2), SUPERADMIN(3);

        private int code;

        MemberRole(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
    /**
     * resultCode takes the values listed above syncFamily. onPhotoDownloaded is called once per
     * finished download task, always with an empty string.
     */
    public interface SyncCallback {
        void onSyncResult(int resultCode);

        void onPhotoDownloaded(String url);
    }

    public FamilySyncManager(Context context) {
        this.context = context;
        loadAuthToken();
    }

    /**
     * Only the first account of the fixed type is used. With no such account authToken stays null
     * and is passed on unchanged to the server request. peekAuthToken returns a cached token
     * without prompting, or null.
     */
    private void loadAuthToken() {
        final String RAAS_TYPE = "com.teltario.account.robot.asusservice";
        final String TOKEN_TYPE = "userticket";
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(RAAS_TYPE);
        if (accounts.length > 0) {
            authToken = accountManager.peekAuthToken(accounts[0], TOKEN_TYPE);
        }
    }

    /**
     * Examples: null or "" gives false, "NA" or "null" gives false, and "u42" gives true.
     */
    private boolean isValidUid(String uid){
        if(TextUtils.isEmpty(uid)){
            return false;
        }else if(TextUtils.equals(uid,invalidValues[0]) || TextUtils.equals(uid,invalidValues[1])){
            return false;
        }else{
            return true;
        }
    }


    /* Result codes: -2 request failed, -1 no member found, 2 members stored, 1 photos done */
    public void syncFamily(final String robotUid, final SyncCallback callback) {
        HttpClient.ProgressListener syncFamilyListener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... integers) {

            }

            @Override
            public void onResponse(Bundle bundle) {
                // A null bundle is treated like a failed request.
                if (bundle == null) {
                    if (callback != null)
                        callback.onSyncResult(-2);
                    return;
                }
                int responseCode = bundle.getInt("http_response_state");
                String response = bundle.getString("response");
                Log.d("SyncFamily", "responseCode is: " + responseCode);
                Log.d("SyncFamily", "response is: " + response);
                // A non-200 code or a missing body goes to the else branch below and reports -2.
                if (responseCode == 200 && response != null) {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        String status = responseObject.getString("status");
                        if (TextUtils.equals(status, "OK")) {
                            // Reconciliation: start from the uids stored for this robot and strike
                            // out each uid the server returned, whether or not it is valid; what
                            // is left gets deleted. Example: local [a, b, c] with server [b, c, d]
                            // deletes only a.
                            ArrayList<String> originalUidList = ContactQueries.getInstance().getFamilyUids(context, robotUid);
                            JSONArray rows = responseObject.getJSONArray("rows");
                            for (int k = 0; k < rows.length(); k++) {/*remove the uids returned by the server*/
                                JSONObject object = rows.getJSONObject(k);
                                String uid = object.getString("uid");
                                int indexTemp = originalUidList.indexOf(uid);
                                if (indexTemp != -1) {
                                    originalUidList.remove(indexTemp);
                                }
                            }
                            for (int i = 0; i < originalUidList.size(); i++) {/*delete the uids existing in db but not on the server*/
                                ContactQueries.getInstance().deleteByRobotAndUid(context, robotUid, originalUidList.get(i));
                            }


                            // Read before the upsert loop, which writes each row's photo_url, so
                            // the list holds the URLs that were stored before this sync.
                            ArrayList<String> originalPicList = ContactQueries.getInstance().getPhotoUrls(context, robotUid);
                            ArrayList<String> photoDownloadList = new ArrayList<String>();
                            // parse remote family info
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject object = rows.getJSONObject(i);
                                String photoUrl = object.getString("photo");
                                String uid = object.getString("uid");
                                // A URL is a candidate only if it contains "https" somewhere and
                                // its uid is valid.
                                if (photoUrl.contains("https") && isValidUid(uid)) {
                                    photoDownloadList.add(photoUrl);
                                }
                            }
                            /*If the url already exists in the db, then set it to empty*/
                            if (photoDownloadList.size() > 0) {
                                // URLs that are already stored are blanked rather than removed, so
                                // indexes stay stable during the loop; the blanks are filtered out
                                // after the upserts. Example: candidates [p1, p2] with p2 stored
                                // gives [p1, ""], then the final list [p1].
                                for (int k = 0; k < photoDownloadList.size(); k++) {
                                    int indexTemp = originalPicList.indexOf(photoDownloadList.get(k));
                                    if (indexTemp != -1) {
                                        photoDownloadList.set(k, "");
                                    }
                                }
                            }


                            // Any missing field makes a getter throw JSONException, which reports
                            // -2. Rows upserted before that point stay stored, and result 2 is not
                            // sent.
                            for (int j = 0; j < rows.length(); j++) {
                                JSONObject object = rows.getJSONObject(j);
                                String uid = object.getString("uid");
                                String useruuid = object.getString("useruuId");
                                String nickname = object.getString("nickname");
                                String photo = object.getString("photo");
                                int authority = object.getInt("authority");
                                String userid = object.getString("userid");
                                String relative = object.getString("relative");
                                if (!isValidUid(uid))
                                    continue;
                                ContentValues values = new ContentValues();
                                values.put("uid", uid);
                                values.put("useruuid", useruuid);
                                values.put("user_id", userid);
                                values.put("user_name", nickname);
                                values.put("user_id", userid);
                                values.put("robotuid", robotUid);
                                values.put("photo_url", photo);
                                values.put("aliasname", relative);
                                values.put("state", AuthorityStates.AuthorityState.family.getCode());

                                if (authority == MemberRole.SUPERADMIN.getCode()) {
                                    values.put("is_admin", UserRole.SUPERADMIN.getLevel());
                                } else if (authority == MemberRole.ADMIN.getCode()) {
                                    values.put("is_admin", UserRole.ADMIN.getLevel());
                                } else if (authority == MemberRole.COMMONUSER.getCode()) {
                                    values.put("is_admin", UserRole.COMMONUSER.getLevel());
                                }

                                ContactQueries.getInstance().upsertContact(context, robotUid, uid, values);


                            }
                            /*members are stored; report it before the photo downloads start*/
                            if (callback != null)
                                callback.onSyncResult(2);
                            /*reject the "" items*/
                            ArrayList<String> photoDownloadListFinal = new ArrayList<String>();
                            for (String item : photoDownloadList) {
                                if (!TextUtils.equals(item, "")) {
                                    photoDownloadListFinal.add(item);
                                }
                            }

                            // Both counters are set before any task starts. With zero URLs no task
                            // would ever report completion, so 1 is sent here directly.
                            finishedDownloads = 0;
                            totalDownloads = photoDownloadListFinal.size();
                            Log.d("SyncFamily", "photoDownloadList.size() is: " + photoDownloadListFinal.size());
                            if (photoDownloadListFinal.size() == 0) {
                                if (callback != null)
                                    callback.onSyncResult(1);
                            } else {
                                for (int j = 0; j < photoDownloadListFinal.size(); j++) {
                                    String avatarUrl = photoDownloadListFinal.get(j);
                                    PhotoDownloadTask task = new PhotoDownloadTask(context, avatarUrl, callback);
                                    task.execute();
                                }
                            }


                        } else {
                            Log.d("SyncFamily", "SYNC_FAMILY_NO_MEMBER_FOUND");
                            if (callback != null)
                                callback.onSyncResult(-1);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null)
                            callback.onSyncResult(-2);
                    }
                }else{
                    if (callback != null)
                        callback.onSyncResult(-2);
                    return;
                }

            }
        };

        try {
            ArServerHelper arServerHelper = new ArServerHelper(context);
            ArServerHelper.FamilyApi familyApi = arServerHelper.getFamilyApi();
            familyApi.getFamilyMembers(robotUid, authToken, syncFamilyListener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            if (callback != null)
                callback.onSyncResult(-2);
        }
    }

    public interface MemberCheckCallback {
        void onResult(Results.CheckStatus status);
    }

    /**
     * Downloads one photo URL in the background, then on the main thread stores it as a PNG blob
     * keyed by that URL. A task counts toward finishedDownloads even when the download fails, so
     * one bad photo cannot stop the sync from completing.
     */
    private class PhotoDownloadTask extends AsyncTask<Object, Object, Object> {
        private Context context;
        private String url;
        private SyncCallback callback;
        private Bitmap photo;
        private byte[] photoBytes;

        PhotoDownloadTask(Context context, String url, SyncCallback callback) {
            this.context = context;
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object... args) {
            /* downloading bitmap */
            try {
                URL url = new URL(this.url);
                InputStream input = url.openConnection().getInputStream();
                try {
                    // decodeStream returns null for data it cannot decode. That null, like any
                    // swallowed exception from the URL or stream, leaves photo unset, and nothing
                    // is written.
                    photo = BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object obj) {
            if (photo != null) {
                ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
                // The bitmap is re-encoded as PNG; PNG is lossless, so the quality value 100 has
                // no effect.
                photo.compress(Bitmap.CompressFormat.PNG, 100, byteOs);
                photoBytes = byteOs.toByteArray();
                ContactQueries.getInstance().updatePhotoBlob(context, url, photoBytes);
            }

            synchronized (this) {
                finishedDownloads++;
            }

            Log.d("SyncFamily", "downloadPicNum is: " + finishedDownloads);
            // Example: with three URLs the counts go 1, 2, 3, and only the third task sends 1. It
            // sends this before its own onPhotoDownloaded, so one more onPhotoDownloaded follows
            // completion.
            if (finishedDownloads == totalDownloads) {
                Log.d("SyncFamily", "Finish all download");
                if (callback != null)
                    callback.onSyncResult(1);
            }
            if (callback != null)
                callback.onPhotoDownloaded("");
        }
    }

    /**
     * Takes the token as an argument instead of the stored one and does not touch the local store.
     * callback must be non-null because it is invoked on every path.
     */
    static public void checkMemberExists(final Context context, final String robotUid, final String memberUid, final String authToken, final MemberCheckCallback callback) {
        ArServerHelper arServerHelper;
        ArServerHelper.FamilyApi familyApi;


        arServerHelper = new ArServerHelper(context);
        familyApi = arServerHelper.getFamilyApi();

        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {

            }

            @Override
            public void onResponse(Bundle bundle) {
                // The default, error, is reported for a null bundle, a non-200 code, a null body,
                // a JSON error, and also a status other than "OK". Only a parsed "OK" reply yields
                // found or noFound.
                Results.CheckStatus checkResult = Results.CheckStatus.error;
                if (bundle != null) {
                    int responseCode = bundle.getInt("http_response_state");
                    String response = bundle.getString("response");
                    Log.d("SyncFamily", "responseCode is: " + responseCode);
                    Log.d("SyncFamily", "response is: " + response);
                    if (responseCode == 200 && response != null) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            String status = responseObject.getString("status");
                            if (TextUtils.equals(status, "OK")) {

                                // parse remote family info
                                JSONArray rows = responseObject.getJSONArray("rows");
                                boolean foundResult = false;
                                // Exact, case-sensitive match on uid; the scan stops at the first
                                // hit.
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONObject object = rows.getJSONObject(i);
                                    String uid = object.getString("uid");
                                    if (TextUtils.equals(memberUid, uid)) {
                                        foundResult = true;
                                        break;
                                    }
                                }
                                checkResult = foundResult ? Results.CheckStatus.found : Results.CheckStatus.noFound;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
                callback.onResult(checkResult);

            }

        };

        try {
            familyApi.getFamilyMembers(robotUid, authToken, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            callback.onResult(Results.CheckStatus.error);
        }

    }
}
