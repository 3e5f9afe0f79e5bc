/*
 * An abstract IntentService that turns call extras ("caller", "room_name", "extra") into a
 * CallEvent and routes it to one of two subclass hooks. It uses onReceiveCall only when RtcClient
 * reports the peer connection closed and more than two seconds have passed since the last such
 * call. Every other case goes to onReceiveCallDuringCommunication. onHandleIntent is final, so
 * subclasses supply only the hooks.
 */
package com.teltario.robotrtcsdk.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.robotrtcsdk.RtcClient;
import com.teltario.robotrtcsdk.model.CallEvent;
import com.teltario.robotrtcsdk.model.CallRequest;

public abstract class RtcCallEventService extends IntentService {

    private static final String TAG = RtcCallEventService.class.getSimpleName();

    /**
     * Two seconds expressed in nanoseconds, because it is compared with differences of
     * System.nanoTime.
     */
    private static final long DUPLICATE_TIME_GAP = 2 * 1000000000L;

    // to avoid some repeated call events comes out at the same time
    private static long mLastCallTime = 0;

    public RtcCallEventService() {
        super("RtcCallEventService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Bundle data = intent.getExtras();
        if (data != null) {
            String caller = data.getString("caller");
            // An intent with no extras or an empty caller is dropped without calling either hook.
            if (!TextUtils.isEmpty(caller)) {
                String roomName = data.getString("room_name");
                String extra = data.getString("extra");

                CallEvent event = new CallEvent(caller, roomName);
                event.setExtra(CallRequest.jsStringToJsonObject(extra));

                // A repeat while idle is redirected rather than dropped. For example, if a call is
                // accepted at t=0 and a repeat arrives at t=1.5 s, the gap of 1.5e9 is not above
                // 2e9, so the repeat goes to onReceiveCallDuringCommunication.
                if (RtcClient.getInstance().isPeerConnectionClosed() &&
                        (System.nanoTime() - mLastCallTime) > DUPLICATE_TIME_GAP) {
                    Log.d(TAG, "not in communication");
                    onReceiveCall(getApplicationContext(), event);
                    // The timestamp is taken after onReceiveCall returns, so the two-second window
                    // starts when the hook finishes. The field is static and shared by all
                    // instances in the process.
                    mLastCallTime = System.nanoTime();
                } else {
                    Log.d(TAG, "onReceiveCallDuringCommunication: ");
                    onReceiveCallDuringCommunication(getApplicationContext(), event);
                }
            }
        }
    }

    abstract protected void onReceiveCall(Context context, CallEvent event);

    abstract protected void onReceiveCallDuringCommunication(Context context, CallEvent event);

}
