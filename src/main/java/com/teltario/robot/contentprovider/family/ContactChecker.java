/*
 * Decides whether a contact uid counts as reachable. It reads the contacts_status rows for that
 * uid from the local contacts provider and reports found when at least one row is not BLOCKING.
 * When the uid has no rows at all, it syncs contacts from the server through ContactsSyncer, using
 * the tokens of the first account of a fixed account type. It then re-queries the same uid and
 * reports on that second read. The answer goes only through the callback: it comes at once when
 * local rows already decide it, and from the sync callback otherwise.
 */
package com.teltario.robot.contentprovider.family;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;

import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.type.ContactRelation;

/**
 * Helper for checking if contact exists
 */

public class ContactChecker {

    /**
     * Receives found or notFound. Every call site invokes it without a null check, so callers must
     * supply one.
     */
    public interface ContactLookupCallback {
        void onContactResult(Results.LookupResult lookupResult);
    }

    public static void checkContactStatus(final Context context, final String uid, final ContactLookupCallback callback) {
        // first check DB
        boolean contactExist = false;
        // Becomes true if any row for the uid is not BLOCKING. For example, rows [BLOCKING, other]
        // still give found, while rows that are all BLOCKING give notFound.
        boolean contactsNormal = false;
        // Counts the rows read. A null cursor leaves it at 0, which sends control to the sync
        // branch. A read error after some rows keeps the partial count.
        int queryCount = 0;
        Cursor cursor = context.getContentResolver().query(ContentUris2.Contacts.contentUri,
                                                           new String[]{"contacts_status"}, "uid =? ",
                                                           new String[]{uid}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    queryCount++;
                    int contactsStatus = cursor.getInt(0);
                    if (contactsStatus != ContactRelation.BLOCKING.getRelation()) {
                        contactsNormal = true;
                    }
                }
            } catch (Exception e) {
                // A failure while reading is only printed; whatever was counted before it still
                // decides the result.
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        if (queryCount > 0) {
            contactExist = true;
        }

        // Existing rows decide at once without any network call; only a uid absent from the local
        // table triggers a sync.
        if (contactExist) {
            if (contactsNormal) {
                callback.onContactResult(Results.LookupResult.found);
            } else {
                callback.onContactResult(Results.LookupResult.notFound);
            }
        } else {
            // not in DB yet: sync contacts from the server with the account tokens, then check again
            AccountManager accountManager = AccountManager.get(context);
            // Only the first account of this type is used. peekAuthToken returns cached tokens
            // without prompting and can return null; both values are passed on unchanged.
            Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
            if (accounts.length > 0) {
                final String cusid = accountManager.peekAuthToken(accounts[0], "cusid");
                final String userticket = accountManager.peekAuthToken(accounts[0], "userticket");

                // The sync result code is not looked at. The table is re-read whether the sync
                // reported 1 or 0, so the final answer always comes from the local rows.
                new ContactsSyncer(context).fetchContacts(cusid, userticket, new ContactsSyncer.SyncCallback() {
                    @Override
                    public void onSyncResult(int result) {
                        // This second read does not track row presence separately, so no rows and
                        // all-BLOCKING rows both end as notFound.
                        boolean contactsNormal = false;
                        Cursor cursor = context.getContentResolver().query(ContentUris2.Contacts.contentUri,
                                                                           new String[]{"contacts_status"}, "uid =? ",
                                                                           new String[]{uid}, null);
                        if (cursor != null) {
                            try {
                                while (cursor.moveToNext()) {
                                    int contactsStatus = cursor.getInt(0);
                                    if (contactsStatus != ContactRelation.BLOCKING.getRelation()) {
                                        contactsNormal = true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                cursor.close();
                            }
                        }

                        if (contactsNormal) {
                            callback.onContactResult(Results.LookupResult.found);
                        } else {
                            callback.onContactResult(Results.LookupResult.notFound);
                        }
                    }
                });
            } else {
                // With no account there are no tokens to sync with, so the lookup ends as
                // notFound.
                callback.onContactResult(Results.LookupResult.notFound);
            }
        }
    }

}
