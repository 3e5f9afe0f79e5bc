// Stand-in for the WeChat open SDK's log utility (com.tencent.mm.opensdk), which is not served here.
// Hands on to android.util.Log.
package com.tencent.mm.opensdk.utils;

public class Log {
    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
