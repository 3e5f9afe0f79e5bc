package com.teltario.robot.avatar.bindperson;

import static com.teltario.arserverapi.CloudTestSupport.account;
import static com.teltario.arserverapi.CloudTestSupport.call;
import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.signIn;
import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.avatar.R;
import com.teltario.robot.avatar.interduce.NotFindNameStartActivity;
import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.standin.cloud.CloudServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** Binding by the robot's PIN (ConnectActivity, then BindAccount) against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BindByPinTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final String robotUid = "robot-" + UUID.randomUUID();

    @Test
    public void pinThenMemberChoiceBindsWritesRowsAndTellsTheRobot() throws Exception {
        CloudServer cloud = CloudTestSupport.start();
        // Zenny reappears below as robot_name, inside the contact id and in the preference; 4321
        // is the PIN the second attempt enters.
        CloudTestSupport.robot(robotUid, "nickname", "Zenny", "pin", "4321");
        CloudTestSupport.person(robotUid, "p-mum", "Mum", "mother");
        CloudTestSupport.person(robotUid, "p-dad", "Dad", "father");
        String[] dad = account();
        // Dad is bound by a different account first, so the signed-in user is expected to be
        // offered Mum alone.
        call(l -> new ArServerHelper(app).getPersonApi().bindPerson("p-dad", dad[0], robotUid, dad[1], l));
        String[] me = account();
        // A null robot uid, since this user has no robot when binding starts.
        signIn(app, me[0], me[1], null);
        // Clears rows left by earlier tests so the query below sees only this bind.
        app.getContentResolver().delete(ContentUris2.BindRobotList.contentUri, null, null);

        // robot_id carries the robot's nickname here, alongside its uid.
        Intent fromChooser = new Intent(app, ConnectActivity.class).putExtra("robot_uid", robotUid).putExtra("robot_id", "Zenny");
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, fromChooser).setup().get();
        ((EditText) connect.findViewById(R.id.Pincode)).setText("1111");
        connect.findViewById(R.id.cnt_robot_ok).performClick();
        // A wrong PIN shows a toast and starts nothing, which the empty started-activity queue
        // confirms next.
        until(() -> "Wrong PIN".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(connect).getNextStartedActivity());

        ((EditText) connect.findViewById(R.id.Pincode)).setText("4321");
        connect.findViewById(R.id.cnt_robot_ok).performClick();
        // peek leaves the intent queued, so the get on the next line still returns it.
        until(() -> shadowOf(connect).peekNextStartedActivityForResult() != null);
        Intent toBind = shadowOf(connect).getNextStartedActivityForResult().intent;
        assertEquals(BindAccount.class.getName(), toBind.getComponent().getClassName());
        assertTrue(toBind.getBooleanExtra("ISSABIND", false));

        BindAccount bind = Robolectric.buildActivity(BindAccount.class, toBind).setup().get();
        ListView members = bind.findViewById(R.id.Robot_data_list_view);
        // The adapter appears only once the member list has been fetched, so the test polls for
        // it.
        until(() -> members.getAdapter() != null);
        assertEquals(1, members.getAdapter().getCount());
        assertEquals("Mum", ((TextView) members.getAdapter().getView(0, null, members).findViewById(R.id.robot_member_name)).getText().toString());

        bind.findViewById(R.id.robot_bind_btn_cantfindname).performClick();
        assertEquals(NotFindNameStartActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());

        // Picking Mum and confirming the dialog binds her; BindAccount then finishes with
        // RESULT_OK.
        members.performItemClick(members.getAdapter().getView(0, null, members), 0, 0);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(bind::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());

        // Columns are read by index in this projection's order, so user_state is index 4.
        Cursor row = app.getContentResolver().query(ContentUris2.BindRobotList.contentUri,
                new String[]{"user_uuid", "user_name", "robot_name", "is_admin", "user_state"}, "robot_uid=?", new String[]{robotUid}, null);
        assertTrue(row.moveToFirst());
        assertEquals("p-mum", row.getString(0));
        assertEquals("Mum", row.getString(1));
        assertEquals("Zenny", row.getString(2));
        assertEquals("OK", row.getString(4));
        row.close();
        Cursor contact = app.getContentResolver().query(ContentUris2.Contacts.contentUri,
                new String[]{"user_id"}, "uid=?", new String[]{robotUid}, null);
        assertTrue(contact.moveToFirst());
        assertEquals("Zenny@robot.example", contact.getString(0));
        contact.close();
        assertEquals("Zenny", app.getSharedPreferences("SHARE_PREF", 0).getString("select_robot_name", null));
        // Exactly one push reaches the robot, with the action ACTION_UPDATE_FAMILY_MEMBER.
        until(() -> cloud.pushMessagesTo(robotUid).size() == 1);
        assertEquals("ACTION_UPDATE_FAMILY_MEMBER", new JSONObject(cloud.pushMessagesTo(robotUid).get(0).getString("message")).getString("action"));
        // On the server, the new user is the first row of the robot's family list.
        assertEquals(me[0], CloudTestSupport.json(call(l -> new ArServerHelper(app).getFamilyApi()
                .getFamilyMembers(robotUid, me[1], l))).getJSONArray("rows").getJSONObject(0).getString("uid"));

        // Returning BindAccount's OK to ConnectActivity makes it finish with RESULT_OK as well,
        // passing the success on to its own caller.
        shadowOf(connect).receiveResult(toBind, Activity.RESULT_OK, null);
        assertTrue(connect.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
    }
}
