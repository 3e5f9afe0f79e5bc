/*
 * Sends contact invitation actions to the server and reports each outcome through InviteCallback
 * as an integer. The static methods delegate to InviteSender and pass its result through
 * dispatchResult. The instance methods check connectivity, post a named action with
 * ArServerHelper's contact API, and on an OK reply update the local contacts provider through
 * InviteStatusStore before reporting. ResultCode holds the integers used: 1 success, 0 fail, -1
 * network error and 2 operation complete.
 */
package com.teltario.robot.contentprovider.ui.invite;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.type.ContactRelation;
import com.teltario.robot.contentprovider.family.InviteSender;
import com.teltario.robot.contentprovider.ui.utils.UiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteHelper {

    public interface InviteCallback {
        void onResult(int result);
    }

    /**
     * dispatchResult and the profile activity compare raw integers, so these values must stay in
     * step with the literals there.
     */
    public enum ResultCode {
        Success(1),
        Fail(0),
        NetWorkError(-1),
        OperationComplete(2);

        private final int value;

        ResultCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static void sendInvite(Context context, String cusid, String otherUid, String userticket, final InviteCallback callback) {
        InviteSender inviteSender = new InviteSender();
        inviteSender.sendInvite(context, cusid, otherUid, userticket, new InviteSender.InviteCallback() {
            @Override
            public void onInviteResult(int result) {
                // The callback runs twice per invite: first with OperationComplete (2), then with
                // InviteSender's result mapped by dispatchResult.
                callback.onResult(ResultCode.OperationComplete.getValue());
                dispatchResult(result, callback);
            }
        });
    }

    /**
     * Cancel the invitation. Reports a network error when offline.
     */
    public void cancelInvite(Context context, String cusid, String uid, String ticket, InviteCallback callback) {
        if (UiHelper.isNetworkAvailable(context)) {
            sendInviteRequest(context, cusid, uid, "cancelInvite", ticket, callback);
        } else {
            callback.onResult(ResultCode.NetWorkError.getValue());
        }
    }

    /**
     * Offline, the caller gets NetWorkError (-1) at once; online, the result arrives
     * asynchronously from sendInviteRequest.
     */
    public void acceptInvite(Context context, String cusid, String uid, String ticket, InviteCallback callback) {
        if (UiHelper.isNetworkAvailable(context)) {
            sendInviteRequest(context, cusid, uid, "acceptInvite", ticket, callback);
        } else {
            callback.onResult(ResultCode.NetWorkError.getValue());
        }
    }

    /**
     * Same pattern with the rejectInvite action; on a successful reply the local row for uid is
     * removed.
     */
    public void rejectInvite(Context context, String cusid, String uid, String ticket, InviteCallback callback) {
        if (UiHelper.isNetworkAvailable(context)) {
            sendInviteRequest(context, cusid, uid, "rejectInvite", ticket, callback);
        } else {
            callback.onResult(ResultCode.NetWorkError.getValue());
        }
    }

    /**
     * Send the invitation again. Reports a network error when offline.
     */
    public void reInvite(Context context, String cusid, String uid, String ticket, InviteCallback callback) {
        if (UiHelper.isNetworkAvailable(context)) {
            sendInviteRequest(context, cusid, uid, "reInvite", ticket, callback);
        } else {
            callback.onResult(ResultCode.NetWorkError.getValue());
        }
    }

    /**
     * The action string goes to the server and also picks the local store update, so the case
     * labels below must match the strings the public methods pass. The callback gets Fail for a
     * null bundle, a non-200 code, a null body, another status or a body that fails to parse. It
     * gets Success only for HTTP 200 with status "OK".
     */
    private void sendInviteRequest(final Context context, final String cusid, final String uid, final String action, String ticket, final InviteCallback callback) {
        try {
            final ArServerHelper arServerHelper = new ArServerHelper(context);
            arServerHelper.getContactApi().postInviteAction(cusid, uid, action, ticket, new HttpClient.ProgressListener() {
                @Override
                public void onResponse(Bundle bundle) {
                    if (bundle != null) {
                        int responseCode = bundle.getInt("http_response_state");
                        String response = bundle.getString("response");
                        Log.d("ServerAPI", "responseCode is: " + responseCode);
                        Log.d("ServerAPI", "response is: " + response);
                        if (responseCode == 200 && response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (TextUtils.equals(jsonObject.getString("status"), "OK")) {
                                    // A new store is built for each successful reply. Because it
                                    // is an inner class, it needs this enclosing instance.
                                    InviteStatusStore inviteStatusStore = new InviteStatusStore(context);
                                    switch (action) {
                                        case "cancelInvite":
                                            inviteStatusStore.removeInvite(uid);
                                            break;
                                        case "acceptInvite":
                                            // acceptInvite and reInvite both set contacts_status
                                            // to the ISCONTACT relation, while cancel and reject
                                            // delete the row. An unknown action skips the store
                                            // but still reports Success.
                                            inviteStatusStore.updateContactStatus(uid, ContactRelation.ISCONTACT.getRelation());
                                            break;
                                        case "rejectInvite":
                                            inviteStatusStore.removeInvite(uid);
                                            break;
                                        case "reInvite":
                                            inviteStatusStore.updateContactStatus(uid, ContactRelation.ISCONTACT.getRelation());
                                            break;
                                        default:
                                            break;
                                    }
                                    callback.onResult(ResultCode.Success.getValue());
                                } else {
                                    callback.onResult(ResultCode.Fail.getValue());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onResult(ResultCode.Fail.getValue());
                            }
                        } else {
                            callback.onResult(ResultCode.Fail.getValue());
                        }
                    } else {
                        callback.onResult(ResultCode.Fail.getValue());
                    }
                }

                @Override
                public void onProgress(Integer... values) {

                }
            });
        } catch (ArServerHelper.ArServerException e) {
            // On this exception the callback is never called, so the caller gets no result.
            e.printStackTrace();
        }
    }

    /**
     * The caller receives InviteSender's result mapped through dispatchResult; the profile
     * activity finishes only on 1.
     */
    public static void deleteContact(Context context, String cusid, String otherUid, String userticket, final InviteCallback callback) {
        InviteSender inviteSender = new InviteSender();
        inviteSender.deleteContact(context, cusid, otherUid, userticket, new InviteSender.InviteCallback() {
            @Override
            public void onInviteResult(int result) {
                dispatchResult(result, callback);
            }
        });
    }

    public static void cancelInviteContact(Context context, String cusid, String otherUid, String userticket, final InviteCallback callback) {
        InviteSender inviteSender = new InviteSender();
        inviteSender.cancelInvite(context, cusid, otherUid, userticket, new InviteSender.InviteCallback() {
            @Override
            public void onInviteResult(int result) {
                dispatchResult(result, callback);
            }
        });
    }

    /**
     * Blocking is carried out as InviteSender.rejectInvite.
     */
    public static void blockContact(Context context, String cusid, String otherUid, String userticket, final InviteCallback callback) {
        InviteSender inviteSender = new InviteSender();
        inviteSender.rejectInvite(context, cusid, otherUid, userticket, new InviteSender.InviteCallback() {
            @Override
            public void onInviteResult(int result) {
                dispatchResult(result, callback);
            }
        });
    }

    public static void acceptContact(Context context, String cusid, String otherUid, String userticket, final InviteCallback callback) {
        InviteSender inviteSender = new InviteSender();
        inviteSender.acceptInvite(context, cusid, otherUid, userticket, new InviteSender.InviteCallback() {
            @Override
            public void onInviteResult(int result) {
                dispatchResult(result, callback);
            }
        });
    }

    /**
     * Passes 1, 0 and -1 through unchanged and maps any other value to -1; for example, a 2 or a 5
     * from InviteSender reaches the caller as -1. A null callback is skipped silently.
     */
    private static void dispatchResult(int result, final InviteCallback callback) {
        switch (result) {
            case 1:
                if (callback != null) {
                    callback.onResult(1);
                }
                break;
            case 0:
                if (callback != null) {
                    callback.onResult(0);
                }
                break;
            case -1:
                if (callback != null) {
                    callback.onResult(-1);
                }
                break;
            default:
                if (callback != null) {
                    callback.onResult(-1);
                }
                break;
        }
    }


    /**
     * A non-static inner class, so it can be created only from an InviteHelper instance. Both
     * methods match rows on the uid column of the contacts provider URI.
     */
    class InviteStatusStore {

        private Context context;

        private final Uri contactsUri = ContentUris2.Contacts.contentUri;

        InviteStatusStore(Context c) {
            this.context = c;
        }

        public void removeInvite(String uid) {
            String where = "uid = ?";
            String[] params = {uid};
            context.getContentResolver().delete(contactsUri, where, params);
        }

        /**
         * Writes the status integer into contacts_status for every row whose uid matches; when no
         * row matches, nothing changes.
         */
        public void updateContactStatus(String uid, int status) {
            ContentValues cv = new ContentValues();
            cv.put("contacts_status", status);
            context.getContentResolver().update(contactsUri, cv, "uid = ?", new String[] {uid});
        }

    }
}
