/*
 * Covers how the account's current robot is kept in its auth tokens. The first test signs in, puts
 * two rows in bind_robot_list and lets RobotAccountSwitcher pick one by robot name, then reads the
 * tokens back from AccountManager and the chosen name from SHARE_PREF. The second test runs
 * AccountHelper.restoreAccount against the cloud server with two local rows, only one of whose
 * robots still has this account bound, and checks the table after the asynchronous callback
 * reports.
 */
package com.teltario.robot.avatar.accounthelper;

import static com.teltario.arserverapi.CloudTestSupport.account;
import static com.teltario.arserverapi.CloudTestSupport.call;
import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.signIn;
import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.avatar.accounthelper.account.AccountHelper;

import com.teltario.robot.contentprovider.ContentUris2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Switching the account's current robot copies that robot's bind_robot_list row into its tokens. */
@RunWith(RobolectricTestRunner.class)
public class RobotAccountSwitcherTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Inserts one bind_robot_list row through the content provider, always with user_state OK.
     */
    private void bind(String robotName, String userName, String isAdmin, String robotUid, String userUuid) {
        ContentValues row = new ContentValues();
        row.put("robot_name", robotName);
        row.put("user_name", userName);
        row.put("is_admin", isAdmin);
        row.put("robot_uid", robotUid);
        row.put("user_state", "OK");
        row.put("user_uuid", userUuid);
        app.getContentResolver().insert(ContentUris2.BindRobotList.contentUri, row);
    }

    @Test
    public void restoreSessionCopiesRobotRowIntoAccountTokens() {
        signIn(app, "cus1", "ticket1", "robot-a");
        bind("Robby", "Mum", "false", "robot-a", "UUID-A");
        // The row is chosen by robot name ("Zenny"), and its is_admin "TRUE" must come out as the
        // token "true", so the flag's case is normalised on the way.
        bind("Zenny", "Mother", "TRUE", "robot-z", "UUID-Z");

        new RobotAccountSwitcher(app, "Zenny").restoreSession();

        AccountManager am = AccountManager.get(app);
        // signIn created this account; the test reads the first account of that type.
        Account account = am.getAccountsByType("com.teltario.account.robot.asusservice")[0];
        assertEquals("robot-z", am.peekAuthToken(account, "robot_uid"));
        assertEquals("Zenny", am.peekAuthToken(account, "robot_id"));
        assertEquals("Mother", am.peekAuthToken(account, "username"));
        assertEquals("UUID-Z", am.peekAuthToken(account, "useruuid"));
        assertEquals("true", am.peekAuthToken(account, "isadmin"));
        // The ticket set at sign-in survives the switch unchanged.
        assertEquals("ticket1", am.peekAuthToken(account, "userticket"));
        assertEquals("Zenny", app.getSharedPreferences("SHARE_PREF", 0).getString("select_robot_name", null));
    }

    @Test
    public void restoreAccountKeepsRobotsThatStillHaveTheAccount() throws Exception {
        CloudTestSupport.start();
        String[] user = account();
        call(l -> new ArServerHelper(app).getPersonApi().bindPerson("person-1", user[0], "robot-kept", user[1], l));
        // The kept row starts with empty user_name and user_uuid and is_admin false; after the
        // restore it carries person-1 and true, taken from the cloud binding.
        bind("Kept", "", "false", "robot-kept", "");
        // robot-gone has no binding for this user on the cloud, so the restore must drop its row.
        bind("Gone", "Mum", "true", "robot-gone", "UUID-G");

        final List<Boolean> results = new ArrayList<>();
        new AccountHelper(app, user[0], user[1]).restoreAccount(results::add);
        // restoreAccount reports through the callback asynchronously, so the test waits for that
        // single result.
        until(() -> results.size() == 1);

        assertTrue(results.get(0));
        // No selection reads the whole table, so a count of 1 proves the Gone row was removed and
        // nothing was added.
        Cursor rows = app.getContentResolver().query(ContentUris2.BindRobotList.contentUri,
                new String[]{"robot_uid", "user_uuid", "is_admin"}, null, null, null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("robot-kept", rows.getString(0));
        assertEquals("person-1", rows.getString(1));
        assertEquals("true", rows.getString(2));
        rows.close();
    }
}
