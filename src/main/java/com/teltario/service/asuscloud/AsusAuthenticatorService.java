/*
 * Creates one AsusAuthenticator per service instance in onCreate, before any bind, and returns
 * that object's binder from onBind to each client.
 */
package com.teltario.service.asuscloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the authenticator of the account type com.teltario.account.robot.asusservice.
 */
public class AsusAuthenticatorService extends Service {

    private AsusAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new AsusAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
