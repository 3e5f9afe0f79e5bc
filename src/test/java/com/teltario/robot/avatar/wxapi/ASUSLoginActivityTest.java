/*
 * Tests the sign-in screen and AsusAuthenticatorService against the server started by
 * CloudTestSupport. Each test signs up a fresh random user in setUp, so accounts from other tests
 * never match. The signIn helper fills in and submits the form without waiting, so callers wait
 * with until for the screen to finish or show an error. The authenticator tests call the service's
 * binder directly, and a shared response object stores each reply in answers in arrival order,
 * which the tests read by index.
 */
package com.teltario.robot.avatar.wxapi;

import static com.teltario.arserverapi.CloudTestSupport.account;
import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.avatar.R;
import com.teltario.service.asuscloud.AsusAuthenticatorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The sign-in screen and the system authenticator, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ASUSLoginActivityTest {
    /**
     * Account type under which signed-in users are stored and read back.
     */
    private static final String TYPE = "com.teltario.account.robot.asusservice";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AccountManager am = AccountManager.get(app);
    /**
     * One entry per authenticator reply in arrival order; an error adds null, so later replies
     * keep their index.
     */
    private final List<Bundle> answers = new ArrayList<>();
    private String userId;

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.start();
        // A random id makes each sign-up a new user on the server.
        userId = UUID.randomUUID() + "@mail.example";
        CloudTestSupport.signUp(userId, "secret123");
    }

    private ASUSLoginActivity signIn(Intent intent, String id, String password) {
        ASUSLoginActivity login = Robolectric.buildActivity(ASUSLoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.et_login_id)).setText(id);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void signInWithGoodPasswordAddsAccountWithTokens() throws Exception {
        final ASUSLoginActivity login = signIn(new Intent(app, ASUSLoginActivity.class), userId, "secret123");
        // Sign-in finishes asynchronously, so the test waits for the screen to finish before
        // reading accounts.
        until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Account[] accounts = am.getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        assertEquals(userId, accounts[0].name);
        // Three tokens are stored with the account: a cusid starting with "cus", a user ticket,
        // and the openid type "ASUS".
        assertTrue(am.peekAuthToken(accounts[0], "cusid").startsWith("cus"));
        assertNotNull(am.peekAuthToken(accounts[0], "userticket"));
        assertEquals("ASUS", am.peekAuthToken(accounts[0], "openid_type"));
    }

    @Test
    public void wrongPasswordOrEmptyFieldAddsNoAccount() throws Exception {
        final ASUSLoginActivity login = signIn(new Intent(app, ASUSLoginActivity.class), userId, "wrong-password");
        final TextView error = login.findViewById(R.id.tv_login_error);
        // A wrong password is reported by the server, so the error label shows up only later.
        until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.login_failed), error.getText().toString());
        assertEquals(0, am.getAccountsByType(TYPE).length);

        ((EditText) login.findViewById(R.id.et_login_password)).setText("");
        // The label is cleared first, so the next assert proves the empty-field check wrote the
        // message again.
        error.setText("");
        login.findViewById(R.id.btn_login).performClick();
        // Checked right after the click, with no wait: an empty field is rejected at once and the
        // screen stays open.
        assertEquals(app.getString(R.string.login_empty_error), error.getText().toString());
        assertFalse(login.isFinishing());

        login.findViewById(R.id.btn_login_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertEquals(0, am.getAccountsByType(TYPE).length);
    }

    /**
     * AbstractAccountAuthenticator refuses callers without ACCOUNT_MANAGER, so the permission is
     * granted before the binder is used. Binding with the AccountAuthenticator action returns the
     * authenticator binder, and asInterface wraps it in-process, so each call delivers its answer
     * before returning.
     */
    private IAccountAuthenticator authenticator() {
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        AsusAuthenticatorService service = Robolectric.buildService(AsusAuthenticatorService.class).create().get();
        return IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent("android.accounts.AccountAuthenticator")));
    }

    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        @Override
        public void onResult(Bundle bundle) {
            answers.add(bundle);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            answers.add(null);
        }
    };

    @Test
    public void authenticatorAddsAccountThroughSignInScreen() throws Exception {
        // Adding an account is expected to reply with an intent for the sign-in screen rather than
        // an account.
        authenticator().addAccount(response, TYPE, "userticket", null, null);
        Intent intent = answers.get(0).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(ASUSLoginActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        // Signing in through the returned intent sends the final result to the same response, so
        // it arrives as answers[1].
        final ASUSLoginActivity login = signIn(intent, userId, "secret123");
        until(login::isFinishing);
        Bundle result = answers.get(1);
        assertEquals(userId, result.getString(AccountManager.KEY_ACCOUNT_NAME));
        // The token handed back must equal the user ticket stored on the new account.
        assertEquals(am.peekAuthToken(am.getAccountsByType(TYPE)[0], "userticket"), result.getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void authenticatorReturnsCachedTokenElseSignInIntent() throws Exception {
        // The second element of the pair is stored below as the cached user ticket.
        String[] user = account();
        Account account = new Account(userId, TYPE);
        am.addAccountExplicitly(account, null, null);
        am.setAuthToken(account, "userticket", user[1]);
        IAccountAuthenticator authenticator = authenticator();

        // A ticket that is already stored comes back straight away, with no sign-in intent.
        authenticator.getAuthToken(response, account, "userticket", null);
        assertEquals(user[1], answers.get(0).getString(AccountManager.KEY_AUTHTOKEN));
        assertNull(answers.get(0).getParcelable(AccountManager.KEY_INTENT));

        // No cusid token is stored, so the reply is a sign-in intent carrying the account name.
        authenticator.getAuthToken(response, account, "cusid", null);
        Intent intent = answers.get(1).getParcelable(AccountManager.KEY_INTENT);
        assertEquals("com.teltario.accounts.addasusrobot", intent.getAction());
        assertEquals(userId, intent.getStringExtra("key.asus.login.user.id"));
        ASUSLoginActivity login = Robolectric.buildActivity(ASUSLoginActivity.class, intent).setup().get();
        // The sign-in screen fills the id field from the intent's extra.
        assertEquals(userId, ((EditText) login.findViewById(R.id.et_login_id)).getText().toString());
    }
}
