/*
 * Shows one of two dialogs, chosen by the launching intent's action. With action "logout" (in any
 * case) it tells the user they have already been logged out, and dismissing that notice clears the
 * ForcedLogouted flag and restarts MainActivity in a new task. With any other action it asks for
 * confirmation, where OK starts a non-silent LogoutHelper logout and Cancel closes the activity.
 * With no intent, no dialog appears.
 */
package com.teltario.robot.avatar.accounthelper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.robot.avatar.MainActivity;
import com.teltario.robot.avatar.R;
import com.teltario.robot.commonui.widget.CustomDialogBuilder;

/**
 * Shows either the "already logged out" notice or the logout confirmation dialog.
 */
public class LogoutActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_logout);

    Log.d("LogoutActivity", "Execute LogoutActivity");

    Intent intent = getIntent();
    if (intent != null) {
      String action = intent.getAction();
      android.util.Log.e("zxc", "LogoutActivity, action = " + action);
      if (!TextUtils.isEmpty(action) && "logout".equalsIgnoreCase(action)) {
        CustomDialogBuilder mAlertDialogBuilder = new CustomDialogBuilder(LogoutActivity.this);
        // OK has no click handler here, and the follow-up work lives in the dismiss listener
        // below.
        mAlertDialogBuilder
            .setPositiveButton(getResources().getString(android.R.string.ok), null);
        mAlertDialogBuilder.setTitleText(getResources().getString(R.string.up_log_out_already));
        mAlertDialogBuilder.setMessageText(getResources().getString(R.string.robot_relogin_ticketNotFound_logout_msg));
        mAlertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            android.util.Log.e("zxc", "LogoutActivity, dismiss~~~~~~~~~~");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LogoutActivity.this).edit();
            // apply() writes asynchronously, so the flag may still be committing when MainActivity
            // starts.
            editor.putBoolean("ForcedLogouted", false).apply();
            Intent intent = new Intent(LogoutActivity.this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK clears the existing task and makes MainActivity the root of
            // a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
          }
        });
        // Marked non-cancelable so the notice is closed through its button.
        mAlertDialogBuilder.setCancelable(false);
        mAlertDialogBuilder.show();

      } else {
        // Set up the buttons
        CustomDialogBuilder mAlertDialogBuilder = new CustomDialogBuilder(LogoutActivity.this);
        mAlertDialogBuilder.setTitleColor(R.color.robot_dialog_text).setPositiveButtonColor(R.color.robot_dialog_text).setNegativeButtonColor(R.color.robot_dialog_text);
        mAlertDialogBuilder
            .setPositiveButton(getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // A non-silent logout shows a progress dialog and opens MainActivity once the
                    // server accepts. This activity is not finished here.
                    new LogoutHelper(LogoutActivity.this).logout(false);
                  }
                });
        mAlertDialogBuilder.setNegativeButton(getResources().getString(android.R.string.cancel),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // No logout happens on this path.
                LogoutActivity.this.finish();
              }
            });
        mAlertDialogBuilder.setCancelable(false);
        mAlertDialogBuilder.setTitleText(getResources().getString(R.string.up_log_out))
            .setMessageText(getResources().getString(R.string.robot_logout_hint)).create();
        mAlertDialogBuilder.show();
      }
    }
  }

}
