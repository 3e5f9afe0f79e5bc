// Stand-in for the WeChat open SDK's WXAPIFactory (com.tencent.mm.opensdk), which is not served here.
// No WeChat app is installed to answer a sign-in, so no intent carries a WeChat request or
// response: handleIntent reports that it handled nothing.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                return false;
            }
        };
    }
}
