/*
 * Reacts to authority changes on a robot (losing, gaining or lowering family rights, a robot reset
 * or an account restore) by rewriting local provider tables, syncing contacts and then launching
 * DialogActivity to tell the user. onStartCommand reads the account tokens and intent extras into
 * fields, maps the category extra to an AuthorityAction through parseCategory and saves it to
 * SHARE_PREF. It then either runs updateTableData alone or goes through dispatchAuthorityChange,
 * which also decides when showDialogBox runs. When the changed robot is the current one and a call
 * screen of this process is in front, a role change waits for an EventBus
 * RtcConnectionFinishEvent, which a Handler polls for once a second, before the dialog opens. A
 * self-unbind request instead goes to unbindHelper, which asks the server to drop the admin role
 * and unbind the member before cleaning up; showDialogBox always ends with stopSelf, and onDestroy
 * unregisters the listener and stops the poll.
 */
package com.teltario.robot.avatar.authoritymanage.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.teltario.robot.avatar.HomeCamHelper;
import com.teltario.robot.avatar.MainActivity;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.accounthelper.account.AccountHelper;
import com.teltario.robot.avatar.authoritymanage.activity.DialogActivity;
import com.teltario.robot.avatar.authoritymanage.constant.AuthorityModels;
import com.teltario.robot.avatar.authoritymanage.notification.NotificationSender;
import com.teltario.robot.avatar.authoritymanage.server.ServerInteraction;
import com.teltario.robot.avatar.authoritymanage.utils.FamilyRelationUtils;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.c.ContactQueries;
import com.teltario.robot.contentprovider.family.ContactsSyncer;
import com.teltario.robot.contentprovider.service.SyncFamilyDataService;

import java.lang.reflect.Field;

import callhelp.robot.asus.com.webrtcui.RtcConnectionFinishEvent;
import callhelp.robot.asus.com.webrtcui.WebRtcEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The fields below carry state from onStartCommand into later callbacks and the delayed runnable,
 * so a second start request before those fire overwrites what they read.
 */
public class ChangeAuthorityService extends Service {

    private static final String TAG = "ChangeAuthorityService";

    /**
     * These category strings are RobotEvent constant names, compared with the category extra in
     * parseCategory and fillDialogTexts.
     */
    private static final String deleteFamilyAuthorityAction = NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_DELETE_FAMILY_AUTHORITY.name();
    private static final String setFamilyAdminAction = NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_SET_FAMILY_ADMIN.name();
    private static final String setFamilyCommonUserAction = NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_SET_FAMILY_COMMONUSER.name();
    private static final String userUnbindAction = NotificationHelper.RobotEvent.NOTIFICATION_USER_UNBIND.name();
    private static final String homecamNotFamilyAction = NotificationHelper.RobotEvent.ACTION_HOMECAM_NOT_FAMILY.name();

    /**
     * Values are read from the OPERATION int extra; a start intent without that extra counts as
     * SHOW_DIALOGBOX (0).
     */
    public enum OperationMode {

        // Do all operations include update database and show dialog box
        SHOW_DIALOGBOX(0),

        // Just update database and its related data, do not show dialog box
        ONLY_UPDATE_TABLE(1);

        private final int value;

        private OperationMode(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The int values go to DialogActivity as change_authority_action; defaultNonOp marks a null or
     * unknown category and makes onStartCommand stop the service.
     */
    public enum AuthorityAction {
        defaultNonOp(-1),                                    // Default non operation
        deleteAuthortiy(0),
        toCommon(1),
        toAdmin(2),
        robotRestoreAccount(3),
        robotRestoreAccountForRecoverSuperAdmin(4),
        robotRestore(5),
        robotReset(6);                                       // robot reset

        private final int value;

        private AuthorityAction(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * Only 0, 1 and 2 are ever written to share_pref_change_authority_action; the delete value 0
     * is also stored for robotRestoreAccount and robotReset.
     */
    public static final int deleteAuthorityActionValue = AuthorityAction.deleteAuthortiy.getValue();
    private static final int toCommonActionValue = AuthorityAction.toCommon.getValue();
    private static final int toAdminActionValue = AuthorityAction.toAdmin.getValue();

    /**
     * Its value travels as ChangeAuthorityService_KEY_RobotResetStartActivityNum to MainActivity
     * in launchRobotResetActivity.
     */
    public enum StartActivityType {
        NONE(0),
        NewRobotSelectActivity(1);

        private final int value;

        private StartActivityType(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Chooses the text set in showDialogBox; unlike AuthorityAction it has a separate self-unbind
     * kind and splits the restore-account action into its two variants.
     */
    private enum DialogKind {
        none(-1),
        deleteAuthortiy(0),
        toCommon(1),
        toAdmin(2),
        unbindSuperAdmin(3),
        restoreAccountOnlyForUnbindFamily(4),
        restoreAccountOnlyForRecoverSuperAdmin(5),
        robotReset(6);

        private final int value;

        private DialogKind(int val) {
            value = val;
        }
    }


    /**
     * Set in onStartCommand and read again later by waitRtcConnectionRunnable when it finally
     * shows the dialog.
     */
    private AuthorityAction currentAction;
    /**
     * Holds the robot_uid token of the first robot-service account; it is compared with robotUid
     * to decide isCurrentRobot and whether to drop select_robot_name.
     */
    private String accountRobotUid = "";
    private String userTicket = "";
    private String robotUid = "";
    private String robotName = "";
    private String customerId = "";
    /**
     * Only its nullness matters: parseCategory picks robotRestoreAccount when it is null and
     * robotRestoreAccountForRecoverSuperAdmin otherwise, so it must be read before parseCategory
     * runs.
     */
    private String providerVersion = "";
    /**
     * Taken from the start intent's title and content extras and shown only in robotReset dialogs.
     */
    private String dialogTitle = "";
    private String dialogContent = "";

    /**
     * Registered in onCreate and unregistered in onDestroy; its only handler sets
     * rtcConnectionFinished.
     */
    private EventBusListener eventListener = new EventBusListener();
    private final EventBus eventBus = EventBus.getDefault();

    /**
     * Built when the service object is created, so it is tied to that thread's looper; it runs
     * waitRtcConnectionRunnable.
     */
    private Handler handler = new Handler();

    /**
     * rtcConnectionFinished is written by the EventBus listener and polled by the runnable.
     */
    private Boolean rtcConnectionFinished = false;
    private Boolean isInCallScreen = false;
    private Boolean isCurrentRobot = false;
    /**
     * Set only on the category path; a self-unbind keeps the previous value, which is false on a
     * fresh instance.
     */
    private boolean isFamilyRobot = false;    // whether the robot is related as family

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here means an RtcConnectionFinishEvent posted at any point in the service's
        // life reaches the listener.
        eventBus.register(eventListener);

        // Reset state flags
        rtcConnectionFinished = false;
        isInCallScreen = false;
        isCurrentRobot = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With the base class result the system may restart the service with a null intent; this
        // check then skips all work and does not stop the service.
        if (intent != null) {

            // Tokens are loaded first because saveActionPreference, checkCurrentRobot and every
            // server and sync call read accountRobotUid, customerId and userTicket.
            loadAccountTokens();

            boolean isSelfUnbind = intent.getBooleanExtra("KEY_IS_SELF_UNBIND", false);

            // Missing extras leave these fields null. TextUtils.equals treats two nulls as equal,
            // so a null robotUid together with a null robot_uid token still counts as the current
            // robot.
            robotUid = intent.getStringExtra("robotuid");
            robotName = intent.getStringExtra("ROBOTNAME");
            providerVersion = intent.getStringExtra("ChangeAuthorityService_KEY_PROVIDER_VERSION");
            dialogTitle = intent.getStringExtra("title");
            dialogContent = intent.getStringExtra("content");

            // Self-unbind skips the category, the saved preference and the family check, and talks
            // to the server before any local change.
            if (isSelfUnbind) {
                checkCurrentRobot(accountRobotUid, robotUid);
                unbindHelper(robotUid, robotName);
            } else {
                // Example: OPERATION 1 with category NOTIFICATION_ROBOT_RESET runs updateTableData
                // for robotReset and stops with no dialog.
                int operation = intent.getIntExtra("OPERATION", OperationMode.SHOW_DIALOGBOX.getValue());
                String category = intent.getStringExtra("category");
                currentAction = parseCategory(category);
                // An unknown or null category stops here. Nothing is saved, updated or shown, and
                // the service is stopped.
                if (currentAction != AuthorityAction.defaultNonOp) {
                    // The preference is written for both operation modes, before any table is
                    // touched.
                    saveActionPreference(currentAction);

                    //is this family robot
                    isFamilyRobot = false;
                    // Compares the relation recorded for robotUid with the family value. The
                    // result picks the family or contact wording of the restore-account dialog and
                    // is passed to DialogActivity.
                    if (FamilyRelationUtils.getInstance().getRelationType(this,robotUid) == AuthorityModels.PersonRelation.family.getValue()) {
                        isFamilyRobot = true;
                    }

                    // Only the dialog path looks for a call screen and the current robot.
                    // ONLY_UPDATE_TABLE rewrites local data and then stops the service. Any
                    // OPERATION other than 0 or 1 does nothing after the preference is saved.
                    if (operation == OperationMode.SHOW_DIALOGBOX.getValue()) {
                        // The call-screen check must run before dispatchAuthorityChange, which
                        // branches on isInCallScreen and isCurrentRobot.
                        checkInCallActivity();
                        checkCurrentRobot(accountRobotUid, robotUid);
                        dispatchAuthorityChange(currentAction);
                    } else if (operation == OperationMode.ONLY_UPDATE_TABLE.getValue()) {
                        updateTableData(currentAction, robotUid);
                        // This path shows no dialog, so the service stops itself here instead of
                        // in showDialogBox.
                        stopSelf();
                    }
                } else {
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Applies one action to local data in a fixed order: the bound-robot row, then the authority
     * rows or a family resync, then contacts, then home camera notifications, and finally the
     * needToBindPerson flag. toCommon and toAdmin change only the first two. Several steps start
     * work that reports through callbacks, so their effects can land after this method returns.
     */
    private void updateTableData(AuthorityAction currentAction, String robotUID) {
        Log.d("test99", "updateTableData  robotUID is: " + robotUID);

        updateRobotRecord(currentAction, robotUID);

        //authority manage table
        clearFamilyRecords(currentAction, robotUID);

        //contacts
        syncContactsForAction(currentAction);

        //homecam data
        cleanupRobotData(currentAction, robotUID);

        // set needToBindPerson
        if (currentAction == AuthorityAction.robotRestore ||
                currentAction == AuthorityAction.robotRestoreAccount ||
                currentAction == AuthorityAction.robotRestoreAccountForRecoverSuperAdmin) {
            // Any of the three restore actions removes needToBindPerson.
            SharedPreferences prefs = getSharedPreferences("SHARE_PREF",
                    Context.MODE_PRIVATE);
            prefs.edit().remove("needToBindPerson").apply();
        }
        if (currentAction == AuthorityAction.robotReset ||
                currentAction == AuthorityAction.deleteAuthortiy ||
                currentAction == AuthorityAction.robotRestoreAccount) {
            // This check runs after the row deletes above. When no valid robot is found the flag
            // becomes true; otherwise it is left as it was.
            if (!ContactQueries.getInstance().hasValidRobot(this)) {
                SharedPreferences prefs = getSharedPreferences("SHARE_PREF",
                        Context.MODE_PRIVATE);
                prefs.edit().putBoolean("needToBindPerson", true).apply();
            }
        }

    }


    /**
     * Maps the category extra to an action by exact string match. Delete family authority, user
     * unbind, home camera not family and the literal UnbindSuperAdmin all become deleteAuthortiy,
     * and robot reset and robot delete both become robotReset. A null or unrecognised category
     * gives defaultNonOp.
     */
    private AuthorityAction parseCategory(String category) {
        if (TextUtils.equals(category, deleteFamilyAuthorityAction) ||
                TextUtils.equals(category, userUnbindAction) ||
                TextUtils.equals(category, homecamNotFamilyAction)) {

            return AuthorityAction.deleteAuthortiy;
        } else if (TextUtils.equals(category, setFamilyCommonUserAction)) {

            return AuthorityAction.toCommon;
        } else if (TextUtils.equals(category, setFamilyAdminAction)) {

            return AuthorityAction.toAdmin;
        } else if (TextUtils.equals(category, "UnbindSuperAdmin")) {

            return AuthorityAction.deleteAuthortiy;
        } else if (TextUtils.equals(category, NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESTORE_ACCOUNT_ONLY.name())) {

            // Example: NOTIFICATION_ROBOT_RESTORE_ACCOUNT_ONLY with no provider-version extra
            // gives robotRestoreAccount; with any non-null value it gives
            // robotRestoreAccountForRecoverSuperAdmin.
            if (providerVersion == null) {
                return AuthorityAction.robotRestoreAccount;
            } else {
                return AuthorityAction.robotRestoreAccountForRecoverSuperAdmin;
            }
        } else if (TextUtils.equals(category, NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESTORE.name())) {

            return AuthorityAction.robotRestore;
        } else if (TextUtils.equals(category, NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESET.name()) ||
                TextUtils.equals(category, NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_DELETE.name()))
            return AuthorityAction.robotReset;

        return AuthorityAction.defaultNonOp;
    }

    /**
     * Records the latest action in SHARE_PREF under share_pref_change_authority_action. Delete,
     * restore-account and reset all store the delete value 0, and they also drop select_robot_name
     * when the affected robot is the account's own. robotRestore,
     * robotRestoreAccountForRecoverSuperAdmin and defaultNonOp match no case, so nothing is
     * written and the stored value stays as it was.
     */
    private void saveActionPreference(AuthorityAction action) {

        SharedPreferences.Editor editor = getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).edit();
        switch (action) {
            case toCommon:
                editor.putInt("share_pref_change_authority_action", toCommonActionValue);
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so later reads in this process see the new value.
                editor.apply();
                break;

            case toAdmin:
                editor.putInt("share_pref_change_authority_action", toAdminActionValue);
                editor.apply();
                break;

            case deleteAuthortiy:
                // The removal uses the same editor, so it is saved by the apply below together
                // with the new action value.
                if (TextUtils.equals(accountRobotUid, robotUid))
                    editor.remove("select_robot_name");
                editor.putInt("share_pref_change_authority_action", deleteAuthorityActionValue);
                editor.apply();
                break;

            case robotRestoreAccount:
                if (TextUtils.equals(accountRobotUid, robotUid))
                    editor.remove("select_robot_name");

                editor.putInt("share_pref_change_authority_action", deleteAuthorityActionValue);
                editor.apply();
                break;

            case robotReset:
                if (TextUtils.equals(accountRobotUid, robotUid))
                    editor.remove("select_robot_name");

                editor.putInt("share_pref_change_authority_action", deleteAuthorityActionValue);
                editor.apply();
                break;
        }


    }

    /**
     * Handles a self-unbind of robotUid. It reads the member's user_uuid from the bound-robot
     * table and asks the server to drop that member's admin role; only when that returns 1 does it
     * ask the server to unbind the member. On unbind result 1 it removes the local rows, shows the
     * deletion dialog, resyncs contacts and sends a delete-family notification. Result 2 shows the
     * unbind-super-admin dialog instead. Any other result, or no matching row, shows nothing and
     * never calls stopSelf.
     */
    public void unbindHelper(final String robotUid, final String robotName) {
        Log.d(TAG, "Execute unbindHelper");
        Cursor cursor = getContentResolver().query(ContentUris2.BindRobotList.contentUri,
                new String[]{"user_uuid"}, "robot_uid=?", new String[]{robotUid}, null);

        // Only the first matching row's user_uuid is used.
        if (cursor != null && cursor.moveToFirst()) {
            final String userUUID = cursor.getString(0);
            Log.d(TAG, "userUUID is: " + userUUID);

            // This instance is not kept; the calls that follow are static.
            new ServerInteraction(getBaseContext(), null);
            ServerInteraction.setAdminRole(userUUID, "false", new ServerInteraction.ResultCallback() {
                        @Override
                        public void onResult(int result) {
                            Log.d("asd", result + "");
                            // The unbind request is sent only after role removal returns 1; any
                            // other result ends the flow after the log line.
                            if (result == 1) {
                                ServerInteraction.unbindFamilyMember(userUUID, robotUid, customerId, new ServerInteraction.ResultCallback() {
                                            @Override
                                            public void onResult(int result) {
                                                if (result == 1) {
                                                    Log.d(TAG, "Finsih unbind!!");

                                                    // This local cleanup matches deleteAuthortiy in
                                                    // updateTableData, except that it skips
                                                    // cleanupRobotData and the needToBindPerson flag.
                                                    updateRobotRecord(AuthorityAction.deleteAuthortiy, robotUid);
                                                    clearFamilyRecords(AuthorityAction.deleteAuthortiy, robotUid);
                                                    // showDialogBox calls stopSelf, but the contact sync
                                                    // and the notification below still start from this
                                                    // same callback.
                                                    showDialogBox(AuthorityAction.deleteAuthortiy, isCurrentRobot, robotName, false);
                                                    syncContacts(ChangeAuthorityService.this, customerId, userTicket);
                                                    // customerId fills both of the first two arguments.
                                                    // The robot UID comes from the field, which on this
                                                    // path was set from the same extra as the parameter.
                                                    NotificationSender.sendDeleteFamilyNotification(ChangeAuthorityService.this,
                                                            customerId,
                                                            customerId,
                                                            ChangeAuthorityService.this.robotUid,
                                                            userTicket);
                                                } else if (result == 2) {
                                                    // The final true makes this the unbind-super-admin
                                                    // dialog whatever the action is.
                                                    showDialogBox(AuthorityAction.deleteAuthortiy, isCurrentRobot, robotName, true);
                                                }
                                            }
                                        },
                                        ChangeAuthorityService.this, userTicket);
                            }

                        }

                    }
                    , this, userTicket, robotUid);
        }
        // The cursor is closed right after the request is sent; the callbacks keep only the
        // user_uuid string read from it.
        if (cursor != null) {
            cursor.close();
        }

    }


    /**
     * Updates local data first and then decides when to show the dialog. The recover-super-admin
     * restore always shows at once. When the affected robot is the current one and a call screen
     * is in front, deletion-type actions notify the call screen and show the dialog, role changes
     * wait for the RTC connection to end, and any other action shows nothing and leaves the
     * service running. In every other case the dialog shows at once.
     */
    private void dispatchAuthorityChange(AuthorityAction currentAction) {

        updateTableData(currentAction, robotUid);

        if (currentAction == AuthorityAction.robotRestoreAccountForRecoverSuperAdmin) {
            showDialogBox(currentAction, isCurrentRobot, robotName, false);
        } else if (isCurrentRobot && isInCallScreen) {
            if (currentAction == AuthorityAction.deleteAuthortiy ||
                    currentAction == AuthorityAction.robotRestoreAccount ||
                    currentAction == AuthorityAction.robotReset) {
                // Notify the call screen that the authority was deleted
                eventBus.post(new WebRtcEvent("DELETE_FAMILY_AUTHORITY"));
                showDialogBox(currentAction, isCurrentRobot, robotName, false);

                Log.d(TAG, "1) eventBus.post");
            } else if (currentAction == AuthorityAction.toAdmin || currentAction == AuthorityAction.toCommon) {
                // Wait for the RTC connection to finish before showing the dialog
                rtcConnectionFinished = false;
                // The first check runs one second later; after that the runnable reposts itself
                // every second.
                handler.postDelayed(waitRtcConnectionRunnable, 1000);
                Log.d(TAG, "2) handler.postDelayed");
            }
        } else {
            // Example: toAdmin on a robot other than the current one shows the other-robot text,
            // naming robotName, with two buttons right away.
            showDialogBox(currentAction, isCurrentRobot, robotName, false);

            Log.d(TAG, "3) showDialogBox");
        }

    }


    /**
     * Changes the bound-robot row for robotUID through the content provider. Role changes set
     * user_state to changeauth and is_admin to true or false, and delete, restore-account and
     * reset remove the row. The two restore variants keep the row and ask AccountHelper to restore
     * the account; on completion they broadcast NOTIFICATION_ROBOT_RESTORE in-app whatever
     * isRestored is. The AccountHelper is built on every call.
     */
    private void updateRobotRecord(final AuthorityAction currentAction, final String robotUID) {
        Context context = getBaseContext();
        ContentValues values = new ContentValues();

        AccountHelper accountHelper = new AccountHelper(ChangeAuthorityService.this, customerId, userTicket);

        switch (currentAction) {
            case toCommon:
                values.put("user_state", "changeauth");
                values.put("is_admin", "false");

                // The returned row count is only logged; zero means no row matched robotUID and
                // nothing further happens.
                int value = context.getContentResolver().update(
                        ContentUris2.BindRobotList.contentUri,
                        values,
                        "robot_uid=?",
                        new String[]{robotUID});

                Log.d(TAG, "value is: " + value);
                break;

            case toAdmin:
                values.put("user_state", "changeauth");
                values.put("is_admin", "true");

                int value2 = context.getContentResolver().update(
                        ContentUris2.BindRobotList.contentUri,
                        values,
                        "robot_uid=?",
                        new String[]{robotUID});
                Log.d(TAG, "value is: " + value2);
                break;


            case deleteAuthortiy:
                context.getContentResolver().delete(ContentUris2.BindRobotList.contentUri,
                        "robot_uid=?",
                        new String[]{robotUID});
                break;

            case robotRestoreAccount:
                context.getContentResolver().delete(ContentUris2.BindRobotList.contentUri,
                        "robot_uid=?",
                        new String[]{robotUID});
                break;

            case robotRestore:
                accountHelper.restoreAccount(new AccountHelper.AccountCallback() {
                    @Override
                    public void onComplete(boolean isRestored) {
                        Intent localIntent = new Intent(NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESTORE.name());
                        LocalBroadcastManager.getInstance(ChangeAuthorityService.this).sendBroadcast(localIntent);
                    }
                });
                break;
            case robotReset:
                context.getContentResolver().delete(ContentUris2.BindRobotList.contentUri,
                        "robot_uid=?",
                        new String[]{robotUID});
                break;
            case robotRestoreAccountForRecoverSuperAdmin:
                accountHelper.restoreAccount(new AccountHelper.AccountCallback() {
                    @Override
                    public void onComplete(boolean isRestored) {
                        Intent localIntent = new Intent(NotificationHelper.RobotEvent.NOTIFICATION_ROBOT_RESTORE.name());
                        LocalBroadcastManager.getInstance(ChangeAuthorityService.this).sendBroadcast(localIntent);
                    }
                });
                break;
        }
    }

    /**
     * Removing or lowering rights deletes this robot's rows from the authority management table,
     * matched on the robotuid column rather than robot_uid. Gaining admin or any restore starts a
     * family data sync instead. Each case returns at once, and defaultNonOp does nothing.
     */
    private void clearFamilyRecords(AuthorityAction currentAction, String robotUID) {
        switch (currentAction) {
            case toCommon:
                //need to clear authority management table
            {
                this.getContentResolver()
                        .delete(
                                ContentUris2.AuthorityManagementContacts.contentUri,
                                "robotuid=?",
                                new String[]{robotUID});

                return;
            }
            case toAdmin:
                SyncFamilyDataService.startSync(this);
                return;
            case deleteAuthortiy:
                //need to clear authority management table
            {
                this.getContentResolver()
                        .delete(
                                ContentUris2.AuthorityManagementContacts.contentUri,
                                "robotuid=?",
                                new String[]{robotUID});

                return;
            }
            case robotRestoreAccount:
                //need to clear authority management table
            {
                this.getContentResolver()
                        .delete(
                                ContentUris2.AuthorityManagementContacts.contentUri,
                                "robotuid=?",
                                new String[]{robotUID});

                return;
            }
            case robotRestore:
                SyncFamilyDataService.startSync(this);
                return;
            case robotReset:
                //need to clear authority management table
            {
                this.getContentResolver()
                        .delete(
                                ContentUris2.AuthorityManagementContacts.contentUri,
                                "robotuid=?",
                                new String[]{robotUID});

                return;
            }
            case robotRestoreAccountForRecoverSuperAdmin:
                SyncFamilyDataService.startSync(this);
                return;
        }
    }

    /**
     * Every action except toCommon, toAdmin and defaultNonOp resyncs contacts with the account's
     * customer ID and ticket.
     */
    private void syncContactsForAction(AuthorityAction currentAction) {
        switch (currentAction) {
            case deleteAuthortiy:
                syncContacts(this, customerId, userTicket);
                return;
            case robotRestoreAccount:
                syncContacts(this, customerId, userTicket);
                return;
            case robotRestore:
                syncContacts(this, customerId, userTicket);
                return;
            case robotReset:
                syncContacts(this, customerId, userTicket);
                return;
            case robotRestoreAccountForRecoverSuperAdmin:
                syncContacts(this, customerId, userTicket);
                return;
        }
    }

    /**
     * Only the actions that delete the bound-robot row (delete, restore-account and reset) clear
     * that robot's home camera notifications; restores and role changes keep them.
     */
    private void cleanupRobotData(AuthorityAction currentAction, String robotUID) {
        switch (currentAction) {
            case deleteAuthortiy:
                HomeCamHelper.removeNotificationsByRobotUid(this, robotUID);
                return;
            case robotRestoreAccount:
                HomeCamHelper.removeNotificationsByRobotUid(this, robotUID);
                return;
            case robotReset:
                HomeCamHelper.removeNotificationsByRobotUid(this, robotUID);
                return;
        }
    }

    /**
     * Polls rtcConnectionFinished once a second. Because it reposts itself before checking, it
     * keeps running even after the dialog is shown, until onDestroy removes it; the stopSelf in
     * showDialogBox is what leads there. It reads currentAction, isCurrentRobot and robotName when
     * it runs, so a newer start request changes what it shows.
     */
    private Runnable waitRtcConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 1000);
            Log.d(TAG, "Execute waitRtcConnectionFinishEvent#############");

            if (rtcConnectionFinished) {
                Log.d(TAG, "Receive RtcConnectionFinishEvent message");
                showDialogBox(currentAction, isCurrentRobot, robotName, false);
            }
        }
    };

    /**
     * Being an inner class lets it write the service's flag; EventBus calls onEvent for each
     * RtcConnectionFinishEvent posted while it is registered.
     */
    class EventBusListener {
        @Subscribe
        public void onEvent(RtcConnectionFinishEvent event) {
            if (event != null) {
                Log.d(TAG, "Execute EventBusListener onEvent()!!");
                // The flag is reset in onCreate and whenever a new wait starts.
                rtcConnectionFinished = true;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so work arrives only through onStartCommand.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering and removing the poll here keeps both from running against a destroyed
        // service.
        eventBus.unregister(eventListener);
        handler.removeCallbacks(waitRtcConnectionRunnable);
    }

    /**
     * Reads cached tokens from the first account of the robot service type; peekAuthToken returns
     * null for a token that is not cached. With no such account the three fields keep their
     * earlier values, which are empty strings on a fresh instance.
     */
    private void loadAccountTokens() {
        AccountManager am = AccountManager.get(this);
        Account[] account = am.getAccountsByType("com.teltario.account.robot.asusservice");
        if (account.length > 0) {
            accountRobotUid = am.peekAuthToken(account[0], "robot_uid");
            customerId = am.peekAuthToken(account[0], "cusid");
            userTicket = am.peekAuthToken(account[0], "userticket");
        }
    }

    /**
     * Builds the title, content and button texts from the action, then launches DialogActivity and
     * stops the service. For the current robot, role changes and deletion show a single confirm
     * button. For another robot the text names robotName, and role changes offer confirm-later and
     * check buttons. Restore and reset texts are the same in both branches.
     */
    private void showDialogBox(AuthorityAction currentAction, Boolean isCurrentRobot, String robotName, boolean isSelfUnbind) {

        String title = "";
        String content = "";
        String leftBtnText = "";
        String rightBtnText = "";

        // robotRestore and defaultNonOp match no branch and stay none, so the dialog opens with
        // empty title, content and buttons.
        DialogKind dialogType = DialogKind.none;
        // The self-unbind flag overrides the action, so unbindHelper can pass deleteAuthortiy and
        // still get the super-admin text.
        if (isSelfUnbind) {
            dialogType = DialogKind.unbindSuperAdmin;
        } else if (currentAction == AuthorityAction.toCommon) {
            dialogType = DialogKind.toCommon;
        } else if (currentAction == AuthorityAction.toAdmin) {
            dialogType = DialogKind.toAdmin;
        } else if (currentAction == AuthorityAction.deleteAuthortiy) {
            dialogType = DialogKind.deleteAuthortiy;
        } else if (currentAction == AuthorityAction.robotRestoreAccount) {
            dialogType = DialogKind.restoreAccountOnlyForUnbindFamily;
        } else if (currentAction == AuthorityAction.robotRestoreAccountForRecoverSuperAdmin) {
            dialogType = DialogKind.restoreAccountOnlyForRecoverSuperAdmin;
        } else if (currentAction == AuthorityAction.robotReset) {
            dialogType = DialogKind.robotReset;
        }


        String advanceUserText = this.getResources().getString(R.string.robot_autho_advanced_user);
        String commonUserText = this.getResources().getString(R.string.robot_autho_common_user);

        if (isCurrentRobot) {   // dialog context depends on current robot
            switch (dialogType) {
                case toCommon:
                    // title = authorization changed
                    title = this.getResources().getString(R.string.robot_autho_dialog_title_autho_change);

                    // This format string takes one argument, the role name; the other-robot
                    // version takes the robot name first and then the role.
                    content = String.format(this.getResources().getString(R.string.robot_autho_dialog_content_autho_change), commonUserText);
                    rightBtnText = this.getResources().getString(R.string.robot_autho_confirm);
                    break;

                case toAdmin:
                    // title = authorization changed
                    title = this.getResources().getString(R.string.robot_autho_dialog_title_autho_change);

                    content = String.format(this.getResources().getString(R.string.robot_autho_dialog_content_autho_change), advanceUserText);
                    rightBtnText = this.getResources().getString(R.string.robot_autho_confirm);
                    break;

                case deleteAuthortiy:
                    // title = authorization deleted
                    title = this.getResources().getString(R.string.robot_autho_dialog_title_autho_delete);

                    content = this.getResources().getString(R.string.robot_autho_dialog_content_autho_delete);
                    rightBtnText = this.getResources().getString(R.string.robot_autho_confirm);
                    break;

                case none:
                    //do nothing
                    break;
                case unbindSuperAdmin:
                    title = "";
                    content = this.getResources().getString(R.string.robot_unbind_superadmin);
                    rightBtnText = this.getResources().getString(R.string.robot_i_know);
                    break;
                case restoreAccountOnlyForUnbindFamily:

                    // A family robot gets a single acknowledge button; a contact robot gets
                    // acknowledge on the left and a check button on the right.
                    if (isFamilyRobot) {

                        title = getString(R.string.robot_autho_robot_be_reset_title_for_family_v2);
                        content = String.format(this.getResources().getString(R.string.robot_autho_robot_be_reset_content_for_family_v2), robotName);

                        rightBtnText = this.getResources().getString(R.string.robot_i_know);
                    } else {
                        title = getString(R.string.robot_autho_robot_be_reset_title_for_contact_v2);
                        content = String.format(this.getResources().getString(R.string.robot_autho_robot_be_reset_content_for_contact_v2), robotName);

                        leftBtnText = this.getResources().getString(R.string.robot_i_know);
                        rightBtnText = this.getResources().getString(R.string.robot_autho_check);
                    }
                    break;
                case restoreAccountOnlyForRecoverSuperAdmin:

                    title = getString(R.string.robot_restore_title);
                    content = String.format(this.getResources().getString(R.string.robot_restore_content), robotName);

                    rightBtnText = this.getResources().getString(R.string.robot_i_know);
                    break;
                case robotReset:

                    // Both come from the start intent's extras and are null if that intent lacked
                    // them.
                    title = dialogTitle;
                    content = dialogContent;

                    rightBtnText = this.getResources().getString(R.string.robot_autho_confirm);
                    break;
            }
        } else {        // dialog context depends on another robot
            switch (dialogType) {
                case toCommon:
                    title = this.getResources().getString(R.string.robot_autho_dialog_title_autho_change);

                    content = String.format(this.getResources().getString(R.string.robot_autho_dialog_content_other_robot_autho_change), robotName, commonUserText);
                    leftBtnText = this.getResources().getString(R.string.robot_autho_confirm_later);
                    rightBtnText = this.getResources().getString(R.string.robot_autho_check);
                    break;

                case toAdmin:
                    title = this.getResources().getString(R.string.robot_autho_dialog_title_autho_change);

                    content = String.format(this.getResources().getString(R.string.robot_autho_dialog_content_other_robot_autho_change), robotName, advanceUserText);
                    leftBtnText = this.getResources().getString(R.string.robot_autho_confirm_later);
                    rightBtnText = this.getResources().getString(R.string.robot_autho_check);
                    break;

                case deleteAuthortiy:
                    title = this.getResources().getString(R.string.robot_autho_dialog_title_autho_delete);

                    content = String.format(this.getResources().getString(R.string.robot_autho_dialog_content_other_robot_autho_delete), robotName);
                    rightBtnText = this.getResources().getString(R.string.robot_i_know);
                    break;

                case none:
                    //do nothing
                    break;

                case unbindSuperAdmin:
                    title = "";
                    content = this.getResources().getString(R.string.robot_unbind_superadmin);
                    rightBtnText = this.getResources().getString(R.string.robot_autho_confirm);
                    break;
                case restoreAccountOnlyForUnbindFamily:

                    if (isFamilyRobot) {

                        title = getString(R.string.robot_autho_robot_be_reset_title_for_family_v2);
                        content = String.format(this.getResources().getString(R.string.robot_autho_robot_be_reset_content_for_family_v2), robotName);

                        rightBtnText = this.getResources().getString(R.string.robot_i_know);
                    } else {
                        title = getString(R.string.robot_autho_robot_be_reset_title_for_contact_v2);
                        content = String.format(this.getResources().getString(R.string.robot_autho_robot_be_reset_content_for_contact_v2), robotName);

                        leftBtnText = this.getResources().getString(R.string.robot_i_know);
                        rightBtnText = this.getResources().getString(R.string.robot_autho_check);
                    }
                    break;
                case restoreAccountOnlyForRecoverSuperAdmin:

                    title = getString(R.string.robot_restore_title);
                    content = String.format(this.getResources().getString(R.string.robot_restore_content), robotName);

                    rightBtnText = this.getResources().getString(R.string.robot_i_know);
                    break;
                case robotReset:

                    title = dialogTitle;
                    content = dialogContent;

                    rightBtnText = this.getResources().getString(R.string.robot_autho_confirm);
                    break;
            }
        }

        Intent dialogIntent = new Intent(getBaseContext(), DialogActivity.class);
        dialogIntent.putExtra("title", title);
        dialogIntent.putExtra("content", content);
        dialogIntent.putExtra("right_btn_text", rightBtnText);
        dialogIntent.putExtra("left_btn_text", leftBtnText);
        dialogIntent.putExtra("isCurrentRobot", isCurrentRobot);
        dialogIntent.putExtra("robotName", robotName);
        dialogIntent.putExtra("change_authority_action", currentAction.getValue());
        dialogIntent.putExtra("ChangeAuthorityService_KEY_IS_FAMILY", isFamilyRobot);
        // NEW_TASK is required to start an activity from a service context; together with
        // MULTIPLE_TASK, each dialog opens in a new task.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(dialogIntent);
        // Every call ends the service, including calls from unbindHelper's callback and from the
        // polling runnable.
        stopSelf();
    }


    /**
     * Reads the private mActivities map of this process's ActivityThread by reflection and returns
     * the first record whose paused field is false, so it sees only this app's activities. Any
     * reflection failure is wrapped in a RuntimeException, and one is also thrown when no unpaused
     * record exists. android.util.ArrayMap exists from API 19, matching the KITKAT target.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Activity getRunningActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            // Return the first activity record that is not paused
            for (Object activityRecord : ((ArrayMap) activitiesField.get(activityThread)).values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        throw new RuntimeException("Didn't find the running activity");
    }


    /**
     * Example: accountRobotUid R1 and robotUid R1 set isCurrentRobot to true; R1 and R2 leave it
     * false.
     */
    private void checkCurrentRobot(String currentRobotUid, String unbindRobotUid) {
        isCurrentRobot = false;
        if (TextUtils.equals(currentRobotUid, unbindRobotUid))
            isCurrentRobot = true;
    }

    /**
     * Matching is by simple class name only, so an activity in this process named CallActivity or
     * CallerActivity in any package counts.
     */
    private void checkInCallActivity() {
        isInCallScreen = false;
        String activity = getCurrentActivityName();
        if (TextUtils.equals(activity, "CallActivity") || TextUtils.equals(activity, "CallerActivity"))
            isInCallScreen = true;
    }

    /**
     * Never throws. When getRunningActivity fails or finds nothing, the stack trace is printed and
     * an empty name is returned, which checkInCallActivity treats as not in a call.
     */
    private String getCurrentActivityName() {
        Activity activity = null;
        String activityName = "";
        try {
            activity = getRunningActivity();
            activityName = activity.getClass().getSimpleName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Activity is: " + activityName);
        return activityName;
    }

    /**
     * Writes the other-robot title into textBuffer[0] and the content into textBuffer[1], so the
     * buffer needs at least two slots. Only delete family authority, user unbind, set admin and
     * set common user are handled. Any other category, including home camera not family, leaves
     * the buffer untouched.
     */
    public static void fillDialogTexts(Context context, String category, String robotName, String[] textBuffer) {

        String advanceUserText = context.getResources().getString(R.string.robot_autho_advanced_user);
        String commonUserText = context.getResources().getString(R.string.robot_autho_common_user);

        if (TextUtils.equals(category, deleteFamilyAuthorityAction) || TextUtils.equals(category, userUnbindAction)) {
            // title = authorization deleted
            textBuffer[0] = context.getResources().getString(R.string.robot_autho_dialog_title_autho_delete);
            textBuffer[1] = String.format(context.getResources().getString(R.string.robot_autho_dialog_content_other_robot_autho_delete), robotName);

        } else if (TextUtils.equals(category, setFamilyAdminAction)) {

            // title = authorization changed
            textBuffer[0] = context.getResources().getString(R.string.robot_autho_dialog_title_autho_change);

            textBuffer[1] = String.format(context.getResources().getString(R.string.robot_autho_dialog_content_other_robot_autho_change), robotName, advanceUserText);

        } else if (TextUtils.equals(category, setFamilyCommonUserAction)) {

            // title = authorization changed
            textBuffer[0] = context.getResources().getString(R.string.robot_autho_dialog_title_autho_change);

            textBuffer[1] = String.format(context.getResources().getString(R.string.robot_autho_dialog_content_other_robot_autho_change), robotName, commonUserText);
        }
    }

    /**
     * Starts a contact fetch for the account and only logs the outcome; 1 counts as success and
     * any other value as an error, with no retry.
     */
    private void syncContacts(Context context, String customerId, String userTicket) {
        ContactsSyncer syncer = new ContactsSyncer(context);
        syncer.fetchContacts(customerId, userTicket, new ContactsSyncer.SyncCallback() {
            @Override
            public void onSyncResult(int result) {
                if (result == 1) {
                    Log.d(TAG, "SYNC_CONTACTS_FINISHED");
                } else {
                    Log.d(TAG, "SYNC_CONTACTS_ERROR :(");
                }
            }
        });
    }





    /**
     * When the intent's extras carry ChangeAuthorityService_KEY_RobotResetStartActivity as true
     * and no valid robot is left, opens MainActivity with the same flag and NewRobotSelectActivity
     * (1) as the start number. A null intent, missing extras or a false flag do nothing.
     */
    public static void launchRobotResetActivity(Context context, Intent intent) {

        // handle robot reset case
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                boolean isChangeAuthorityServiceRobotReset = bundle.getBoolean("ChangeAuthorityService_KEY_RobotResetStartActivity", false);
                if (isChangeAuthorityServiceRobotReset) {

                    if (!ContactQueries.getInstance().hasValidRobot(context)) {

                        Intent intentStartActivity = new Intent(context, MainActivity.class);
                        intentStartActivity.putExtra("ChangeAuthorityService_KEY_RobotResetStartActivity", true);
                        intentStartActivity.putExtra("ChangeAuthorityService_KEY_RobotResetStartActivityNum", ChangeAuthorityService.StartActivityType.NewRobotSelectActivity.getValue());
                        // NEW_TASK allows the start from a non-activity context; CLEAR_TOP
                        // finishes any activities above an existing MainActivity in its task.
                        intentStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intentStartActivity);
                    }
                }
            }
        }
    }

}
