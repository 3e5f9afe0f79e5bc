/*
 * Logs the current user out through a chain of server calls and then wipes local state. logout
 * first reads the ids and ticket from the first account of the robot account type into fields.
 * logoutFromServer then calls getGcmId, whose callback calls unsetGcmId, whose callback calls
 * finishLogout, which sends the logout request with the user ticket. Only when that answer has
 * status OK or TICKET_DATA_NOT_FOUND are the content-provider tables cleared, the account removed,
 * the Tencent session ended and RTC unregistered. The silent flag controls the progress dialog and
 * the return to MainActivity.
 */
package com.teltario.robot.avatar.accounthelper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.ArServerHelper.AppApi;
import com.teltario.arserverapi.ArServerHelper.ArServerException;
import com.teltario.arserverapi.ArServerHelper.UserApi;
import com.teltario.arserverapi.HttpClient.ProgressListener;
import com.teltario.robot.avatar.MainActivity;
import com.teltario.robot.avatar.R;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robotrtcsdk.RtcClient;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper to execute the logout process
 */

public class LogoutHelper {

  private static String TAG = "LogoutHelper";
  private Context context;

  /**
   * Created lazily by showProgress and reused. It stays null during a silent logout, so
   * hideProgress then does nothing.
   */
  private ProgressDialog progressDialog;

  /**
   * Filled by loadAccountTokens from the first matching account. They stay null when there is
   * none, and the server calls are then made with null values.
   */
  private String accountName;
  private String gcmToken;
  private String cusId;
  private String userTicket;

  public LogoutHelper(Context context) {
    this.context = context;
  }

  public void logout(final Boolean silent) {

    // Must run first, because the server calls below read gcmToken, cusId and userTicket from
    // these fields.
    loadAccountTokens(silent);
    logoutFromServer(silent);
  }

  private void finishLogout(final boolean silent) {

    ArServerHelper arServerHelper = new ArServerHelper(context);
    UserApi userApi = arServerHelper.getUserApi();

    try {
      userApi.logout(userTicket, new ProgressListener() {

        @Override
        public void onProgress(Integer... values) {
        }

        @Override
        public void onResponse(Bundle result) {
          // A null result is handled as a network failure, and nothing local is cleared, so the
          // user stays logged in.
          if (result == null) {
            if (!silent) {
              hideProgress();
              Toast.makeText(context,
                  context.getResources().getString(R.string.robot_intertnet_error),
                  Toast.LENGTH_SHORT).show();
            }
            return;
          } else {
            try {
              String response = result.getString("response");
              if (response != null) {
                JSONObject jo = new JSONObject(response);
                if (jo.has("status")) {
                  String status = jo.getString("status");
                  // regardless server return OK or TICKET_DATA_NOT_FOUND, we execute logout
                  if (status.equals("OK") || status.equals("TICKET_DATA_NOT_FOUND")) {
                    // Local data is cleared before the account is removed, and all three steps run
                    // even when silent.
                    clearLocalData(context);
                    removeAccount();
                    unregisterRtc();
                    if (!silent) {
                      hideProgress();
                      Intent loginView = new Intent(context, MainActivity.class);
                      loginView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                      context.startActivity(loginView);
                    }
                  } else {
                    // Any other status leaves local data and the account untouched.
                    hideProgress();
                    Toast.makeText(context, "status = " + status, Toast.LENGTH_SHORT).show();
                  }
                } else {
                  hideProgress();
                  Toast.makeText(context, context.getResources().getString(R.string.robot_intertnet_error),
                      Toast.LENGTH_SHORT).show();
                }
              } else {
                hideProgress();
                Toast.makeText(context, context.getResources().getString(R.string.robot_intertnet_error),
                    Toast.LENGTH_SHORT).show();
              }
            } catch (JSONException | NullPointerException e) {
              hideProgress();
              Toast.makeText(context, context.getResources().getString(R.string.robot_intertnet_error),
                  Toast.LENGTH_SHORT).show();
            }
          }
        }
      });
    } catch (ArServerException e) {
      e.printStackTrace();
      if (!silent) {
        hideProgress();
        Toast.makeText(context, context.getResources().getString(R.string.robot_intertnet_error),
            Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Deletes every row of each listed content-provider table (null selection) and resets
   * needToBindPerson in SHARE_PREF.
   */
  private void clearLocalData(Context context) {

    context.getContentResolver().delete(ContentUris2.Contacts.contentUri, null, null);
    context.getContentResolver().delete(ContentUris2.CallLogs.contentUri, null, null);
    context.getContentResolver().delete(ContentUris2.HomecamHistory.contentUri, null, null);
    context.getContentResolver().delete(ContentUris2.RecordLog.contentUri, null, null);

    context.getContentResolver().delete(ContentUris2.NotificationCenter.contentUri, null, null);

    // delete all data in AuthorityManagementContacts
    context.getContentResolver().delete(ContentUris2.AuthorityManagementContacts.contentUri, null, null);

    context.getContentResolver().delete(ContentUris2.BindRobotList.contentUri, null, null);

    SharedPreferences spPreferences = context.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
    spPreferences.edit().putBoolean("needToBindPerson", false).apply();
  }

  /**
   * Removes only the first account of the robot type without waiting for the result (null
   * callback), then logs out of the Tencent session.
   */
  public void removeAccount() {
    AccountManager am = AccountManager.get(context);
    Account[] accounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
    if (accounts.length > 0) {
      am.removeAccount(accounts[0], null, null);
    }
    Tencent mTencent;
    mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
    mTencent.logout(context);
  }

  public void logoutFromServer(final Boolean silent) {
    ArServerHelper arServerHelp = new ArServerHelper(context);
    AppApi app = arServerHelp.getAppApi();

    try {
      // The getGcmId response is not inspected, and its callback only starts unsetGcmId.
      app.getGcmId(gcmToken, userTicket, new ProgressListener() {

        @Override
        public void onProgress(Integer... values) {
        }

        @Override
        public void onResponse(Bundle result) {
          ArServerHelper arServerHelper = new ArServerHelper(context);
          UserApi userApi = arServerHelper.getUserApi();

          try {
            userApi.unsetGcmId(cusId, "com.teltario.robot.avatar", userTicket, new ProgressListener() {

              @Override
              public void onProgress(Integer... values) {
              }

              @Override
              public void onResponse(Bundle result) {
                // finishLogout runs whatever unsetGcmId answered, so a failure to unset the push
                // id does not block logout.
                finishLogout(silent);
              }
            });
          } catch (ArServerException e) {
            e.printStackTrace();
            if (!silent) {
              hideProgress();
              Toast.makeText(context, context.getResources().getString(R.string.robot_intertnet_error),
                  Toast.LENGTH_SHORT).show();
            }
          }
        }
      });
    } catch (ArServerException e) {
      e.printStackTrace();
      if (!silent) {
        hideProgress();
        Toast.makeText(context, context.getResources().getString(R.string.robot_intertnet_error),
            Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void loadAccountTokens(Boolean silent) {

    AccountManager am = AccountManager.get(context);
    Account[] accounts = am.getAccountsByType("com.teltario.account.robot.asusservice");
    if (accounts.length > 0) {
      accountName = accounts[0].name;
      gcmToken = am.peekAuthToken(accounts[0], "gcmtoken");
      cusId = am.peekAuthToken(accounts[0], "cusid");
      userTicket = am.peekAuthToken(accounts[0], "userticket");
    }
    if (!silent) {
      showProgress();
    }
  }

  /**
   * Checks registration first, so unregister is called only on a registered client.
   */
  public void unregisterRtc() {
    RtcClient rtcClient = RtcClient.getInstance();
    if (rtcClient.isRegister()) {
      rtcClient.unregister(context);
    }
  }

  /**
   * Reuses one dialog across calls. It is indeterminate and non-cancelable, so the user cannot
   * dismiss it while the requests run.
   */
  private void showProgress() {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(context);
    }
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.setMessage(context.getResources().getString(R.string.act_loading));
    progressDialog.show();
  }

  /**
   * Does nothing when no dialog was created or it is already hidden, which is always the case for
   * silent logouts.
   */
  private void hideProgress() {
    if (progressDialog != null) {
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }
  }
}
