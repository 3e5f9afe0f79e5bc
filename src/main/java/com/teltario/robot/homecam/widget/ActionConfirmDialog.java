/*
 * Shows a two-button confirmation dialog for one of several action codes as soon as it is
 * constructed, and reports the user's choice to an optional listener. The constructor stores the
 * activity and extra text, then builds the dialog through CustomAlertBuilder. getMessage and
 * getButtonLabel map the same action strings to the message and to the two button labels. The left
 * button counts as confirm and the right as cancel; each one dismisses the dialog before the
 * listener is told, passing back the action and the extra text. Because the dialog is already on
 * screen when the constructor returns, setConfirmListener only has to be called before the user
 * taps.
 */
package com.teltario.robot.homecam.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;

import com.teltario.robot.homecam.R;

public class ActionConfirmDialog {
    private String titleText="";
    private String messageText="";
    /**
     * Read by getMessage for the history-delete message and handed back unchanged to both listener
     * callbacks.
     */
    private String extraInfo = "";
    Activity activity;
    AlertDialog dialog;

    public interface ConfirmListener {
        void onConfirm(String action, String extraInfo);
        void onCancel(String action, String extraInfo);
    }
    ConfirmListener confirmListener;

    public ActionConfirmDialog(Activity activity, final String action, String extraInfo) {
        this.activity = activity;
        // Must be assigned before showDialog, since getMessage formats it into the history-delete
        // message while the dialog is being built.
        this.extraInfo = extraInfo;
        showDialog(activity,action);
    }

    private void showDialog(Activity host, final String action) {
        // With a null host nothing is shown and dialog stays null, so dismiss() does nothing.
        if (host != null) {
            // A CustomAlertBuilder-powered AlertDialog.
            CustomAlertBuilder alertBuilder = new CustomAlertBuilder(host);

            alertBuilder.setLeftButtonRes(getButtonLabel(action, true), new CustomAlertBuilder.DialogClickListener() {
                @Override
                public void onClick(AlertDialog dialog) {
                    dialog.dismiss();
                    notifyConfirm(action, extraInfo);
                }
            });
            alertBuilder.setRightButtonRes(getButtonLabel(action, false), new CustomAlertBuilder.DialogClickListener() {
                @Override
                public void onClick(AlertDialog dialog) {
                    dialog.dismiss();
                    notifyCancel(action, extraInfo);
                }
            });
            dialog = alertBuilder.setMessageText(getMessage(action)).show();
        }
    }

    private String getMessage(final String action) {
        Resources res = activity.getResources();
        // An action outside the five listed codes falls through to the connection-failure message;
        // a null action throws NullPointerException at the first equals.
        if (action.equals("ACTION_VIDEO_DELETE")) {
            return res.getString(R.string.hc_deleted_video_from_cloud_space);
        } else if (action.equals("ACTION_HISTORY_DELETE")) {
            return String.format(res.getString(R.string.hc_deleted_records_from_cloud), extraInfo );
        } else if (action.equals("ACTION_LEAVE_THE_VIDEO")) {
            return res.getString(R.string.hc_leaving_the_video_will_not_save_the_video);

        } else if (action.equals("ACTION_HOMECAM_HANGUP_BY_BUSY_IS_ADMIN_OR_ADVANCE")) {
            return res.getString(R.string.hc_other_families_are_using_remote_control);
        } else if (action.equals("ACTION_LEAVE_THE_BACK_CHARGING")) {
            return res.getString(R.string.hc_leaving_will_end_back_to_the_cradle_task_are_you_sure_you_want_to_leave);
        }

        return res.getString(R.string.hc_connection_failed_please_try_again_later);
    }

    /**
     * A true positive selects the left (confirm) label and false selects the right (cancel) label;
     * the fallback pairs a connection label with the platform cancel text, matching getMessage's
     * fallback.
     */
    private int getButtonLabel(final String action, boolean positive) {
        if (action.equals("ACTION_VIDEO_DELETE")) {
            return positive ? R.string.hc_btn_delete : android.R.string.cancel;
        } else if (action.equals("ACTION_HISTORY_DELETE")) {
            return positive ? R.string.hc_btn_delete : android.R.string.cancel;
        } else if (action.equals("ACTION_LEAVE_THE_VIDEO")) {
            return positive ? android.R.string.ok : R.string.hc_save_the_video;
        } else if (action.equals("ACTION_HOMECAM_HANGUP_BY_BUSY_IS_ADMIN_OR_ADVANCE")) {
            return positive ? android.R.string.ok : R.string.hc_disconnect;
        } else if (action.equals("ACTION_LEAVE_THE_BACK_CHARGING")) {
            return positive ? android.R.string.ok : android.R.string.cancel;
        }

        return positive ? R.string.hc_connection : android.R.string.cancel;
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void notifyConfirm(String action, String extraInfo) {
        // Without a listener, a tap only dismisses the dialog.
        if (confirmListener != null) {
            confirmListener.onConfirm(action, extraInfo);
        }
    }

    private void notifyCancel(String action, String extraInfo) {
        if (confirmListener != null) {
            confirmListener.onCancel(action, extraInfo);
        }
    }
}
