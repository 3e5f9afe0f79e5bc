// Stand-in for the Xiaomi push client (MiPush SDK), which is not served here.
// There is no Xiaomi push server: registration never completes, so there is no registration id,
// and alias and topic calls are dropped.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public abstract class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static String getRegId(Context context) {
        return null;
    }

    public static void setAlias(Context context, String alias, String category) {
    }

    public static void unsetAlias(Context context, String alias, String category) {
    }

    public static void subscribe(Context context, String topic, String category) {
    }

    public static void unsubscribe(Context context, String topic, String category) {
    }
}
