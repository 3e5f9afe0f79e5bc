// Stand-in for the Xiaomi push client's (MiPush SDK, not served here) receiver base class. The app
// declares its subclass in the manifest; the push service reaches it by broadcast: an intent with
// the string extra "content" is a pass-through message, one with "command" (and the int
// "result_code", 0 = success) is a command result such as "register".
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("content")) {
            onReceivePassThroughMessage(context, new MiPushMessage(intent.getStringExtra("content")));
        } else if (intent.hasExtra("command")) {
            onReceiveRegisterResult(context,
                    new MiPushCommandMessage(intent.getStringExtra("command"), intent.getLongExtra("result_code", -1)));
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
