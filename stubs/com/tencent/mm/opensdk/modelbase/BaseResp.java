// Stand-in for the WeChat open SDK's BaseResp (com.tencent.mm.opensdk), which is not served here.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;
}
