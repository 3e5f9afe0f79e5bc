/*
 * Decides what happens to each incoming call reported by the RTC service. It first attaches the
 * stored user ticket from the first robot-service account. If no call screen is busy, a call whose
 * extra has a true "slam_call" opens the SLAM callee screen at once; any other call opens the call
 * screen only after ContactChecker reports the caller as found. If a call screen is busy and an
 * account exists, the call is recorded as missed through GcmEventService and a "busy" push is sent
 * to the caller through the server's user API. Calls that arrive during a call take the same path.
 */
package com.teltario.robot.avatar.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.commonlibs.CommonUtils2;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.contentprovider.family.ContactChecker;
import com.teltario.robot.contentprovider.family.Results;
import com.teltario.robot.homecam.activity.CallerActivity;
import com.teltario.robot.slamremote.activity.SLAMCalleeActivity;
import com.teltario.robot.videophone.activity.CallActivity;
import com.teltario.robotrtcsdk.model.CallEvent;
import com.teltario.robotrtcsdk.service.RtcCallEventService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;

public class CallEventService extends RtcCallEventService {

    @Override
    protected void onReceiveCall(Context context, final CallEvent callEvent) {
        Log.d("CallEventService", "onReceiveCall: ");
        AccountManager accountManager = AccountManager.get(this);
        // Only the first account of this type is used. With no account, no ticket is attached and
        // the busy branch sends nothing.
        Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            String userTicket = accountManager.peekAuthToken(accounts[0], "userticket");
            callEvent.setAsusTicket(userTicket);
        }
        if (callEvent != null) {
            Log.d("CallEventService", "onReceiveCall: callEvent != null");
            JsonObject extra = callEvent.getExtra();
            // A call that carries no extra JSON is dropped, with no screen and no notification.
            if (extra == null) {
                return;
            }
            // A screen counts as busy only when its static active flag is set and the shared
            // "calling" preference is also true; the preference alone does not block a call.
            boolean isBusy = (CallActivity.active && getSharedPreferences("videophone_share_pref", Context.MODE_PRIVATE).getBoolean("videophone_share_pref_calling", false))
                    || (CallerActivity.active && getSharedPreferences("videophone_share_pref", Context.MODE_PRIVATE).getBoolean("videophone_share_pref_calling", false))
                    || (SLAMCalleeActivity.active && getSharedPreferences("videophone_share_pref", Context.MODE_PRIVATE).getBoolean("videophone_share_pref_calling", false));
            if (!isBusy) {
                Log.d("CallEventService", "onReceiveCall: !isBusy");
                JsonElement rtcNode = extra.get("slam_call");
                if (rtcNode != null && rtcNode.getAsBoolean()) {
                    Intent slam = new Intent(context, SLAMCalleeActivity.class);
                    // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK
                    // replaces whatever task that activity already had.
                    slam.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    slam.putExtra(CallEvent.class.getName(), callEvent);
                    context.startActivity(slam);
                } else {
                    Log.d("CallEventService", "onReceiveCall: callEvent.getCaller():"+callEvent.getCaller());
                    // The screen opens only from this callback. Any result other than found (for
                    // example blocked or unknown) drops the call with a log line.
                    ContactChecker.checkContactStatus(this, callEvent.getCaller(), new ContactChecker.ContactLookupCallback() {
                        @Override
                        public void onContactResult(Results.LookupResult result) {
                            if (result == Results.LookupResult.found) {
                                Intent i = new Intent(CallEventService.this, CallActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra(CallEvent.class.getName(), callEvent);
                                startActivity(i);
                            } else {
                                Log.d("CallEventService", "blocked or unknown");
                            }
                        }
                    });
                }
            } else {
                if (accounts.length > 0) {

                    // Targets GcmEventService by class name with type 2, the missed-call category,
                    // an empty robot uid, notification_only set and the current time in
                    // milliseconds.
                    Intent intent = new Intent();
                    intent.setClassName(getApplicationContext(), "com.teltario.robot.avatar.service.GcmEventService");
                    intent.putExtra("type", 2);
                    intent.putExtra("category", NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_MISSED_CALL.name());
                    intent.putExtra("robotuid", "");
                    intent.putExtra("notification_only", true);
                    intent.putExtra("timestamp", new Date().getTime());
                    startService(intent);

                    ArServerHelper arServerHelper = new ArServerHelper(this);
                    ArServerHelper.UserApi userApi = arServerHelper.getUserApi();
                    String customerId = accountManager.peekAuthToken(accounts[0], "cusid");
                    // The caller id from the call event is used as the push recipient's device
                    // name.
                    String deviceNickname = callEvent.getCaller();
                    try {
                        userApi.sendPushMessage(customerId, deviceNickname, "NA", CommonUtils2.buildJsonMessage(this, 2,
                                NotificationHelper.RobotEvent.NOTIFICATION_VIDEOPHONE_BUSY.name(), null, null,
                                customerId, null, null, null, null, null, null, null, null), "com.teltario.robot.communicator", "Y", accountManager.peekAuthToken(accounts[0], "userticket"), new HttpClient.ProgressListener() {
                            @Override
                            public void onProgress(Integer... values) {

                            }

                            @Override
                            public void onResponse(Bundle bundle) {
                                // The server's reply is only logged; a failed busy push is not
                                // retried.
                                if (bundle != null) {
                                    int responsState = bundle.getInt("http_response_state");
                                    String response = bundle.getString("response");
                                    Log.d("zxc", "sendVideoPhoneBusyPushMessageCallback responseCode = "
                                            + responsState + ", response = " + response);
                                }
                            }
                        });
                    } catch (ArServerHelper.ArServerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onReceiveCallDuringCommunication(Context context, CallEvent callEvent) {
        // Reuses onReceiveCall, so a second call during a call gets the same busy check and busy
        // reply.
        onReceiveCall(context, callEvent);
    }
}
