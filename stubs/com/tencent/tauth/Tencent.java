// Stand-in for the Tencent QQ Connect SDK (com.tencent.tauth), which is not served here.
// No QQ sign-in exists on this machine: nobody is ever signed in, so logout has nothing to end.
package com.tencent.tauth;

import android.content.Context;

public class Tencent {
    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void logout(Context context) {
    }
}
