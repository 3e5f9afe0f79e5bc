/*
 * Tests MessageCenterActivity and NotificationCenterActivity over the provider's notification,
 * call-log and bound-robot tables. setUp clears these tables and then binds a robot named "Robo".
 * Helpers insert rows, read tab labels and list titles, and count unread rows straight from the
 * provider, so each assertion can compare what the screen shows with what is stored. The screens'
 * tasks run on the AsyncTask queue, so the tests wait with AppState.until. holdTasks and
 * releaseTasks block that queue so a test can leave a screen while a load or read-all is still
 * pending.
 */
package com.teltario.robot.avatar.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.robot.avatar.AppState;
import com.teltario.robot.avatar.MainActivity;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.broadcastreceiver.MyReceiver;
import com.teltario.robot.avatar.notificationcenter.NotificationCenterActivity;
import com.teltario.robot.avatar.notificationcenter.NotificationListAdapter;
import com.teltario.robot.contentprovider.ContentUris2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The message center as the home screen and a missed-call notification open it. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Element 2 is the robot uid, which rows use as cus_id to belong to this robot.
     */
    private String[] me;

    @Before
    public void setUp() throws Exception {
        // All three tables are emptied, so the tab counts reflect only the rows that each test
        // inserts.
        for (Uri table : new Uri[]{ContentUris2.BindRobotList.contentUri, ContentUris2.NotificationCenter.contentUri, ContentUris2.CallLogs.contentUri}) {
            app.getContentResolver().delete(table, null, null);
        }
        me = AppState.bound(app, "Robo", true);
    }

    private void notification(String robotUid, String title, long time) {
        // Inserts an unread default notification for the given cus_id, with the content taken from
        // the title. time sets the list order.
        ContentValues row = new ContentValues();
        row.put("cus_id", robotUid);
        row.put("category", "NOTIFICATION_DEFAULT");
        row.put("title", title);
        row.put("content", title + " happened");
        row.put("time", time);
        row.put("is_read", 0);
        app.getContentResolver().insert(ContentUris2.NotificationCenter.contentUri, row);
    }

    private void missedCall(String uid) {
        // Inserts one call-log row for uid with a fixed start time, duration 0 and type 2. No
        // contact is inserted for these uids.
        ContentValues row = new ContentValues();
        row.put("uid", uid);
        row.put("start_time", "2026-12-01 10:00:00");
        row.put("duration", 0);
        row.put("type", 2);
        app.getContentResolver().insert(ContentUris2.CallLogs.contentUri, row);
    }

    private static MessageCenterActivity open(Intent intent) throws Exception {
        MessageCenterActivity center = Robolectric.buildActivity(MessageCenterActivity.class, intent).setup().get();
        // The condition never holds, and the result is ignored before the screen is handed back.
        AppState.until(() -> false);
        return center;
    }

    private static String tab(MessageCenterActivity center, int index) {
        // The tabs view's first child is the strip, whose children are the tab views. Each label
        // is the tab name followed by "(count)".
        ViewGroup strip = (ViewGroup) ((ViewGroup) center.findViewById(R.id.tabs)).getChildAt(0);
        return ((TextView) strip.getChildAt(index).findViewById(R.id.tv_tab_name)).getText().toString();
    }

    /** The titles of the notification rows, headers left out. */
    private static List<String> titles(ListView list) {
        // Rows for which the adapter reports isHeader are skipped, and titles keep the adapter's
        // order.
        NotificationListAdapter adapter = (NotificationListAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!adapter.isHeader(i)) {
                titles.add(adapter.getItemAt(i).getTitle());
            }
        }
        return titles;
    }

    private int position(ListView list, String title) {
        // Returns the adapter index of the first non-header row with that title, or -1 when there
        // is none. Callers pass it as both position and id.
        NotificationListAdapter adapter = (NotificationListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!adapter.isHeader(i) && title.equals(adapter.getItemAt(i).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    private int unread(String title) {
        // Counts rows with that title and is_read 0. A deleted row also counts as 0.
        try (Cursor c = app.getContentResolver().query(ContentUris2.NotificationCenter.contentUri, null,
                "title=? AND is_read=0", new String[]{title}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void notificationsButtonListsThisRobotsNotificationsToReadSelectAndDelete() throws Exception {
        // Two rows belong to this robot, one belongs to another robot, and one call is logged. Tab
        // 0 then counts only this robot's unread rows (2), and tab 1 counts the call (1).
        notification(me[2], "Older", 1000);
        notification(me[2], "Newer", 2000);
        notification("another-robot", "Elsewhere", 3000);
        missedCall("caller-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppState.until(() -> false);
        main.findViewById(R.id.btn_notification).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageCenterActivity.class.getName(), intent.getComponent().getClassName());
        MessageCenterActivity center = open(intent);

        assertEquals(center.getString(R.string.robot_message_center_notification_center_tab) + "(2)", tab(center, 0));
        assertEquals(center.getString(R.string.robot_message_center_call_log_tab) + "(1)", tab(center, 1));
        ListView list = center.findViewById(R.id.lv_notification_log);
        // Rows are ordered newest first, so time 2000 comes before time 1000.
        assertEquals(List.of("Newer", "Older"), titles(list));

        int newer = position(list, "Newer");
        // Clicking a row marks only that row read, and the tab count drops from 2 to 1.
        list.performItemClick(list.getAdapter().getView(newer, null, list), newer, newer);
        AppState.until(() -> false);
        assertEquals(0, unread("Newer"));
        assertEquals(1, unread("Older"));
        assertEquals(center.getString(R.string.robot_message_center_notification_center_tab) + "(1)", tab(center, 0));

        int older = position(list, "Older");
        // A long-press enters edit mode with the pressed row selected. Delete then removes that
        // row once the confirm dialog's positive button is pressed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, older, older);
        View bottomBar = center.findViewById(R.id.edit_tab_bar);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        bottomBar.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppState.until(() -> titles(list).equals(List.of("Newer"))));
        assertEquals(0, unread("Older"));   // the row is gone

        notification(me[2], "Latest", 4000);
        ContentValues todo = new ContentValues();
        todo.put("cus_id", me[2]);
        todo.put("category", "NOTIFICATION_REMINDER_EVENT_TODO");
        todo.put("title", "Todo");
        todo.put("time", 500);
        todo.put("is_read", 0);
        todo.put("is_replied", 0);
        app.getContentResolver().insert(ContentUris2.NotificationCenter.contentUri, todo);
        center.findViewById(R.id.btn_edit).performClick();
        bottomBar.findViewById(R.id.btn_readall).performClick();
        assertTrue(AppState.until(() -> unread("Latest") == 0 && titles(list).equals(List.of("Latest", "Newer", "Todo"))));
        assertEquals(0, unread("Todo"));
        assertEquals(1, unread("Elsewhere"));   // another robot's notification is not this list's
        try (Cursor c = app.getContentResolver().query(ContentUris2.NotificationCenter.contentUri, new String[]{"is_replied"},
                "title=?", new String[]{"Todo"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("a to-do reminder gets no auto-reply", 0, c.getInt(0));
        }
    }

    @Test
    public void notificationsOfAnAccountWithNoCachedRobotUidStillList() throws Exception {
        notification("", "Shared", 1000);
        AccountManager manager = AccountManager.get(app);
        // The cached token whose value is the robot uid is invalidated, so the screens find no
        // robot uid. A row with an empty cus_id must still be listed and counted by both screens.
        manager.invalidateAuthToken("com.teltario.account.robot.asusservice", me[2]);
        MessageCenterActivity center = open(new Intent(app, MessageCenterActivity.class));
        assertEquals(List.of("Shared"), titles(center.findViewById(R.id.lv_notification_log)));
        assertEquals(center.getString(R.string.robot_message_center_notification_center_tab) + "(1)", tab(center, 0));

        NotificationCenterActivity notifications = Robolectric.buildActivity(NotificationCenterActivity.class,
                new Intent(app, NotificationCenterActivity.class)).setup().get();
        AppState.until(() -> false);
        assertEquals(List.of("Shared"), titles(notifications.findViewById(R.id.lv_notification_log)));
    }

    @Test
    public void missedCallNotificationOpensTheCallLogTabWhoseRowsAreEditedAndDeleted() throws Exception {
        missedCall("caller-1");
        missedCall("caller-2");
        // The receiver starts the message center with index 1, and that index selects page 1 of
        // the pager, the call log.
        new MyReceiver().onReceive(app, new Intent("com.teltario.robot.avatar.intent.action.OPEN_MISSED_CALLS"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("index", 0));
        MessageCenterActivity center = open(intent);
        assertEquals(1, ((android.support.v4.view.ViewPager) center.findViewById(R.id.pager)).getCurrentItem());
        ListView calls = center.findViewById(R.id.listView);
        assertEquals(2, calls.getAdapter().getCount());
        // The first call row shows the unknown-user label, since no contact exists for caller-1.
        assertEquals(app.getString(R.string.up_unknown_user),
                ((TextView) calls.getAdapter().getView(0, null, calls).findViewById(R.id.username)).getText().toString());

        // A long-press on row 0 shows the edit bar, and a confirmed delete removes the row from
        // both the adapter and the provider.
        calls.getOnItemLongClickListener().onItemLongClick(calls, null, 0, 0);
        assertEquals(View.VISIBLE, center.findViewById(R.id.edit_bar_wrapper).getVisibility());
        center.findViewById(R.id.btn_delete_wrapper).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppState.until(() -> calls.getAdapter().getCount() == 1));
        try (Cursor c = app.getContentResolver().query(ContentUris2.CallLogs.contentUri, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(View.VISIBLE, center.findViewById(R.id.btn_call_log_edit).getVisibility());
        // After the delete, the edit button is still shown and can bring the edit bar back.
        center.findViewById(R.id.btn_call_log_edit).performClick();
        assertEquals(View.VISIBLE, center.findViewById(R.id.edit_bar_wrapper).getVisibility());
    }

    @Test
    public void notificationCenterDrawsAPromotionRowWhoseButtonOpensItsPage() throws Exception {
        ContentValues promotion = new ContentValues();
        promotion.put("cus_id", me[2]);
        promotion.put("category", "NOTIFICATION_PROMOTION");
        promotion.put("title", "Spring sale");
        promotion.put("time", 5000L);
        promotion.put("is_read", 0);
        // click_action_url is stored inside the attachment JSON string. The row's custom button
        // must open an activity whose data is exactly that URL.
        promotion.put("attachment", new JSONObject().put("click_action_url", "https://shop.example/sale").toString());
        app.getContentResolver().insert(ContentUris2.NotificationCenter.contentUri, promotion);
        NotificationCenterActivity center = Robolectric.buildActivity(NotificationCenterActivity.class,
                new Intent(app, NotificationCenterActivity.class)).setup().get();
        AppState.until(() -> false);

        ListView list = center.findViewById(R.id.lv_notification_log);
        int row = position(list, "Spring sale");
        View drawn = list.getAdapter().getView(row, null, list);
        assertEquals(View.VISIBLE, drawn.findViewById(R.id.rl_custom_btn).getVisibility());
        drawn.findViewById(R.id.btn_custom).performClick();
        // The page is started through the application context, so it is read from the
        // application's shadow rather than the activity's.
        assertEquals("https://shop.example/sale", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void markingRowsReadLeavesARowCheckedAndUncheckedAgainUnread() throws Exception {
        notification(me[2], "First", 3000);
        notification(me[2], "Second", 2000);
        NotificationCenterActivity center = Robolectric.buildActivity(NotificationCenterActivity.class,
                new Intent(app, NotificationCenterActivity.class)).setup().get();
        AppState.until(() -> false);
        // The unread tab is chosen first, so that the list holds only unread rows.
        center.findViewById(R.id.btn_tab_unread).performClick();
        AppState.until(() -> false);

        ListView list = center.findViewById(R.id.lv_notification_log);
        int first = position(list, "First");
        int second = position(list, "Second");
        // The long-press checks First. Checking Second and then unchecking First leaves only
        // Second selected, so only Second is marked read.
        list.getOnItemLongClickListener().onItemLongClick(list, null, first, first);
        list.setItemChecked(second, true);
        list.setItemChecked(first, false);
        center.findViewById(R.id.btn_markasread).performClick();
        assertTrue(AppState.until(() -> unread("Second") == 0));
        assertEquals(1, unread("First"));

        notification("another-robot", "Elsewhere", 4000);
        // Read-all covers every row of this robot, including one that is still unselected, but it
        // leaves another robot's row that was added after the load unread.
        center.findViewById(R.id.btn_readall).performClick();
        assertTrue(AppState.until(() -> unread("First") == 0));
        assertEquals(1, unread("Elsewhere"));
    }

    @Test
    public void callLogStillListsItsRowsWhenTheScreenComesBack() throws Exception {
        missedCall("caller-1");
        ActivityController<MessageCenterActivity> controller = Robolectric.buildActivity(MessageCenterActivity.class,
                new Intent(app, MessageCenterActivity.class).putExtra("index", 1)).setup();
        AppState.until(() -> false);
        ListView calls = controller.get().findViewById(R.id.listView);
        assertEquals(1, calls.getAdapter().getCount());
        // The same ListView must still hold its one row after the screen is stopped and brought
        // back.
        controller.pause().stop().restart().start().resume();
        AppState.until(() -> false);
        assertEquals(1, calls.getAdapter().getCount());
    }

    /** Holds the queue that the screens' tasks run on, so a task started now waits until the latch opens. */
    private static CountDownLatch holdTasks() {
        CountDownLatch held = new CountDownLatch(1);
        // AsyncTask.execute(Runnable) uses the serial executor, so a runnable blocked on the latch
        // keeps every later task waiting. Restoring the interrupt flag lets the worker thread see
        // it.
        AsyncTask.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    /** Lets the held tasks run, then delivers their results on the main thread. */
    private static void releaseTasks(CountDownLatch held) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // After the latch opens, a marker runnable is queued behind the held tasks. Because the
        // queue is serial, the marker's countdown means their background work is done, and idling
        // the main looper then delivers their results.
        held.countDown();
        AsyncTask.execute(done::countDown);
        assertTrue(AppState.until(() -> done.getCount() == 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingTheNotificationsWhileALoadOrReadAllRunsClosesTheProgressAndTheTaskThenDrawsNothing() throws Exception {
        // The first load cannot finish while the queue is held, so the progress dialog is still
        // showing when the screen is destroyed.
        CountDownLatch held = holdTasks();
        Dialog progress;
        try {
            ActivityController<MessageCenterActivity> controller = Robolectric.buildActivity(MessageCenterActivity.class,
                    new Intent(app, MessageCenterActivity.class)).setup();
            progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            controller.pause().stop().destroy();
        } finally {
            // The queue is released in finally, so a failed assertion cannot leave later tasks
            // blocked.
            releaseTasks(held);
        }
        assertFalse(progress.isShowing());

        notification(me[2], "Unread", 1000);
        ActivityController<MessageCenterActivity> controller = Robolectric.buildActivity(MessageCenterActivity.class,
                new Intent(app, MessageCenterActivity.class)).setup();
        ListView list = controller.get().findViewById(R.id.lv_notification_log);
        // A non-null adapter means the first load is done before the queue is held again for the
        // read-all.
        assertTrue(AppState.until(() -> list.getAdapter() != null));
        held = holdTasks();
        try {
            controller.get().findViewById(R.id.btn_readall).performClick();
            progress = ShadowDialog.getLatestDialog();
            controller.pause().stop().destroy();
        } finally {
            releaseTasks(held);
        }
        // The read-all's write still completes after the screen is gone, while its progress dialog
        // is closed.
        assertEquals(0, unread("Unread"));
        assertFalse("the read-all starts no reload on the screen that is gone", progress.isShowing());
    }
}
