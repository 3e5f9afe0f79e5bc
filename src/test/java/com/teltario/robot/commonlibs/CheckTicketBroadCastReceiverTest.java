/*
 * Tests that the checktick broadcast makes the app renew the signed-in account's user ticket with
 * the server started by CloudTestSupport. A good ticket is swapped for a new one that the server
 * then accepts, with no forced logout and no service started. A ticket the server refuses sets the
 * ForcedLogouted preference and starts the logout service. Both tests wait with until, because the
 * broadcast's work finishes asynchronously.
 */
package com.teltario.robot.commonlibs;

import static com.teltario.arserverapi.CloudTestSupport.account;
import static com.teltario.arserverapi.CloudTestSupport.call;
import static com.teltario.arserverapi.CloudTestSupport.json;
import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.signIn;
import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.CloudTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The checktick broadcast refreshes the account's ticket on the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckTicketBroadCastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AccountManager am = AccountManager.get(app);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.start();
    }

    @Test
    public void goodTicketIsRenewedAndStored() throws Exception {
        final String[] user = account();
        signIn(app, user[0], user[1], null);
        // signIn has just added exactly one account of this type.
        final Account account = am.getAccountsByType("com.teltario.account.robot.asusservice")[0];

        app.sendBroadcast(new Intent("com.teltario.robot.robotprovider.checktick"));
        // Renewal is detected by the stored user ticket no longer equal to the one used at
        // sign-in.
        until(() -> !user[1].equals(am.peekAuthToken(account, "userticket")));

        final String renewed = am.peekAuthToken(account, "userticket");
        // Asking the server to refresh the renewed ticket must succeed, which shows the stored
        // value is a ticket the server issued.
        assertEquals("OK", json(call(l -> new ArServerHelper(app).getUserApi().refreshTicket(user[0], renewed, l))).getString("status"));
        assertFalse(prefs.getBoolean("ForcedLogouted", false));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedTicketSetsForcedLogout() throws Exception {
        // The server has never issued this ticket, so the refresh is refused.
        signIn(app, account()[0], "expired-ticket", null);

        app.sendBroadcast(new Intent("com.teltario.robot.robotprovider.checktick"));
        until(() -> prefs.getBoolean("ForcedLogouted", false));

        // Logging out is done by starting LogoutIntentService.
        Intent logout = shadowOf(app).getNextStartedService();
        assertEquals("com.teltario.robot.avatar.service.LogoutIntentService", logout.getComponent().getClassName());
    }
}
