/*
 * Runs a logout on the IntentService worker thread. For each non-null intent, the helper logs out
 * with true, and only when the app is in the foreground is the logout activity started with the
 * action "logout".
 */
package com.teltario.robot.avatar.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.teltario.robot.avatar.accounthelper.LogoutHelper;
import com.teltario.robot.avatar.HomeCamHelper;

public class LogoutIntentService extends IntentService {
	public LogoutIntentService() {
		super("LogoutIntentService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		Log.d("asd", "start LogoutIntentService");
		if (workIntent != null) {
			LogoutHelper helper = new LogoutHelper(this);
			helper.logout(true);
			if (HomeCamHelper.isAppForeground(this)) {
				Intent intent = new Intent();
				intent.setClassName(this,
						"com.teltario.robot.avatar.accounthelper.LogoutActivity");
				// A service has no activity task of its own, so starting an activity from here
				// needs FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("logout");
				startActivity(intent);
			}
		}
	}
}
