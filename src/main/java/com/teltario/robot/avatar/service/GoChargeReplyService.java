/*
 * Turns a go-to-charge reply into ChargeEvents on the default EventBus. It parses the "extra"
 * string as JSON. A battery level of 8 or lower posts a "low_battery" event in place of the reply.
 * Otherwise a non-empty "response" value is posted as is. An empty extra is ignored, and malformed
 * JSON is only logged.
 */
package com.teltario.robot.avatar.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.robot.avatar.event.ChargeEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class GoChargeReplyService extends IntentService {

    public GoChargeReplyService() {
        super("GoChargeReplyService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("zxc", "GoChargeReplyService");
        String extra = intent.getStringExtra("extra");
        if (!TextUtils.isEmpty(extra)) {
            Log.d("zxc", "GoChargeReplyService, extra = "+extra);
            try {
                JSONObject jsonObject = new JSONObject(extra);
                String timestamp = jsonObject.optString("timestamp");
                String response = jsonObject.optString("response");
                String battery=jsonObject.optString("battery_level");
                // The battery check wins over the response. For example, "5" posts low_battery and
                // returns, while "9" or an absent level falls through to the response handling
                // below.
                if (!TextUtils.isEmpty(battery)&&Integer.valueOf(battery)<=8){
                    EventBus.getDefault().post(new ChargeEvent("low_battery"));
                    return;
                }
                // Any non-empty response text is posted unchanged, whatever its value.
                if (!TextUtils.isEmpty(response)) {
                    Log.d("zxc", "GoChargeReplyService, response = " + response + ", timestamp = " + timestamp);
                    EventBus.getDefault().post(new ChargeEvent(response));
                    switch (response) {
                        case "isbusy":
                            break;
                        case "move_to_station":
                            break;
                        case "ischarging":
                            break;
                    }
                }
            } catch (JSONException e) {
                Log.e("zxc", "JSONException = " + e.toString());
                e.printStackTrace();
            }
        }
    }
}
