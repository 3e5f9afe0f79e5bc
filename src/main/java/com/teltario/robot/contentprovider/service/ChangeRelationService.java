/*
 * Reacts to video-phone invitation events by refreshing the contact list from the server. The
 * event name arrives in the "action" extra. For any of the four invite actions (an invite sent,
 * accepted, rejected or cancelled by the other side) the handler calls
 * ContactsSyncer.fetchContacts with the account's customer id and user ticket, and it ignores any
 * other action. Account tokens are reloaded at the start of each intent, so the fetch uses current
 * values.
 */
package com.teltario.robot.contentprovider.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.contentprovider.family.ContactsSyncer;

public class ChangeRelationService extends IntentService {
    /**
     * The constants hold enum names, so the extra must carry exactly that name string to match.
     */
    private final static String sendInviteAction = NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_SEND_INVITE.name();
    private final static String acceptInviteAction = NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_ACCEPT_INVITE.name();
    private final static String rejectInviteAction = NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_REJECT_INVITE.name();
    private final static String cancelInviteAction = NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_CANCEL_INVITE.name();

    public ChangeRelationService() {
        super("ChangeRelationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs even for a null intent. With no matching account, cusId and userTicket keep their
        // previous values, which are null on first use.
        loadAccountInfo();
        ContactsSyncer contactsSyncer = new ContactsSyncer(getBaseContext());

        if (intent != null) {
            String action = intent.getStringExtra("action");
            Log.d("ChangeRelationService", "action is: " + action);

            if (TextUtils.equals(action, sendInviteAction)) {
                // other send invite to me
                Log.d("ChangeRelationService", "Other send invite");
                contactsSyncer.fetchContacts(cusId, userTicket, null);

            } else if (TextUtils.equals(action, acceptInviteAction)) {
                // other accept my invite
                Log.d("ChangeRelationService", "Other accept invite");
                contactsSyncer.fetchContacts(cusId, userTicket, null);

            } else if (TextUtils.equals(action, rejectInviteAction)) {
                // other reject my invite
                Log.d("ChangeRelationService", "Other reject invite");
                contactsSyncer.fetchContacts(cusId, userTicket, null);

            } else if (TextUtils.equals(action, cancelInviteAction)) {
                // other cancel the invite
                Log.d("ChangeRelationService", "Other cancel invite");
                contactsSyncer.fetchContacts(cusId, userTicket, null);
            }
        }
    }

    private String cusId;
    private String userTicket;

    private void loadAccountInfo() {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        if(accounts.length > 0) {
            cusId = accountManager.peekAuthToken(accounts[0], "cusid");
            userTicket = accountManager.peekAuthToken(accounts[0], "userticket");
        }
    }
}
