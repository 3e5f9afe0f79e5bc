/*
 * Starts a user's own unbinding from a robot by asking ChangeAuthorityService to show its dialog.
 * Before that, it compares the unbind target with the robot uid stored in the account and, if they
 * match, forgets the saved robot selection.
 */
package com.teltario.robot.avatar.accounthelper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.teltario.robot.avatar.authoritymanage.service.ChangeAuthorityService;

public class SelfUnbindLauncher {

  private String boundRobotUid;
  private Context context;

  public SelfUnbindLauncher(Context context) {
    this.context = context;
  }

  /**
   * The parameter shadows the field: the field holds the account's stored uid, and the parameter
   * holds the robot being unbound.
   */
  public void unbind(String boundRobotUid, String boundRobotName) {
    //avatar need to remember uid it's bind before
    loadBoundUid(context);
    // Must follow loadBoundUid, which fills the field this method compares against.
    clearSelectedRobot(boundRobotUid);

    Intent serviceIntent = new Intent(context, ChangeAuthorityService.class);
    serviceIntent.putExtra("category", "");
    serviceIntent.putExtra("robotuid", boundRobotUid);
    serviceIntent.putExtra("ROBOTNAME", boundRobotName);
    serviceIntent.putExtra("KEY_IS_SELF_UNBIND", true);
    serviceIntent.putExtra("OPERATION", ChangeAuthorityService.OperationMode.SHOW_DIALOGBOX);
    context.startService(serviceIntent);

  }

  private void clearSelectedRobot(String boundedRobotUid) {
    // TextUtils.equals treats two nulls as equal, so with no account and a null target the
    // selection is still removed.
    if (TextUtils.equals(boundRobotUid, boundedRobotUid)) {
      SharedPreferences spPreferences = context.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
      spPreferences.edit().remove("select_robot_name").apply();
    }
  }

  private void loadBoundUid(Context context) {
    AccountManager am = AccountManager.get(context);
    Account[] accounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
    if (accounts.length > 0) {
      this.boundRobotUid = am.peekAuthToken(accounts[0], "robot_uid");
    }
  }
}
