/*
 * Refreshes a stored user ticket against the server and reports whether the user must be logged
 * out. refreshTicket first reloads the user id and ticket from the first account of the app's
 * account type, sends them through ArServerHelper's UserApi, and parses the JSON reply. An "OK"
 * status stores the new ticket in the account and registers RtcClient with it. The callback
 * receives true only for a refresh failure whose exception is TICKET_DATA_NOT_FOUND while the
 * ForcedLogouted preference is still false; parse errors and every other outcome report false.
 */
package com.teltario.robot.commonlibs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.commonlibs.permission.PermissionUtils;
import com.teltario.robotrtcsdk.RtcClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AsusTokenHelper {
    /**
     * Kept for the helper's lifetime so the async response and the RTC callback can reach
     * preferences and the account manager.
     */
    private Context context;
    private String ticket;
    private String gcmToken;
    private String userId;


    public AsusTokenHelper(Context context){
        this.context = context;
    }

    /**
     * Reloading the account first means each call sends the values stored now, not ones cached by
     * an earlier call.
     */
    public void refreshTicket(final TicketCallback callback){

        loadAccountInfo(context);

        ArServerHelper arServerHelper = new ArServerHelper(context);
        ArServerHelper.UserApi userApi = arServerHelper.getUserApi();
        try {
            userApi.refreshTicket(userId, ticket, new HttpClient.ProgressListener() {
                @Override
                public void onProgress(Integer... progresses) {

                }

                @Override
                public void onResponse(Bundle response) {
                    try {
                        // The reply body arrives as the "response" string in the bundle; a missing
                        // key yields null and takes the false branch below.
                        String responseString = response.getString("response");
                        if (responseString != null) {
                            Log.d("AsusTokenHelper", "onResponse");
                            JSONObject jsonObject = new JSONObject(responseString);

                            String status = jsonObject.getString("status");


                                // "OK" is matched ignoring case, while the failure status below
                                // must match exactly.
                                if ("OK".equalsIgnoreCase(status)) {
                                    String newTicket = jsonObject.getString("new_ticket");
                                    saveTicket(context, newTicket);
                                    callback.onResult(false);

                                } else if (TextUtils.equals(status, "CALL_REFRESH_TOKEN_FAILED")) {
                                    // A missing exception key throws JSONException, so that case
                                    // also ends in false.
                                    String exception = jsonObject.getString("exception");
                                    if(TextUtils.equals(exception, "TICKET_DATA_NOT_FOUND")) {
                                        //Logout
                                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ForcedLogouted", false)) {
                                            //not need to logout again
                                            callback.onResult(false);
                                        } else {
                                            //call logout service
                                            callback.onResult(true);
                                        }
                                    } else {
                                        callback.onResult(false);
                                    }
                                } else {
                                    callback.onResult(false);
                                }


                        } else {
                            callback.onResult(false);
                        }
                    } catch (JSONException | NullPointerException e) {
                        // Bad JSON, missing keys or a null bundle all report false, so a broken
                        // reply never asks for a logout.
                        callback.onResult(false);
                        e.printStackTrace();
                    }



                }
            });
        } catch (ArServerHelper.ArServerException e) {
            // An ArServerException thrown by the call itself is reported as no logout needed.
            callback.onResult(false);
        }
    }



    /**
     * If no account of this type exists, the fields keep their earlier values, which are null on a
     * fresh helper.
     */
    private void loadAccountInfo(Context context){
        AccountManager am = AccountManager.get(context);
        Account accounts[] = am.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            gcmToken = am.peekAuthToken(accounts[0], "gcmtoken");
            userId = am.peekAuthToken(accounts[0], "cusid");
            ticket = am.peekAuthToken(accounts[0], "userticket");
            Log.d("CTestTest", "getInfo: ticket present = " + (ticket != null));
        }
    }

    /**
     * Writes the ticket into the first account of the type, then registers RtcClient with it; the
     * registration outcome arrives later on the callback.
     */
    private void saveTicket(final Context context, String ticket){
        AccountManager am = AccountManager.get(context);

        PermissionUtils.hasPermission(context, "android.permission.GET_ACCOUNTS");
        am.setAuthToken(am.getAccountsByType("com.teltario.account.robot.asusservice")[0], "userticket", ticket);



        RtcClient.getInstance().register(ticket, new RtcClient.OnRegisterDone() {
            @Override
            public void OnSuccess(String s) {
                Log.i("AsusTokenHelper", "Register Rtc success");
            }

            @Override
            public void OnFail(Exception e) {
                Log.i("AsusTokenHelper", "Register Rtc fail");
                // A failed registration clears the reregister_rtc6 flag in the SHARE_PREF
                // preferences.
                context.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).edit().putBoolean("reregister_rtc6", false).apply();
            }
        });


    }




    public interface TicketCallback {

        /**
         * Called from the response listener or, when the request throws, directly from
         * refreshTicket; true asks the caller to start a logout.
         */
        void onResult(boolean needLogout);

    }
}
