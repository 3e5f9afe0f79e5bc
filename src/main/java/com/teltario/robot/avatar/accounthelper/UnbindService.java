/*
 * Passes the robot uid and name from its intent extras to SelfUnbindLauncher on the IntentService
 * worker thread, and a missing extra arrives as null.
 */
package com.teltario.robot.avatar.accounthelper;

import android.app.IntentService;
import android.content.Intent;

public class UnbindService extends IntentService {

  public UnbindService() {
    super("UnbindService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String boundUid = intent.getStringExtra("UNBINDSERVICE_ROBOTUID");
      String boundName = intent.getStringExtra("UNBINDSERVICE_SELECTROBOTNAME");
      SelfUnbindLauncher selfUnbindLauncher = new SelfUnbindLauncher(this);
      selfUnbindLauncher.unbind(boundUid, boundName);
    }
  }
}
