/*
 * Drives CallerActivity under Robolectric against a local RTC server, with a RobotPeer as the
 * other side of the call. Before each test a cloud account is signed in, the user and the robot
 * are added to the RTC server, the account gets the username "Ann" and admin tokens, and RtcClient
 * registers and is awaited. open() starts the activity, waits for the server to report the room
 * the call went to, joins the robot there and waits until the data channel is open and loading has
 * ended. Tests act through clicks, touch events and dialogs, then wait with until() for the
 * robot's fields or screen state, since replies arrive asynchronously. After each test this
 * robot's speak-out rows are deleted, the robot's socket is closed, the call is hung up and the
 * server stops.
 */
package com.teltario.robot.homecam.activity;

import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.homecam.R;
import com.teltario.robot.homecam.RobotPeer;
import com.teltario.robot.homecam.fragment.HomeCameraCallerControlFragment;
import com.teltario.robotrtcsdk.RtcClient;
import com.teltario.standin.rtc.RtcServer;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home cam as the home page opens it, with the robot as the other peer of the call. */
@RunWith(RobolectricTestRunner.class)
public class CallerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh uid per test instance means rows and RTC accounts keyed by it start with nothing
     * from earlier tests.
     */
    private final String robotUid = "robot-" + UUID.randomUUID();
    private RtcServer rtc;
    private RobotPeer robot;
    private CallerActivity activity;

    @Before
    public void signInAndRegister() throws Exception {
        CloudTestSupport.start();
        String[] me = CloudTestSupport.account();
        rtc = RtcServer.start();
        rtc.addAccount(me[1], me[0]);
        rtc.addAccount("T-robot", robotUid);
        CNAuthoActivityTest.signIn(app, me[0], me[1], robotUid);
        AccountManager am = AccountManager.get(app);
        Account account = am.getAccountsByType("com.teltario.account.robot.asusservice")[0];
        am.setAuthToken(account, "username", "Ann");
        am.setAuthToken(account, "isadmin", "true");
        RtcClient.getInstance().register(me[1]);
        // Waiting for registration here means every call open() places goes through a registered
        // client.
        until(() -> RtcClient.getInstance().isRegister());
    }

    @After
    public void stop() {
        // Only this robot's rows are deleted, leaving other data in the provider's database
        // untouched.
        app.getContentResolver().delete(ContentUris2.SpeakOutLog.contentUri, "robot_uid=?", new String[]{robotUid});
        if (robot != null) {
            robot.close();
        }
        RtcClient.getInstance().hangup(); // else its socket would sign in again to a later test's server
        rtc.stop();
    }

    /** Opens the home cam with the intent HomeCamHelper.startCallerActivity sends; the robot answers. */
    private void open() throws Exception {
        Intent intent = new Intent(app, CallerActivity.class);
        // The extras ask for the home cam without two-way video, to the robot named by its uid.
        intent.putExtra("enable_video", false);
        intent.putExtra("enable_home_camera", true);
        intent.putExtra("contacts", robotUid);
        intent.putExtra("type", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity = Robolectric.buildActivity(CallerActivity.class, intent).setup().get();
        // Waits up to 20000 ms for a server line mentioning a room and this robot's uid; its third
        // space-separated word is taken as the room the robot joins.
        String room = rtc.await(20000, " room ", " for " + robotUid);
        assertNotNull("the home cam placed no call", room);
        robot = new RobotPeer("T-robot", room.split(" ")[2]);
        // Returns only when the robot's channel is open and the loading view is gone, so every
        // test starts with usable controls.
        until(() -> robot.isOpen() && view(R.id.hc_fragment_caller_control_loading).getVisibility() == View.GONE);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) throws Exception {
        assertTrue(view(id).performClick());
        // Idling the main looper runs work the click posted before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int id, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One MotionEvent at view-relative coordinates with no meta state; the joysticks read
        // direction and speed from x and y.
        view(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void robotGets(String message) throws Exception {
        // Waits until the robot has received exactly this message text.
        until(() -> robot.received.contains(message));
    }

    private static String text(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.hc_text_dialog_content)).getText().toString();
    }

    private int imageOf(int id) {
        // Gives the resource id the view's drawable was created from, via Robolectric's shadow.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeCamDrivesTheRobotAndShowsItsReplies() throws Exception {
        // Eleven rows for this robot with seconds 10 to 20, so i = 10 is the newest and i = 0 the
        // oldest.
        for (int i = 0; i < 11; i++) {
            ContentValues row = new ContentValues();
            row.put("robot_uid", robotUid);
            row.put("message", "said " + i);
            row.put("timestamp", "2026-01-01 10:00:" + (10 + i));
            app.getContentResolver().insert(ContentUris2.SpeakOutLog.contentUri, row);
        }
        open();

        // heartbeat and the robot's status
        robotGets("hc_heartbeat_response");
        // The greeting's battery level of 40 is expected to show the icon for 50.
        until(() -> imageOf(R.id.hc_img_caller_control_battery_level) == R.drawable.hc_asus_zenbomobile_cn_icon_battery_s_50);

        // body joystick: pushed up a little is forward, slow; lifting stops; an obstacle ahead is shown
        int move = R.id.hc_fragment_caller_control_layout_control_move_area;
        touch(move, MotionEvent.ACTION_DOWN, 80, 60);
        // The expected message is a JSON object whose value is itself a JSON string with
        // translation 0.1, rotation 0 and interval 1.
        robotGets("{\"body_forward_event_down\":\"{\\\"translation\\\":\\\"0.1\\\",\\\"rotation\\\":\\\"0\\\",\\\"interval\\\":\\\"1\\\"}\"}");
        touch(move, MotionEvent.ACTION_UP, 80, 60);
        robotGets("body_event_up");
        // With obstacleAhead set, the next forward press makes the robot send
        // obstacle_near_for_control, which the app shows as a toast; the check reads the toast's
        // own text view.
        robot.obstacleAhead = true;
        touch(move, MotionEvent.ACTION_DOWN, 80, 60);
        until(() -> ShadowToast.getLatestToast() != null && app.getString(R.string.hc_near_obstacle_for_control).equals(
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.hc_text_toast_content)).getText().toString()));
        touch(move, MotionEvent.ACTION_UP, 80, 60);

        // head joystick and reset
        int head = R.id.hc_fragment_caller_control_layout_control_head_area;
        // A press at (100, 80) in the head area is expected to turn the head right.
        touch(head, MotionEvent.ACTION_DOWN, 100, 80);
        robotGets("head_right_event_down");
        touch(head, MotionEvent.ACTION_UP, 100, 80);
        robotGets("head_event_up");
        click(R.id.hc_btn_caller_control_reset_position);
        robotGets("HEAD_RESET_POSITION");

        // speaker toggle
        click(R.id.hc_btn_caller_control_switch_speaker);
        // Each click flips the speaker button's image: first off, then on again.
        assertEquals(R.drawable.hc_btn_speaker_off, imageOf(R.id.hc_btn_caller_control_switch_speaker));
        click(R.id.hc_btn_caller_control_switch_speaker);
        assertEquals(R.drawable.hc_btn_speaker_on, imageOf(R.id.hc_btn_caller_control_switch_speaker));

        // a picture, then one the robot has no room for: a warning, and the cloud space is asked
        click(R.id.hc_btn_caller_control_take_picture);
        // The first picture uses the robot's single slot; the second gets
        // LOW_TAKE_PICTURE_LOCAL_SPACE, so the app shows this warning and starts a service for
        // ACTION_GET_CLOUD_SPACE, checked as the latest service started.
        until(() -> robot.pictures == 1);
        click(R.id.hc_btn_caller_control_take_picture);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.hc_take_picture_fail_due_to_lack_of_local_storage_space), text(warning));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals("ACTION_GET_CLOUD_SPACE", started.get(started.size() - 1).getAction());
        warning.findViewById(R.id.hc_dialog_btn_left).performClick();

        // record: start (the time runs once the robot answers), pause, stop with the picture button
        click(R.id.hc_btn_caller_control_record);
        // The pattern accepts 00:00:00:01 to 00:00:00:09, so the wait passes once the timer has
        // ticked at least once.
        until(() -> robot.recording && ((TextView) view(R.id.hc_text_caller_control_record_time)).getText().toString().matches("00:00:00:0[1-9]"));
        click(R.id.hc_btn_caller_control_record);
        robotGets("data_channel_message_remote_record_pause");
        // With recording paused, the picture button stops it: the robot counts one video and the
        // time display is hidden.
        click(R.id.hc_btn_caller_control_take_picture);
        until(() -> robot.videos == 1);
        assertEquals(View.GONE, view(R.id.hc_text_caller_control_record_time).getVisibility());

        // speak out: the last ten texts are offered, a typed text is spoken and logged
        touch(R.id.hc_edit_caller_control_speak_out_click, MotionEvent.ACTION_DOWN, 1, 1);
        ListView history = (ListView) view(R.id.hc_list_speak_out_history);
        // Ten of the eleven rows are offered, newest first, so the top item is "said 10" and "said
        // 0" is dropped.
        until(() -> history.getAdapter().getCount() == 10);
        assertEquals("said 10", ((com.teltario.robot.homecam.model.SpeakLog) history.getAdapter().getItem(0)).getMessage());
        TextView typed = (TextView) view(R.id.hc_edit_speak_out_b);
        typed.setText("Dinner is ready");
        // IME_ACTION_SEND sends the text; the test then waits both for the robot to speak it and
        // for exactly one matching log row for this robot.
        typed.onEditorAction(EditorInfo.IME_ACTION_SEND);
        until(() -> robot.spoken.contains("Dinner is ready"));
        until(() -> {
            try (Cursor c = app.getContentResolver().query(ContentUris2.SpeakOutLog.contentUri, null,
                    "message=? AND robot_uid=?", new String[]{"Dinner is ready", robotUid}, null)) {
                return c.getCount() == 1;
            }
        });

        // go to a room the robot named; the stop button shows until it arrives
        click(R.id.hc_btn_caller_control_switch_map);
        // The map dialog lists the rooms the robot named; position 1 is "Study", which the robot
        // accepts, so the stop button hides again and the move area returns.
        AlertDialog map = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView rooms = (ListView) map.findViewById(R.id.hc_map_list);
        until(() -> rooms.getChildCount() == 2);
        assertEquals("Study", ((TextView) rooms.getChildAt(1).findViewById(R.id.hc_map_title)).getText().toString());
        rooms.performItemClick(rooms.getChildAt(1), 1, 1);
        robotGets("{\"GO_TO_DESTINATION\":\"Study\"}");
        until(() -> view(R.id.hc_btn_movement_stop).getVisibility() == View.GONE
                && view(R.id.hc_fragment_caller_control_layout_control_move_area).getVisibility() == View.VISIBLE);

        // back to the dock through the tutorial
        click(R.id.hc_btn_caller_control_switch_back_charging);
        // The back-to-charging click opens the dialog fragment tagged "tutorialDialog"; its button
        // sends the dock request, after which the robot docks, the charging button is disabled and
        // the fragment is gone.
        DialogFragment tutorial = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tutorialDialog");
        tutorial.getView().findViewById(R.id.hc_tutorial_dialog_btn).performClick();
        until(() -> robot.docked && !view(R.id.hc_btn_caller_control_switch_back_charging).isEnabled()
                && activity.getSupportFragmentManager().findFragmentByTag("tutorialDialog") == null);

        // two-way video and back
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        click(R.id.hc_btn_caller_control_switch_videophone);
        // twoWayVideo turns true only when the switch message carries "true"; the mic button shows
        // in that mode and hides again after switching back.
        until(() -> robot.twoWayVideo && view(R.id.hc_btn_caller_control_mic).getVisibility() == View.VISIBLE);
        click(R.id.hc_btn_caller_control_switch_homecam);
        until(() -> !robot.twoWayVideo && view(R.id.hc_btn_caller_control_mic).getVisibility() == View.GONE);
    }

    private AlertDialog question() throws Exception {
        // Waits for any showing alert dialog and returns the latest one.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void leavingWhileRecordingAsksWhetherToKeepTheVideo() throws Exception {
        open();
        click(R.id.hc_btn_caller_control_record);
        until(() -> robot.recording);

        // Back while recording must not finish the activity until the dialog is answered.
        activity.onBackPressed();
        AlertDialog keep = question();
        assertEquals(app.getString(R.string.hc_leaving_the_video_will_not_save_the_video), text(keep));
        assertFalse(activity.isFinishing());
        keep.findViewById(R.id.hc_dialog_btn_right).performClick();

        // One counted video means the robot got a plain stop; the server must then log the hang-up
        // call request.
        until(() -> robot.videos == 1);
        assertTrue(activity.isFinishing());
        assertNotNull(rtc.await(20000, "POST /api/Phone/hangupCall "));
    }

    @Test
    public void leavingOnTheWayToTheDockAsksFirst() throws Exception {
        open();
        click(R.id.hc_btn_caller_control_switch_back_charging);
        DialogFragment tutorial = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tutorialDialog");

        // BACK on the tutorial dialog brings up the leave question instead of closing the screen.
        tutorial.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog leave = question();
        assertEquals(app.getString(R.string.hc_leaving_will_end_back_to_the_cradle_task_are_you_sure_you_want_to_leave), text(leave));
        assertFalse(activity.isFinishing());
        leave.findViewById(R.id.hc_dialog_btn_left).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void robotHangingUpEndsTheScreen() throws Exception {
        open();

        // The robot emits hangup on its own socket; the app shows the call-ended dialog and sets
        // the static isCallEnded flag.
        robot.hangUp();
        AlertDialog ended = question();
        assertEquals(app.getString(R.string.hc_is_turned_off_from_family_turned_off), text(ended));
        assertTrue(HomeCameraCallerControlFragment.isCallEnded);
        ended.findViewById(R.id.hc_dialog_btn_left).performClick();

        assertTrue(activity.isFinishing());
    }
}
