/*
 * Changes a family member's authority on a robot. applyAuthorityChange first fetches the family's
 * invite rows from the server and checks that the target member is still present. It then either
 * unbinds the member or sets or clears their admin role through ServerInteraction. Each successful
 * server step triggers a family resync, bracketed by AuthorityEvent posts, and push notifications
 * through NotificationSender. The follow-up calls read their credentials from the first account of
 * the robot account type in AccountManager, so without such an account they send nothing.
 */
package com.teltario.robot.avatar.authoritymanage.cn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.authoritymanage.model.PersonInfo;
import com.teltario.robot.avatar.authoritymanage.notification.NotificationSender;
import com.teltario.robot.avatar.authoritymanage.server.ServerInteraction;
import com.teltario.robot.contentprovider.family.FamilySyncManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeAuthorityUtils {

    private final String tag = "ChangeAuthorityUtils";

    /**
     * The class keeps no per-call state beyond a constant tag, so every caller shares this one
     * eagerly created instance.
     */
    private static ChangeAuthorityUtils INSTANCE = new ChangeAuthorityUtils();

    private ChangeAuthorityUtils() {
    }

    public static ChangeAuthorityUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Works asynchronously and returns nothing; every outcome shows up only as server calls,
     * EventBus posts, notifications or a toast. actionMode "delete" unbinds familyInfo,
     * "set_admin" grants admin, and any other value clears admin. An ArServerException while
     * starting the request is only printed.
     */
    public void applyAuthorityChange(final Context context, final String robotUid, final String userID, final String deleteCusId, final String cusid, final PersonInfo familyInfo, final String actionMode, final String userTicket){
        // Text before the first "@", for example "abc@host" gives "abc"; with no "@" the whole
        // string is kept. It is used only in the toast, but cusid must be non-null here or the
        // split throws.
        String userShortId = cusid.split("@")[0];
        HttpClient.ProgressListener listener = new HttpClient.ProgressListener() {
            @Override
            public void onProgress(Integer... params) {}

            @Override
            public void onResponse(final Bundle data) {
                // A null bundle or null response body ends the handling silently: no toast, no
                // refresh and no authority change.
                if (data != null) {
                    int responseCode = data.getInt("http_response_state");
                    String response = data.getString("response");
                    Log.d(tag, "responseCode is: "+responseCode);
                    Log.d(tag, "response is: "+response);
                    if(response != null) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            // Any status other than "OK" is ignored without feedback to the user.
                            if(TextUtils.equals(responseObject.getString("status"), InviteStatus.ok.getValue())) {
                                JSONArray rows = responseObject.getJSONArray("rows");
                                // Becomes true only when a row from deleteCusId has a state
                                // outside the three excluded ones, for example "acceptInvite".
                                Boolean isDeleteTarget = false;
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONObject user = rows.getJSONObject(i);
                                    String userId = user.getString("from");
                                    String status = user.getString("state");
                                    // Every row is scanned, so if several rows come from
                                    // deleteCusId with an active state, the action runs once per
                                    // such row.
                                    if (TextUtils.equals(deleteCusId, userId)) {
                                        // A row in "unblockInvite", "WAITING" or "blockInvite"
                                        // state means the member is no longer active, so that row
                                        // triggers no change.
                                        if(TextUtils.equals(status, InviteStatus.unblockInvite.getValue())
                                                || TextUtils.equals(status, InviteStatus.waiting.getValue())
                                                || TextUtils.equals(status, InviteStatus.blockInvite.getValue())) {
                                            //user message had delete, do ==> show notification and sync family
                                        } else {
                                            isDeleteTarget = true;
                                            if (TextUtils.equals(actionMode, "delete")) {
                                                //user message remain, excuete change authority
                                                unbindAuthority(context, familyInfo);
                                            } else {
                                                boolean setAuthority = TextUtils.equals(actionMode, "set_admin");
                                                // userID is passed as the member id that
                                                // setAdminRole sends to the server, and deleteCusId
                                                // as the receiver of the resulting notification.
                                                setAdminAuthority(context, userID, deleteCusId, setAuthority);
                                            }
                                        }
                                    }
                                }
                                // When no active row matched, the user is told the member is
                                // already gone, and the family list is resynced so the stale entry
                                // can drop out.
                                if(!isDeleteTarget) {
                                    String alertMsg = String.format(context.getResources().getString(R.string.robot_autho_user_already_be_delete), userShortId);
                                    Toast.makeText(context, alertMsg, Toast.LENGTH_LONG).show();
                                    refreshAuthority(context, robotUid);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        try {
            ArServerHelper arServerHelper = new ArServerHelper(context);
            // The listener above runs later, when the family detail request answers.
            arServerHelper.getFamilyApi().getFamilyDetail(robotUid, userTicket, listener);
        } catch (ArServerHelper.ArServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the admin flag for deleteCusId; only on result 1 does it resync and notify cusid with
     * the set-admin or common-user category. Results 2 and -1 change nothing locally.
     */
    public void setAdminAuthority(final Context context, final String deleteCusId, final String cusid, final boolean setAdmin){

        AccountManager accountManager = AccountManager.get(context);
        // Only the first account of this type is read; with zero accounts no request is made.
        Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            // peekAuthToken returns only a cached token and null when none is cached, so these
            // values may be null and are passed on as they are.
            final String cusId = accountManager.peekAuthToken(accounts[0], "cusid");
            final String robotUid = accountManager.peekAuthToken(accounts[0], "robot_uid");
            final String userTicket = accountManager.peekAuthToken(accounts[0], "userticket");

            ServerInteraction.setAdminRole(deleteCusId, setAdmin == true ? "true" : "false", new ServerInteraction.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (result == 1) {
                        refreshAuthority(context, robotUid);
                        if (setAdmin) {
                            NotificationSender.sendAuthorityNotification(context, cusId, cusid, "NOTIFICATION_AVATAR_SET_FAMILY_ADMIN", robotUid, userTicket);
                        } else {
                            NotificationSender.sendAuthorityNotification(context, cusId, cusid, "NOTIFICATION_AVATAR_SET_FAMILY_COMMONUSER", robotUid, userTicket);
                        }
                    }
                }
            }, context, userTicket, robotUid);
        }
    }

    // Posts a busy event, syncs the family list and posts the finished event once the sync succeeds.
    private void refreshAuthority(Context context, String robotUid) {
        EventBus.getDefault().post(new AuthorityEvent(true));
        FamilySyncManager syncManager = new FamilySyncManager(context);
        syncManager.syncFamily(robotUid, new FamilySyncManager.SyncCallback() {
            @Override
            public void onSyncResult(int result) {
                // Any result other than 1 posts nothing, so the last event listeners received
                // stays the enabled one posted at the start.
                if (result == 1) {
                    EventBus.getDefault().post(new AuthorityEvent(false));
                }
            }

            @Override
            public void onPhotoDownloaded(String path) {

            }
        });
    }

    /**
     * Chains two server calls: clear the admin role by phone, then unbind the member; the resync
     * and both notifications follow only when the unbind also returns 1.
     */
    private void unbindAuthority(final Context context, final PersonInfo familyInfo) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if (accounts.length > 0) {
            final String cusId = accountManager.peekAuthToken(accounts[0], "cusid");
            final String robotUid = accountManager.peekAuthToken(accounts[0], "robot_uid");
            final String userTicket = accountManager.peekAuthToken(accounts[0], "userticket");

            // phone identifies the member in both server calls, while getName supplies the cusid
            // used for the unbind and as the notification receiver.
            final String phone = familyInfo.getPhone();
            final String cusid = familyInfo.getName();


            // Built first so the inner callback of the first call can hand it to the unbind
            // request.
            final ServerInteraction.ResultCallback unbindCallback = new ServerInteraction.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if(result == 1){
                        Log.d(tag, "Finsih unbind!!");
                        refreshAuthority(context, robotUid);
                        NotificationSender.sendAuthorityNotification(context, cusId, cusid, "NOTIFICATION_AVATAR_DELETE_FAMILY_AUTHORITY", robotUid, userTicket);
                        // This second notification goes to the robot itself, carrying the removed
                        // member's cusid as an attachment.
                        NotificationSender.sendDeleteFamilyNotification(context, cusId, cusid, robotUid, userTicket);
                    }
                }
            };
            // The order is required: the unbind starts only after the admin role was cleared with
            // result 1. Result 2, the super-admin case, stops the chain, so a super admin is never
            // unbound here.
            ServerInteraction.setAdminRole(phone, "false", new ServerInteraction.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (result == 1) {
                        ServerInteraction.unbindFamilyMember(phone, robotUid, cusid, unbindCallback, context, userTicket);
                    }
                }
            }, context, userTicket, robotUid);
        }
    }

    /**
     * Wire values compared with the response "status" and with each row's "state"; "OK" and
     * "WAITING" are upper-case while the invite states are camel-case.
     */
    private enum InviteStatus {
        ok("OK"),
        acceptInvite("acceptInvite"),
        blockInvite("blockInvite"),
        unblockInvite("unblockInvite"),
        waiting("WAITING");

        private String value;

        InviteStatus(String status) {
            value = status;
        }

        public String getValue() {
            return value;
        }
    }

}
