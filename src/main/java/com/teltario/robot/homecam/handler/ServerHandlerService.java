/*
 * Handles cloud requests on an IntentService worker: deleting one cloud video, deleting the
 * call-history log for a time range, or fetching the robot's available cloud space. onHandleIntent
 * dispatches on the intent action and passes the extras through. Each method loads the stored
 * userticket, calls the matching AR server API with a callback, and returns. The delete callbacks
 * only log success. The space query writes its result into the static
 * CallerActivity.cloudAvailableSpace field, which other code reads.
 */
package com.teltario.robot.homecam.handler;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.homecam.activity.CallerActivity;
import com.teltario.robot.homecam.utils.AuthTokenHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerHandlerService extends IntentService {

    public ServerHandlerService() {
        super("ServerHandlerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry an action, because getAction() is dereferenced directly. Actions
        // other than the three handled are ignored.
        if (intent.getAction().equals("ACTION_DELETE_CLOUD_VIDEO")) {
            String cusid = intent.getStringExtra("cusid");
            String fileuuid = intent.getStringExtra("fileuuid");
            deleteCloudVideo(cusid, fileuuid);
        } else if (intent.getAction().equals("ACTION_DELETE_CLOUD_HISTORY_LOG")) {
            String cusid = intent.getStringExtra("cusid");
            String starttime = intent.getStringExtra("starttime");
            String endtime = intent.getStringExtra("endtime");
            deleteCloudHistory(cusid, starttime, endtime);
        } else if (intent.getAction().equals("ACTION_GET_CLOUD_SPACE")) {
            getCloudSpace();
        }
    }

    /**
     * Delete a cloud video.
     */
    private void deleteCloudVideo(String cusid, String fileuuid) {
        try {
            String[] tokens = AuthTokenHelper.getAuthTokens(this, "userticket");
            ArServerHelper.FileApi fileApi = new ArServerHelper(this).getFileApi();
            // The callback parses the "response" string as JSON and treats status "OK" as success.
            HttpClient.ProgressListener callback = new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer[] progress) {
                }
                @Override
                public void onResponse(Bundle data) {
                    if (data != null) {
                        int responseCode = data.getInt("http_response_state");
                        String response = data.getString("response");
                        if (response != null) {
                            JSONObject json;
                            try {
                                json = new JSONObject(response);
                                // getString throws JSONException when "status" is missing. The
                                // catch only prints it.
                                if (json.getString("status").equals("OK")) {
                                    Log.d("HomeCam", "deleteVideoFromCloud successful");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            };
            // Without a userticket no request is made.
            if (tokens[0] != null)
                fileApi.deleteFile(cusid, fileuuid, tokens[0], callback);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete the cloud history log between the start and end time.
     */
    private void deleteCloudHistory(String cusid, String starttime, String endtime) {
        try {
            Log.d("HomeCam", "ServerHandlerService.deleteHistoryFromCloud()");

            String[] tokens = AuthTokenHelper.getAuthTokens(this, "userticket");
            ArServerHelper.FileApi fileApi = new ArServerHelper(this).getFileApi();
            HttpClient.ProgressListener callback = new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer[] progress) {
                }
                @Override
                public void onResponse(Bundle data) {
                    if (data != null) {
                        int responseCode = data.getInt("http_response_state");
                        String response = data.getString("response");
                        if (response != null) {
                            JSONObject json;
                            try {
                                json = new JSONObject(response);
                                if (json.getString("status").equals("OK")) {
                                    Log.d("HomeCam", "deleteHistoryFromCloud successful");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            };
            if (tokens[0] != null)
                fileApi.deleteRtcLog(cusid, starttime, endtime, tokens[0], callback);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get cloud space
     */
    private void getCloudSpace() {
        try {
            Log.d("HomeCam", "ServerHandlerService.getCloudSpace()");

            // The tokens follow the order of the names: [0] robot_uid and [1] userticket. The
            // request below runs only when both are non-null.
            String[] tokens = AuthTokenHelper.getAuthTokens(this, "robot_uid", "userticket");

            ArServerHelper.RobotApi robotApi = new ArServerHelper(this).getRobotApi();
            HttpClient.ProgressListener callback = new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer[] progress) {
                }

                @Override
                public void onResponse(Bundle data) {
                    if (data != null) {
                        int responseCode = data.getInt("http_response_state");
                        String response = data.getString("response");
                        if (response != null) {
                            JSONObject json;
                            try {
                                json = new JSONObject(response);
                                // A reply whose status is not "OK" leaves cloudAvailableSpace at
                                // its old value. So does a missing or non-numeric "available",
                                // which throws JSONException.
                                if (json.getString("status").equals("OK")) {
                                    // The "available" value from the reply is stored in the static
                                    // CallerActivity.cloudAvailableSpace field. The log line below treats it as
                                    // the cloud space still available.
                                    CallerActivity.cloudAvailableSpace = json.getLong("available");
                                    Log.d("HomeCam", "cloudAvailableSpace = " + CallerActivity.cloudAvailableSpace);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            if (tokens[0] != null && tokens[1] != null) {
                robotApi.getCloudSpace(tokens[0], tokens[1], callback);
            }
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }
}
