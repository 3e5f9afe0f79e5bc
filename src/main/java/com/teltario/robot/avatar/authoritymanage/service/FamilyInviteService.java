/*
 * Handles the intent raised when a family invite is answered: it reads the inviter's cusid and an
 * accept or block action from a JSON attachment, then asks the server for the robot's family
 * detail. In the response it looks for the row whose "from" equals that cusid. A pending row
 * (unblockInvite or waiting) gets the matching accept or block call on the server; other rows only
 * yield a result code. Each parsed "ok" response posts an InviteResult on EventBus and may show a
 * toast. loadAccount must run first, because the server calls use the cusId and userTicket it
 * stores, and mainHandler must be set before any toast.
 */
package com.teltario.robot.avatar.authoritymanage.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.authoritymanage.constant.AuthorityModels;
import com.teltario.robot.avatar.authoritymanage.model.InviteResult;
import com.teltario.robot.avatar.authoritymanage.notification.NotificationSender;
import com.teltario.robot.avatar.authoritymanage.server.ServerInteraction;
import com.teltario.robot.commonlibs.NotificationHelper;

import java.net.HttpURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyInviteService extends IntentService {

    /**
     * Bound to the main looper, so toasts asked for from onHandleIntent's worker thread or from
     * server callbacks are shown on the UI thread.
     */
    private Handler mainHandler;

    /**
     * Both values are compared with the attachment's "action" and passed to handleInviteResponse,
     * which uses them to pick the server call.
     */
    final String acceptAction = "accept";
    final String blockAction = "block";

    /**
     * Set only by loadAccount; with no matching account they keep whatever an earlier intent on
     * this instance left, or null.
     */
    private String cusId;
    private String userTicket;

    /**
     * Empty until onHandleIntent loads them from resources, which it does on each intent before
     * any server response can use them.
     */
    private String alreadyAcceptedMessage = "";
    private String alreadyBlockedMessage = "";
    private String alreadyDeletedMessage = "";
    private String networkErrorMessage = "";


    public FamilyInviteService() {
        super("FamilyInviteService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Reads the tokens first, because the server calls below pass userTicket and the accept
        // notification uses cusId.
        loadAccount();

        // Handler for posting toasts on the UI thread
        mainHandler = new Handler(Looper.getMainLooper());
        getResources().getString(R.string.robot_autho_user_already_be_family);
        alreadyAcceptedMessage = getResources().getString(R.string.robot_autho_user_already_be_family);
        alreadyBlockedMessage = getResources().getString(R.string.robot_autho_user_already_block);
        alreadyDeletedMessage = getResources().getString(R.string.robot_autho_user_already_be_delete);
        networkErrorMessage = getResources().getString(R.string.robot_intertnet_error);

        String robotUID = intent.getStringExtra("robotUID");
        String attachment = intent.getStringExtra("attachment");

        // Bad attachment JSON is only logged; no server call, event or toast follows. optString
        // yields an empty string for a missing key, so an absent or unknown action also does
        // nothing.
        try {
            JSONObject jo = new JSONObject(attachment);
            String cusid = jo.optString("cusid");
            String action = jo.optString("action");

            Log.d("FamilyInviteService", "robotUID is: " + robotUID + " and cusid is: " + cusid + " and action is: " + action);
            if (TextUtils.equals(action, acceptAction)) {
                handleInviteResponse(robotUID, cusid, acceptAction);
            } else if (TextUtils.equals(action, blockAction)) {
                handleInviteResponse(robotUID, cusid, blockAction);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void acceptInvite(final String robotUID, final String cusid) {
        // Only status 1 leads to anything. On success the inviter is notified and Existed is
        // posted; any other status is dropped with no toast.
        ServerInteraction.acceptInvite(cusid, robotUID, new ServerInteraction.ResultCallback() {
            @Override
            public void onResult(int status) {
                if (status == 1) {
                    // Passes this account's cusId and the inviter's cusid. The event name is the
                    // category SyncContactsService checks before syncing contacts.
                    NotificationSender.sendAuthorityNotification(FamilyInviteService.this, cusId, cusid, NotificationHelper.RobotEvent.ACTION_FAMILY_REQUEST_BE_ACCEPTED.name(), robotUID, userTicket);

                    EventBus.getDefault().post(new InviteResult(InviteResult.InviteResultCode.Existed));
                }
            }
        }, this, userTicket);
    }

    private void blockInvite(final String robotUID, final String cusid) {
        // Same pattern as acceptInvite, but a successful block only posts Existed and sends no
        // notification.
        ServerInteraction.blockInvite(cusid, robotUID, new ServerInteraction.ResultCallback() {
            @Override
            public void onResult(int status) {
                if (status == 1) {
                    EventBus.getDefault().post(new InviteResult(InviteResult.InviteResultCode.Existed));
                }
            }
        }, this, userTicket);
    }

    private void loadAccount() {
        AccountManager mAccountManager = AccountManager.get(getBaseContext());
        // Only the first account of this type is used; peekAuthToken returns a cached token, or
        // null, without prompting the user.
        Account[] accounts = mAccountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            String cusId = mAccountManager.peekAuthToken(accounts[0], "cusid");
            String userTicket = mAccountManager.peekAuthToken(accounts[0], "userticket");
            this.cusId = cusId;
            this.userTicket = userTicket;
        }
    }

    /**
     * Here cusId is the inviter's id from the attachment, not the field of the same name. That
     * field holds this device's account id.
     */
    private void handleInviteResponse(final String robotUID, final String cusId, final String actionType) {
        ArServerHelper arServerHelper = null;
        HttpClient.ProgressListener progressListener = new HttpClient.ProgressListener() {
            @Override
            public void onResponse(Bundle bundle) {
                // A null bundle is treated as a failed request: a network-error toast is shown and
                // no event is posted.
                if (bundle == null) {
                    showToast(networkErrorMessage);
                    return; // Error occurred
                }

                int httpResponseState = bundle.getInt("http_response_state");
                String httpResponseBody = bundle.getString("response");
                Log.d("FamilyInviteService", "responseCode is: " + httpResponseState);
                Log.d("FamilyInviteService", "response is: " + httpResponseBody);
                // Only a 200 status with a body gets parsed; anything else gets the network-error
                // toast.
                if (httpResponseState == HttpURLConnection.HTTP_OK && httpResponseBody != null) {
                    try {
                        JSONObject responseJson = new JSONObject(httpResponseBody);
                        // getString and getJSONArray throw when a key is missing. The catch below
                        // then only logs, so no event or toast follows.
                        String status = responseJson.getString("status");
                        // NonExisted is the default; it stays when no row's "from" matches the
                        // inviter.
                        InviteResult.InviteResultCode resultCode = InviteResult.InviteResultCode.NonExisted;
                        String name = "";
                        if (TextUtils.equals(status, AuthorityModels.InviteStatus.ok.getLabel())) {
                            JSONArray rows = responseJson.getJSONArray("rows");
                            Boolean isExisted = false;
                            // Each row must carry all four keys, even rows that don't match; one
                            // missing key aborts the whole loop through the JSONException. When
                            // several rows match, the last one decides resultCode and name, and
                            // each pending match sends its own server call.
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject jsonFamily = rows.getJSONObject(i);
                                String from = jsonFamily.getString("from");
                                String user_state = jsonFamily.getString("state");
                                String nickname = jsonFamily.getString("nickname");
                                String email = jsonFamily.getString("email");

                                if (TextUtils.equals(cusId, from)) {
                                    isExisted = true;
                                    // Only a pending invite changes state on the server. For
                                    // example, state "waiting" with action accept calls
                                    // acceptInvite and gives Existed. State blockInvite gives
                                    // AlreadyBlock, and any other state gives AlreadyAccept.
                                    if (TextUtils.equals(user_state, AuthorityModels.InviteStatus.unblockInvite.getLabel()) || TextUtils.equals(user_state, AuthorityModels.InviteStatus.waiting.getLabel())) {
                                        // Update status on server
                                        if (TextUtils.equals(actionType, acceptAction)) {
                                            acceptInvite(robotUID, cusId);
                                        } else if (TextUtils.equals(actionType, blockAction)) {
                                            blockInvite(robotUID, cusId);
                                        }

                                        resultCode = InviteResult.InviteResultCode.Existed;
                                    } else if (TextUtils.equals(user_state, AuthorityModels.InviteStatus.blockInvite.getLabel())) {
                                        resultCode = InviteResult.InviteResultCode.AlreadyBlock;
                                    } else {
                                        resultCode = InviteResult.InviteResultCode.AlreadyAccept;
                                    }

                                    // Falls back to the email when the nickname is empty or the
                                    // text "null", which is what getString returns for a JSON
                                    // null.
                                    if (TextUtils.equals(nickname, "") || TextUtils.equals(nickname, "null") || TextUtils.isEmpty(nickname)) {
                                        name = email;
                                    } else {
                                        name = nickname;
                                    }
                                }
                            }
                            if (!isExisted) {
                                resultCode = InviteResult.InviteResultCode.NonExisted;
                            }

                            // Posted for every parsed "ok" response, including Existed. This event
                            // is separate from the one acceptInvite or blockInvite posts later.
                            EventBus.getDefault().post(new InviteResult(resultCode));

                            // Show warning toast depends on result
                            final InviteResult.InviteResultCode finalResult = resultCode;
                            final String displayName = name;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Existed shows no toast. The other codes put displayName into
                                    // their message, which is a format string with one argument.
                                    // For example, AlreadyBlock with nickname "Kim" formats
                                    // alreadyBlockedMessage with "Kim".
                                    switch (finalResult) {
                                        case AlreadyAccept:
                                            showToast(String.format(alreadyAcceptedMessage, displayName));
                                            break;
                                        case AlreadyBlock:
                                            showToast(String.format(alreadyBlockedMessage, displayName));
                                            break;
                                        case NonExisted:
                                            showToast(String.format(alreadyDeletedMessage, displayName));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                        } else {
                            // A status other than ok in a 200 response is also reported as a
                            // network error.
                            showToast(networkErrorMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showToast(networkErrorMessage);
                }
            }

            @Override
            public void onProgress(Integer... integers) {
            }
        };

        try {
            // A failure to build the helper is only logged; no toast is shown and no event is
            // posted. The request uses the userTicket from loadAccount, which may be null.
            arServerHelper = new ArServerHelper(this);
            arServerHelper.getFamilyApi().getFamilyDetail(robotUID, userTicket, progressListener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    private void showToast(final String msg) {
        // The check covers calls made before onHandleIntent has created the handler; in that case
        // the toast is silently skipped.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(FamilyInviteService.this, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
