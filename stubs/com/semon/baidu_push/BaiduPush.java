// Stand-in for the com.semon.baidu_push wrapper around Baidu Cloud Push, which is not served here.
// There is no Baidu push server: starting the push does nothing.
package com.semon.baidu_push;

import android.app.Activity;

public class BaiduPush {
    private static final BaiduPush INSTANCE = new BaiduPush();

    public static BaiduPush getInstance() {
        return INSTANCE;
    }

    public void start(Activity activity) {
    }
}
