/*
 * Shows a one-button alert that cannot be cancelled, for a robot or call status string. It picks
 * the message and the button label from that string and reports the tap to a StatusDialogListener.
 * The dialog is shown from the constructor, so setListener runs after it is visible. This still
 * works because notifyConfirmed reads the listener only when the button is tapped.
 */
package com.teltario.robot.homecam.widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.homecam.R;

public class StatusDialog {
    Activity activity;
    StatusDialogListener listener;
    private String extra;

    public interface StatusDialogListener {
        void onConfirm();
    }

    public StatusDialog(Activity activity, String status) {
        this.activity = activity;
        showStatusDialog(activity, status);
    }

    /**
     * extra is only stored; the message is still chosen from status alone.
     */
    public StatusDialog(Activity activity, String status, String extra) {
        this.activity = activity;
        this.extra = extra;
        showStatusDialog(activity, status);
    }

    /**
     * status must not be null, because both text lookups call equals on it. A null activity shows
     * nothing.
     */
    private void showStatusDialog(Activity activity, String status) {
        if (activity != null) {
            CustomAlertBuilder builder = new CustomAlertBuilder(activity);
            builder.setLeftButton(getButtonText(status), new CustomAlertBuilder.DialogClickListener() {
                @Override
                public void onClick(AlertDialog dialog) {
                    dialog.dismiss();
                    notifyConfirmed();
                }
            });
            // Back does not close the dialog, so the user leaves through the button, which
            // dismisses and then calls notifyConfirmed.
            builder.setCancelable(false)
                    .setMessage(getMessageText(status))
                    .show();
        }
    }

    private String getButtonText(String status) {

        if (status.equals("status_battery_low") ||
                status.equals(NotificationHelper.RobotEvent.ACTION_HOMECAM_TURN_ON_DONT_DISTURB_MODE.name()) ||
                status.equals("ACTION_HOMECAM_HANGUP_BY_BUSY_IS_COMMON") ||
                status.equals("ACTION_HOMECAM_HANGUP_BY_VIDEOPHONE_BUSY")) {
            return activity.getString(R.string.hc_i_know);
        } else {
            return activity.getString(android.R.string.ok);
        }

    }

    /**
     * Compares status with literal strings and with RobotEvent enum names. Several statuses share
     * one message, and anything unmatched falls to the generic unexpected-error text.
     */
    private String getMessageText(String status) {
        if (status.equals("status_battery_charging")) {
            return activity.getString(R.string.hc_zenbo_is_charging_and_can_not_move);

        } else if (status.equals("status_battery_low")) {
            return activity.getString(R.string.hc_failed_start_for_lack_of_electricity);

        } else if (status.equals("ACTION_HOMECAM_HANGUP")) {
            return activity.getString(R.string.hc_failed_start_content_for_admin_turned_off);

        } else if (status.equals("STATUS_HANGUP_FROM_FAMILY") ||
                status.equals("ACTION_HOMECAM_HANGUP_FROM_ROBOT")) {
            return activity.getString(R.string.hc_is_turned_off_from_family_turned_off);

        } else if (status.equals("STATUS_RECONNECT_TERMINATES")) {
            return activity.getString(R.string.hc_internet_connection_is_unstable_please_try_again_later);

        } else if (status.equals(NotificationHelper.RobotEvent.ACTION_HOMECAM_TURN_ON_DONT_DISTURB_MODE.name())) {
            return activity.getString(R.string.hc_is_on_non_disturb_mode);

        } else if (status.equals(NotificationHelper.RobotEvent.ACTION_OOBE_NOT_COMPLETE.name())) {
            return activity.getString(R.string.rtc_oobe_tutorial_not_complete_dialog_content);

        } else if (status.equals(NotificationHelper.RobotEvent.ACTION_HOMECAM_ANDROID_MODE.name())) {
            return activity.getString(R.string.hc_is_on_android_mode);

        } else if (status.equals(NotificationHelper.RobotEvent.ACTION_HOMECAM_DO_OTHER_APP.name())) {
            return activity.getString(R.string.common_zenbo_is_doing_other_tasks);

        } else if (status.equals("ACTION_HOMECAM_HANGUP_BY_BUSY_IS_COMMON")) {
            return activity.getString(R.string.hc_other_families_are_using_remote_control);

        } else if (status.equals("ACTION_HOMECAM_HANGUP_BY_VIDEOPHONE_BUSY")) {
            // The busy template receives the video label as its format argument.
            return String.format(activity.getString(R.string.rtc_busy_content), activity.getString(R.string.rtc_video));

        } else if (status.equals("VIDEO_STATUS_ERROR")) {
            return activity.getString(R.string.hc_this_file_can_not_be_played_properly);

        } else if (status.equals(NotificationHelper.RobotEvent.ACTION_HOMECAM_PARENT_CONTROL_MODE.name())) {
            return activity.getString(R.string.hc_zenbo_open_parental_care);

        } else {
            return activity.getString(R.string.hc_there_is_an_unexpected_error_in_the_system);
        }
    }

    public void setListener(StatusDialogListener listener) {
        this.listener = listener;
    }

    /**
     * With no listener set, the button only dismisses the dialog.
     */
    private void notifyConfirmed() {
        if (listener != null) {
            listener.onConfirm();
        }
    }

}
