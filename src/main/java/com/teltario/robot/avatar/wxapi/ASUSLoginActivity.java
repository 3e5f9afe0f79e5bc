/*
 * Signs the user in either by id and password or, after the sign-up screen returns, by the new
 * phone account or an open id. Both paths go through LoginListener, which reads the server's JSON
 * reply. On a status of OK, addAccount stores the account and its tokens in AccountManager, sets
 * the authenticator result and finishes with RESULT_OK. Any other outcome only shows a message and
 * keeps the screen open.
 */
package com.teltario.robot.avatar.wxapi;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.arserverapi.ArServerHelper;
import com.teltario.arserverapi.HttpClient;
import com.teltario.robot.avatar.R;
import com.teltario.service.asuscloud.activity.ASUSAccountRegisterActivity;
import com.teltario.service.asuscloud.activity.ForgetPWDActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen: account id and password are checked by the cloud (UserApi.login); on success the
 * account of type com.teltario.account.robot.asusservice is added with its cached tokens and the
 * screen answers RESULT_OK (and the AccountManager caller, when AsusAuthenticator started it).
 * Links to sign-up and to the forgotten-password screen.
 */
public class ASUSLoginActivity extends AccountAuthenticatorActivity {

    /**
     * Account type of every account that addAccount adds.
     */
    public static final String ACCOUNT_TYPE = "com.teltario.account.robot.asusservice";
    private static final int REQUEST_REGISTER = 1;

    private EditText idInput;
    private EditText passwordInput;
    private TextView errorText;
    private ArServerHelper.UserApi userApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asus_login_activity);
        userApi = new ArServerHelper(this).getUserApi();
        idInput = (EditText) findViewById(R.id.et_login_id);
        passwordInput = (EditText) findViewById(R.id.et_login_password);
        errorText = (TextView) findViewById(R.id.tv_login_error);
        // An id passed by the caller is prefilled, so only the password is needed.
        String userId = getIntent().getStringExtra("key.asus.login.user.id");
        if (userId != null) {
            idInput.setText(userId);
        }

        ((Button) findViewById(R.id.btn_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is trimmed, but the password is sent as typed.
                signIn(idInput.getText().toString().trim(), passwordInput.getText().toString());
            }
        });
        ((Button) findViewById(R.id.btn_login_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setting an authenticator result, so
                // AccountAuthenticatorActivity reports a cancel to any AccountManager caller.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.tv_login_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ASUSLoginActivity.this, ASUSAccountRegisterActivity.class), REQUEST_REGISTER);
            }
        });
        findViewById(R.id.tv_login_forget_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ASUSLoginActivity.this, ForgetPWDActivity.class));
            }
        });
    }

    private void signIn(final String userId, String password) {
        // An empty id or password never reaches the server.
        if (userId.isEmpty() || password.isEmpty()) {
            showError(R.string.login_empty_error);
            return;
        }
        // Hides an earlier error while the request runs; the listener shows a new one if it fails.
        errorText.setVisibility(View.INVISIBLE);
        try {
            userApi.login(userId, password, new LoginListener(userId, "ASUS"));
        } catch (ArServerHelper.ArServerException e) {
            showError(R.string.act_server_failed);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the sign-up screen that carries data is handled; other
        // results leave the screen as it was.
        if (requestCode != REQUEST_REGISTER || resultCode != RESULT_OK || data == null) {
            return;
        }
        // Name and Pass extras mean a phone sign-up, openID and type a sign-up by open id; with
        // neither, nothing happens.
        if (data.hasExtra("Name")) {
            // A new account signed up by phone: sign in with it.
            idInput.setText(data.getStringExtra("Name"));
            passwordInput.setText(data.getStringExtra("Pass"));
            signIn(data.getStringExtra("Name"), data.getStringExtra("Pass"));
        } else if (data.hasExtra("openID")) {
            String openId = data.getStringExtra("openID");
            String type = data.getStringExtra("type");
            try {
                // Only the open id and its type vary between calls, and the account is named by
                // the open id.
                userApi.loginByOpenId("", "CHN", "", openId, "", type, "N", "", "", "", new LoginListener(openId, type));
            } catch (ArServerHelper.ArServerException e) {
                showError(R.string.act_server_failed);
            }
        }
    }

    private class LoginListener implements HttpClient.ProgressListener {
        private final String accountName;
        private final String openIdType;

        LoginListener(String accountName, String openIdType) {
            this.accountName = accountName;
            this.openIdType = openIdType;
        }

        @Override
        public void onProgress(Integer... values) {
        }

        @Override
        public void onResponse(Bundle bundle) {
            // A missing bundle or response counts as a server failure, as does a reply that isn't
            // JSON or lacks cusid or ticket.
            String response = bundle == null ? null : bundle.getString("response");
            if (response == null) {
                showError(R.string.act_server_failed);
                return;
            }
            try {
                JSONObject result = new JSONObject(response);
                // The status check ignores case, so "ok" also signs in.
                if ("OK".equalsIgnoreCase(result.optString("status"))) {
                    addAccount(accountName, openIdType, result.getString("cusid"), result.getString("ticket"));
                } else {
                    showError(R.string.login_failed);
                }
            } catch (JSONException e) {
                showError(R.string.act_server_failed);
            }
        }
    }

    private void addAccount(String accountName, String openIdType, String cusid, String ticket) {
        AccountManager am = AccountManager.get(this);
        // The password is not stored: the account is added with a null password, and the server's
        // cusid and ticket are kept as auth tokens.
        Account account = new Account(accountName, ACCOUNT_TYPE);
        am.addAccountExplicitly(account, null, null);
        am.setAuthToken(account, "cusid", cusid);
        am.setAuthToken(account, "userticket", ticket);
        am.setAuthToken(account, "uniquename", accountName);
        // The account name is saved as both uniquename and openid, so for a password sign-in
        // openid holds the user id.
        am.setAuthToken(account, "openid", accountName);
        am.setAuthToken(account, "openid_type", openIdType);

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
        // When AccountManager asked for a specific token type, its value is returned with the
        // result, read back from the tokens just set. An unknown type gives null.
        String tokenType = getIntent().getStringExtra(AccountManager.KEY_AUTH_TOKEN_LABEL);
        if (tokenType != null) {
            result.putString(AccountManager.KEY_AUTHTOKEN, am.peekAuthToken(account, tokenType));
        }
        // Set before finish so the AccountManager caller receives this bundle.
        setAccountAuthenticatorResult(result);
        setResult(RESULT_OK, new Intent().putExtras(result));
        finish();
    }

    private void showError(int message) {
        // The error label stays visible until the next sign-in attempt hides it.
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }
}
