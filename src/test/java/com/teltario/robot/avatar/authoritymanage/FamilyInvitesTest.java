/*
 * Exercises family-invite handling against the cloud server CloudTestSupport starts. setUp gives
 * each test its own random robot, an account bound to it as person-admin and a local sign-in, so
 * the admin's ticket is what the helpers use to read the family. requester has a new account ask
 * to join on the server; reply runs FamilyInviteService synchronously with an accept or block
 * attachment; familyState and familyNickname read the request back from the family detail. The
 * tests cover those replies and their toasts, contact sync after an accepted push, the offline
 * local broadcast, relation lookups from local tables, the invite sync of blocked senders and the
 * member-management screen's tabs.
 */
package com.teltario.robot.avatar.authoritymanage;

import static com.teltario.arserverapi.CloudTestSupport.account;
import static com.teltario.arserverapi.CloudTestSupport.call;
import static com.teltario.arserverapi.CloudTestSupport.json;
import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.signIn;
import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.arserverapi.ServerUtils2;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.authoritymanage.activity.NewRobotSelectActivity;
import com.teltario.robot.avatar.authoritymanage.fragment.BlockListFragment;
import com.teltario.robot.avatar.authoritymanage.fragment.InviteListFragment;
import com.teltario.robot.avatar.authoritymanage.fragment.UserListFragment;
import com.teltario.robot.avatar.bindperson.ChooseActivity;
import com.teltario.robot.avatar.authoritymanage.broadcastreceiver.NetworkChangeReceiver;
import com.teltario.robot.avatar.authoritymanage.service.FamilyInviteService;
import com.teltario.robot.avatar.authoritymanage.service.SyncContactsService;
import com.teltario.robot.avatar.authoritymanage.sync.InviteSyncer;
import com.teltario.robot.avatar.authoritymanage.utils.FamilyRelationUtils;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.standin.cloud.CloudServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/** Family invites, contact sync, the offline notice and relation queries, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FamilyInvitesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own robot uid and family.
     */
    private final String robotUid = "robot-" + UUID.randomUUID();
    private CloudServer cloud;
    private String[] admin;

    @Before
    public void setUp() throws Exception {
        cloud = CloudTestSupport.start();
        admin = account();
        // The admin is bound on the cloud before signIn, so the local account points at a robot
        // the admin already belongs to.
        call(l -> new ArServerHelper(app).getPersonApi().bindPerson("person-admin", admin[0], robotUid, admin[1], l));
        signIn(app, admin[0], admin[1], robotUid);
    }

    /** A user asks to join the robot's family, as the robot's QR code flow does on the server. */
    private String[] requester() throws Exception {
        String[] user = account();
        HashMap<String, String> params = new HashMap<>();
        params.put("robotuid", robotUid);
        HashMap<String, String> auth = new HashMap<>();
        auth.put("Authorization", "Ticket=" + user[1]);
        // The anonymous subclass calls sendPostSync directly, posting the join request with the
        // new user's ticket in an Authorization header of the form Ticket=<ticket>; the response
        // is not read.
        new ArServerHelper(app) {
            void send() {
                sendPostSync(ServerUtils2.serverUrl + "/api/family/requestaddfamily", params, auth, false);
            }
        }.send();
        return user;
    }

    /**
     * Returns the state of the first family-detail row whose "from" is the cusid, or null when
     * there is none; a fresh request reads WAITING and an accepted one acceptInvite.
     */
    private String familyState(String cusid) throws Exception {
        JSONArray rows = json(call(l -> new ArServerHelper(app).getFamilyApi().getFamilyDetail(robotUid, admin[1], l))).getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            if (cusid.equals(rows.getJSONObject(i).getString("from"))) {
                return rows.getJSONObject(i).getString("state");
            }
        }
        return null;
    }

    /** The intent MyReceiver starts from the notification's accept or block button. */
    private void reply(String robot, String inviter, String action) throws Exception {
        // The attachment is JSON text with cusid and action, the same keys the notification
        // buttons send.
        Intent intent = new Intent(app, FamilyInviteService.class).putExtra("robotUID", robot)
                .putExtra("attachment", new JSONObject().put("cusid", inviter).put("action", action).toString());
        Robolectric.buildIntentService(FamilyInviteService.class, intent).create().handleIntent();
    }

    private static String latestToast() {
        // Null until a toast has been shown in this test, which is what the waits below poll on.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void acceptingAnInviteJoinsAndTellsTheInviterThenWarnsItIsAlreadyFamily() throws Exception {
        String[] user = requester();
        assertEquals("WAITING", familyState(user[0]));
        reply(robotUid, user[0], "accept");
        // The push to the requester arrives asynchronously, so the test waits for it before
        // reading the first message.
        until(() -> !cloud.pushMessagesTo(user[0]).isEmpty());
        JSONObject pushed = new JSONObject(cloud.pushMessagesTo(user[0]).get(0).getString("message"));
        assertEquals("ACTION_FAMILY_REQUEST_BE_ACCEPTED", pushed.getString("category"));
        assertEquals("acceptInvite", familyState(user[0]));
        // A first accept shows no toast at all.
        assertEquals(null, latestToast());

        // Accepting the same requester again leaves the state alone and shows a toast built from
        // the nickname the server holds.
        reply(robotUid, user[0], "accept");
        until(() -> latestToast() != null);
        assertEquals(familyNickname(user) + " is already a family member", latestToast());
    }

    private String familyNickname(String[] user) throws Exception {
        JSONArray rows = json(call(l -> new ArServerHelper(app).getFamilyApi().getFamilyDetail(robotUid, admin[1], l))).getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            if (user[0].equals(rows.getJSONObject(i).getString("from"))) {
                return rows.getJSONObject(i).getString("nickname");
            }
        }
        return null;
    }

    @Test
    public void blockingAnInviteThenBlockingAgainWarnsAndAServerRefusalIsANetworkError() throws Exception {
        String[] user = requester();
        reply(robotUid, user[0], "block");
        until(() -> "blockInvite".equals(familyState(user[0])));
        // Checked after the state has changed to blockInvite, so a block sends the requester no
        // push.
        assertTrue(cloud.pushMessagesTo(user[0]).isEmpty());

        reply(robotUid, user[0], "block");
        until(() -> latestToast() != null);
        assertEquals(familyNickname(user) + " is already blocked", latestToast());

        // This robot has no family on the server, so the server refuses the accept and the app
        // shows its generic network-error toast.
        reply("robot-without-family", user[0], "accept");
        until(() -> "Network error, please try again later".equals(latestToast()));
    }

    @Test
    public void acceptedInvitePushSyncsMyContacts() throws Exception {
        String[] friend = account();
        ArServerHelper.ContactApi contacts = new ArServerHelper(app).getContactApi();
        // The admin invites the friend and the server records the invite as accepted, so the
        // friend is in the admin's contacts on the cloud.
        call(l -> contacts.sendInvite("user", admin[0], friend[0], "hi", robotUid, l));
        call(l -> contacts.updateInvite(admin[0], friend[0], "acceptInvite", robotUid, l));

        // The intent carries the category and robot uid an accepted-request push would, and the
        // sync runs until the friend's local row has contacts_status 3.
        Intent intent = new Intent().putExtra("category", "ACTION_FAMILY_REQUEST_BE_ACCEPTED").putExtra("robotuid", robotUid);
        Robolectric.buildIntentService(SyncContactsService.class, intent).create().handleIntent();
        until(() -> contactStatus(friend[0]) == 3);
    }

    private int contactStatus(String uid) {
        try (Cursor c = app.getContentResolver().query(ContentUris2.Contacts.contentUri,
                new String[]{"contacts_status"}, "uid=?", new String[]{uid}, null)) {
            // -1 when the friend has no local row yet, so until keeps polling.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void goingOfflineSendsTheLocalNoticeOnlyWhenNoNetworkIsLeft() throws Exception {
        List<Intent> notices = new ArrayList<>();
        // The notice is a local broadcast whose action is NetworkChangeReceiver's class name.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notices.add(intent);
            }
        }, new IntentFilter(NetworkChangeReceiver.class.getName()));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so it must be idled before the count is
        // read; with the default active network nothing is sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notices.size());

        // With no active network the next connectivity broadcast finds none left and sends exactly
        // one notice.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notices.size());
    }

    @Test
    public void relationIsFamilyContactOrOther() {
        // robot-family is in contacts and in bind_robot_list, robot-contact only in contacts,
        // robot-unknown in neither; getRelationType maps these to 1, 0 and -1.
        insert(ContentUris2.Contacts.contentUri, "uid", "robot-family");
        insert(ContentUris2.Contacts.contentUri, "uid", "robot-contact");
        ContentValues bound = new ContentValues();
        bound.put("robot_uid", "robot-family");
        bound.put("user_state", "acceptInvite");
        app.getContentResolver().insert(ContentUris2.BindRobotList.contentUri, bound);

        FamilyRelationUtils relations = FamilyRelationUtils.getInstance();
        assertEquals(1, relations.getRelationType(app, "robot-family"));
        assertEquals(0, relations.getRelationType(app, "robot-contact"));
        assertEquals(-1, relations.getRelationType(app, "robot-unknown"));
        assertFalse(relations.isInviteAccepted(app, "robot-family"));
    }

    private void insert(android.net.Uri uri, String column, String value) {
        // Inserts a row with a single column set.
        ContentValues values = new ContentValues();
        values.put(column, value);
        app.getContentResolver().insert(uri, values);
    }

    @Test
    public void invitesFromBlockedSendersAreRecognisedAfterTheInviteSync() throws Exception {
        String[] blocked = requester();
        // Two requests, of which only the first is blocked, so the sync has to tell them apart.
        String[] waiting = requester();
        reply(robotUid, blocked[0], "block");
        until(() -> "blockInvite".equals(familyState(blocked[0])));

        List<Integer> results = new ArrayList<>();
        new InviteSyncer(app).syncInvites(robotUid, admin[1], results::add);
        // syncInvites reports integers through the callback; the test waits until it has reported
        // 2.
        until(() -> results.contains(2));
        FamilyRelationUtils relations = FamilyRelationUtils.getInstance();
        // isInContactList takes JSON text with a cusid and recognises the blocked sender but not
        // the one still waiting.
        assertTrue(relations.isInContactList(new JSONObject().put("cusid", blocked[0]).toString()));
        assertFalse(relations.isInContactList(new JSONObject().put("cusid", waiting[0]).toString()));
    }

    private static ListView list(AuthoManageActivity screen, Class<? extends Fragment> page) {
        // Returns the listView of the first attached fragment of that class, or null when none is
        // attached yet; the block tab's poll relies on that null.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.listView);
            }
        }
        return null;
    }

    /**
     * Index of the pending person whose name is the cusid, or -1; it is used as the invite list's
     * position, so the adapter is taken to follow the registry's order.
     */
    private static int pending(String cusid) {
        List<com.teltario.robot.avatar.authoritymanage.model.PersonInfo> persons = com.teltario.robot.avatar.authoritymanage.model.PersonRegistry.getInstance().getPendingPersons();
        for (int i = 0; i < persons.size(); i++) {
            if (cusid.equals(persons.get(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a fresh row view from the adapter and clicks a button in it, since Robolectric lists
     * need not hold laid-out rows to click.
     */
    private static void tap(ListView list, int position, int button) {
        list.getAdapter().getView(position, null, list).findViewById(button).performClick();
    }

    @Test
    public void memberManagementListsMembersInvitesAndBlocksAndActsOnTheCloud() throws Exception {
        String[] joining = requester();
        String[] unwanted = requester();
        AuthoManageActivity screen = Robolectric.buildActivity(AuthoManageActivity.class, new Intent(app, AuthoManageActivity.class)).setup().get();
        // The tab strip's first child holds the tab views: index 1 is the invitation tab, index 2
        // the one opened for blocks below.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(app.getString(R.string.robot_autho_invitation), ((TextView) tabs.getChildAt(1).findViewById(R.id.textview)).getText().toString());
        ListView invites = list(screen, InviteListFragment.class);
        // Both requests must be listed before positions from pending mean anything.
        until(() -> invites.getAdapter().getCount() == 2);
        ListView users = list(screen, UserListFragment.class);
        until(() -> users.getAdapter() != null && users.getAdapter().getCount() > 0);

        tap(invites, pending(joining[0]), R.id.img_join);
        until(() -> "acceptInvite".equals(familyState(joining[0])));
        int block = pending(unwanted[0]);
        // The long-click listener is called directly with no view; position and id are both the
        // unwanted request's index.
        invites.getOnItemLongClickListener().onItemLongClick(invites, null, block, block);
        // The neutral button of the options dialog opens a confirmation, which only exists after
        // the looper is idled; its positive button then blocks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "blockInvite".equals(familyState(unwanted[0])));

        tabs.getChildAt(2).performClick();
        until(() -> list(screen, BlockListFragment.class) != null);
        ListView blocks = list(screen, BlockListFragment.class);
        until(() -> blocks.getAdapter().getCount() == 1);
        // The blocked requester is the list's only row; confirming its button moves the request to
        // unblockInvite on the server.
        tap(blocks, 0, R.id.button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "unblockInvite".equals(familyState(unwanted[0])));
    }

    @Test
    public void newRobotSelectOpensTheRobotChoiceAndTheNewContactScreen() {
        // The title, then each button starting its activity, checked in turn from the activity's
        // started-intent queue.
        NewRobotSelectActivity select = Robolectric.buildActivity(NewRobotSelectActivity.class).setup().get();
        assertEquals(app.getString(R.string.robot_drawer_btn_addrobot), ((TextView) select.findViewById(R.id.toolbar_title)).getText().toString());
        select.findViewById(R.id.btn_select_robot).performClick();
        assertEquals(ChooseActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        select.findViewById(R.id.btn_new_contact).performClick();
        assertEquals("com.teltario.robot.contentprovider.ui.addcontact.NewContactActivity", shadowOf(select).getNextStartedActivity().getComponent().getClassName());
    }
}
