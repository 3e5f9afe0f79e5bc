package com.teltario.robot.avatar.authoritymanage.cn;

import static com.teltario.arserverapi.CloudTestSupport.account;
import static com.teltario.arserverapi.CloudTestSupport.call;
import static com.teltario.arserverapi.CloudTestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.authoritymanage.model.PersonInfo;
import com.teltario.standin.cloud.CloudServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The member page as MainActivity opens it, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CNAuthoActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own random robot uid and
     * binds its persons to that robot only.
     */
    private final String robotUid = "robot-" + UUID.randomUUID();
    private CloudServer cloud;
    /**
     * Each account() result is used with the cusid at index 0 and the user ticket at index 1, as
     * signIn and bindPerson take them.
     */
    private String[] owner;
    private String[] member;
    private ListView list;

    /** Signs the given user in the way the app keeps its session: one account with cached tokens. */
    public static void signIn(Context context, String cusid, String ticket, String robotUid) {
        AccountManager am = AccountManager.get(context);
        // The account is named after the cusid and carries the session as three auth tokens; the
        // bind tests pass a null robot uid because their user has no robot yet.
        Account account = new Account(cusid, "com.teltario.account.robot.asusservice");
        am.addAccountExplicitly(account, null, null);
        am.setAuthToken(account, "cusid", cusid);
        am.setAuthToken(account, "userticket", ticket);
        am.setAuthToken(account, "robot_uid", robotUid);
    }

    /** Runs the main looper, frames included, until the condition holds (10 s at most). */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time: each pass advances the paused main looper by 20 ms of
        // scheduled work, then sleeps 10 ms so work on other threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Checks once more after the loop, so a condition that never held fails here as an
        // assertion instead of returning silently; an exception thrown by the condition propagates
        // at once.
        assertTrue(condition.call());
    }

    /** Whether a push of this category (and attachment, if given) reached the receiver. */
    private boolean pushed(String to, String category, String unbindCusid) throws Exception {
        for (JSONObject push : cloud.pushMessagesTo(to)) {
            JSONObject message = new JSONObject(push.getString("message"));
            // With unbindCusid null only the category must match; otherwise the attachment's
            // unbindcusid must match too, and a matching-category message without an attachment
            // makes getJSONObject throw.
            if (category.equals(message.getString("category")) && (unbindCusid == null
                    || unbindCusid.equals(message.getJSONObject("attachment").getString("unbindcusid")))) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        cloud = CloudTestSupport.start();
        owner = account();
        member = account();
        ArServerHelper.PersonApi persons = new ArServerHelper(app).getPersonApi();
        // Both persons are bound to the same robot with each user's own ticket; the owner binds
        // first and is later expected to show as Super admin.
        call(l -> persons.bindPerson("person-owner", owner[0], robotUid, owner[1], l));
        call(l -> persons.bindPerson("person-member", member[0], robotUid, member[1], l));
        signIn(app, owner[0], owner[1], robotUid);
        CNAuthoActivity page = Robolectric.buildActivity(CNAuthoActivity.class,
                new Intent(app, CNAuthoActivity.class)).setup().get();
        list = page.findViewById(R.id.listView);
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a fresh row on each call, so a click on it
        // runs whatever listener getView attached to that new view.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private int count() {
        ListAdapter adapter = list.getAdapter();
        // Reports 0 before the page has set an adapter, so until can poll from the very start.
        return adapter == null ? 0 : adapter.getCount();
    }

    @Test
    public void listsMembersMyselfFirstThenChangesAndDeletesAMember() throws Exception {
        // Expected layout: index 0 is the header Myself, 1 the owner, 2 the header Other members,
        // 3 the member.
        until(() -> count() == 4);
        assertEquals("Myself", text(0, R.id.text));
        assertEquals(owner[0], ((PersonInfo) list.getAdapter().getItem(1)).getName());
        assertEquals("Super admin", text(1, R.id.authority));
        // The owner's own row has no change button.
        assertEquals(View.GONE, row(1).findViewById(R.id.button).getVisibility());
        assertEquals("Other members", text(2, R.id.text));
        assertEquals("Common user", text(3, R.id.authority));

        row(3).findViewById(R.id.button).performClick();
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing advanced and confirming sends the change; the test waits first for the member's
        // push, then for the reloaded row label.
        change.findViewById(R.id.advanced).performClick();
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> pushed(member[0], "NOTIFICATION_AVATAR_SET_FAMILY_ADMIN", null));
        until(() -> count() == 4 && "Advanced user".equals(text(3, R.id.authority)));
        JSONObject onServer = json(call(l -> new ArServerHelper(app).getFamilyApi()
                .getFamilyMembers(robotUid, owner[1], l))).getJSONArray("rows").getJSONObject(1);
        assertEquals(2, onServer.getInt("authority"));

        // Long-pressing the member row asks to remove them, and the positive button confirms.
        list.getOnItemLongClickListener().onItemLongClick(list, row(3), 3, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal sends two pushes, one to the robot naming the removed cusid in its attachment
        // and one to the member; afterwards only the two owner rows remain and the server lists
        // one member.
        until(() -> pushed(robotUid, "ACTION_DELETE_FAMILY_AUTHORITY_TO_ROBOT", member[0]));
        until(() -> pushed(member[0], "NOTIFICATION_AVATAR_DELETE_FAMILY_AUTHORITY", null));
        until(() -> count() == 2);
        assertEquals(1, json(call(l -> new ArServerHelper(app).getFamilyApi()
                .getFamilyMembers(robotUid, owner[1], l))).getJSONArray("rows").length());
    }

    @Test
    public void infoButtonDescribesPermissionsAndSuperAdminAndSeparatorsOpenNothing() throws Exception {
        until(() -> count() == 4);
        // The info button sits outside the list, so it is found from the list's root view.
        list.getRootView().findViewById(R.id.btn_info).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission description", ((TextView) info.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("1. Members", ((TextView) info.findViewById(R.id.text1_1)).getText().toString());

        // Long presses on the two headers and on the owner's own row must open nothing, so the
        // latest dialog is still the info dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, row(2), 2, 2);
        assertSame(info, ShadowAlertDialog.getLatestAlertDialog());
    }
}
