/*
 * Drives the remote-scanning screen end to end under Robolectric against a SlamRobot listening on
 * loopback. Each test starts the robot, opens SLAMCalleeActivity either in direct mode or through
 * a call event, presses its buttons, and waits for the messages the robot receives. The helpers
 * until and await advance the main looper in steps, so the activity's callbacks and the robot's
 * replies interleave. The results of the child screens the session launches (map display, naming,
 * grid) are handed back with receiveResult so the flow can continue. The fields robot and session
 * are shared with stop, which destroys the activity first and then stops the robot.
 */
package com.teltario.robot.slamremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.robot.slamremote.activity.MapDisplayActivity;
import com.teltario.robot.slamremote.activity.MapGridviewActivity;
import com.teltario.robot.slamremote.activity.SLAMCalleeActivity;
import com.google.gson.JsonObject;
import com.teltario.robotrtcsdk.RtcClient;
import com.teltario.robotrtcsdk.model.CallEvent;
import com.teltario.standin.robot.SlamRobot;
import com.teltario.standin.rtc.RtcServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Scanning sessions with the robot stand-in, reached on loopback (never the hotspot address). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlamSessionTest {
    private SlamRobot robot;
    /**
     * Kept in a field so stop can pause, stop and destroy the activity even when a test fails part
     * way through.
     */
    private ActivityController<SLAMCalleeActivity> session;

    @After
    public void stop() throws Exception {
        // Either field can still be null if a test failed before creating it.
        if (session != null) {
            session.pause().stop().destroy();
        }
        if (robot != null) {
            robot.stop();
        }
    }

    /** Runs the main looper in 100 ms steps of its clock until the condition holds (20 s real time at most). */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 1000 rounds of 100 ms of looper time, which is 100 s simulated.
        // The real 20 ms sleep each round lets the robot's threads answer, which gives roughly 20
        // s of real time plus the time spent checking the condition.
        for (int i = 0; i < 1000; i++) {
            // idleFor moves the paused looper clock forward, so delayed posts in the activity,
            // such as timeouts, fire as though that time had passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * The extras select the direct path: IsUseDirect is true, TargetIP is loopback and CusId is
     * the account. setup() runs create through resume, and the controller is stored for teardown.
     */
    private SLAMCalleeActivity direct(String cusId) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.teltario.robot.avatar", SLAMCalleeActivity.class.getName())
                .putExtra("IsUseDirect", true).putExtra("TargetIP", "127.0.0.1").putExtra("CusId", cusId);
        session = Robolectric.buildActivity(SLAMCalleeActivity.class, intent).setup();
        return session.get();
    }

    /**
     * Sends a down and an up 200 ms later at point (1,1) inside the view. The controls react to
     * these touch events, as the awaited "_event_down" messages show.
     */
    private static void hold(View button) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * The one-element array lets the lambda hand out the result. Polling robot.await between
     * looper steps keeps the activity running while it waits. The InterruptedException is wrapped
     * because BooleanSupplier cannot throw checked exceptions.
     */
    private String await(String prefix) throws InterruptedException {
        String[] got = new String[1];
        until("robot to get " + prefix, () -> {
            try {
                got[0] = robot.await(1, prefix);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return got[0] != null;
        });
        return got[0];
    }

    private static String toastText() {
        // The toast's text is read from the TextView with id R.id.text inside its view, so the
        // toast must carry a view containing that id.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void directSessionScansNamesAndFinishesTheMap() throws Exception {
        // listen returns the robot itself, so the robot is already listening before the activity
        // starts connecting.
        robot = new SlamRobot("cus-1").listen("127.0.0.1");
        SLAMCalleeActivity activity = direct("cus-1");
        // The first-connect handshake must reach the robot before any button is pressed.
        await("slam_first_connect");

        activity.findViewById(R.id.accurate_mode_button).performClick();
        // Choosing accurate mode hides the mode chooser.
        assertEquals(View.GONE, activity.findViewById(R.id.slam_mode).getVisibility());
        // Each forward press is awaited at the robot before the next one. The too-close warning
        // toast is expected only after all four moves.
        for (int i = 0; i < 4; i++) {
            hold(activity.findViewById(R.id.slam_fragment_caller_control_btn_move_control_up));
            await("data_channel_message_remote_body_up_move_forward");
        }
        until("the safety warning", () -> ShadowToast.getLatestToast() != null
                && toastText().equals(activity.getString(R.string.slam_warning_obstacles_too_close)));
        // A scan press is awaited as slam_event_down. After it, the map preview becomes visible
        // and holds a drawable.
        hold(activity.findViewById(R.id.slam_fragment_caller_control_layout_scan_button));
        await("slam_event_down");
        until("the map preview", () -> activity.findViewById(R.id.slam_result_map_layout).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) activity.findViewById(R.id.slam_mapview)).getDrawable());

        activity.findViewById(R.id.slam_finish_map).performClick();
        // Finishing the map opens the viewer with a Compass_angle extra.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertTrue(viewer.hasExtra("Compass_angle"));
        Activity display = Robolectric.buildActivity(MapDisplayActivity.class, viewer).setup().get();
        // leaving the viewer from its menu returns no extras; the session goes on
        display.onOptionsItemSelected(new RoboMenuItem(R.id.LeaveScan));
        // The viewer's result code and intent are handed back so the session handles leaving and
        // stays open for a second try.
        shadowOf(activity).receiveResult(viewer, shadowOf(display).getResultCode(), shadowOf(display).getResultIntent());
        activity.findViewById(R.id.slam_finish_map).performClick();
        viewer = shadowOf(activity).getNextStartedActivity();
        display = Robolectric.buildActivity(MapDisplayActivity.class, viewer).setup().get();
        // btn_finish opens the naming dialog. Confirming "Kitchen" finishes the viewer, and its
        // result makes the session send Submap_Sync with the keyword "Kitchen map", with " map"
        // appended to the typed name.
        display.findViewById(R.id.btn_finish).performClick();
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) naming.findViewById(R.id.slam_text_name)).setText("Kitchen");
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog click before checking that the viewer is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(display.isFinishing());
        shadowOf(activity).receiveResult(viewer, shadowOf(display).getResultCode(), shadowOf(display).getResultIntent());
        assertTrue(await("Submap_Sync::").contains("\"keyword\": \"Kitchen map\""));

        // After the sync the session opens the grid screen. Its send result then makes the session
        // send "Submap::" and show a new dialog.
        Intent gridIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapGridviewActivity.class.getName(), gridIntent.getComponent().getClassName());
        Activity grid = Robolectric.buildActivity(MapGridviewActivity.class, gridIntent).setup().get();
        grid.findViewById(R.id.slam_grid_send).performClick();
        shadowOf(activity).receiveResult(gridIntent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        await("Submap::");
        // Comparing against the naming dialog keeps the earlier dialog from passing as the
        // finished-map dialog.
        until("the map finished dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != naming
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The robot ends up holding exactly one map, under the name with the suffix appended.
        assertEquals("[Kitchen map]", robot.mapNames().toString());
    }

    @Test
    public void robotOfAnotherAccountRefusesTheSession() throws Exception {
        // The robot belongs to cus-1 while the app connects as cus-2.
        robot = new SlamRobot("cus-1").listen("127.0.0.1");
        SLAMCalleeActivity activity = direct("cus-2");
        until("the account error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Confirming the error dialog ends the session and starts the avatar MainActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the session to end", activity::isFinishing);
        assertEquals("com.teltario.robot.avatar.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void robotMapsAreSyncedAfterConnecting() throws Exception {
        // Both maps are stored before listen, so they are already there when the app connects and
        // syncs.
        robot = new SlamRobot("cus-1");
        robot.keepMap("Hall map", 1.5, 2.0);
        robot.keepMap("Study map", 3.0, 1.0);
        robot.listen("127.0.0.1");
        SLAMCalleeActivity activity = direct("cus-1");

        Intent[] grid = new Intent[1];
        // The assignment inside the lambda keeps the first activity the session starts.
        until("the map list", () -> (grid[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MapGridviewActivity.class.getName(), grid[0].getComponent().getClassName());
        assertEquals("[Hall map, Study map]", grid[0].getSerializableExtra("BitmapNameList").toString());
        // The second path names a file that exists locally, so the map images were written to
        // disk.
        assertTrue(new java.io.File((String) ((java.util.List<?>) grid[0].getSerializableExtra("BitmapPathList")).get(1)).isFile());
        // one scan point each, in pixels
        assertEquals("[30.0, 40.0, 60.0, 20.0]", java.util.Arrays.toString(grid[0].getFloatArrayExtra("AllScanPoints")));
    }

    @Test
    public void interruptedSessionResumesFromTheSavedFile() throws Exception {
        robot = new SlamRobot("cus-1").listen("127.0.0.1");
        SLAMCalleeActivity activity = direct("cus-1");
        await("slam_first_connect");
        activity.findViewById(R.id.normal_mode_button).performClick();
        // Normal mode is chosen this time before scanning.
        hold(activity.findViewById(R.id.slam_fragment_caller_control_layout_scan_button));
        await("slam_event_down");
        until("the map preview", () -> activity.findViewById(R.id.slam_result_map_layout).getVisibility() == View.VISIBLE);

        // The link is dropped while the robot keeps listening, so the app can reconnect.
        robot.dropLink();
        java.io.File saved = new java.io.File(activity.getExternalFilesDir(null), "Restore/mapInfo.json");
        // The session saves its state to Restore/mapInfo.json under the external files directory.
        until("the session to be saved", saved::isFile);
        await("slam_first_connect");
        await("slam_update_current_pose");
        // Once the session has reconnected and resumed, the saved file is removed.
        assertFalse(saved.exists());
        // The mode chooser stays hidden after the resume, so the scanning mode was restored.
        assertEquals(View.GONE, activity.findViewById(R.id.slam_mode).getVisibility());
    }

    @Test
    public void callFlaggedSlamCallRunsTheSessionOverTheCall() throws Exception {
        RtcServer server = RtcServer.start();
        try {
            // Both tickets are mapped to uids on the server before the client registers.
            server.addAccount("T-app", "uid-app");
            server.addAccount("T-robot", "uid-robot");
            RtcClient.getInstance().register("T-app");
            // Registration completes asynchronously over the client's socket.
            until("registration", () -> RtcClient.getInstance().isRegister());
            robot = new SlamRobot("uid-app");
            // The robot is created for uid-app, and the value from robot.call goes into the
            // CallEvent for uid-robot.
            CallEvent call = new CallEvent("uid-robot", robot.call("https://api.example", "T-robot", "uid-app"));
            call.setAsusTicket("T-app");
            JsonObject extra = new JsonObject();
            // The slam_call flag in the extra makes the activity run the session over this call
            // instead of a direct IP link.
            extra.addProperty("slam_call", true);
            call.setExtra(extra);
            // The call event is passed under the key of its own class name.
            Intent intent = new Intent().setClassName("com.teltario.robot.avatar", SLAMCalleeActivity.class.getName())
                    .putExtra(CallEvent.class.getName(), call);
            session = Robolectric.buildActivity(SLAMCalleeActivity.class, intent).setup();
            SLAMCalleeActivity activity = session.get();

            await("slam_first_connect");
            activity.findViewById(R.id.accurate_mode_button).performClick();
            hold(activity.findViewById(R.id.slam_fragment_caller_control_btn_move_control_left));
            // A left press reaches the robot as body_left_event_down, so control messages travel
            // over the call.
            assertEquals("body_left_event_down", await("body_left"));
            hold(activity.findViewById(R.id.slam_fragment_caller_control_layout_scan_button));
            await("slam_event_down");
            until("the map preview", () -> activity.findViewById(R.id.slam_result_map_layout).getVisibility() == View.VISIBLE);
        } finally {
            RtcClient.getInstance().hangup(); // else its socket would sign in again to a later test's server
            server.stop();
        }
    }
}
