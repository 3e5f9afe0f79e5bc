/*
 * Drives HomeCamReceiver under Robolectric. Each event builds the intent service with an action
 * and string extras, runs handleIntent directly, then drains the main looper. The tests check the
 * visible effects: the open row in the homecam history provider and the HomecamPrefs history log,
 * broadcasts relayed to the call screen, and toasts. The history test seeds notification-centre
 * rows first, because the opening event is expected to take the caller name and start time from
 * the latest of them. Relays depend on the faked running-task list, so callScreenOnTop must be set
 * before the events it should affect.
 */
package com.teltario.robot.homecam.receiver;

import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.homecam.R;
import com.teltario.robot.homecam.activity.CallerActivity;
import com.teltario.robot.homecam.utils.HomecamPrefs;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Robot events handed to HomeCamReceiver the way the push intake and HomeCamHelper start it. */
@RunWith(RobolectricTestRunner.class)
public class HomeCamReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Extras are read as name/value pairs, so ("CALLER_CUSID", "c-ann") puts one extra; an odd
     * count would index past the end at extras[i + 1].
     */
    private void event(String action, String... extras) {
        Intent intent = new Intent(app, HomeCamReceiver.class).setAction(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // handleIntent runs the work synchronously on the test thread, so there is no worker to
        // wait for; idle() then runs whatever the receiver posted to the main looper, such as
        // toasts.
        Robolectric.buildIntentService(HomeCamReceiver.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the user id, name and start time of the first row whose status is "open", plus the
     * number of such rows, with "|"; returns null when none match. Adding the count lets one
     * string comparison also assert that exactly one open row exists.
     */
    private String openRow() {
        try (Cursor c = app.getContentResolver().query(ContentUris2.HomecamHistory.contentUri,
                new String[]{"user_id", "name", "start_time"}, "status=?", new String[]{"open"}, null)) {
            return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getCount() : null;
        }
    }

    /**
     * Replaces the activity manager's task list with a single task whose top activity is
     * CallerActivity when onTop is true, and another app's class otherwise.
     */
    private void callScreenOnTop(boolean onTop) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, onTop ? CallerActivity.class.getName() : "com.teltario.robot.avatar.MainActivity");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * Action of the most recent broadcast, or null when nothing has been sent in this test.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void openingWritesTheHistoryRowAndClosingRemovesIt() throws Exception {
        ContentValues notice = new ContentValues();
        notice.put("category", "NOTIFICATION_HOMECAM_OPEN");
        // Content is the caller name and a slash-separated timestamp split by a newline; the
        // expected row holds the same moment in dash form, so the receiver is expected to reformat
        // it.
        notice.put("content", "Ann\n2026/01/02 10:00:00");
        app.getContentResolver().insert(ContentUris2.NotificationCenter.contentUri, notice);
        notice.put("content", "Zed\n2026/01/01 09:00:00");   // an older call: Ann's is the latest
        app.getContentResolver().insert(ContentUris2.NotificationCenter.contentUri, notice);

        event("NOTIFICATION_HOMECAM_OPEN", "CALLER_CUSID", "c-ann");
        // Polls because the history write may finish asynchronously; the trailing 1 asserts that
        // only one open row exists.
        until(() -> "c-ann|Ann|2026-01-02 10:00:00|1".equals(openRow()));
        // Index 2 of the history log holds the open call's start time, which closing resets to an
        // empty string below.
        assertEquals("2026-01-02 10:00:00", HomecamPrefs.getHistoryLog(app)[2]);

        // The close event names the call by the same slash-form start time used in the
        // notification.
        event("ACTION_HOMECAM_CLOSE", "extra", "2026/01/02 10:00:00");
        until(() -> openRow() == null);
        assertEquals("", HomecamPrefs.getHistoryLog(app)[2]);
        // Removes both seeded notices, since they share this category.
        app.getContentResolver().delete(ContentUris2.NotificationCenter.contentUri, "category=?", new String[]{"NOTIFICATION_HOMECAM_OPEN"});
    }

    @Test
    public void callEventsReachTheCallScreenOnlyWhileItIsOnTop() {
        // With another activity on top, a hangup produces no broadcast at all.
        callScreenOnTop(false);
        event("ACTION_HOMECAM_HANGUP", "CALLER_CUSID", "robot");
        assertEquals(null, lastBroadcast());

        callScreenOnTop(true);
        // The CALLER_CUSID value picks the relayed action: "robot" and "sos" each get their own
        // action, while any other id such as "c-bob" keeps the plain hangup action.
        event("ACTION_HOMECAM_HANGUP", "CALLER_CUSID", "robot");
        assertEquals("ACTION_HOMECAM_HANGUP_FROM_ROBOT", lastBroadcast());
        event("ACTION_HOMECAM_HANGUP", "CALLER_CUSID", "sos");
        assertEquals("ACTION_HOMECAM_HANGUP_BY_SELF_SOS", lastBroadcast());
        event("ACTION_HOMECAM_HANGUP", "CALLER_CUSID", "c-bob");
        assertEquals("ACTION_HOMECAM_HANGUP", lastBroadcast());
        event("ACTION_DO_MIGRATION");
        assertEquals("ACTION_HOMECAM_DO_OTHER_APP", lastBroadcast());
        // A busy event of type "videophone" is relayed under the videophone busy action and keeps
        // its "extra" value.
        event("NOTIFICATION_HOMECAM_BUSY", "type", "videophone", "extra", "c-bob");
        Intent busy = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("NOTIFICATION_VIDEOPHONE_BUSY", busy.getAction());
        assertEquals("c-bob", busy.getStringExtra("extra"));
    }

    @Test
    public void uploadEventsShowToasts() {
        // Each upload or recording outcome maps to one string resource shown as a toast; the total
        // of 3 proves each event shows exactly one.
        event("ACTION_VIDEO_UPLOAD_SUCCESS");
        assertEquals(app.getString(R.string.hc_saved_video), ShadowToast.getTextOfLatestToast());
        event("ACTION_PICTURE_UPLOAD_FAILED");
        assertEquals(app.getString(R.string.hc_upload_failed_try_again_later), ShadowToast.getTextOfLatestToast());
        event("ACTION_RECORD_FILE_TOO_SMALL");
        assertEquals(app.getString(R.string.hc_record_for_more_than_1_second), ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
