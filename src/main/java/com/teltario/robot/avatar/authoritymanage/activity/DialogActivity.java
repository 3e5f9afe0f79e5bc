/*
 * Shows one non-cancelable dialog over a transparent layout, filling its text and buttons from the
 * launch extras and sending the user on when a button is pressed. onCreate calls loadExtras before
 * buildDialog because buildDialog chooses the buttons and their handlers from the fields that
 * loadExtras sets: the action code, the family flag and whether the robot is the current one. A
 * button handler either finishes this screen, opens the main screen, restores a session for the
 * named robot first, or sets a preference flag saying a person still has to be bound.
 */
package com.teltario.robot.avatar.authoritymanage.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.robot.avatar.MainActivity;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.accounthelper.RobotAccountSwitcher;
import com.teltario.robot.avatar.authoritymanage.service.ChangeAuthorityService;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;
import com.teltario.robot.contentprovider.c.ContactQueries;

public class DialogActivity extends Activity {
    private CustomDialogBuilder dialog;
    /**
     * These placeholder values show only when the extras bundle is absent; when it is present,
     * every field below is overwritten.
     */
    private String title = "title";
    private String content = "content";
    private String rightButtonText = "right btn";
    private String leftButtonText = "left btn";
    private String robotName = "robotname";
    /**
     * Defaults to true, so a launch that omits the flag takes the current-robot branches in
     * buildDialog.
     */
    private Boolean isCurrentRobot = true;
    private int changeAuthorityAction = -1;
    private Boolean isFamily = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_autho_transparent_layout);
        loadExtras();
        dialog = buildDialog();
        // Combined with setCancelable(false) in buildDialog, neither a back press nor a tap
        // outside the dialog closes it, so only a button can.
        dialog.show()
            .setCanceledOnTouchOutside(false);
    }

    private void loadExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            finish();
        }

        if (extras != null) {
            // Title and content fall back to an empty string when the key is missing, but the
            // button texts and robotName become null because they are read without a default.
            title = extras.getString("title", "");
            content = extras.getString("content", "");
            rightButtonText = extras.getString("right_btn_text");
            leftButtonText = extras.getString("left_btn_text");
            isCurrentRobot = extras.getBoolean("isCurrentRobot", true);

            robotName = extras.getString("robotName");
            // A missing key gives 0 here, not the field's -1 default, so the action chosen in
            // buildDialog depends on which enum value has code 0.
            changeAuthorityAction = extras.getInt("change_authority_action");

            // Read without a default, so a missing key gives false and restore-account dialogs
            // then use the two-button non-family layout.
            isFamily = extras.getBoolean("ChangeAuthorityService_KEY_IS_FAMILY");
        }
    }

    private CustomDialogBuilder buildDialog() {
        CustomDialogBuilder builder = new CustomDialogBuilder(this);
        builder.setCancelable(false);
        builder.setTitleText(title)
                .setMessageText(content);

        // Robot reset has a single neutral button: if a valid robot is still stored, the main
        // screen opens directly, otherwise the bind-person flag is set first.
        if (changeAuthorityAction == ChangeAuthorityService.AuthorityAction.robotReset.getValue()) {
            builder.setNeutralButton(rightButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    if (ContactQueries.getInstance().hasValidRobot(DialogActivity.this)) {
                        openMainActivity();
                    } else {
                        markNeedToBindPersonAndOpenMain();
                    }
                }
            });
        } else if (changeAuthorityAction == ChangeAuthorityService.AuthorityAction.robotRestoreAccountForRecoverSuperAdmin.getValue()) {
            builder.setNeutralButton(rightButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openMainActivity();
                }
            });
        } else if (changeAuthorityAction == ChangeAuthorityService.AuthorityAction.robotRestoreAccount.getValue()) {
            // For a family member, the current robot gets the same handling as a reset and any
            // other robot just closes the dialog; a non-family user gets two buttons, both of
            // which only finish this screen.
            if (isFamily) {
                if (isCurrentRobot) {
                    builder.setNeutralButton(rightButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (ContactQueries.getInstance().hasValidRobot(DialogActivity.this)) {
                                openMainActivity();
                            } else {
                                markNeedToBindPersonAndOpenMain();
                            }
                        }
                    });
                } else {
                    builder.setNeutralButton(rightButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                }
            } else {
                builder.setPositiveButton(rightButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        closeActivity();
                    }
                });

                builder.setNegativeButton(leftButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        } else if (changeAuthorityAction == ChangeAuthorityService.AuthorityAction.deleteAuthortiy.getValue()) {
            if (isCurrentRobot) {
                builder.setNeutralButton(rightButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (ContactQueries.getInstance().hasValidRobot(DialogActivity.this)) {
                            openMainActivity();
                        } else {
                            markNeedToBindPersonAndOpenMain();
                        }
                    }
                });
            } else {
                builder.setNeutralButton(rightButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        } else {
            if (isCurrentRobot) {
                builder.setNeutralButton(rightButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openMainActivity();
                    }
                });
            } else {
                builder.setPositiveButton(rightButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (!isCurrentRobot) {
                            bindRobotAccount();
                        }
                        openMainActivity();
                    }
                });

                builder.setNegativeButton(leftButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        }
        return builder;
    }

    private void closeActivity() {
        finish();
    }

    private void openMainActivity() {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        // Main is started before this activity finishes, so back navigation does not return to the
        // dialog.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void bindRobotAccount() {
        // Runs only when robotName is neither null nor empty, so a launch without the robotName
        // extra opens main without restoring a session.
        if (!TextUtils.equals(robotName, "") && !TextUtils.isEmpty(robotName)) {
            RobotAccountSwitcher robotAccountSwitcher = new RobotAccountSwitcher(getBaseContext(), robotName);
            robotAccountSwitcher.restoreSession();
        }
    }

    // Flags that a person still has to be bound, then opens the main screen.
    private void markNeedToBindPersonAndOpenMain() {
        // apply() updates the in-memory preferences immediately and writes to disk later, so the
        // flag can be read as soon as main starts.
        getSharedPreferences("SHARE_PREF", MODE_PRIVATE).edit().putBoolean("needToBindPerson", true).apply();
        openMainActivity();
    }
}
