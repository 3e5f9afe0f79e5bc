package com.teltario.robot.avatar.accounthelper.userdata;

import android.content.Context;

import com.teltario.robot.avatar.accounthelper.account.AccountHelper;

/**
 * Reloads the account's robot rows from the cloud (AccountHelper) when a callback is set while
 * enabled, and tells the callback whether the reload succeeded. MainActivity turns it off while it
 * switches robots itself.
 */
public class AccountSwitchHelper {

    public boolean enabled = true;
    private final AccountHelper accountHelper;

    public AccountSwitchHelper(Context context, String cusid, String userTicket) {
        accountHelper = new AccountHelper(context, cusid, userTicket);
    }

    public void setCallback(final SwitchCallback callback) {
        if (!enabled || callback == null) {
            return;
        }
        accountHelper.restoreAccount(new AccountHelper.AccountCallback() {
            @Override
            public void onComplete(boolean isRestored) {
                callback.onResult(isRestored);
            }
        });
    }

    public interface SwitchCallback {
        void onResult(boolean success);
    }
}
