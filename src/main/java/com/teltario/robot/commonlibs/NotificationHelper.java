/*
 * Holds the table of robot push events and two operations on it: isRegisteredAction matches an
 * incoming category string against the event names, and replyMessage sends an answer to a
 * notification by starting a push-sending service with an explicit Intent. The enum is fixed at
 * build time, and the class keeps no other state. Neither method depends on the other, so they may
 * be called in any order.
 */
package com.teltario.robot.commonlibs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

/**
 * The robot's push events. A push's category is the name of one of them; the code of each is the
 * drawable of its notification icon, and also the notification's id.
 */
public class NotificationHelper {

    /**
     * Each constant's name is the category text matched by isRegisteredAction, so renaming a
     * constant changes which incoming categories are accepted. Adding a constant also needs a
     * drawable with the matching resource name, or the build fails.
     */
    public enum RobotEvent {
        /**
         * The codes are R.drawable ids assigned by the resource build, so they are not fixed
         * numbers that can be stored or sent and compared later.
         */
        ACTION_CANCEL_GO_CHARGE(R.drawable.notify_action_cancel_go_charge),
        ACTION_CANCEL_INVITE_FAMILY_REQUEST(R.drawable.notify_action_cancel_invite_family_request),
        ACTION_DELETE_FAMILY_AUTHORITY_TO_ROBOT(R.drawable.notify_action_delete_family_authority_to_robot),
        ACTION_DO_MIGRATION(R.drawable.notify_action_do_migration),
        ACTION_FAMILY_REQUEST_BE_ACCEPTED(R.drawable.notify_action_family_request_be_accepted),
        ACTION_FINISH_PARENT_CONTROL(R.drawable.notify_action_finish_parent_control),
        ACTION_GET_ROBOT_STATE(R.drawable.notify_action_get_robot_state),
        ACTION_GO_CHARGE(R.drawable.notify_action_go_charge),
        ACTION_HOMECAM_ANDROID_MODE(R.drawable.notify_action_homecam_android_mode),
        ACTION_HOMECAM_CLOSE(R.drawable.notify_action_homecam_close),
        ACTION_HOMECAM_DO_OTHER_APP(R.drawable.notify_action_homecam_do_other_app),
        ACTION_HOMECAM_HANGUP(R.drawable.notify_action_homecam_hangup),
        ACTION_HOMECAM_NOT_FAMILY(R.drawable.notify_action_homecam_not_family),
        ACTION_HOMECAM_PARENT_CONTROL_MODE(R.drawable.notify_action_homecam_parent_control_mode),
        ACTION_HOMECAM_TURN_ON_DONT_DISTURB_MODE(R.drawable.notify_action_homecam_turn_on_dont_disturb_mode),
        ACTION_NOTIFY_UPDATE_WATCH_INFO(R.drawable.notify_action_notify_update_watch_info),
        ACTION_OOBE_NOT_COMPLETE(R.drawable.notify_action_oobe_not_complete),
        ACTION_PARENT_CONTROL_FINISH(R.drawable.notify_action_parent_control_finish),
        ACTION_PARENT_CONTROL_NEED_UPDATE(R.drawable.notify_action_parent_control_need_update),
        ACTION_PICTURE_UPLOAD(R.drawable.notify_action_picture_upload),
        ACTION_PICTURE_UPLOAD_FAILED(R.drawable.notify_action_picture_upload_failed),
        ACTION_PICTURE_UPLOAD_SUCCESS(R.drawable.notify_action_picture_upload_success),
        ACTION_READY_PARENT_CONTROL(R.drawable.notify_action_ready_parent_control),
        ACTION_RECORD_FILE_TOO_SMALL(R.drawable.notify_action_record_file_too_small),
        ACTION_SEND_CMD_DONE(R.drawable.notify_action_send_cmd_done),
        ACTION_SEND_CMD_RESPONSE(R.drawable.notify_action_send_cmd_response),
        ACTION_SET_REGULAR_PATROL(R.drawable.notify_action_set_regular_patrol),
        ACTION_START_PARENT_CONTROL(R.drawable.notify_action_start_parent_control),
        ACTION_TRIGGER_MEDIA_UPLOAD(R.drawable.notify_action_trigger_media_upload),
        ACTION_UPDATE_BATTERY(R.drawable.notify_action_update_battery),
        ACTION_UPDATE_FAMILY_MEMBER(R.drawable.notify_action_update_family_member),
        ACTION_VIDEOPHONE_ACCEPT_INVITE(R.drawable.notify_action_videophone_accept_invite),
        ACTION_VIDEOPHONE_CANCEL_INVITE(R.drawable.notify_action_videophone_cancel_invite),
        ACTION_VIDEOPHONE_REJECT_INVITE(R.drawable.notify_action_videophone_reject_invite),
        ACTION_VIDEOPHONE_SEND_INVITE(R.drawable.notify_action_videophone_send_invite),
        ACTION_VIDEO_UPLOAD(R.drawable.notify_action_video_upload),
        ACTION_VIDEO_UPLOAD_FAILED(R.drawable.notify_action_video_upload_failed),
        ACTION_VIDEO_UPLOAD_SUCCESS(R.drawable.notify_action_video_upload_success),
        NOTIFICATION_ALARM_UNREACHABLE(R.drawable.notify_notification_alarm_unreachable),
        NOTIFICATION_ANNOUNCEMENT(R.drawable.notify_notification_announcement),
        NOTIFICATION_AVATAR_DELETE_FAMILY_AUTHORITY(R.drawable.notify_notification_avatar_delete_family_authority),
        NOTIFICATION_AVATAR_INVITE_FAMILY_REQUEST(R.drawable.notify_notification_avatar_invite_family_request),
        NOTIFICATION_AVATAR_SET_FAMILY_ADMIN(R.drawable.notify_notification_avatar_set_family_admin),
        NOTIFICATION_AVATAR_SET_FAMILY_COMMONUSER(R.drawable.notify_notification_avatar_set_family_commonuser),
        NOTIFICATION_BROWSER_SHARING(R.drawable.notify_notification_browser_sharing),
        NOTIFICATION_CAMERA_FINDPERSON_FAIL(R.drawable.notify_notification_camera_findperson_fail),
        NOTIFICATION_CAN_NOT_MOVE(R.drawable.notify_notification_can_not_move),
        NOTIFICATION_CHILDTIME_FINISH(R.drawable.notify_notification_childtime_finish),
        NOTIFICATION_COMMON_HELP(R.drawable.notify_notification_common_help),
        NOTIFICATION_COMMON_LOW_BATTERY(R.drawable.notify_notification_common_low_battery),
        NOTIFICATION_COMMON_SEARCH_CHARGING_DOCK(R.drawable.notify_notification_common_search_charging_dock),
        NOTIFICATION_COMMON_TASK_WAITING_FOR_WORK(R.drawable.notify_notification_common_task_waiting_for_work),
        NOTIFICATION_COMPLETE_REGULAR_PATROL(R.drawable.notify_notification_complete_regular_patrol),
        NOTIFICATION_DEFAULT(R.drawable.notify_notification_default),
        NOTIFICATION_ERROR_REGULAR_PATROL(R.drawable.notify_notification_error_regular_patrol),
        NOTIFICATION_FALLING(R.drawable.notify_notification_falling),
        NOTIFICATION_FOTA_SEND(R.drawable.notify_notification_fota_send),
        NOTIFICATION_HOMECAM_BUSY(R.drawable.notify_notification_homecam_busy),
        NOTIFICATION_HOMECAM_OPEN(R.drawable.notify_notification_homecam_open),
        NOTIFICATION_PROMOTION(R.drawable.notify_notification_promotion),
        NOTIFICATION_REMINDER_EVENT_COMING(R.drawable.notify_notification_reminder_event_coming),
        NOTIFICATION_REMINDER_EVENT_TODO(R.drawable.notify_notification_reminder_event_todo),
        NOTIFICATION_REMIND_FESTIVAL(R.drawable.notify_notification_remind_festival),
        NOTIFICATION_ROBOT_DELETE(R.drawable.notify_notification_robot_delete),
        NOTIFICATION_ROBOT_RESET(R.drawable.notify_notification_robot_reset),
        NOTIFICATION_ROBOT_RESTORE(R.drawable.notify_notification_robot_restore),
        NOTIFICATION_ROBOT_RESTORE_ACCOUNT_ONLY(R.drawable.notify_notification_robot_restore_account_only),
        NOTIFICATION_SLAM_CONNECTION_CHECK(R.drawable.notify_notification_slam_connection_check),
        NOTIFICATION_SLAM_START(R.drawable.notify_notification_slam_start),
        NOTIFICATION_SLAM_SUCCESS(R.drawable.notify_notification_slam_success),
        NOTIFICATION_SLAM_WARNING(R.drawable.notify_notification_slam_warning),
        NOTIFICATION_USER_UNBIND(R.drawable.notify_notification_user_unbind),
        NOTIFICATION_VIDEOPHONE_BUSY(R.drawable.notify_notification_videophone_busy),
        NOTIFICATION_VIDEOPHONE_FIND_PERSON_BLOCK(R.drawable.notify_notification_videophone_find_person_block),
        NOTIFICATION_VIDEOPHONE_FIND_PERSON_FAIL(R.drawable.notify_notification_videophone_find_person_fail),
        NOTIFICATION_VIDEOPHONE_MISSED_CALL(R.drawable.notify_notification_videophone_missed_call),
        NOTIFICATION_VIDEOPHONE_REJECTCALL(R.drawable.notify_notification_videophone_rejectcall),
        NOTIFICATION_VIDEOPHONE_SELFHANGUP(R.drawable.notify_notification_videophone_selfhangup),
        NOTIFICATION_VOICE_MSG_SEND_MSG_FINISH(R.drawable.notify_notification_voice_msg_send_msg_finish),
        NOTIFICATION_WEATHER_EARTHQUAKE(R.drawable.notify_notification_weather_earthquake),
        /**
         * The semicolon ends the constant list; new events go above it, each with its own
         * drawable.
         */
        NOTIFICATION_WEATHER_TSUNAMI(R.drawable.notify_notification_weather_tsunami);

        /**
         * Set once in the constructor and never changed, so an event's id is the same wherever it
         * is read in one build.
         */
        private final int code;

        /**
         * Enum constructors are implicitly private; only the constant list above creates
         * instances.
         */
        RobotEvent(int code) {
            this.code = code;
        }

        /**
         * Gives the drawable id, which per the class comment doubles as the notification id, so
         * two events sharing one drawable would also share one notification slot.
         */
        public int getCode() {
            return code;
        }
    }

    /**
     * True when category names one of the RobotEvents, ignoring case.
     */
    public static boolean isRegisteredAction(String category) {
        // values() returns a fresh copy of the constant array on each call, so every check is a
        // linear scan over all events with no lookup table.
        for (RobotEvent event : RobotEvent.values()) {
            // equalsIgnoreCase returns false for a null argument, so a null category never
            // matches. For example, "action_go_charge" matches ACTION_GO_CHARGE.
            if (event.name().equalsIgnoreCase(category)) {
                return true;
            }
        }
        // Reached for null or any category that matches no event name.
        return false;
    }

    /**
     * Answers a stored notification: pushes extra to targetId, addressed to the component
     * (packageName, className) that the notification named. The push goes out through the
     * homecam push sender, from the signed-in user's cusid; without an account nothing is sent.
     */
    public static void replyMessage(Context context, String packageName, String className, String extra, String targetId) {
        // Both tokens below are read from this account manager, so the sender and robot come from
        // the same account.
        AccountManager accountManager = AccountManager.get(context);
        // This literal equals ACCOUNT_TYPE in CommonUtils2; if either one changes, the other must
        // change with it.
        Account[] accounts = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
        // With no account the method returns quietly, and the caller gets no sign that nothing was
        // sent.
        if (accounts.length == 0) {
            return;
        }
        // setClassName(context, ...) targets the class inside the calling context's own package,
        // so the service must live in that app.
        Intent intent = new Intent();
        intent.setClassName(context, "com.teltario.robot.homecam.handler.NotificationSendService");
        // The type and group values are the same fixed values on every reply.
        intent.putExtra("type", 2);
        intent.putExtra("group", "NA");
        // peekAuthToken returns only a cached token and gives null when none is cached, so "from"
        // can be null.
        intent.putExtra("from", accountManager.peekAuthToken(accounts[0], "cusid"));
        // The recipient goes in as a one-element array holding just targetId.
        intent.putExtra("to", new String[]{targetId});
        // Like "from", the robot uid is a cached token and may be null.
        intent.putExtra("robotuid", accountManager.peekAuthToken(accounts[0], "robot_uid"));
        intent.putExtra("packageName", packageName);
        intent.putExtra("className", className);
        intent.putExtra("extra", extra);
        // Returns at once; the service sends the push later, and delivery is not reported back
        // here.
        context.startService(intent);
    }
}
