/*
 * Triggers a contact sync from the server when an intent arrives whose "category" extra is the
 * family-request-accepted event, using the tokens of the first matching account.
 */
package com.teltario.robot.avatar.authoritymanage.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.contentprovider.family.ContactsSyncer;

/**
 * Sync contacts when someone accepts your invite to be family
 */
public class SyncContactsService extends IntentService {

    private String cusId;
    private String userTicket;

    public SyncContactsService() {
        super("SyncContactsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        // Must run before syncContacts, which passes the stored cusId and userTicket to the
        // syncer.
        loadAccount();

        String action = intent.getStringExtra("category");
        Log.d("SyncContactsService", "action is: " + action);

        // Any other category, or a missing one, is logged and ignored.
        if (TextUtils.equals(NotificationHelper.RobotEvent.ACTION_FAMILY_REQUEST_BE_ACCEPTED.name(), action)) {
            // Do sync contacts
            Log.d("SyncContactsService", "Do sync contacts");
            syncContacts();
        }
    }

    private void syncContacts() {
        ContactsSyncer syncer = new ContactsSyncer(getBaseContext());
        // The callback is empty, so the sync status is not used.
        syncer.fetchContacts(cusId, userTicket, new ContactsSyncer.SyncCallback() {
            @Override
            public void onSyncResult(int syncStatus) {
            }
        });
    }

    private void loadAccount() {
        AccountManager mAccountManager = AccountManager.get(this);
        Account[] accounts = mAccountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        // Only the first account counts; with none, the fields keep their earlier values or stay
        // null.
        if (accounts.length > 0) {
            String cusId = mAccountManager.peekAuthToken(accounts[0], "cusid");
            String userTicket = mAccountManager.peekAuthToken(accounts[0], "userticket");
            this.cusId = cusId;
            this.userTicket = userTicket;
        }
    }

}
