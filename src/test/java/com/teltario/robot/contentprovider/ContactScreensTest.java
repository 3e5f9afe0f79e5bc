/*
 * Starts the contacts, profile, new-contact, local search and call-launch screens with Robolectric
 * against the server started by CloudTestSupport, signed in through ContactSyncTest.signIn. Each
 * test seeds relations on the server with relate, rows in the content provider, or shared
 * preferences, and then opens a screen with setup(). Loads are asynchronous, so tests wait with
 * settle before reading list rows through the adapter with rows. A call shows up as a started
 * activity with the CALL action, which started takes from the application's queue of started
 * activities. setUp grants the permissions, reports a connected Wi-Fi network and empties the call
 * log, so each test begins with the same network and no call history.
 */
package com.teltario.robot.contentprovider;

import static com.teltario.robot.contentprovider.ContactSyncTest.contacts;
import static com.teltario.robot.contentprovider.ContactSyncTest.relate;
import static com.teltario.robot.contentprovider.ContactSyncTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.commonlibs.RobotAvatarActivity;
import com.teltario.robot.contentprovider.ui.ContactActivity;
import com.teltario.robot.contentprovider.ui.addcontact.NewContactActivity;
import com.teltario.robot.contentprovider.ui.contactprofile.NewContactProfileActivity;
import com.teltario.robot.contentprovider.ui.model.ContactItem;
import com.teltario.robot.contentprovider.ui.searchcontact.SearchContactActivity;
import com.teltario.robot.contentprovider.ui.utils.VideoCallLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The contacts and call-log screens, started as the app starts them, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {
    /**
     * Action of the video call intents; started() filters the started-activity queue on it.
     */
    private static final String CALL = "com.teltario.robot.videophone.action.CALL";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Signed-in account as returned by signIn: cusid, the value stored as user ticket, userid and
     * robot uid. me[0] is the id the relations on the server are built around.
     */
    private String[] me;

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.start();
        // The nanoTime suffix gives each test its own robot uid.
        me = ContactSyncTest.signIn(app, "robot-" + System.nanoTime());
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Starts every test on Wi-Fi; callsPassTheDataUsageGate switches to mobile data part way
        // through.
        network(ConnectivityManager.TYPE_WIFI);
        // Deleting with no selection removes every call log row, so the log tabs show only the
        // rows a test inserts itself.
        app.getContentResolver().delete(ContentUris2.CallLogs.contentUri, null, null);
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // Arguments are detailed state, network type, subtype 0, available true and state
        // CONNECTED, so the active network looks connected and of the given type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The call notice was seen once already, so calls start at once on Wi-Fi. */
    private void noticeSeen() {
        // With this flag unset, VideoCallLauncher shows a notice dialog before the first call, as
        // callsPassTheDataUsageGate checks.
        app.getSharedPreferences("com.teltario.robot.avatar.setting.datausageutils.sharePref", 0).edit()
                .putBoolean("videophoneDataUsage", true).commit();
    }

    private void callLog(String uid, int type) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        // Only uid and type vary between tests; start time and duration are fixed values.
        values.put("start_time", "2026-01-02 03:04:05");
        values.put("duration", 30);
        values.put("type", type);
        app.getContentResolver().insert(ContentUris2.CallLogs.contentUri, values);
    }

    /** The names (or header texts) the list's rows show, as its adapter draws them. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // A null adapter gives an empty list instead of failing. Each row is drawn fresh with a
        // null convertView, so no recycled state can leak into the texts.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Contact rows carry a username view and group headers a text view. A row with neither
            // is recorded as "", which is the trailing "" in the expected lists below.
            TextView text = row.findViewById(R.id.username) != null ? row.findViewById(R.id.username) : row.findViewById(R.id.text);
            rows.add(text == null ? "" : text.getText().toString());
        }
        return rows;
    }

    /** The next started activity with this action (others, such as the write-settings screen, are skipped). */
    private Intent started(String action) {
        // Each call consumes the queue: it drops intents with other actions and removes the one it
        // returns, so a later call only sees activities started after it. It returns null once the
        // queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private ContactActivity openContacts(String action) {
        // Builds the intent the way the app does, with an explicit component, NEW_TASK and
        // CLEAR_TOP. The action picks the tab, and a null action leaves the screen on its call log
        // list.
        Intent intent = new Intent(action).setClassName("com.teltario.robot.avatar", ContactActivity.class.getName())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
    }

    @Test
    public void contactScreenShowsTheThreeTabsOnTheTabTheAppAsksFor() throws Exception {
        // account() returns the cusid at index 0 and the userid at index 2. The lists show the
        // userid as the row name.
        String[] a = CloudTestSupport.account(), b = CloudTestSupport.account(), c = CloudTestSupport.account();
        relate(me, a[0], b[0], c[0]);
        // A log row for a contact and one for a uid with no contact. Only the type 2 row appears
        // on the missed tab further down.
        callLog(a[0], 0);
        callLog("stranger", 2);

        Intent invite = new Intent("com.teltario.robot.contentprovider.action.sendinvite")
                .setClassName("com.teltario.robot.avatar", ContactActivity.class.getName())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The send-invite action opens the screen on the third tab, index 2, which holds the
        // grouped contacts list.
        ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class, invite).setup();
        ContactActivity screen = controller.get();
        ViewPager pager = screen.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        ListView contactList = screen.findViewById(R.id.log_contact_contacts_info_listView);
        List<String> expected = Arrays.asList("Contacts", a[2], "Invitations sent", c[2], "Invitations received", b[2], "");
        // settle only waits and does not fail, so the assert after it reports the actual rows if
        // the wait ran out.
        settle(() -> expected.equals(rows(contactList)));
        assertEquals(expected, rows(contactList));

        pager.setCurrentItem(0);
        // Tab 0 lists every log row; a uid with no contact row is shown as "Unknown contact".
        settle(() -> rows(screen.findViewById(R.id.log_contact_listView)).size() == 2);
        assertEquals(Arrays.asList("Unknown contact", a[2]), rows(screen.findViewById(R.id.log_contact_listView)));

        // a missed-call notice opens the missed tab of the running screen
        controller.newIntent(new Intent("com.teltario.robot.contentprovider.action.misscall"));
        assertEquals(1, pager.getCurrentItem());
        settle(() -> rows(screen.findViewById(R.id.log_contact_misscall_listView)).size() == 1);
        assertEquals(Arrays.asList("Unknown contact"), rows(screen.findViewById(R.id.log_contact_misscall_listView)));
    }

    @Test
    public void callLogRowsCallTheirContactBack() throws Exception {
        String[] a = CloudTestSupport.account();
        // Only a contact is created, no invites either way.
        relate(me, a[0], null, null);
        callLog("stranger", 1);
        callLog(a[0], 2);
        noticeSeen();

        ContactActivity screen = openContacts(null);
        ListView log = screen.findViewById(R.id.log_contact_listView);
        settle(() -> Arrays.asList(a[2], "Unknown contact").equals(rows(log)));
        assertEquals(Arrays.asList(a[2], "Unknown contact"), rows(log));
        // Drains anything started while the screen opened, so the asserts below only see starts
        // caused by the clicks.
        started(CALL);

        // performItemClick takes the row view, its position and its id. Row 1 is the unknown uid,
        // whose click must start no call.
        log.performItemClick(log.getAdapter().getView(1, null, log), 1, 1); // not a contact: no call
        assertNull(started(CALL));
        log.performItemClick(log.getAdapter().getView(0, null, log), 0, 0);
        Intent call = started(CALL);
        assertEquals(a[2], call.getStringExtra("calling_contact_name"));
        assertEquals(a[0], call.getStringExtra("checked_cusId"));
        // A call started from a log row has video off and the self camera on, while the profile's
        // video icon starts one with video on.
        assertFalse(call.getBooleanExtra("enable_video", true));
        assertTrue(call.getBooleanExtra("self_camera_on", false));
    }

    @Test
    public void contactsListGroupsRobotsContactsAndInvitesAndFollowsTheirActions() throws Exception {
        // The robot uid is a plain string with no account on the server, so its row shows that
        // string as the name.
        String robot = "robot-" + System.nanoTime();
        String[] b = CloudTestSupport.account(), c = CloudTestSupport.account(), d = CloudTestSupport.account();
        relate(me, robot, b[0], c[0]);
        relate(me, null, d[0], null);
        ContentValues bound = new ContentValues();
        bound.put("robot_uid", robot);
        bound.put("robot_name", "Zen");
        bound.put("user_state", "OK");
        // This bound-robot row makes the robot's contact appear under the Robots header. With no
        // other accepted contact, no Contacts header is shown yet.
        app.getContentResolver().insert(ContentUris2.BindRobotList.contentUri, bound);

        ContactActivity screen = openContacts("com.teltario.robot.contentprovider.action.sendinvite");
        ListView list = screen.findViewById(R.id.log_contact_contacts_info_listView);
        List<String> grouped = Arrays.asList("Robots", robot, "Invitations sent", c[2], "Invitations received", b[2], d[2], "");
        settle(() -> rows(list).size() == grouped.size());
        List<String> shown = rows(list);
        // The first five rows have a fixed order. b and d only have to follow the Invitations
        // received header, in either order.
        assertEquals(grouped.subList(0, 5), shown.subList(0, 5));
        int bRow = shown.indexOf(b[2]), dRow = shown.indexOf(d[2]);
        assertTrue(bRow > 4 && dRow > 4);
        // Passing the sent invite's row as convertView checks that a recycled row gets the
        // received invite's icons made visible again.
        View received = list.getAdapter().getView(bRow, list.getAdapter().getView(3, null, list), list); // the sent invite's row reused
        assertEquals(View.VISIBLE, received.findViewById(R.id.icon_add_person).getVisibility());
        assertEquals(View.VISIBLE, received.findViewById(R.id.icon_block_person).getVisibility());

        list.getAdapter().getView(3, null, list).findViewById(R.id.btn_isContact).performClick(); // cancel the sent invite
        settle(() -> !rows(list).contains(c[2]));
        // Indices are looked up again after each change because rows shift. Accepting b adds a
        // Contacts header.
        list.getAdapter().getView(rows(list).indexOf(b[2]), null, list).findViewById(R.id.icon_add_person).performClick();
        settle(() -> rows(list).contains("Contacts"));
        // Blocking d removes its row. The final list has the robot and b as the only contact.
        list.getAdapter().getView(rows(list).indexOf(d[2]), null, list).findViewById(R.id.icon_block_person).performClick();
        List<String> after = Arrays.asList("Robots", robot, "Contacts", b[2], "");
        settle(() -> after.equals(rows(list)));
        assertEquals(after, rows(list));
        // Status 3 is the value contactSyncMirrorsTheServerIntoTheProvider expects for an accepted
        // invite.
        assertEquals(3, (int) contacts(app).get(b[0]));
    }

    private NewContactProfileActivity profile(String uid, String userId, int isContact) {
        Intent intent = new Intent(app, NewContactProfileActivity.class).putExtra("UID", uid).putExtra("user_id", userId)
                .putExtra("username", userId).putExtra("nickname", "Pal").putExtra("IS_CONTACT", isContact);
        return Robolectric.buildActivity(NewContactProfileActivity.class, intent).setup().get();
    }

    @Test
    public void contactProfileOffersTheActionsOfEachRelation() throws Exception {
        String[] sent = CloudTestSupport.account(), received = CloudTestSupport.account(), contact = CloudTestSupport.account();
        relate(me, contact[0], received[0], sent[0]);
        noticeSeen();

        NewContactProfileActivity invite = profile(sent[0], sent[2], 1);
        // A profile for a sent invite offers neither a call nor accept, only cancel.
        assertEquals(View.GONE, invite.findViewById(R.id.make_call_wrapper).getVisibility());
        assertEquals(View.GONE, invite.findViewById(R.id.btn_accept).getVisibility());
        invite.findViewById(R.id.btn_cancel_invite).performClick();
        // The screen finishes once the server call completes. The sync then removes the row from
        // the provider.
        settle(invite::isFinishing);
        assertFalse(contacts(app).containsKey(sent[0]));

        NewContactProfileActivity invited = profile(received[0], received[2], 2);
        assertEquals(View.GONE, invited.findViewById(R.id.btn_cancel_invite).getVisibility());
        invited.findViewById(R.id.btn_accept).performClick();
        settle(invited::isFinishing);
        // Accepting turns the received invite into a contact row with status 3.
        assertEquals(3, (int) contacts(app).get(received[0]));

        NewContactProfileActivity friend = profile(contact[0], contact[2], 3);
        assertEquals(View.GONE, friend.findViewById(R.id.btn_block).getVisibility());
        // The user id is shown with an "ID: " prefix, and the call below carries the nickname
        // extra, not the user id.
        assertEquals("ID: " + contact[2], ((TextView) friend.findViewById(R.id.textview_userid)).getText().toString());
        // noticeSeen was set above, so the video icon starts the call at once with video enabled.
        friend.findViewById(R.id.icon_make_video_call).performClick();
        Intent call = started(CALL);
        assertEquals("Pal", call.getStringExtra("calling_contact_name"));
        assertEquals(contact[0], call.getStringExtra("checked_cusId"));
        assertTrue(call.getBooleanExtra("enable_video", false));
        friend.findViewById(R.id.icon_delete).performClick();
        settle(friend::isFinishing);
        assertFalse(contacts(app).containsKey(contact[0]));
    }

    @Test
    public void newContactSearchesTheServerAndSendsTheInvite() throws Exception {
        // A nanoTime tag makes the search match only the accounts this test creates.
        String tag = "pal" + System.nanoTime();
        String[] pal = CloudTestSupport.account(tag + "@mail.example");
        NewContactActivity screen = Robolectric.buildActivity(NewContactActivity.class).setup().get();
        EditText box = screen.findViewById(R.id.search_box);
        ListView list = screen.findViewById(R.id.listView);

        box.setText("nobody-" + tag);
        // The search runs on the keyboard's done action, not on every keystroke.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(() -> ShadowToast.getLatestToast() != null);
        // A search without results shows this toast and leaves the list empty.
        assertEquals("No matching contact", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());

        box.setText(tag);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList(pal[2]), rows(list));
        list.getAdapter().getView(0, null, list).findViewById(R.id.icon_add_person).performClick();
        settle(() -> Integer.valueOf(1).equals(contacts(app).get(pal[0])));
        // The invite is synced back into the provider with status 1, and the found row leaves the
        // result list.
        assertEquals(Integer.valueOf(1), contacts(app).get(pal[0])); // synced back as a sent invite
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void newContactRowsOfferTheirRelationsActionsAndAWithdrawnInviteReportsFailure() throws Exception {
        String tag = "kin" + System.nanoTime();
        // All three accounts share the tag, so one search returns each of them.
        String contact = CloudTestSupport.account(tag + "-contact@mail.example")[0];
        String inviter = CloudTestSupport.account(tag + "-inviter@mail.example")[0];
        String stranger = CloudTestSupport.account(tag + "-stranger@mail.example")[0];
        relate(me, contact, inviter, null);
        NewContactActivity screen = Robolectric.buildActivity(NewContactActivity.class).setup().get();
        EditText box = screen.findViewById(R.id.search_box);
        ListView list = screen.findViewById(R.id.listView);
        box.setText(tag);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(() -> list.getAdapter().getCount() == 3);
        List<String> uids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The result order is not fixed, so positions are found through each item's uid.
            uids.add(((ContactItem) list.getAdapter().getItem(i)).getUid());
        }

        // a contact's row, with both icons hidden, recycled for the inviter and then for the stranger
        View row = list.getAdapter().getView(uids.indexOf(contact), null, list);
        // The row drawn for the contact, with both icons hidden, is passed back as convertView;
        // the inviter's row must show both icons again.
        row = list.getAdapter().getView(uids.indexOf(inviter), row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon_add_person).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon_block_person).getVisibility());
        row = list.getAdapter().getView(uids.indexOf(contact), row, list);
        row = list.getAdapter().getView(uids.indexOf(stranger), row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon_add_person).getVisibility());

        // the inviter withdraws before the user accepts: the server finds no invite, and the user is told
        ArServerHelper.ContactApi api = new ArServerHelper(app).getContactApi();
        // The inviter withdraws the invite on the server before the user acts on the row.
        CloudTestSupport.call(l -> api.updateInvite(inviter, me[0], "cancelInvite", null, l));
        row = list.getAdapter().getView(uids.indexOf(inviter), null, list);
        row.findViewById(R.id.icon_add_person).performClick();
        settle(() -> ShadowToast.getLatestToast() != null);
        // Accepting a withdrawn invite fails on the server. The screen shows the
        // up_intertnet_abnormal string and keeps all three rows.
        assertEquals(app.getString(R.string.up_intertnet_abnormal), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void searchFiltersLocalContactsAsTheUserTypes() throws Exception {
        // Three local contacts with status 3, inserted straight into the provider without any
        // server sync.
        String[][] people = {{"u1", "Ann Lee", "ann@mail.example"}, {"u2", "Bob", "bob@mail.example"}, {"u3", "Joanna", "jo@mail.example"}};
        for (String[] person : people) {
            ContentValues values = new ContentValues();
            values.put("uid", person[0]);
            values.put("name", person[1]);
            values.put("user_id", person[2]);
            values.put("contacts_status", 3);
            app.getContentResolver().insert(ContentUris2.Contacts.contentUri, values);
        }
        SearchContactActivity screen = Robolectric.buildActivity(SearchContactActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        EditText box = screen.findViewById(R.id.search_box);
        // At least the three inserted rows are listed before any filter text.
        assertTrue(list.getAdapter().getCount() >= 3);
        box.setText("ANN");
        // Filtering runs as the text changes and ignores case. "ANN" matches both Ann Lee and
        // Joanna, whose name contains "ann".
        assertEquals(Arrays.asList("Ann Lee", "Joanna"), rows(list));
        box.setText("bob@");
        // The filter also matches the user_id column, which is where "bob@" is found.
        assertEquals(Arrays.asList("Bob"), rows(list));
        box.setText("zzz");
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void callsPassTheDataUsageGate() throws Exception {
        // A plain activity serves as the context that VideoCallLauncher shows its dialogs over.
        Activity activity = Robolectric.buildActivity(RobotAvatarActivity.class).setup().get();
        // first call on Wi-Fi: the notice, then the call
        VideoCallLauncher.launch(activity, "Ann", "cus-ann", true);
        assertNull(started(CALL));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's follow-up work is posted to the main looper, so it runs only once the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = started(CALL);
        assertEquals("cus-ann", call.getStringExtra("checked_cusId"));
        assertTrue(call.getBooleanExtra("enable_video", false));
        // The launcher starts the call in a new task.
        assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // mobile data with Wi-Fi only (the default): no call, the data-use settings on request
        network(ConnectivityManager.TYPE_MOBILE);
        VideoCallLauncher.launch(activity, "Ann", "cus-ann", false);
        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        // A second, different dialog appears, so the first notice is not shown again.
        assertTrue(blocked != notice);
        blocked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the data-use settings. The queue is read directly here because
        // started() would skip this intent.
        assertEquals("com.teltario.robot.avatar.setting.DataUseActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(started(CALL));

        // mobile data allowed: a notice toast and the call
        app.getSharedPreferences("wifiOnly", 0).edit().putBoolean("wifiOnly", false).commit();
        VideoCallLauncher.launch(activity, "Ann", "cus-ann", false);
        assertEquals("You are using mobile data for video transfer", ShadowToast.getTextOfLatestToast());
        assertEquals("cus-ann", started(CALL).getStringExtra("checked_cusId"));
    }
}
