/*
 * Exercises the regular-patrol screens and their local event store against the cloud test server.
 * setUp empties the local patrol provider, signs in, and stores a home map with two spots plus a
 * schedule holding only EVENT, so every test starts with one event on the server. The screens pass
 * data through named SharedPreferences files such as PatrolData, Patrol_Event, PatrolArea and
 * regularPatrol. They report changes to the robot by push, which lastPushAttachment reads back
 * from the server's queue. signIn and await are public and static so other test classes can reuse
 * them.
 */
package com.teltario.robot.avatar.setting;

import static com.teltario.arserverapi.CloudTestSupport.call;
import static com.teltario.arserverapi.CloudTestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.avatar.R;
import com.teltario.robot.commonui.widget.NumberPicker;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.standin.cloud.CloudServer;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Regular patrol: the schedule list, one event's editor, the master switch and the local store. */
@RunWith(RobolectricTestRunner.class)
public class PatrolTest {
    /**
     * One enabled event at 21:00 on week days 1 and 3, which the list shows as Mon, Wed. It covers
     * both mapped areas, both checked, with serverId 3 and eventId 5 that a delete push echoes.
     */
    static final String EVENT = "{\"serverId\":3,\"eventId\":5,\"enable\":1,\"time\":\"21:00\",\"week\":\"1,3\","
            + "\"area\":\"Kitchen,Hall\",\"isChecked\":\"1,1\",\"priority\":0,\"isNotify\":1}";

    private final Context app = RuntimeEnvironment.getApplication();
    private CloudServer server;
    private ArServerHelper helper;
    private String robotUid;
    private String ticket;

    /** Signs in the way the app does (account with cached tokens) and binds a robot on the cloud. */
    public static String[] signIn(Context app) throws Exception {
        String[] me = CloudTestSupport.account();
        String robotUid = "robot-" + UUID.randomUUID();
        CloudTestSupport.robot(robotUid);
        AccountManager am = AccountManager.get(app);
        Account account = new Account("me@mail.example", "com.teltario.account.robot.asusservice");
        // The account is added through the shadow AccountManager, so no authenticator is needed.
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, "cusid", me[0]);
        am.setAuthToken(account, "userticket", me[1]);
        am.setAuthToken(account, "robot_uid", robotUid);
        return new String[]{me[0], me[1], robotUid};
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Each round advances the looper by 20 ms of simulated time and then sleeps 10 ms, so that
        // both posted main-thread work and background threads make progress; after 10 s of
        // wall-clock time the final assert fails the test.
        long end = System.currentTimeMillis() + 10000;
        // The condition runs once per round plus once at the end, so it should only read state,
        // never change it.
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    @Before
    public void setUp() throws Exception {
        server = CloudTestSupport.start();
        helper = new ArServerHelper(app);
        // the provider's database helper is a process-wide singleton: start each test with no events
        app.getContentResolver().delete(ContentUris2.PatrolEvent.contentUri, null, null);
        // Signing in comes after the delete, so the new robot starts with no local events.
        String[] me = signIn(app);
        ticket = me[1];
        robotUid = me[2];
        // what the robot stores after a map scan and for its schedule
        store("ADD", "home_mapping", "{\"spot1\":\"Kitchen\",\"spot2\":\"Hall\"}");
        // Patrol starts switched off (isOn 0), so the master-switch test can see it turned on.
        store("ADD", "regular_patrol", "{\"event\":[" + EVENT + "],\"isOn\":0,\"nowId\":5,\"timestamp\":0}");
    }

    private void store(String op, String name, String value) throws Exception {
        // op is the operation string passed to the server as given: ADD, UPDATE or GET in these
        // tests.
        call(l -> helper.getUserApi().setZenWatchSetting(robotUid, op, name, value, ticket, l));
    }

    private JSONObject serverDoc(String name) throws Exception {
        // GET with an empty value returns the stored document, which json parses from the call
        // result.
        return json(call(l -> helper.getUserApi().setZenWatchSetting(robotUid, "GET", name, "", ticket, l)));
    }

    private JSONObject lastPushAttachment(int count) throws Exception {
        // Asserts that exactly count pushes reached the robot and that the latest is a
        // regular-patrol set; its message is a JSON string parsed again to reach the attachment.
        List<JSONObject> pushes = server.pushMessagesTo(robotUid);
        assertEquals(count, pushes.size());
        JSONObject message = new JSONObject(pushes.get(count - 1).getString("message"));
        assertEquals("ACTION_SET_REGULAR_PATROL", message.getString("category"));
        return message.getJSONObject("attachment");
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static View row(ListView list, int position) {
        // getChildAt counts from the first visible row, so the adapter position is shifted; for
        // example position 2 is child 2 when row 0 is visible and child 1 when the list starts at
        // row 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void scheduleListMirrorsTheServerOpensANewEventAndDeletesOne() throws Exception {
        PatrolTimeActivity activity = Robolectric.buildActivity(PatrolTimeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_settings_time);
        // Two rows: the single server event plus the blank row used to add a new one.
        await(() -> list.getAdapter().getCount() == 2);

        // Loading the list is expected to cache the map's area names and copy the server event,
        // with its serverId 3, into the local store.
        assertEquals("Kitchen,Hall", prefs("PatrolArea").getString("PatrolArea", ""));
        JSONArray local = new PatrolDbHelper(app).getAllPatrolEvents();
        assertEquals(1, local.length());
        assertEquals(3, local.getJSONObject(0).getInt("serverId"));
        shadowOf(Looper.getMainLooper()).idle();
        // 21:00 is shown as PM 9:00, and week 1,3 as Mon, Wed.
        assertEquals("PM 9:00", ((TextView) row(list, 0).findViewById(R.id.tv_time)).getText().toString());
        assertEquals("Mon, Wed", ((TextView) row(list, 0).findViewById(R.id.tv_week)).getText().toString());

        // the blank last row starts a new event with every map area checked
        list.performItemClick(row(list, 1), 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatrolTimeSettingActivity.class.getName(), next.getComponent().getClassName());
        JSONObject fresh = new JSONObject(prefs("PatrolData").getString("PatrolData", ""));
        assertEquals("Kitchen,Hall", fresh.getString("area"));
        assertEquals("1,1", fresh.getString("isChecked"));
        // Opening the blank row is expected to set the Patrol_Event status to 1.
        assertEquals(1, prefs("Patrol_Event").getInt("status", 0));

        // edit mode, select the event, delete: the server gets a new timestamp, the robot a delete push
        activity.findViewById(R.id.edit_patrol_time).performClick();
        list.performItemClick(row(list, 0), 0, 0);
        activity.findViewById(R.id.delete_patrol_time).performClick();
        // The delete is pushed in the background, so the test waits for exactly one push first.
        await(() -> server.pushMessagesTo(robotUid).size() == 1);
        JSONObject attachment = lastPushAttachment(1);
        // A delete push carries enable -1 and comma-terminated id lists, here holding one entry
        // each.
        assertEquals(-1, attachment.getInt("enable"));
        assertEquals("3,", attachment.getString("serverId"));
        assertEquals("5,", attachment.getString("eventId"));
        // The push and the server's schedule document must carry the same timestamp.
        assertEquals(attachment.getLong("timestamp"), serverDoc("regular_patrol").getLong("timestamp"));
    }

    @Test
    public void editorSetsTimeDaysAreasAndPriorityThenSavesAndPushes() throws Exception {
        // The editor reads the event from PatrolData; the local id 1 added here must not be
        // pushed, which the has("id") check below confirms.
        prefs("PatrolData").edit().putString("PatrolData", new JSONObject(EVENT).put("id", 1).toString()).apply();
        prefs("Patrol_Event").edit().putInt("status", 0).apply();
        ActivityController<PatrolTimeSettingActivity> controller =
                Robolectric.buildActivity(PatrolTimeSettingActivity.class).setup();
        PatrolTimeSettingActivity editor = controller.get();
        ListView rows = editor.findViewById(R.id.lv_time_settings);
        // Idling lets the list build its rows before row() looks them up.
        shadowOf(Looper.getMainLooper()).idle();

        // time: 07:45 AM, as a user scrolls the three pickers
        View timeRow = row(rows, 1);
        // Picker values are set raw: AM/PM index 0, hour value 6 and minute 45 come out as 07:45
        // in the push below.
        pick(timeRow.findViewById(R.id.ampm), 0);
        pick(timeRow.findViewById(R.id.hour), 6);
        pick(timeRow.findViewById(R.id.minute), 45);

        // repeat: chosen days Tuesday and Sunday
        rows.performItemClick(row(rows, 2), 2, 2);
        assertEquals(PatrolWeekActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        PatrolWeekActivity week = Robolectric.buildActivity(PatrolWeekActivity.class).setup().get();
        ListView days = week.findViewById(R.id.lv_week_settings);
        ListView categories = week.findViewById(R.id.lv_category_settings);
        // A category row is clicked first, and the day list is then rebuilt by idling before
        // single days are toggled.
        categories.performItemClick(row(categories, 2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        days.performItemClick(row(days, 0), 0, 0); // Monday off
        days.performItemClick(row(days, 2), 2, 2); // Wednesday off
        days.performItemClick(row(days, 1), 1, 1); // Tuesday on
        days.performItemClick(row(days, 6), 6, 6); // Sunday on
        week.onBackPressed();
        assertTrue(week.isFinishing());

        // areas: Hall unchecked, then move mode lists only the checked ones
        PatrolAreaActivity areas = Robolectric.buildActivity(PatrolAreaActivity.class).setup().get();
        RecyclerView areaList = ((DragListView) areas.findViewById(R.id.lv_settings_area)).getRecyclerView();
        shadowOf(Looper.getMainLooper()).idle();
        // Both areas from EVENT are listed before any change.
        assertEquals(2, areaList.getChildCount());
        ((CheckBox) ((ViewGroup) areaList.getChildAt(1)).getChildAt(0)).setChecked(false);
        areas.findViewById(R.id.edit_patrol_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With Hall unchecked, move mode shows only Kitchen.
        assertEquals(1, areaList.getAdapter().getItemCount());
        areas.findViewById(R.id.complete_patrol_area).performClick();
        areas.onBackPressed();

        // priority: other tasks first
        PatrolTargetActivity target = Robolectric.buildActivity(PatrolTargetActivity.class).setup().get();
        ListView targets = target.findViewById(R.id.lv_target);
        // Row 1 sets priority 1, which the push below carries.
        targets.performItemClick(row(targets, 1), 1, 1);
        target.onBackPressed();

        // Pausing and resuming makes the editor show what the child screens saved, so the repeat
        // row now reads Sun, Tue.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sun, Tue", ((TextView) row(rows, 2).findViewById(R.id.tv_content)).getText().toString());
        editor.findViewById(R.id.save_patrol_time).performClick();
        await(() -> server.pushMessagesTo(robotUid).size() == 1);
        JSONObject pushed = lastPushAttachment(1);
        assertEquals("07:45", pushed.getString("time"));
        // Week 0,2 means Sunday and Tuesday. area still lists both spots while isChecked 1,0 keeps
        // only Kitchen, and serverId 3 is carried over from EVENT.
        assertEquals("0,2", pushed.getString("week"));
        assertEquals("Kitchen,Hall", pushed.getString("area"));
        assertEquals("1,0", pushed.getString("isChecked"));
        assertEquals(1, pushed.getInt("priority"));
        assertEquals(3, pushed.getInt("serverId"));
        assertFalse(pushed.has("id"));
        assertEquals(app.getString(R.string.robot_settings_regular_patrol_set_reminder_title), pushed.getString("title"));
        assertEquals(pushed.getLong("timestamp"), serverDoc("regular_patrol").getLong("timestamp"));

        // the robot's reply (flags set by the push handler): accepted, so the editor closes
        for (String flag : new String[]{"Patrol_GCM", "Patrol_Reminder", "Patrol_Migration"}) {
            prefs(flag).edit().putBoolean(flag, true).apply();
        }
        // Five seconds of simulated time let timed work posted by the save run after the flags are
        // set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(editor.isFinishing());
    }

    private static void pick(NumberPicker picker, int value) {
        // Calls the private setValueInternal of the platform NumberPicker with its notify flag
        // set, so change listeners run as they would after a real scroll.
        ReflectionHelpers.callInstanceMethod(android.widget.NumberPicker.class, picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    @Test
    public void enabledEventWithAreasOpensSwitchedOn() throws Exception {
        prefs("PatrolData").edit().putString("PatrolData", EVENT).apply();
        PatrolTimeSettingActivity editor = Robolectric.buildActivity(PatrolTimeSettingActivity.class).setup().get();
        ListView rows = editor.findViewById(R.id.lv_time_settings);
        shadowOf(Looper.getMainLooper()).idle();

        // No toast means opening the enabled event raised no area warning.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The enable switch in row 0 is found by view id 0.
        assertTrue(((Switch) row(rows, 0).findViewById(0)).isChecked());
    }

    @Test
    public void eventWithNoAreaCheckedCannotBeSwitchedOn() throws Exception {
        // A disabled event whose two areas are both unchecked.
        JSONObject event = new JSONObject(EVENT).put("enable", 0).put("isChecked", "0,0");
        prefs("PatrolData").edit().putString("PatrolData", event.toString()).apply();
        PatrolTimeSettingActivity editor = Robolectric.buildActivity(PatrolTimeSettingActivity.class).setup().get();
        ListView rows = editor.findViewById(R.id.lv_time_settings);
        shadowOf(Looper.getMainLooper()).idle();

        // Tapping the switch row is expected to refuse with the area toast and leave enable at 0,
        // both in PatrolData and on screen.
        rows.performItemClick(row(rows, 0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.robot_settings_regular_patrol_area_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new JSONObject(prefs("PatrolData").getString("PatrolData", "")).getInt("enable"));
        assertFalse(((Switch) row(rows, 0).findViewById(0)).isChecked());
    }

    @Test
    public void masterSwitchTurnsPatrolOnOnTheServerAndTellsTheRobot() throws Exception {
        RegularPatrolActivity activity = Robolectric.buildActivity(RegularPatrolActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_settings);
        // The switch is read only after the server event has been copied into the local store.
        await(() -> new PatrolDbHelper(app).getAllPatrolEvents().length() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        Switch master = row(list, 0).findViewById(R.id.sw_regular_patrol);
        // The switch is enabled because setUp stored a home map with two spots.
        assertTrue(master.isEnabled());

        master.setChecked(true);
        await(() -> server.pushMessagesTo(robotUid).size() == 1);
        JSONObject pushed = lastPushAttachment(1);
        assertEquals(1, pushed.getInt("isOn"));
        // the app re-stamps the server's document; the robot applies the change it is pushed
        assertEquals(pushed.getLong("timestamp"), serverDoc("regular_patrol").getLong("timestamp"));
        // Turning patrol on is also expected to save true locally under regularPatrol.
        assertTrue(prefs("regularPatrol").getBoolean("regularPatrol", false));
    }

    @Test
    public void masterSwitchStaysOffWithoutAHomeMap() throws Exception {
        // UPDATE replaces the map with an empty object, so no areas remain.
        store("UPDATE", "home_mapping", "{}");
        RegularPatrolActivity activity = Robolectric.buildActivity(RegularPatrolActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_settings);
        // Waits until the screen has written its regularPatrol preferences while still having sent
        // no push.
        await(() -> server.pushMessagesTo(robotUid).isEmpty() && !prefs("regularPatrol").getAll().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(((Switch) row(list, 0).findViewById(R.id.sw_regular_patrol)).isEnabled());
    }

    @Test
    public void localStoreAddsUpdatesByServerIdAndDeletesById() throws Exception {
        PatrolDbHelper store = new PatrolDbHelper(app);
        // insert returns the new row id, narrowed to int for the later lookups.
        int id = (int) store.insertPatrolEvent(new JSONObject(EVENT));

        assertTrue(store.existsServerId(3));
        assertFalse(store.existsServerId(4));
        // The JSON holds no local id, so the row is matched by serverId 3; the read below shows
        // the new time and enable under the same id.
        store.updatePatrolEvent(new JSONObject(EVENT).put("time", "08:30").put("enable", 0));
        JSONObject read = store.getPatrolEvent(id);
        assertEquals("08:30", read.getString("time"));
        assertEquals(0, read.getInt("enable"));
        assertEquals("Kitchen,Hall", read.getString("area"));
        assertEquals(id, read.getInt("id"));

        // Deleting by local id removes the single row, leaving the store empty.
        store.deletePatrolEvent(id);
        assertEquals(0, store.getAllPatrolEvents().length());
    }
}
