/*
 * Plugs into Android's AccountManager as the authenticator for this account type. getAuthToken
 * first looks in AccountManager's token cache through the stored Context and returns a cached
 * token directly. With no usable token, and always in addAccount, it returns a Bundle whose
 * KEY_INTENT holds the login Intent. That Intent carries the AccountAuthenticatorResponse so the
 * launched screen can report back to AccountManager.
 */
package com.teltario.service.asuscloud;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * addAccount and getAuthToken answer with an Intent for "com.teltario.accounts.addasusrobot", which
 * AccountManager launches. The other operations return null.
 */
public class AsusAuthenticator extends AbstractAccountAuthenticator
{
	private String tag = "Authenticator";

	/**
	 * Kept for AccountManager.get in getAuthToken.
	 */
	private Context context;

	public AsusAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType, String[] requiredFeatures,
			Bundle options)
	{
		Intent intent = new Intent("com.teltario.accounts.addasusrobot");

		// With null options the Intent gets only the token label and the response.
		if(options != null)
		{
			// getBoolean yields false when the key is absent, so the flag is copied only when it
			// is true.
			boolean aolink = options.getBoolean("AOLink");
			if(aolink)
			{
				intent.putExtra("AOLink", aolink);
			}

			String[] adList = options.getStringArray("com.teltario.account.list");
			if(adList != null)
				intent.putExtra("com.teltario.account.list", adList);
		}

		intent.putExtra(AccountManager.KEY_AUTH_TOKEN_LABEL, authTokenType);
		// The launched activity needs this response to send its result back to the caller waiting
		// on AccountManager.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle loginOptions)
	{
		// Return the cached auth token if there is one
		String requestedToken = AccountManager.get(context).peekAuthToken(account, authTokenType);
		// An empty cached token counts as none and leads to the login Intent.
		if (requestedToken != null && requestedToken.length() > 0)
		{
			final Bundle result = new Bundle();
			// These three keys make up the success Bundle that AccountManager hands to the caller.
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, requestedToken);
			return result;
		}
		else
		{
			 final Intent intent = new Intent("com.teltario.accounts.addasusrobot");
		     intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		     // Tells the login screen which account the token is for.
		     intent.putExtra("key.asus.login.user.id",  account.name);
		     intent.putExtra(AccountManager.KEY_AUTH_TOKEN_LABEL, authTokenType);

		     final Bundle bundle = new Bundle();
		     bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		     return bundle;
		}
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) {
		return null;
	}

	@Override
	public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response,
			Account account) throws NetworkErrorException
	{
		// The framework default allows removal.
		return super.getAccountRemovalAllowed(response, account);
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) {
		return null;
	}
}
