package com.teltario.robot.avatar.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.b.a.f.a_2;
import com.tencent.b.a.f.b_2;
import com.tencent.b.a.f.d_2;

import org.greenrobot.eventbus.EventBus;

/**
 * Every branch below posts one String on the default EventBus and then finishes; values of resp.a
 * that match no case post nothing.
 */
public class WXEntryActivity extends Activity implements b_2{

    private final String TAG = "WXEntryActivity";

    private a_2 api;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = d_2.a(this, "YOUR_WECHAT_APP_ID");
        api.a(getIntent(),this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored before it is passed on, so later getIntent() calls return the newest intent, not
        // the one that started the activity.
        setIntent(intent);
        api.a(intent,this);
    }

    @Override
    public void a(com.tencent.b.a.b.a_2 req) {
        Log.d(TAG,"onReq");
    }

    @Override
    public void a(com.tencent.b.a.b.b_2 resp) {
        Log.d(TAG,"onResp");
        Log.d(TAG,"baseResp.errCode = " + resp.a);
        switch ( resp.a )
        {
            case 0:
                // Only case 0 casts to this narrower type; a response of any other type here would
                // throw ClassCastException.
                com.tencent.b.a.d.c_2.b_2 r = (com.tencent.b.a.d.c_2.b_2) resp;
                String jsonStr = r.e;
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

        // Reached for every value, including unhandled ones.
        finish();
    }
}
