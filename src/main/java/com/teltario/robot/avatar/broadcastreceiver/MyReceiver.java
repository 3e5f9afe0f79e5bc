/*
 * Dispatches app-specific broadcast actions, plus BOOT_COMPLETED, to the matching reaction.
 * onReceive compares the intent action with a fixed set of action strings and, in most branches,
 * first calls cancelNotification and then opens a screen, starts a service or hands the work to
 * HomeCamHelper. cancelNotification reads the notificationid, robotuid, uri and category extras to
 * remove the shown notification and update its stored message record. Several branches read the
 * videophone_share_pref_calling preference flag so they do not interrupt a video call, and two
 * branches defer their work with a Handler. Actions that match no branch are ignored.
 */
package com.teltario.robot.avatar.broadcastreceiver;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.robot.avatar.HomeCamHelper;
import com.teltario.robot.avatar.MainActivity;
import com.teltario.robot.avatar.authoritymanage.service.ChangeAuthorityService;
import com.teltario.robot.avatar.authoritymanage.service.FamilyInviteService;
import com.teltario.robot.avatar.event.NotificationEvent;
import com.teltario.robot.avatar.messagecenter.MessageCenterActivity;
import com.teltario.robot.avatar.setting.SettingsActivity;
import com.teltario.robot.commonlibs.NotificationHelper;
import com.teltario.robot.contentprovider.c.ContactQueries;
import com.teltario.robot.contentprovider.ui.ContactActivity;
import com.teltario.robot.homecam.activity.CallerActivity;
import com.teltario.robot.multimediashare.MediaMainActivity;
import com.teltario.robot.videophone.activity.CallActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MyReceiver extends BroadcastReceiver {

	public MyReceiver() {
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		// Each action is compared with the string literal first, so a null action matches nothing
		// and the broadcast is ignored.
		if ("com.teltario.robot.avatar.intent.action.CANCEL_NOTIFICATION".equals(intent.getAction())) {
			Log.d("zxc", "ACTION_CANCEL_NOTIFICATION");
			cancelNotification(context, intent);

		} else if ("com.teltario.robot.avatar.intent.action.OPEN_HOMECAM".equals(intent.getAction())) {
			Log.d("zxc", "ACTION_OPEN_HOMECAM");
			cancelNotification(context, intent);
			// robotuid and type are final because the delayed Runnable below reads them after
			// onReceive has returned; type falls back to 1 when the extra is absent.
			final String robotuid = intent.getStringExtra("robotuid");
			final int type = intent.getIntExtra("type", 1);
			Log.d("zxc", "~~~~~~~~~~~~~~~~~~~~~type = " + type);
			boolean needToWork = false;
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the single most recent task is checked; if its top activity is CallerActivity,
			// the user is already in a homecam session.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			boolean isHomeCam = false;
			if (!taskInfo.isEmpty()) {
				ComponentName topActivity = taskInfo.get(0).topActivity;
				if (topActivity.getClassName().equals(CallerActivity.class.getCanonicalName())) {
					isHomeCam = true;
				}
			}
			// An existing homecam session is hung up first so the SOS homecam can replace it;
			// needToWork records that some hangup was requested.
			if (isHomeCam) {//already in homecam
				HomeCamHelper.sendHangupIntent(context, "sos");
				needToWork = true;
				Log.d("MyReceiver", "hangup homecam");
			} else {
				Log.d("MyReceiver", "CallActivity.sAlive = " + CallActivity.active + ", context.getSharedPreferences(CallActivity.SHARE_PREF, Context.MODE_PRIVATE).getBoolean(CallActivity.SHARE_PREF_KEY_CALLING, false) = " + context.getSharedPreferences("videophone_share_pref", Context.MODE_PRIVATE).getBoolean("videophone_share_pref_calling", false));

				// A video call counts as running only when both CallActivity.active and the saved
				// calling flag are true; the hangup is sent to CallActivity as an activity intent
				// with the action "hangup".
				if (CallActivity.active && context.getSharedPreferences("videophone_share_pref", Context.MODE_PRIVATE).getBoolean("videophone_share_pref_calling", false)) {//in video call
					Intent hangupSip = new Intent("hangup");
					hangupSip.setClass(context, CallActivity.class);
					hangupSip.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(hangupSip);
					needToWork = true;
					Log.d("MyReceiver", "hangup phone call");
				}
			}
			// When a hangup was issued, CallerActivity is started 1000 ms later rather than at the
			// same moment as the hangup; otherwise it starts at once. The Handler is bound to the
			// thread running onReceive, and the Runnable may run after this method returns.
			if (needToWork) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						HomeCamHelper.startCallerActivity(context, robotuid, type);
					}
				}, 1000);
				Log.d("MyReceiver", "open sos homecam 1");
			} else {
				HomeCamHelper.startCallerActivity(context, robotuid, type);
				Log.d("MyReceiver", "open sos homecam 2");
			}

		}  else if ("com.teltario.robot.avatar.intent.action.OPEN_HOMECAM_AND_NOTIFY_ROBOT_GOT_FALLING_INFO".equals(intent.getAction())) {
			Log.d("zxc", "ACTION_OPEN_HOMECAM_AND_NOTIFY_ROBOT_GOT_FALLING_INFO");
			// Unlike plain OPEN_HOMECAM, this path neither checks for a running call nor waits: it
			// starts CallerActivity, marks the message replied using the uri and extra extras, and
			// only then removes the notification.
			String robotuid = intent.getStringExtra("robotuid");

			int type = intent.getIntExtra("type", 1);
			Log.d("zxc", "~~~~~~~~~~~~~~~~~~~~~type = " + type);

			HomeCamHelper.startCallerActivity(context, robotuid, type);
			HomeCamHelper.setMessageReplied(context, intent.getStringExtra("uri"), intent.getStringExtra("extra"));
			cancelNotification(context, intent);

		} else if ("com.teltario.robot.avatar.intent.action.HANGUP_CALL".equals(intent.getAction())) {
			Log.d("zxc", "ACTION_HANGUP_CALL");
			cancelNotification(context, intent);
			// The hangup is sent only when the saved calling flag is set; CallActivity.active is
			// not checked here.
			if (context.getSharedPreferences("videophone_share_pref", Context.MODE_PRIVATE).getBoolean("videophone_share_pref_calling", false)) {
				Intent hangupSip = new Intent("hangup");
				hangupSip.setClass(context, CallActivity.class);
				hangupSip.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(hangupSip);
			}


		} else if ("com.teltario.robot.avatar.intent.action.OPEN_CONTACTS".equals(intent.getAction())) {
			Log.d("zxc", "ACTION_OPEN_CONTACTS");
			cancelNotification(context, intent);
			// Contacts open only while no video call is flagged, so the call screen is not
			// replaced; the notification is cancelled either way.
			if (!context.getSharedPreferences("videophone_share_pref", Context.MODE_PRIVATE).getBoolean("videophone_share_pref_calling", false)) {
                Intent goContactActivity = new Intent("com.teltario.robot.contentprovider.action.sendinvite");
                goContactActivity.setClass(context, ContactActivity.class);
				goContactActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(goContactActivity);
			}

        } else if ("com.teltario.robot.avatar.intent.action.OPEN_MISSED_CALLS".equals(intent.getAction())) {
			Log.d("zxc", "ACTION_OPEN_MISSED_CALLS");
			cancelNotification(context, intent);
            if (!context.getSharedPreferences("videophone_share_pref", Context.MODE_PRIVATE).getBoolean("videophone_share_pref_calling", false)) {
                Intent goMessageActivity = new Intent();
                goMessageActivity.setClass(context, MessageCenterActivity.class);
                // index 1 is passed to MessageCenterActivity to pick which of its pages opens.
                goMessageActivity.putExtra("index", 1);
				goMessageActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(goMessageActivity);
            }

		} else if ("com.teltario.robot.avatar.intent.action.STOP_REMOTE_HOMECAM".equals(intent.getAction())) {
			Log.d("zxc", "ACTION_STOP_REMOTE_HOMECAM");
			cancelNotification(context, intent);
			// The caller is identified by the CALLER_CUSID extra, not by robotuid.
			HomeCamHelper.handleHomeCamHangup(context, intent.getStringExtra("CALLER_CUSID"));

		} else if ("com.teltario.robot.avatar.intent.action.GO_WEBSITE".equals(intent.getAction())) {
			Log.d("zxc", "ACTION_GO_WEBSITE");
			cancelNotification(context, intent);
			// The URL opens 500 ms after the notification is cancelled; intent is final so the
			// Runnable can still read its url extra then.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					HomeCamHelper.openUrl(context, intent.getStringExtra("url"));

				}
			}, 500);

		} else if ("com.teltario.robot.avatar.intent.action.RECIVE_FAMILY_INVITE_ACCEPT".equals(intent.getAction()) ||
				"com.teltario.robot.avatar.intent.action.RECIVE_FAMILY_INVITE_BLOCK".equals(intent.getAction())) {

			Log.d("zxc", intent.getAction());
			cancelNotification(context, intent);

			String robotuid = intent.getStringExtra("robotuid");
			String attachment = intent.getStringExtra("attachment");

			// Accept and block both forward the same two extras to FamilyInviteService; the key
			// changes from robotuid to robotUID on the way.
			Intent familyIntent = new Intent();
			familyIntent.putExtra("robotUID", robotuid);
			familyIntent.putExtra("attachment", attachment);
			familyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			familyIntent.setClass(context, FamilyInviteService.class);
			context.startService(familyIntent);

		} else if ("com.teltario.robot.avatar.intent.action.EVENT_UNDONE".equals(intent.getAction()) ||
				"com.teltario.robot.avatar.intent.action.EVENT_DONE".equals(intent.getAction()) ||
				"com.teltario.robot.avatar.intent.action.SLAM_CONNECTION_CHECK_OK".equals(intent.getAction()) ||
				"com.teltario.robot.avatar.intent.action.SLAM_CONNECTION_CHECK_CANCEL".equals(intent.getAction()) ||
				"com.teltario.robot.avatar.intent.action.SEARCH_CHARGING_DUCK_OK".equals(intent.getAction()) ||
				"com.teltario.robot.avatar.intent.action.SEARCH_CHARGING_DUCK_CANCEL".equals(intent.getAction()) ||

				"com.teltario.robot.avatar.intent.action.NOTIFY_ROBOT_GOT_FALLING_INFO".equals(intent.getAction())
				) {

			// These actions only record the reply, through setMessageReplied with the uri and
			// extra extras, then remove the notification; no screen is opened.
			Log.d("zxc", intent.getAction());
			HomeCamHelper.setMessageReplied(context, intent.getStringExtra("uri"), intent.getStringExtra("extra"));
			cancelNotification(context, intent);


		} else if ("com.teltario.robot.avatar.intent.action.STATUS_CHANGE".equals(intent.getAction())) {
			Log.d("zxc", "ACTION_STATUS_CHANGE");
			cancelNotification(context, intent);
			Bundle extra = intent.getExtras();
			String category = intent.getStringExtra("category");

			// The category is compared case-insensitively with the enum constant's name; a missing
			// category falls to the else branch.
			if (NotificationHelper.RobotEvent.NOTIFICATION_AVATAR_DELETE_FAMILY_AUTHORITY.name().equalsIgnoreCase(category)) {
				Intent startActivity = new Intent(context, MainActivity.class);
				startActivity.putExtra("ChangeAuthorityService_KEY_RobotResetStartActivity", true);
				// hasValidRobot picks the StartActivityType value passed under the ...Num key:
				// NONE when a valid robot is still known, NewRobotSelectActivity when none is.
				boolean bHadRobot = ContactQueries.getInstance().hasValidRobot(context);
				if (bHadRobot) {
					startActivity.putExtra("ChangeAuthorityService_KEY_RobotResetStartActivityNum", ChangeAuthorityService.StartActivityType.NONE.getValue());
				} else {
					startActivity.putExtra("ChangeAuthorityService_KEY_RobotResetStartActivityNum", ChangeAuthorityService.StartActivityType.NewRobotSelectActivity.getValue());
				}
				// setFlags replaces rather than adds, so these two are the intent's only flags.
				startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(startActivity);
			} else {
				Intent startActivity = new Intent(context, MainActivity.class);
				// Any other category forwards all of the broadcast's extras to MainActivity
				// unchanged.
				startActivity.putExtras(extra);
				startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(startActivity);
			}

		} else if ("com.teltario.robot.avatar.intent.action.STOP_ALARM".equals(intent.getAction())) {
			Log.d("zxc", "ACTION_STOP_ALARM");
			cancelNotification(context, intent);

		} else if ("com.teltario.robot.avatar.intent.action.ROBOT_RESET_CHECK".equals(intent.getAction())) {
			Log.d("zxc", "ACTION_ROBOT_RESET_CHECK");
			cancelNotification(context, intent);
			String robotuid = intent.getStringExtra("robotuid");
			String attachment = intent.getStringExtra("attachment");


			Intent intentStartActivity;
			// This starts MainActivity exactly as the delete-family-authority category of
			// STATUS_CHANGE does.
			intentStartActivity = new Intent(context, MainActivity.class);
			intentStartActivity.putExtra( "ChangeAuthorityService_KEY_RobotResetStartActivity", true);
			boolean bHadRobot = ContactQueries.getInstance().hasValidRobot( context );
			if (bHadRobot) {
				intentStartActivity.putExtra("ChangeAuthorityService_KEY_RobotResetStartActivityNum",
						ChangeAuthorityService.StartActivityType.NONE.getValue());
			} else {
				intentStartActivity.putExtra("ChangeAuthorityService_KEY_RobotResetStartActivityNum",
						ChangeAuthorityService.StartActivityType.NewRobotSelectActivity.getValue());
			}
			intentStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intentStartActivity);

		} else if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
			Log.d("zxc", "ACTION_BOOT_COMPLETED");
			// Every entry in the notification_homecam preference file is cleared at boot, so
			// nothing saved there before the restart survives.
			context.getSharedPreferences( "notification_homecam", Context.MODE_PRIVATE).edit().clear().apply();
		} else if ( "com.teltario.robot.avatar.intent.action.RELEASE_ROBOT_LOCK".equals( intent.getAction()) ) {
			Log.d("zxc", "ACTION_RELEASE_ROBOT_LOCK");
			// The robot lock is released before the notification is removed.
			HomeCamHelper.releaseRobotLock(context, intent.getStringExtra("robotuid") );
			cancelNotification(context, intent);
		} else if ( "com.teltario.robot.avatar.intent.action.OPEN_MULTIMIDIASHARE".equals( intent.getAction()) ) {
			Log.d("zxc", "ACTION_OPEN_MULTIMEDIASHARE");
			cancelNotification(context, intent);
			Intent goMedia = new Intent();
			goMedia.setClass(context, MediaMainActivity.class);
			// Page 1 picks a page of MediaMainActivity; the CLOUD_SPACE_NOT_ENOUGH branch opens
			// the same activity without this extra.
			goMedia.putExtra("Page", 1);
			goMedia.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(goMedia);
		} else if ( "com.teltario.robot.avatar.intent.action.OPEN_SETTING".equals( intent.getAction()) ) {
			Log.d("zxc", "ACTION_OPEN_SETTING");
			cancelNotification(context, intent);
			Intent goSetting = new Intent();
			goSetting.setClass(context, SettingsActivity.class);
			goSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(goSetting);
		} else if ( "com.teltario.robot.avatar.intent.action.OPEN_CHARGESTATION_WEB".equals( intent.getAction()) ) {
			Log.d("zxc", "ACTION_OPEN_CHARGESTATION_WEB");
			cancelNotification(context, intent);
			//TODO 打開即將出的充電站web
		} else if ( "com.teltario.robot.avatar.intent.action.CLOUD_SPACE_NOT_ENOUGH".equals( intent.getAction()) ) {
			Log.d("zxc", "ACTION_CLOUD_SPACE_NOT_ENOUGH");
			cancelNotification(context, intent);

			Intent goMedia = new Intent();
			goMedia.setClass(context, MediaMainActivity.class);
			goMedia.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(goMedia);
		}
	}

	/**
	 * Removes the notification named by the intent's extras and updates its stored record. Each
	 * step is skipped when its extra is missing, so an intent with no notificationid and no uri
	 * causes no change.
	 */
	private void cancelNotification(Context context, Intent intent) {
		// when remove the notification to clear notification, cancel the notification
		final int notificationid = intent.getIntExtra("notificationid", -1);
		final String uri = intent.getStringExtra("uri");
		final String robotuid = intent.getStringExtra("robotuid");
		if (notificationid != -1) {
			Log.e("zxc", "cancel notification id = " + notificationid);
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				// The notification is cancelled by tag and id with robotuid as the tag, so it
				// matches only one posted under that same tag; a null robotuid matches an untagged
				// one.
				nm.cancel(robotuid , notificationid);
			}
			// Two ids need extra work: the alarm-unreachable notification also stops the alarm
			// service, and the homecam-open notification is recorded as closed for this robot.
			if (notificationid == NotificationHelper.RobotEvent.NOTIFICATION_ALARM_UNREACHABLE.getCode()) {
				HomeCamHelper.stopAlarmService(context);
			}

			if ( notificationid == NotificationHelper.RobotEvent.NOTIFICATION_HOMECAM_OPEN.getCode() ) {
				HomeCamHelper.setNotificationClosed(context, robotuid, true);
			}
		}

		if (!TextUtils.isEmpty(uri)) {
			Log.e("zxc", "!TextUtils.isEmpty(uri)");
			// The record is deleted unless the category is COMMON_HELP, FOTA_SEND, ANNOUNCEMENT,
			// PROMOTION or FALLING, each compared case-insensitively with the enum name; a missing
			// category matches none of them, so its record is deleted.
			if ( ! NotificationHelper.RobotEvent.NOTIFICATION_COMMON_HELP.name().equalsIgnoreCase(intent.getStringExtra("category")) ) {
				if ( ! NotificationHelper.RobotEvent.NOTIFICATION_FOTA_SEND.name().equalsIgnoreCase(intent.getStringExtra("category")) ) {
					if ( !NotificationHelper.RobotEvent.NOTIFICATION_ANNOUNCEMENT.name().equalsIgnoreCase(intent.getStringExtra("category")) ) {
						if ( !NotificationHelper.RobotEvent.NOTIFICATION_PROMOTION.name().equalsIgnoreCase(intent.getStringExtra("category")) ) {
							//跌倒通知要保留
							if ( !NotificationHelper.RobotEvent.NOTIFICATION_FALLING.name().equalsIgnoreCase(intent.getStringExtra("category")) ) {
								HomeCamHelper.removeNotificationRecord(context, uri);
							}
						}
					}
				}
			}
			// Separately, the message is marked read unless the category is REMINDER_EVENT_TODO,
			// COMMON_SEARCH_CHARGING_DOCK or FALLING. For example, an ANNOUNCEMENT keeps its
			// record but is marked read, a REMINDER_EVENT_TODO record is deleted without being
			// marked read, and a FALLING one is neither deleted nor marked read.
			if (!NotificationHelper.RobotEvent.NOTIFICATION_REMINDER_EVENT_TODO.name().equalsIgnoreCase(intent.getStringExtra("category"))) {
				if (!NotificationHelper.RobotEvent.NOTIFICATION_COMMON_SEARCH_CHARGING_DOCK.name().equalsIgnoreCase(intent.getStringExtra("category"))) {
					if ( !NotificationHelper.RobotEvent.NOTIFICATION_FALLING.name().equalsIgnoreCase(intent.getStringExtra("category"))) {
						HomeCamHelper.markMessageRead(context, uri);
					}
				}
			}
			// Subscribers on the default EventBus are notified only when updateCount is true, and
			// only for intents that carry a non-empty uri.
			boolean updateCount = intent.getBooleanExtra("updateCount", false);
			if (updateCount) {
				EventBus.getDefault().post(new NotificationEvent("cancelNotification"));
			}
		}
	}
}
