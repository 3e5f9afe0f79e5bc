/*
 * Switches the logged-in account to a bound robot chosen by name. restoreSession looks the robot
 * up in the bound-robot table and copies the first matching row's user and robot values into the
 * account's auth tokens. It then records the name as select_robot_name and clears the homecam
 * history and record log tables. The clearing happens even when no row matches.
 */
package com.teltario.robot.avatar.accounthelper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.robot.contentprovider.ContentUris2;

public class RobotAccountSwitcher {

  private Context context;
  Uri uri = ContentUris2.BindRobotList.contentUri;
  private Cursor cursor;
  private String robotName;

  public RobotAccountSwitcher(Context context, String robotName){
    this.context = context;
    this.robotName = robotName;
  }

  public void restoreSession(){
    String[] whereArgs = {robotName};
    // Several rows may share a name, and only the first is used.
    cursor = context.getContentResolver().query(uri, null, "robot_name=?", whereArgs, null);
    boolean mCursorIsNotNull = cursor != null;
    if (mCursorIsNotNull && cursor.moveToFirst()) {
      // Columns are read by position, so these indexes depend on the table's column order.
      String choiceRobotName = cursor.getString(1);
      String choiceUserName = cursor.getString(2);
      // Boolean.valueOf yields true only for "true" in any case, so "1" or null gives false, which
      // is later stored as "false".
      Boolean choiceIsAdmin = Boolean.valueOf(cursor.getString(3));
      String choiceRobotUid = cursor.getString(4);
      String choiceUserUid = cursor.getString(7);
      setAuthTokens(choiceUserUid, choiceUserName, choiceRobotUid, choiceRobotName, choiceIsAdmin);
      saveSelectedRobot();
    }
    if (mCursorIsNotNull) {
      cursor.close();
    }
    clearRobotData();
  }

  private void setAuthTokens(String database_useruuid, String database_username, String database_robotid, String database_robotname, Boolean database_isadmin){
    AccountManager am = AccountManager.get(context);
    // Takes the first account of the robot type and assumes one exists, since indexing an empty
    // array throws.
    Account currentAccount = am.getAccountsByType("com.teltario.account.robot.asusservice")[0];
    am.setAuthToken(currentAccount, "useruuid", database_useruuid);
    am.setAuthToken(currentAccount, "username", database_username);
    am.setAuthToken(currentAccount, "robot_uid", database_robotid);
    // The robot name is stored under the robot_id key, while the uid goes under robot_uid.
    am.setAuthToken(currentAccount, "robot_id", database_robotname);
    am.setAuthToken(currentAccount, "isadmin", String.valueOf(database_isadmin));
  }

  private void saveSelectedRobot(){
    SharedPreferences spPreferences = context.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = spPreferences.edit();
    editor.putString("select_robot_name", robotName);
    editor.apply();
  }

  public void clearRobotData(){
    context.getContentResolver().delete(ContentUris2.HomecamHistory.contentUri, null, null);
    context.getContentResolver().delete(ContentUris2.RecordLog.contentUri, null, null);
  }

}
