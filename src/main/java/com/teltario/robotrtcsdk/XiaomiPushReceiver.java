package com.teltario.robotrtcsdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Xiaomi push entry point: a registration result goes to XiaomiPush (alias and topic follow it),
 * and a pass-through message, a JSON object like the MQTT ones, goes to PushEventHandler with one
 * string extra per key.
 */
public class XiaomiPushReceiver extends PushMessageReceiver {
    private static final String TAG = "XiaomiPushReceiver";

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        if (message.getResultCode() == 0) {
            XiaomiPush.getInstance().registered();
        } else {
            XiaomiPush.getInstance().reRegister();
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        try {
            JSONObject json = new JSONObject(message.getContent());
            Bundle data = new Bundle();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.putString(key, json.getString(key));
            }
            PushEventHandler.onMessageReceived(context.getApplicationContext(), data);
        } catch (JSONException e) {
            Log.e(TAG, "not a JSON message: " + message.getContent());
        }
    }
}
