/*
 * Drives MainActivity as the launcher starts it. AppState sets up the phone, either as a fresh
 * install or as a signed-in account with a bound robot, and the shared local CloudServer records
 * what the app pushes to the robot. setUp empties the BindRobotList and NotificationCenter tables
 * so each test sees only the rows it adds. Helpers launch the activity, feed results back into it,
 * and filter the server's pushes by category. AppState.until(() -> false) never meets its
 * condition, so it runs the main looper for its full 10 s, letting every callback and network
 * reply settle.
 */
package com.teltario.robot.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.avatar.accounthelper.LogoutActivity;
import com.teltario.robot.avatar.bindperson.ScanQRTutorial;
import com.teltario.robot.avatar.event.CommandResultEvent;
import com.teltario.robot.avatar.interduce.ViewPagerActivity;
import com.teltario.robot.avatar.more.MoreAppActivity;
import com.teltario.robot.avatar.parentalcontrol.ParentalControlActivity;
import com.teltario.robot.avatar.walkietalkie.WalkieTalkieHelper;
import com.teltario.robot.avatar.wxapi.ASUSLoginActivity;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.multimediashare.MediaMainActivity;
import com.teltario.standin.cloud.CloudServer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The home screen's jobs, driven through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // Starts or reuses the shared server and registers the tool provider before any activity
        // is built.
        cloud = CloudTestSupport.start();
        for (Uri table : new Uri[]{ContentUris2.BindRobotList.contentUri, ContentUris2.NotificationCenter.contentUri}) {
            app.getContentResolver().delete(table, null, null);
        }
    }

    /** The activity comes back with a result and resumes; returns the last activity it then starts. */
    private static Intent result(ActivityController<MainActivity> c, Intent request, int code) throws Exception {
        // Delivers the result for the given request, and the pause and resume that follow let
        // MainActivity decide its next step.
        shadowOf(c.get()).receiveResult(request, code, null);
        c.pause().resume();
        // Runs the looper for the full 10 s so that the asynchronous work started on resume
        // finishes.
        AppState.until(() -> false);
        Intent next = null;
        // Drains every intent started since the last read and keeps only the last one. The method
        // returns null when nothing was started.
        for (Intent i; (i = shadowOf(c.get()).getNextStartedActivity()) != null; ) {
            next = i;
        }
        return next;
    }

    private MainActivity launch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        AppState.until(() -> false);
        return main;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private List<JSONObject> pushes(String robotUid, String category) throws Exception {
        List<JSONObject> found = new java.util.ArrayList<>();
        // Each queued push holds its payload as a JSON string under "message". The payload is
        // parsed and kept only when its "category" matches, and a payload without a category never
        // matches.
        for (JSONObject push : cloud.pushMessagesTo(robotUid)) {
            JSONObject message = new JSONObject(push.getString("message"));
            if (category.equals(message.optString("category"))) {
                found.add(message);
            }
        }
        return found;
    }

    @Test
    public void freshInstallGoesThroughTutorialSignInAndBindToTheMainView() throws Exception {
        AppState.fresh(app);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // With no account, the launcher start goes straight to the tutorial pages, with extra
        // "type" set to 1.
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(1, tutorial.getIntExtra("type", 0));
        ViewPagerActivity pages = Robolectric.buildActivity(ViewPagerActivity.class, tutorial).setup().get();
        // Skip sets the tutorial's result code, which is then handed back to MainActivity.
        pages.findViewById(R.id.skipButton).performClick();

        Intent login = result(c, tutorial, shadowOf(pages).getResultCode());
        assertEquals(ASUSLoginActivity.class.getName(), login.getComponent().getClassName());
        // The account is added the way the login activity would add it, with the cusid and
        // userticket tokens.
        String[] me = CloudTestSupport.account();
        Account account = new Account(me[0], "com.teltario.account.robot.asusservice");
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "cusid", me[0]);
        AccountManager.get(app).setAuthToken(account, "userticket", me[1]);

        // A successful login leads on to the QR-scan tutorial for binding a robot.
        Intent bind = result(c, login, Activity.RESULT_OK);
        assertEquals(ScanQRTutorial.class.getName(), bind.getComponent().getClassName());
        AppState.bindRobot(app, me, "Robo", true);
        app.getSharedPreferences("SHARE_PREF", 0).edit().putString("select_robot_name", "Robo").putBoolean("needToBindPerson", false).commit();
        // With a robot bound and needToBindPerson false, resuming starts nothing further, and the
        // main view shows the single robot.
        assertNull(result(c, bind, Activity.RESULT_OK));
        assertFalse(main.isFinishing());
        assertEquals("Family of Robo", text(main, R.id.robot_familyName));
        assertEquals(1, ((ListView) main.findViewById(R.id.robot_drawer_connectlist)).getCount());
    }

    @Test
    public void boundAccountShowsTheRobotAndTheDrawerAndAsksForTheRobotState() throws Exception {
        String[] me = AppState.bound(app, "Robo", true);
        // Bound with admin false, so another account owns "Robbie" and this account joins as a
        // plain member.
        String other = AppState.bindRobot(app, me, "Robbie", false);
        ContentValues unread = new ContentValues();
        // The cus_id column holds the robot's uid, which lets the unread row count toward that
        // robot's drawer entry.
        unread.put("cus_id", other);
        unread.put("category", "NOTIFICATION_DEFAULT");
        unread.put("is_read", 0);
        app.getContentResolver().insert(ContentUris2.NotificationCenter.contentUri, unread);
        MainActivity main = launch();

        assertEquals("Me", text(main, R.id.robot_username_text));
        assertEquals("Family of Robo", text(main, R.id.robot_familyName));
        assertEquals(me[0], text(main, R.id.robot_userID));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_parental).getVisibility());
        ListView robots = (ListView) main.findViewById(R.id.robot_drawer_connectlist);
        assertEquals(2, robots.getCount());
        View second = robots.getAdapter().getView(1, null, robots);
        assertEquals("Robbie", ((TextView) second.findViewById(R.id.robot_drawer_connectlist_adapter_name)).getText().toString());
        // The drawer's state text is robot_drawer_unread_status formatted with the one unread row.
        assertEquals(String.format(main.getString(R.string.robot_drawer_unread_status), 1),
                ((TextView) second.findViewById(R.id.robot_drawer_connectlist_adapter_state)).getText().toString());
        // Launching asks the current robot for its state through an ACTION_GET_ROBOT_STATE push
        // queued for its uid, me[2].
        assertTrue(AppState.until(() -> !pushes(me[2], "ACTION_GET_ROBOT_STATE").isEmpty()));

        // the drawer's robot list switches to the other robot, which this account doesn't administer
        robots.performItemClick(second, 1, 1);
        AppState.until(() -> false);
        Account account = AccountManager.get(app).getAccountsByType("com.teltario.account.robot.asusservice")[0];
        // Switching rewrites the robot_uid token and select_robot_name. The parental button is
        // hidden because this account does not administer the new robot.
        assertEquals(other, AccountManager.get(app).peekAuthToken(account, "robot_uid"));
        assertEquals("Robbie", app.getSharedPreferences("SHARE_PREF", 0).getString("select_robot_name", null));
        assertEquals(View.GONE, main.findViewById(R.id.btn_parental).getVisibility());
    }

    @Test
    public void walkieTalkieUploadsTheRecordingAndShowsTheRobotsAnswer() throws Exception {
        String[] me = AppState.bound(app, "Robo", true);
        // The preferences file name is "SHARE_PREF, " followed by the robot uid, and
        // use_getOOBEStatus is set in it before launch.
        app.getSharedPreferences("SHARE_PREF, " + me[2], 0).edit().putBoolean("use_getOOBEStatus", true).commit();
        MainActivity main = launch();
        View button = main.findViewById(R.id.btn_walkietalkie);

        // After a 100 ms press the hint text stays, and even 10 s later nothing has been pushed to
        // the robot.
        press(button, 100);   // a short press is dropped
        assertEquals(main.getString(R.string.robot_home_walkietalkie_text1), text(main, R.id.tv_user_cmd));
        AppState.until(() -> false);
        assertTrue(pushes(me[2], "ACTION_SEND_CMD_DONE").isEmpty());

        press(button, 700);
        // A 700 ms press uploads the recording and pushes ACTION_SEND_CMD_DONE, whose attachment
        // carries the uploaded fileuuid and an event_uuid.
        assertTrue(AppState.until(() -> !pushes(me[2], "ACTION_SEND_CMD_DONE").isEmpty()));
        JSONObject attachment = pushes(me[2], "ACTION_SEND_CMD_DONE").get(0).getJSONObject("attachment");
        assertFalse(attachment.getString("fileuuid").isEmpty());
        // Stands in for the robot's answer. Its event_uuid matches the attachment's, and the test
        // expects cmd and output_text to appear in the two text views.
        EventBus.getDefault().post(new CommandResultEvent(new JSONObject().put("cmd_type", 2).put("cmd", "Dance")
                .put("output_text", "Let's dance").put("event_uuid", attachment.getInt("event_uuid")).put("event_serial", 1).toString()));
        AppState.until(() -> false);
        assertEquals("Dance", text(main, R.id.tv_user_cmd));
        assertEquals("Let's dance", text(main, R.id.tv_robot_response));

        // With no active network, the assertion below passes only if the offline text sits in one
        // view and the other view is empty.
        shadowOf((ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        press(button, 700);
        assertEquals(main.getString(R.string.robot_walkietalkie_offline), text(main, R.id.tv_robot_response) + text(main, R.id.tv_user_cmd));
    }

    /** Holds the button for a while; the test puts the recording where the microphone would. */
    private static void press(View button, long millis) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Both touch events share down time t, and the up event's time is t + millis.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Writes 2048 zero bytes where the recorder would leave its file, so a long press has
        // something to upload.
        Files.write(new File(WalkieTalkieHelper.recordFilePath).toPath(), new byte[2048]);
        // The real sleep makes the elapsed time between down and up match the requested press
        // length.
        Thread.sleep(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void unreadHelpNotificationShowsACardWhoseButtonClosesIt() throws Exception {
        String[] me = AppState.bound(app, "Robo", true);
        ContentValues row = new ContentValues();
        // cus_id is the robot's uid, which ties the help notification to robot "Robo".
        row.put("cus_id", me[2]);
        row.put("category", "NOTIFICATION_COMMON_HELP");
        row.put("title", "Help!");
        row.put("content", "Grandpa asks for help");
        row.put("is_read", 0);
        row.put("time", System.currentTimeMillis());
        Uri uri = app.getContentResolver().insert(ContentUris2.NotificationCenter.contentUri, row);
        // The attachment names its own row, so the row must be inserted first to learn its id and
        // then updated.
        row.put("attachment", new JSONObject().put("uri", "notification_center/" + uri.getLastPathSegment()).toString());
        app.getContentResolver().update(ContentUris2.NotificationCenter.contentUri, row, "_id=?", new String[]{uri.getLastPathSegment()});
        // hasNewMsg in the "msg" preferences is set alongside the unread row before launch.
        app.getSharedPreferences("msg", 0).edit().putBoolean("hasNewMsg", true).commit();
        MainActivity main = launch();

        View card = main.findViewById(R.id.item_notification_sos);
        assertEquals(View.VISIBLE, main.findViewById(R.id.item_notification_card).getVisibility());
        assertEquals("Help!", ((TextView) card.findViewById(R.id.tv_title)).getText().toString());
        // The card shows the robot's name, taken through cus_id, in its id field.
        assertEquals("Robo", ((TextView) card.findViewById(R.id.tv_id)).getText().toString());
        // btn1 hides the card and marks the row read, which the query below confirms.
        card.findViewById(R.id.btn1).performClick();
        AppState.until(() -> false);
        assertEquals(View.GONE, main.findViewById(R.id.item_notification_card).getVisibility());
        // no unread row is left to show the card again
        try (Cursor c = app.getContentResolver().query(ContentUris2.NotificationCenter.contentUri, null, "_id=? AND is_read=0", new String[]{uri.getLastPathSegment()}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void sectionButtonsOpenTheirPagesAndMoreAppsListsItsApps() throws Exception {
        AppState.bound(app, "Robo", true);
        MainActivity main = launch();
        main.findViewById(R.id.btn_parental).performClick();
        assertEquals(ParentalControlActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_multimedia).performClick();
        assertEquals(MediaMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_more).performClick();
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(MoreAppActivity.class.getName(), more.getComponent().getClassName());
        MoreAppActivity apps = Robolectric.buildActivity(MoreAppActivity.class, more).setup().get();
        ListView list = (ListView) apps.findViewById(R.id.lv_more_apps);
        // The more-apps list holds three entries, and its first entry carries the app-builder
        // title.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(apps.getString(R.string.robot_more_page_app_builder_title), ((TextView) first.findViewById(R.id.tv_app_name)).getText().toString());
    }

    @Test
    public void logoutFromTheDrawerClearsTheAccountAndReturnsToSignIn() throws Exception {
        String[] me = AppState.bound(app, "Robo", true);
        MainActivity main = launch();
        // The drawer's logout entry only opens LogoutActivity, and the account is removed after
        // its dialog is confirmed.
        main.findViewById(R.id.robot_drawer_logout).performClick();
        Intent logout = shadowOf(main).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), logout.getComponent().getClassName());
        LogoutActivity confirm = Robolectric.buildActivity(LogoutActivity.class, logout).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // until returns as soon as the account is gone, instead of waiting the full 10 s.
        assertTrue(AppState.until(() -> AccountManager.get(app).getAccountsByType("com.teltario.account.robot.asusservice").length == 0));
        try (Cursor c = app.getContentResolver().query(ContentUris2.BindRobotList.contentUri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // After confirming, LogoutActivity restarts MainActivity, which now has no account and
        // opens the login activity.
        Intent restart = shadowOf(confirm).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(ASUSLoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // the server no longer knows the ticket
        assertEquals("TICKET_DATA_NOT_FOUND", new JSONObject(CloudTestSupport.call(l ->
                new com.teltario.arserverapi.ArServerHelper(app).getUserApi().logout(me[1], l)).getString("response")).getString("status"));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheApp() throws Exception {
        AppState.bound(app, "Robo", true);
        MainActivity main = launch();
        // The first back press only shows the toast and leaves the activity running.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.robot_back_toast_text), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        // A second press right after the first finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void deniedPermissionsAreNamedInTheSettingsDialog() throws Exception {
        AppState.bound(app, "Robo", true);
        MainActivity main = launch();
        // Both permissions come back denied for request code 2. The dialog's content is expected
        // to join their readable names with a comma and no space.
        main.onRequestPermissionsResult(2, new String[]{"android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION"},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        TextView message = ShadowDialog.getLatestDialog().findViewById(com.teltario.robot.commonui.R.id.dialog_content);
        assertTrue(message.getText().toString(), message.getText().toString().contains("Camera,Location"));
    }
}
