/*
 * Listens for the check-ticket broadcast action and runs an AsusTokenHelper ticket refresh. When
 * the helper asks for a logout, it records ForcedLogouted and starts the logout service by class
 * name. Because the preference is set before the service starts, later refreshes report false for
 * the same failure while the flag stays set.
 */
package com.teltario.robot.commonlibs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

public class CheckTicketBroadCastReceiver extends BroadcastReceiver {
    private String TAG = "CheckTicket";
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions delivered to this receiver are ignored.
        if (action.equals("com.teltario.robot.robotprovider.checktick")) {
            Log.d(TAG, "receive Check Ticket BroadCast");

            AsusTokenHelper helper = new AsusTokenHelper(context);
            helper.refreshTicket(new AsusTokenHelper.TicketCallback() {
                @Override
                public void onResult(boolean needLogout) {
                    if (needLogout) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ForcedLogouted", true).apply();
                        Intent intent = new Intent();
                        intent.setClassName(context, "com.teltario.robot.avatar.service.LogoutIntentService");
                        context.startService(intent);
                    }
                }
            });

        }
    }

}
