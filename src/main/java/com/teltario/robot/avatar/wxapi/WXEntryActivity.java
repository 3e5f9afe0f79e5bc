/*
 * Receives results that WeChat sends back to the app and turns them into events on the default
 * EventBus. Each incoming intent, from onCreate or onNewIntent, is handed to the SDK, which calls
 * onReq or onResp. onResp posts a single String (the login code, "cancel" or "fail") and then
 * closes the activity, so subscribers must tell these values apart by their content.
 */
package com.teltario.robot.avatar.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

    private final String TAG = "WXEntryActivity";

    private IWXAPI api;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(),this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent means later getIntent() calls see this one rather than the intent
        // from onCreate.
        setIntent(intent);
        api.handleIntent(intent,this);
    }

    @Override
    public void onReq(com.tencent.mm.opensdk.modelbase.BaseReq req) {
        Log.d(TAG,"onReq");
    }

    @Override
    public void onResp(com.tencent.mm.opensdk.modelbase.BaseResp resp) {
        Log.d(TAG,"onResp");
        Log.d(TAG,"baseResp.errCode = " + resp.errCode);
        switch ( resp.errCode )
        {
            case 0:
                // A zero errCode is handled as a SendAuth login reply, and its code string is what
                // gets posted as the event.
                com.tencent.mm.opensdk.modelmsg.SendAuth.Resp r = (com.tencent.mm.opensdk.modelmsg.SendAuth.Resp) resp;
                String jsonStr = r.code;
                EventBus.getDefault().post(jsonStr);
                break;
            case -2:
                Toast.makeText(WXEntryActivity.this, "Wechat 登入取消", Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post("cancel");
                break;
            case -3:
                Toast.makeText(WXEntryActivity.this, "Wechat 登入錯誤", Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post("fail");
                break;
            default:
                break;
        }

        // The activity closes after every response, including errCodes that the switch ignores.
        finish();
    }
}
