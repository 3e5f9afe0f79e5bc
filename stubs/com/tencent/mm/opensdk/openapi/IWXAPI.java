// Stand-in for the WeChat open SDK's IWXAPI (com.tencent.mm.opensdk), which is not served here.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
