/*
 * Turns a robot-state reply into an app-wide event. It parses the "extra" string as JSON and posts
 * a RobotStateEvent with its "state" field on the default EventBus. A missing or empty extra is
 * ignored, and malformed JSON is logged without posting anything.
 */
package com.teltario.robot.avatar.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.robot.avatar.event.RobotStateEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRobotStateReplyService extends IntentService {

    public GetRobotStateReplyService() {
        super("GetRobotStateReplyService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("zxc", "GetRobotStateReplyService");
        String extra = intent.getStringExtra("extra");
        if (!TextUtils.isEmpty(extra)) {
            Log.d("zxc", "GetRobotStateReplyService, extra = "+extra);
            try {
                JSONObject jsonObject = new JSONObject(extra);
                // optString gives an empty string when "state" is absent, so an event is still
                // posted in that case.
                String state = jsonObject.optString("state");
                EventBus.getDefault().post(new RobotStateEvent(state));
            } catch (JSONException e) {
                Log.e("zxc", "JSONException = " + e.toString());
                e.printStackTrace();
            }
        }
    }
}
