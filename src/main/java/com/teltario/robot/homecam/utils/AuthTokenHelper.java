/*
 * Reads cached auth tokens from the Android AccountManager for the first account of one fixed
 * account type, one token per requested type. It uses peekAuthToken, so it never prompts the user
 * or contacts a server.
 */
package com.teltario.robot.homecam.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AuthTokenHelper {

    public static String[] getAuthTokens(Context context, String... types) {
        // The result always has one slot per requested type. A slot stays null when the context is
        // null, when no account of that type exists, or when no token is cached for that type.
        String[] tokens = new String[types.length];
        if (context != null) {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accountList = accountManager.getAccountsByType("com.teltario.account.robot.asusservice");
            if (accountList.length > 0) {
                for (int i=0; i<types.length; i++) {
                    tokens[i] = accountManager.peekAuthToken(accountList[0], types[i]);
                }
            }
        }
        return tokens;
    }
}
