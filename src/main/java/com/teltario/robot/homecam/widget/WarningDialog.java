/*
 * Shows a warning alert chosen by an action string. The buttons, labels, message and cancelability
 * all vary by action, and button taps are reported to a WarningDialogListener as onPositive or
 * onNegative with the action. The dialog is shown from the constructor, and four motion and
 * obstacle actions also set static flags on HomeCameraCallerControlFragment. getMessage maps
 * actions to text and is public. clear drops the held references, after which taps still dismiss
 * but report nothing.
 */
package com.teltario.robot.homecam.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.teltario.robot.homecam.R;
import com.teltario.robot.homecam.fragment.HomeCameraCallerControlFragment;

public class WarningDialog {
    Activity activity;
    WarningDialogListener listener;
    private TextView titleView;
    private TextView messageView;
    private AlertDialog dialog;
    /**
     * Only the three-argument constructor sets this, and getMessage formats it into the three
     * GO_TO_WARNING messages, so those actions expect that constructor.
     */
    private String detail;

    public interface WarningDialogListener {
        void onPositive(String action);
        void onNegative(String action);
    }

    public WarningDialog(Activity activity, String action) {
        this.activity = activity;
        showWarningDialog(activity, action);
    }

    public WarningDialog(Activity activity, String action, String detail) {
        this.activity = activity;
        this.detail = detail;
        showWarningDialog(activity, action);
    }

    /**
     * action must be non-null because it is compared with equals; a null activity shows nothing
     * and sets no flags.
     */
    private void showWarningDialog(final Activity activity, final String action) {
        if (activity != null) {
            // Information only: the OK button dismisses without any callback.
            if (action.equals("out_of_storage_warning_info")) {
                CustomAlertBuilder builder = new CustomAlertBuilder(activity);
                builder.setLeftButtonRes(android.R.string.ok, new CustomAlertBuilder.DialogClickListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        dialog.dismiss();
                    }
                });

                dialog = builder.setMessageText(getMessage(action))
                        .show();
            } else if (action.equals("out_of_storage_warning_delete")) {
                // For the delete prompt, OK reports onPositive and cancel reports onNegative.
                CustomAlertBuilder builder = new CustomAlertBuilder(activity);
                builder.setLeftButtonRes(android.R.string.ok, new CustomAlertBuilder.DialogClickListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        dialog.dismiss();
                        notifyPositive("out_of_storage_warning_delete");
                    }
                });
                builder.setRightButtonRes(android.R.string.cancel, new CustomAlertBuilder.DialogClickListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        dialog.dismiss();
                        notifyNegative("out_of_storage_warning_delete");
                    }
                });

                dialog = builder.setMessageText(getMessage(action))
                        .show();
            } else if (action.equals("low_record_cloud_space")) {
                CustomAlertBuilder builder = new CustomAlertBuilder(activity);
                builder.setLeftButton(getNegativeText(action), new CustomAlertBuilder.DialogClickListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        dialog.dismiss();
                        notifyPositive("low_record_cloud_space");
                    }
                });
                builder.setRightButton(getPositiveText(action), new CustomAlertBuilder.DialogClickListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        dialog.dismiss();
                    }
                });

                dialog = builder.setMessageText(getMessage(action))
                        .show();
            } else if (action.equals("NOT_ENOUGH_SPACE")) {
                CustomAlertBuilder builder = new CustomAlertBuilder(activity);
                // Here the left OK button reports onNegative, and the right button, labelled with
                // the Wi-Fi setup text, reports onPositive. This dialog cannot be cancelled and
                // uses setMessage rather than setMessageText.
                builder.setLeftButton(getPositiveText(action), new CustomAlertBuilder.DialogClickListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        dialog.dismiss();
                        notifyNegative("NOT_ENOUGH_SPACE");
                    }
                });
                builder.setRightButton(getNegativeText(action), new CustomAlertBuilder.DialogClickListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        dialog.dismiss();
                        notifyPositive("NOT_ENOUGH_SPACE");
                    }
                });

                dialog = builder.setCancelable(false)
                        .setMessage(getMessage(action))
                        .show();
            } else {
                // Every other action, unknown ones included, gets a single button that reports
                // onPositive with the action. For an unknown action, getMessage supplies null as
                // the message.
                CustomAlertBuilder builder = new CustomAlertBuilder(activity);
                builder.setLeftButton(getPositiveText(action), new CustomAlertBuilder.DialogClickListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        dialog.dismiss();
                        notifyPositive(action);
                    }
                });

                dialog = builder.setMessageText(getMessage(action))
                        .show();

                // Outside touches and back do not close it, so the dialog closes through its
                // button, and that path calls onPositive.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }

            //Record obstacle warning status
            if (action.equals("obstacle_warning_for_control")) {
                // These flags are set as soon as the dialog is shown, whichever branch built it;
                // this class never resets them.
                HomeCameraCallerControlFragment.obstacleWarningForControl = true;
            } else if (action.equals("obstacle_warning_backward_for_control")) {
                HomeCameraCallerControlFragment.obstacleBackwardWarning = true;
            } else if (action.equals("MOTION_BUMPING")) {
                HomeCameraCallerControlFragment.motionBumping = true;
            } else if (action.equals("MOTION_OTHER_ERROR")) {
                HomeCameraCallerControlFragment.motionOtherError = true;
            }
        }
    }

    private String getPositiveText(String status) {
        if (status.equals("low_record_local_space") ||
                status.equals("low_record_cloud_space")) {
            return activity.getString(R.string.hc_i_know);
        } else {
            return activity.getString(android.R.string.ok);
        }
    }

    /**
     * showWarningDialog asks for this label only for low_record_cloud_space and NOT_ENOUGH_SPACE,
     * so this class never reaches the cancel fallback.
     */
    private String getNegativeText(String status) {
        if (status.equals("low_record_cloud_space")) {
            return activity.getString(R.string.common_go_to_delete);
        } else if (status.equals("NOT_ENOUGH_SPACE")) {
            return activity.getString(R.string.hc_btn_setup_wifi);
        } else {
            return activity.getString(android.R.string.cancel);
        }
    }

    /**
     * Returns null for any action not listed. The jammed and other-hardware actions share one
     * template, and both low-picture-space actions share the local-space text. A listed action
     * needs activity, which clear sets to null.
     */
    public String getMessage(String action) {
        if (action.equals("obstacle_warning_for_map")) {
            return activity.getString(R.string.hc_obstacle_for_map);
        } else if (action.equals("obstacle_warning_for_control")) {
            return activity.getString(R.string.hc_the_obstacle_is_too_close);
        } else if (action.equals("obstacle_warning_backward_for_control")) {
            return activity.getString(R.string.hc_the_obstacle_backward_is_too_close);
        } else if (action.equals("out_of_storage_warning_info")) {
            return activity.getString(R.string.hc_out_of_storage_info);
        } else if (action.equals("out_of_storage_warning_delete")) {
            return activity.getString(R.string.hc_out_of_storage_for_admin);
        } else if (action.equals("low_record_local_space")) {
            return activity.getString(R.string.hc_due_to_lack_of_local_storage_space);
        } else if (action.equals("low_record_cloud_space")) {
            return activity.getString(R.string.hc_due_to_lack_of_cloud_storage_space);
        } else if (action.equals("GO_TO_WARNING_JAMMED_BY_OBSTACLE")) {
            return String.format(activity.getString(R.string.hc_can_not_be_moved_please_check_your_home_status), detail);
        } else if (action.equals("GO_TO_WARNING_HIT_A_OBSTACLE")) {
            return String.format(activity.getString(R.string.hc_can_not_be_moved_zenbo_hit_an_obstacle), detail);
        } else if (action.equals("GO_TO_WARNING_OTHER_HARDWARE_DEVICE_ERRORS")) {
            return String.format(activity.getString(R.string.hc_can_not_be_moved_please_check_your_home_status), detail);
        } else if (action.equals("MOTION_BUMPING")) {
            return activity.getString(R.string.hc_zenbo_hit_the_obstacle);
        } else if (action.equals("MOTION_OTHER_ERROR")) {
            return activity.getString(R.string.hc_zenbo_can_not_move);
        } else if (action.equals("NOT_ENOUGH_SPACE")) {
            return activity.getString(R.string.hc_phone_internal_storage_is_not_enough_for_film);
        } else if (action.equals("LOW_TAKE_PICTURE_LOCAL_SPACE") ||
                action.equals("LOW_TAKE_PICTURE_CLOUD_SPACE")) {
            return activity.getString(R.string.hc_take_picture_fail_due_to_lack_of_local_storage_space);
        } else if (action.equals("MAP_MIGRATION_FAILED")) {
            return activity.getString(R.string.common_migration_fail_content);
        } else if (action.equals("BACK_CHARGING_SEAT_FAIL")) {
            return activity.getString(R.string.hc_please_confirm_that_zenbo_will_try_again_around_the_charging_seat);
        } else {
            return null;
        }
    }

    public void setListener(WarningDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the references without dismissing a dialog that is still showing; afterwards
     * notifyPositive and notifyNegative skip the null listener.
     */
    public void clear() {
        titleView = null;
        messageView = null;
        activity = null;
        dialog = null;
        listener = null;
    }

    private void notifyPositive(String action) {
        if (listener != null) {
            listener.onPositive(action);
        }
    }

    private void notifyNegative(String action) {
        if (listener != null) {
            listener.onNegative(action);
        }
    }
}
