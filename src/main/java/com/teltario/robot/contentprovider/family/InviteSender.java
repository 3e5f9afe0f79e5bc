/*
 * Runs contact-changing actions in two stages. Each public method sends its request through
 * ServerInteraction; only when the server answers 1 does it refresh the local contact table
 * through ContactsSyncer. The four invite actions also start SendGcmService with the action name
 * and the from and to ids. deleteContact instead removes that contact's call logs in the
 * background. The InviteCallback gets -1 when the server step fails, and otherwise 1 or 0
 * depending on the sync.
 */
package com.teltario.robot.contentprovider.family;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.service.SendGcmService;

/**
 * Helper for sending invitation and deleting contacts
 */

public class InviteSender {

    /**
     * Action names for SendGcmService, taken from RobotEvent constant names, so they change along
     * with the enum.
     */
    private static final String sendInviteAction = NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_SEND_INVITE.name();
    private static final String acceptInviteAction = NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_ACCEPT_INVITE.name();
    private static final String rejectInviteAction = NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_REJECT_INVITE.name();
    private static final String cancelInviteAction = NotificationHelper.RobotEvent.ACTION_VIDEOPHONE_CANCEL_INVITE.name();

    /**
     * Receives -1 for a server failure, 1 for a successful follow-up sync and 0 for a failed one.
     * It is called without a null check.
     */
    public interface InviteCallback {
        void onInviteResult(int result);
    }

    /**
     * robotUid and userUid go to the server delete, and are then passed as the cusid and user
     * ticket of the sync. uid selects the call logs to remove.
     */
    public void deleteContact(final Context context, final String robotUid, final String uid,
                              final String userUid, final InviteCallback callback) {

        ServerInteraction.ServerResultCallback serverCallback = new ServerInteraction.ServerResultCallback() {
            @Override
            public void onServerResult(int result) {
                if (result == 1) {
                    // Delete log
                    DeleteHandler handler = new DeleteHandler(context.getContentResolver());
                    // The delete runs on AsyncQueryHandler's worker thread and is not awaited. The
                    // sync starts right away, and the callback can arrive before the logs are
                    // gone. Token 1 and the null cookie reach no handler, because DeleteHandler
                    // has no completion override.
                    handler.startDelete(1, null, ContentUris2.CallLogs.contentUri, "uid = ?", new String[]{uid});

                    syncContacts(context, robotUid, userUid, callback);
                } else {
                    callback.onInviteResult(-1);
                }
            }
        };
        new ServerInteraction(context).deleteContact(robotUid, uid, userUid, serverCallback);
    }

    /**
     * Needed because AsyncQueryHandler is abstract. Constructing one needs a Looper on the current
     * thread, which here is the thread that delivers onServerResult.
     */
    class DeleteHandler extends AsyncQueryHandler {

        public DeleteHandler(ContentResolver cr) {
            super(cr);
        }
    }

    /**
     * from and robotUid are passed, in that order, as the cusid and user ticket of the follow-up
     * sync.
     */
    public void cancelInvite(final Context context, final String from, final String to,
                             final String robotUid, final InviteCallback callback) {

        ServerInteraction.ServerResultCallback serverCallback = new ServerInteraction.ServerResultCallback() {
            @Override
            public void onServerResult(int result) {
                final int RESULT_SUCCESS = 1;
                if (result == RESULT_SUCCESS) {
                    syncContacts(context, from, robotUid, callback);

                    // The notification service is started regardless of the sync outcome; a failed
                    // sync still sends the cancel notice.
                    Intent intent = new Intent(context, SendGcmService.class);
                    intent.putExtra("action", cancelInviteAction);
                    intent.putExtra("from", from);
                    intent.putExtra("to", to);
                    context.startService(intent);
                } else {
                    // When the server rejects the change, no sync runs and no notification is
                    // sent.
                    callback.onInviteResult(-1);
                }
            }
        };
        new ServerInteraction(context).cancelInvite(from, to, robotUid, serverCallback);
    }

    /**
     * Same flow as cancelInvite, with the reject action name sent to the service.
     */
    public void rejectInvite(final Context context, final String from, final String to,
                             final String robotUid, final InviteCallback callback) {

        ServerInteraction.ServerResultCallback serverCallback = new ServerInteraction.ServerResultCallback() {
            @Override
            public void onServerResult(int result) {
                final int RESULT_SUCCESS = 1;
                if (result == RESULT_SUCCESS) {
                    syncContacts(context, from, robotUid, callback);

                    Intent intent = new Intent(context, SendGcmService.class);
                    intent.putExtra("action", rejectInviteAction);
                    intent.putExtra("from", from);
                    intent.putExtra("to", to);
                    context.startService(intent);
                } else {
                    callback.onInviteResult(-1);
                }
            }
        };
        new ServerInteraction(context).rejectInvite(from, to, robotUid, serverCallback);
    }

    /**
     * Same flow as cancelInvite, with the accept action name sent to the service.
     */
    public void acceptInvite(final Context context, final String from, final String to,
                             final String robotUid, final InviteCallback callback) {

        ServerInteraction.ServerResultCallback serverCallback = new ServerInteraction.ServerResultCallback() {
            @Override
            public void onServerResult(int result) {
                final int RESULT_SUCCESS = 1;
                if (result == RESULT_SUCCESS) {
                    syncContacts(context, from, robotUid, callback);

                    Intent intent = new Intent(context, SendGcmService.class);
                    intent.putExtra("action", acceptInviteAction);
                    intent.putExtra("from", from);
                    intent.putExtra("to", to);
                    context.startService(intent);
                } else {
                    callback.onInviteResult(-1);
                }
            }
        };
        new ServerInteraction(context).acceptInvite(from, to, robotUid, serverCallback);
    }

    /**
     * Same flow as cancelInvite, with the send action name; the server request itself goes through
     * ServerInteraction.sendInvite.
     */
    public void sendInvite(final Context context, final String from, final String to,
                             final String robotUid, final InviteCallback callback) {

        ServerInteraction.ServerResultCallback serverCallback = new ServerInteraction.ServerResultCallback() {
            @Override
            public void onServerResult(int result) {
                final int RESULT_SUCCESS = 1;
                if (result == RESULT_SUCCESS) {
                    syncContacts(context, from, robotUid, callback);

                    Intent intent = new Intent(context, SendGcmService.class);
                    intent.putExtra("action", sendInviteAction);
                    intent.putExtra("from", from);
                    intent.putExtra("to", to);
                    context.startService(intent);
                } else {
                    callback.onInviteResult(-1);
                }
            }
        };
        new ServerInteraction(context).sendInvite(from, to, robotUid, serverCallback);
    }

    /**
     * Maps ContactsSyncer's 1 to 1 and any other value to 0. The two ids are forwarded unchanged
     * as cusid and user ticket.
     */
    private void syncContacts(final Context context, String robotUid, String userUid, final InviteCallback inviteCallback) {
        new ContactsSyncer(context).fetchContacts(robotUid, userUid, new ContactsSyncer.SyncCallback() {
            @Override
            public void onSyncResult(int result) {
                if (result == 1) {
                    inviteCallback.onInviteResult(1);
                } else {
                    inviteCallback.onInviteResult(0);
                }
            }
        });
    }

}
