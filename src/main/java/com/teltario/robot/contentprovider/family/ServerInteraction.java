/*
 * Wraps each contact and invite request to the server contact API in a listener that reduces the
 * reply to 1 or -1 for a ServerResultCallback. unbind, by contrast, works from the local
 * bind-robot table. Every request method builds a fresh ArServerHelper, issues one call and maps
 * the reply by the same rule. A missing bundle, missing body, unparseable body or any status other
 * than OK gives -1; status OK gives 1. The HTTP code is only logged, so a non-200 reply whose body
 * says OK still counts as success. unbind makes no server request and hands the work to an
 * external unbind service.
 */
package com.teltario.robot.contentprovider.family;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.contentprovider.ContentUris2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles server interaction for contacts
 */

public class ServerInteraction {

    /**
     * Used to build ArServerHelper and, in unbind, to query the provider and start a service.
     */
    private Context context;

    public ServerInteraction(Context context) {
        this.context = context;
    }

    /**
     * 1 means the server reported status OK; -1 means no bundle, no response body or another failure.
     */
    public interface ServerResultCallback {
        void onServerResult(int result);
    }

    /**
     * Every branch below reports 1 or -1 through callback, which is used without a null check.
     */
    public void deleteContact(String robotUid, String uid, String userUid,
                              final ServerResultCallback callback) {
        Log.d("God", "Send deleteContact message to server");

        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {

            }

            @Override
            public void onResponse(Bundle bundle) {
                if (bundle != null) {
                    // http_response_state is read only for the log; success depends on the body
                    // alone.
                    int responseCode = bundle.getInt("http_response_state");
                    String response = bundle.getString("response");
                    Log.d("ServerInteraction", "deleteContact - responseCode is: " + responseCode);
                    Log.d("ServerInteraction", "deleteContact - response is: " + response);
                    // A null body reports -1 without any parsing.
                    if (response != null) {
                        final String OK = "OK";
                        try {
                            // A body that is not JSON or lacks status throws JSONException, which
                            // is printed and reported as -1.
                            JSONObject responseObject = new JSONObject(response);
                            String status = responseObject.getString("status");
                            // Exact, case-sensitive match; any other status string, such as one in
                            // lower case, reports -1.
                            if (TextUtils.equals(status, OK)) {
                                callback.onServerResult(1);
                            } else {
                                callback.onServerResult(-1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onServerResult(-1);
                        }
                    } else {
                        callback.onServerResult(-1);
                    }
                } else {
                    callback.onServerResult(-1);
                }
            }
        };

        try {
            // ArServerException from creating the helper or issuing the request is caught, printed
            // and reported as -1.
            ArServerHelper arHelper = new ArServerHelper(context);
            arHelper.getContactApi().deleteContact(robotUid, uid, userUid, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            callback.onServerResult(-1);
        }
    }

    /**
     * Reply handling matches deleteContact, so the caller learns only whether the server answered
     * OK.
     */
    public void sendInvite(String from, String to,
                              String robotUid, final ServerResultCallback callback) {
        Log.d("God", "Send sendInvite message to server");

        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {

            }

            @Override
            public void onResponse(Bundle bundle) {
                // A null bundle reports -1, the same as a missing body or a failed parse.
                if (bundle != null) {
                    int responseCode = bundle.getInt("http_response_state");
                    String response = bundle.getString("response");
                    Log.d("ServerInteraction", "sendInvite - responseCode is: " + responseCode);
                    Log.d("ServerInteraction", "sendInvite - response is: " + response);
                    if (response != null) {
                        final String OK = "OK";
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            String status = responseObject.getString("status");
                            if (TextUtils.equals(status, OK)) {
                                callback.onServerResult(1);
                            } else {
                                callback.onServerResult(-1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onServerResult(-1);
                        }
                    } else {
                        callback.onServerResult(-1);
                    }
                } else {
                    callback.onServerResult(-1);
                }
            }
        };

        try {
            ArServerHelper arHelper = new ArServerHelper(context);
            // The first and fourth arguments are fixed here as "Robot" and an empty string; only
            // from, to and robotUid come from the caller.
            arHelper.getContactApi().sendInvite("Robot", from, to, "", robotUid, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            callback.onServerResult(-1);
        }
    }

    /**
     * cancel, accept and reject all call updateInvite with from, to and robotUid in the same
     * order, and differ only in the operation string passed third.
     */
    public void cancelInvite(String from, String to,
                           String robotUid, final ServerResultCallback callback) {
        Log.d("God", "Send cancelInvite message to server");

        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {

            }

            @Override
            public void onResponse(Bundle bundle) {
                if (bundle != null) {
                    int responseCode = bundle.getInt("http_response_state");
                    String response = bundle.getString("response");
                    Log.d("ServerInteraction", "cancelInvite - responseCode is: " + responseCode);
                    Log.d("ServerInteraction", "cancelInvite - response is: " + response);
                    // A null body reports -1; otherwise the body must parse and carry status OK to
                    // report 1.
                    if (response != null) {
                        final String OK = "OK";
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            String status = responseObject.getString("status");
                            if (TextUtils.equals(status, OK)) {
                                callback.onServerResult(1);
                            } else {
                                callback.onServerResult(-1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onServerResult(-1);
                        }
                    } else {
                        callback.onServerResult(-1);
                    }
                } else {
                    callback.onServerResult(-1);
                }
            }
        };

        try {
            ArServerHelper arHelper = new ArServerHelper(context);
            // The operation string "cancelInvite" tells updateInvite which change to apply.
            arHelper.getContactApi().updateInvite(from, to, "cancelInvite", robotUid, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            callback.onServerResult(-1);
        }
    }

    /**
     * Same as cancelInvite apart from the "acceptInvite" operation string. A refusal reaches the
     * caller only as -1, without the server's status text.
     */
    public void acceptInvite(String from, String to, String robotUid, final ServerResultCallback callback) {
        Log.d("God", "Send acceptInvite message to server");

        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {

            }

            @Override
            public void onResponse(Bundle bundle) {
                if (bundle != null) {
                    int responseCode = bundle.getInt("http_response_state");
                    String response = bundle.getString("response");
                    Log.d("ServerInteraction", "acceptInvite - responseCode is: " + responseCode);
                    Log.d("ServerInteraction", "acceptInvite - response is: " + response);
                    // A null body reports -1; only a parsed status of OK reports 1.
                    if (response != null) {
                        final String OK = "OK";
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            String status = responseObject.getString("status");
                            if (TextUtils.equals(status, OK)) {
                                callback.onServerResult(1);
                            } else {
                                callback.onServerResult(-1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onServerResult(-1);
                        }
                    } else {
                        callback.onServerResult(-1);
                    }
                } else {
                    callback.onServerResult(-1);
                }
            }
        };

        try {
            ArServerHelper arHelper = new ArServerHelper(context);
            arHelper.getContactApi().updateInvite(from, to, "acceptInvite", robotUid, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            callback.onServerResult(-1);
        }
    }

    /**
     * Same as cancelInvite apart from the "rejectInvite" operation string.
     */
    public void rejectInvite(String from, String to, String robotUid, final ServerResultCallback callback) {
        Log.d("God", "Send rejectInvite message to server");

        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... values) {

            }

            @Override
            public void onResponse(Bundle bundle) {
                if (bundle != null) {
                    int responseCode = bundle.getInt("http_response_state");
                    String response = bundle.getString("response");
                    Log.d("ServerInteraction", "rejectInvite - responseCode is: " + responseCode);
                    Log.d("ServerInteraction", "rejectInvite - response is: " + response);
                    // A null body reports -1; only a parsed status of OK reports 1.
                    if (response != null) {
                        final String OK = "OK";
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            String status = responseObject.getString("status");
                            if (TextUtils.equals(status, OK)) {
                                callback.onServerResult(1);
                            } else {
                                callback.onServerResult(-1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onServerResult(-1);
                        }
                    } else {
                        callback.onServerResult(-1);
                    }
                } else {
                    callback.onServerResult(-1);
                }
            }
        };

        try {
            ArServerHelper arHelper = new ArServerHelper(context);
            arHelper.getContactApi().updateInvite(from, to, "rejectInvite", robotUid, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            callback.onServerResult(-1);
        }
    }

    /**
     * Unbinds without a server request. It reads the bind-robot row for robotUid and, unless
     * user_state is OK, starts the external UnbindService. callback may be null here, and it is
     * not called at all when no row is found or a read fails.
     */
    public void unbind(String robotUid, final ServerResultCallback callback) {
        Cursor userCursor = context.getContentResolver().query(ContentUris2.BindRobotList.contentUri,
                                                                           new String[]{"user_state", "robot_name"}, "robot_uid=?",
                                                                           new String[]{robotUid}, null);

        String userState = "";
        String robotName = "";
        // Only the first matching row is read; any further rows for the same robot are ignored.
        if (userCursor != null && userCursor.moveToFirst()){
            try {
                userState = userCursor.getString(0);
                robotName = userCursor.getString(1);
                Log.d("ServerInteraction", "userstate is: " + userState);
                Log.d("ServerInteraction", "robotName is: " + robotName);
                // A user_state of OK blocks unbinding and reports -1, as the log line says for the
                // super admin. Any other value, including null, starts the service.
                if (!TextUtils.equals(userState, "OK")) {
                    Log.d("ServerInteraction", "Start UnbindService");
                    // The service is addressed by explicit package and class name; the extras
                    // carry the robot uid and the robot name read from the row.
                    Intent intentToUnbindService = new Intent();
                    intentToUnbindService.putExtra("UNBINDSERVICE_ROBOTUID", robotUid);
                    intentToUnbindService.putExtra("UNBINDSERVICE_SELECTROBOTNAME", robotName);
                    intentToUnbindService.setClassName("com.teltario.robot.avatar", "com.teltario.robot.avatar.accounthelper.UnbindService");
                    context.startService(intentToUnbindService);
                    if (callback != null) {
                        // 1 means the service was started, not that unbinding has finished.
                        callback.onServerResult(1);
                    }
                } else {
                    if (callback != null) {
                        callback.onServerResult(-1);
                    }
                    Log.d("ServerInteraction", "SuperAdmin can not unbind");
                }
            } catch (Exception e) {
                // A read failure is logged, the cursor is closed and the method returns without
                // calling callback.
                Log.d("ServerInteraction", "Can not unbind due to some data get from DB is null, detail: " + e.getMessage());
                userCursor.close();
                return;
            }
        } else {
            // A null cursor or no matching row is only logged; callback is not called.
            Log.d("ServerInteraction", "Can not unbind due to cursor null:( ");
        }
        // Closes the cursor on the normal paths, since the catch block closes it itself before
        // returning.
        if (userCursor != null) {
            userCursor.close();
        }
    }

}
