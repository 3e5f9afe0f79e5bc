/*
 * Turns one family-detail response into the registry's two lists. Rows in unblockInvite or WAITING
 * state become pending persons, rows in blockInvite state become accepted persons, and rows in any
 * other state are skipped. Parsing makes two passes over the rows: the first counts the rows that
 * will get a photo task, and the second builds each PersonInfo, adds it to the registry and starts
 * its PhotoDownloadTask. The response handler and all the tasks share picCount and
 * downloadedCount, and whichever task brings downloadedCount up to picCount sends the completion
 * code.
 */
package com.teltario.robot.avatar.authoritymanage.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.authoritymanage.model.PersonInfo;
import com.teltario.robot.avatar.authoritymanage.model.PersonRegistry;

/**
 * Pulls the robot's family detail from the server and rebuilds the pending and accepted lists in
 * PersonRegistry from it. It also downloads each listed person's photo. Results go through
 * ResultCallback: -1 when no bundle or usable response arrives or the request cannot start, 2 after a parsed response, and 1 once
 * every photo task has finished or when there is none.
 */
public class InviteSyncer {
    private Context context;
    private ArServerHelper.FamilyApi apiClient;
    /**
     * picCount is the number of photo tasks expected and downloadedCount the number that have
     * finished. Both are reset when an OK response is parsed, before any task starts.
     */
    private int picCount = 0;
    private int downloadedCount = 0;

    public InviteSyncer(Context context) {
        this.context = context;
        apiClient = new ArServerHelper(context).getFamilyApi();
    }

    /**
     * Returns at once, and results arrive later through the listener. One call can report more
     * than one code: with three photo rows the caller gets 2 after parsing and 1 when the third
     * task finishes, and with no photo rows it gets 1 and then 2.
     */
    public void syncInvites(String robotId,String userticket, final ResultCallback resultCallback) {
        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onResponse(Bundle bundle) {
                if (bundle != null) {

                    PersonRegistry registry = PersonRegistry.getInstance();

                    // Both lists are cleared before the body is checked. A response that is null
                    // or fails to parse therefore leaves them empty or partly filled, never still
                    // holding the previous sync.
                    registry.clearPendingPersons();
                    registry.clearAcceptedPersons();

                    int responseCode = bundle.getInt("http_response_state");
                    String response = bundle.getString("response");
                    Log.d("SyncServer", "responseCode is: " + responseCode);
                    Log.d("SyncServer", "response is: " + response);
                    if (response != null) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            // getString throws if a key is missing. The catch below then ends the
                            // sync with code -1.
                            String result = obj.getString("status");
                            // When status is not OK, no row is read, but 2 is still reported
                            // below.
                            if (TextUtils.equals(result, ResponseStatus.ok.getValue())) {
                                JSONArray rows = obj.getJSONArray("rows");
                                picCount = 0;
                                downloadedCount = 0;
                                // This pass counts exactly the three states that start a task in
                                // the second pass, so picCount equals the number of tasks started.
                                // If the two sets of states differ, downloadedCount either never
                                // reaches picCount or reaches it before every task has finished.
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONObject items = rows.getJSONObject(i);
                                    String state = items.getString("state");
                                    if (TextUtils.equals(state, ResponseStatus.unblockInvite.getValue()) ||
                                            TextUtils.equals(state, ResponseStatus.waiting.getValue()) ||
                                            TextUtils.equals(state, ResponseStatus.blockInvite.getValue())) {
                                        //have photo
                                        picCount++;
                                    }
                                }

                                if (picCount == 0) {
                                    // no pic to download, notify done
                                    resultCallback.onResult(1);
                                }

                                // Each row must have the binaryphoto, from, nickname, email, state
                                // and tostatus keys. A missing key throws after earlier rows have
                                // already been added and their tasks started, and -1 is then sent.
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONObject items = rows.getJSONObject(i);
                                    String picString = items.getString("binaryphoto");
                                    String name_s = items.getString("from");
                                    String name = items.getString("nickname");
                                    String user_email = items.getString("email");
                                    String state = items.getString("state");
                                    items.getString("tostatus");
                                    // org.json's getString returns the text "null" for a JSON
                                    // null, so a null, empty or "null" nickname falls back to the
                                    // email.
                                    if (TextUtils.equals(name, "") || TextUtils.equals(name, "null") || TextUtils.isEmpty(name)) {
                                        name = user_email;
                                    }

                                    if (TextUtils.equals(state, ResponseStatus.unblockInvite.getValue())
                                            || TextUtils.equals(state, ResponseStatus.waiting.getValue())) {
                                        Log.d("SyncServer", "Execute insert invite list, user email is: " + user_email);

                                        PersonInfo person = new PersonInfo();
                                        // name holds the "from" value, which BlockListFragment
                                        // later matches against fresh server rows, while the email
                                        // field receives the display name.
                                        person.setName(name_s);
                                        person.setEmail(name);
                                        registry.addPendingPerson(person);

                                        // The person is already in the registry, so the photo
                                        // shows up on that entry once the task sets it.
                                        new PhotoDownloadTask(picString, person, resultCallback).execute();
                                    } else if (TextUtils.equals(state, ResponseStatus.blockInvite.getValue())) {
                                        Log.d("SyncServer", "Execute insert block list");

                                        PersonInfo person = new PersonInfo();
                                        person.setName(name_s);
                                        person.setEmail(name);

                                        registry.addAcceptedPerson(person);

                                        new PhotoDownloadTask(picString, person, resultCallback).execute();
                                    }
                                }
                            }
                            resultCallback.onResult(2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            resultCallback.onResult(-1);
                        }
                    } else {
                        resultCallback.onResult(-1);
                    }
                } else {
                    resultCallback.onResult(-1);
                }
            }
        };

        try {
            apiClient.getFamilyDetail(robotId,userticket, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            resultCallback.onResult(-1);
        }
    }

    public interface ResultCallback {
        void onResult(int resultCode);
    }

    /**
     * Downloads one image from the URL in the row's binaryphoto field and attaches it to the given
     * PersonInfo.
     */
    private class PhotoDownloadTask extends AsyncTask<Object, Object, Object> {
        private String url;
        private Bitmap bmp;
        private PersonInfo invite;
        private ResultCallback callback;

        PhotoDownloadTask(String url, PersonInfo invite, ResultCallback callback) {
            this.url = url;
            this.invite = invite;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object... param) {
            // Any failure, such as a malformed URL, a network error or a stream that does not
            // decode, leaves bmp null. The task still counts as finished, so completion is not
            // held up.
            try {
                URL u = new URL(url);
                InputStream in = u.openConnection().getInputStream();
                try {
                    bmp = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            // The photo is only set when decoding succeeded, so a failed download leaves the
            // person's photo unchanged.
            if (bmp != null) {
                invite.setPhoto(bmp);
            }
            synchronized (this) {
                downloadedCount++;
            }



            Log.d("SyncServer", "picNum is: " + picCount + " && downloadPicNum is: " + downloadedCount);
            // The equality check fires exactly once: with picCount 2, the first finished task
            // makes the count 1 of 2 and the second makes it 2 of 2, which sends 1.
            if (picCount == downloadedCount) {
                Log.d("SyncServer", "Finish all download");
                callback.onResult(1);
            }
        }
    }

    /**
     * Holds the same strings as BlockListFragment's ApiStatus, because both classes read the same
     * family-detail rows.
     */
    private enum ResponseStatus {
        ok("OK"),
        acceptInvite("acceptInvite"),
        blockInvite("blockInvite"),
        unblockInvite("unblockInvite"),
        waiting("WAITING");

        private String value;

        ResponseStatus(String v) {
            value = v;
        }

        public String getValue() {
            return value;
        }
    }
}
