// Stand-in for the Xiaomi push client (MiPush SDK), which is not served here. There is no Xiaomi
// push server: registration is granted on the device, with a registration id made here, and its
// result reaches the app's PushMessageReceiver by broadcast, as the SDK delivers it; aliases and
// topics are kept in the app's "mipush" preferences (getAllAlias, getAllTopic).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class MiPushClient {
    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        if (store(context).getString("regId", null) == null) {
            store(context).edit().putString("regId", UUID.randomUUID().toString()).apply();
        }
        context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra("command", "register").putExtra("result_code", 0L));
    }

    public static String getRegId(Context context) {
        return store(context).getString("regId", null);
    }

    public static void setAlias(Context context, String alias, String category) {
        edit(context, "alias", alias, true);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        edit(context, "alias", alias, false);
    }

    public static void subscribe(Context context, String topic, String category) {
        edit(context, "topic", topic, true);
    }

    public static void unsubscribe(Context context, String topic, String category) {
        edit(context, "topic", topic, false);
    }

    public static List<String> getAllAlias(Context context) {
        return new ArrayList<>(store(context).getStringSet("alias", new HashSet<String>()));
    }

    public static List<String> getAllTopic(Context context) {
        return new ArrayList<>(store(context).getStringSet("topic", new HashSet<String>()));
    }

    private static synchronized void edit(Context context, String key, String value, boolean add) {
        if (getRegId(context) == null || value == null) {
            return;
        }
        Set<String> values = new HashSet<>(store(context).getStringSet(key, new HashSet<String>()));
        if (add) {
            values.add(value);
        } else {
            values.remove(value);
        }
        store(context).edit().putStringSet(key, values).commit();
    }
}
