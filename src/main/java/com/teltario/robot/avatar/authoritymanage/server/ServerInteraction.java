/*
 * Wraps the family-related server requests (invite updates, admin role and member unbinding) and
 * turns each asynchronous reply into an int on ResultCallback. Every public method is static and
 * builds its own HttpClient.ProgressListener, then issues the request through a fresh
 * ArServerHelper. Each listener reads the "response" string from the Bundle, parses its "status"
 * and maps "OK" to 1 and anything else to -1. setAdminRole and unbindFamilyMember also map the
 * unbinding-failure status with exception USER_IS_SUPERADMIN to 2. The HTTP response code is only
 * logged, so the decision rests entirely on the body.
 */
package com.teltario.robot.avatar.authoritymanage.server;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInteraction {

    private static String tag = "ServerInteraction";

    /**
     * Declares no methods and is only accepted by the constructor.
     */
    public interface ServerListener {

    }

    /**
     * Not every path calls back. An ArServerException before the request produces no call at all,
     * except in acceptInvite, which reports -1.
     */
    public interface ResultCallback {

        /**
         * Result of the action: 1 on success, -1 on failure, 2 if the user is the super admin.
         */
        void onResult(int result);
    }

    /**
     * Ignores both arguments; since every request method is static, no instance is needed to use
     * them.
     */
    public ServerInteraction(Context context, ServerListener listener) {

    }

    /**
     * Action strings sent to updateInvite; they equal the invite states that ChangeAuthorityUtils
     * reads back from the family detail rows.
     */
    enum InviteAction {
        ACCEPTINVITE("acceptInvite"),
        BLOCKINVITE("blockInvite"),
        UNBLOCKINVITE("unblockInvite");

        private String value;

        InviteAction(String inviteAction) {
            value = inviteAction;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Result 1 on status "OK" and -1 when data or response is null. Any other status or malformed
     * JSON gives -1.
     */
    public static void acceptInvite(final String cusId, final String robotUid, final ResultCallback callback, final Context context, final String userTicket) {
        Log.d("God", "Send deleteContact message to server");
        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... params) {
            }

            @Override
            public void onResponse(Bundle data) {
                // The null checks nest, data first and then response, and each missing level
                // reports -1, so each branch calls the callback once.
                if (data != null) {
                    // Logged only; a non-success HTTP code whose body still says "OK" yields 1.
                    int responseCode = data.getInt("http_response_state");
                    String response = data.getString("response");
                    Log.d("TAG", "responseCode is: "+responseCode);
                    Log.d("TAG", "response is: "+response);
                    if(response != null) {
                        try {
                            // A body without "status" makes getString throw, which the catch turns
                            // into -1.
                            JSONObject responseObject = new JSONObject(response);
                            String status = responseObject.getString("status");
                            if(TextUtils.equals(status, "OK")) {
                                callback.onResult(1);
                            } else {
                                callback.onResult(-1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onResult(-1);
                        }
                    } else {
                        callback.onResult(-1);
                    }
                } else {
                    callback.onResult(-1);
                }

            }
        };

        try {
            ArServerHelper arServerHelper = new ArServerHelper(context);
            arServerHelper.getFamilyApi().updateInvite(cusId, robotUid, InviteAction.ACCEPTINVITE.getValue(), userTicket, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
            callback.onResult(-1);
        }
    }

    /**
     * Same mapping as acceptInvite, but the action is "blockInvite", and an ArServerException only
     * prints without calling back.
     */
    public static void blockInvite(final String cusId, final String robotUid, final ResultCallback callback, final Context context, final String userTicket) {
        Log.d("God", "Send deleteContact message to server");
        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... params) {
            }

            @Override
            public void onResponse(Bundle data) {
                if (data != null) {
                    int responseCode = data.getInt("http_response_state");
                    String response = data.getString("response");
                    Log.d("TAG", "responseCode is: "+responseCode);
                    Log.d("TAG", "response is: "+response);
                    if(response != null) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            String status = responseObject.getString("status");
                            if(TextUtils.equals(status, "OK")) {
                                callback.onResult(1);
                            } else {
                                callback.onResult(-1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onResult(-1);
                        }
                    } else {
                        callback.onResult(-1);
                    }
                } else {
                    callback.onResult(-1);
                }

            }
        };

        try {
            ArServerHelper arServerHelper = new ArServerHelper(context);
            arServerHelper.getFamilyApi().updateInvite(cusId, robotUid, InviteAction.BLOCKINVITE.getValue(), userTicket, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same mapping as blockInvite, with the action "unblockInvite"; an ArServerException again
     * produces no callback.
     */
    public static void unblockInvite(final String cusId, final String robotUid, final ResultCallback callback, final Context context, final String userTicket) {
        Log.d("God", "Send deleteContact message to server");
        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... params) {
            }

            @Override
            public void onResponse(Bundle data) {
                if (data != null) {
                    int responseCode = data.getInt("http_response_state");
                    String response = data.getString("response");
                    Log.d("TAG", "responseCode is: "+responseCode);
                    Log.d("TAG", "response is: "+response);
                    if(response != null) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            String status = responseObject.getString("status");
                            if(TextUtils.equals(status, "OK")) {
                                callback.onResult(1);
                            } else {
                                callback.onResult(-1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onResult(-1);
                        }
                    } else {
                        callback.onResult(-1);
                    }
                } else {
                    callback.onResult(-1);
                }
            }
        };

        try {
            ArServerHelper arServerHelper = new ArServerHelper(context);
            arServerHelper.getFamilyApi().updateInvite(cusId, robotUid, InviteAction.UNBLOCKINVITE.getValue(), userTicket, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * setAdmin is passed on as the string "true" or "false". Result 2 comes only from status
     * UNBINDING_ASUSID_FAILED with exception USER_IS_SUPERADMIN; any other exception or status
     * gives -1.
     */
    public static void setAdminRole(String familyCusId, final String setAdmin, final ResultCallback callback, Context context, final String userTicket, final String robotUid) {
        // The listener differs from the invite listeners only in the extra branch that can report
        // 2.
        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... params) {
            }

            @Override
            public void onResponse(Bundle data) {
                if (data != null) {
                    int responseCode = data.getInt("http_response_state");
                    String response = data.getString("response");
                    Log.d("TAG", "responseCode is: "+responseCode);
                    Log.d("TAG", "response is: "+response);
                    if(response != null) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            String status = responseObject.getString("status");
                            if(TextUtils.equals(status, "OK")) {
                                callback.onResult(1);
                            } else if (TextUtils.equals(status, "UNBINDING_ASUSID_FAILED")){
                                // getString throws when "exception" is absent. That lands in the
                                // catch, which reports -1.
                                String exception = responseObject.getString("exception");
                                if (TextUtils.equals(exception, "USER_IS_SUPERADMIN"))
                                    callback.onResult(2);
                                else
                                    callback.onResult(-1);
                            } else {
                                callback.onResult(-1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onResult(-1);
                        }
                    } else {
                        callback.onResult(-1);
                    }
                } else {
                    callback.onResult(-1);
                }

            }
        };

        try {
            ArServerHelper arServerHelper = new ArServerHelper(context);
            // setAdmin is forwarded unchanged; ChangeAuthorityUtils passes either a phone number
            // or a user id as familyCusId.
            arServerHelper.getFamilyApi().setAdmin(familyCusId, robotUid, setAdmin, userTicket, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same result mapping as setAdminRole, including 2 for a super admin. The two id parameters
     * differ only in letter case and are passed to unbindFamily in this order;
     * ChangeAuthorityUtils fills them with the member's phone and name.
     */
    public static void unbindFamilyMember(String familyCusId, final String robotUid, String familyCusid, final ResultCallback callback, final Context context, final String userTicket){
        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... params) {

            }

            @Override
            public void onResponse(Bundle data) {
                if (data != null) {
                    int responseCode = data.getInt("http_response_state");
                    String response = data.getString("response");
                    Log.d("TAG", "responseCode is: "+responseCode);
                    Log.d("TAG", "response is: "+response);
                    if(response != null) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            String status = responseObject.getString("status");
                            if(TextUtils.equals(status, "OK")) {
                                callback.onResult(1);
                            } else if (TextUtils.equals(status, "UNBINDING_ASUSID_FAILED")){
                                String exception = responseObject.getString("exception");
                                if (TextUtils.equals(exception, "USER_IS_SUPERADMIN"))
                                    callback.onResult(2);
                                else
                                    callback.onResult(-1);
                            } else {
                                callback.onResult(-1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onResult(-1);
                        }
                    } else {
                        callback.onResult(-1);
                    }
                } else {
                    callback.onResult(-1);
                }
            }
        };

        try {
            ArServerHelper arServerHelper = new ArServerHelper(context);
            // Unlike the other requests here, this one goes through the person API instead of the
            // family API.
            arServerHelper.getPersonApi().unbindFamily(familyCusId, familyCusid, robotUid, userTicket, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

}
