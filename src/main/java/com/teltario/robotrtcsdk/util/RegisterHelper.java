/*
 * Registers this device with the REST backend and stores the returned id. saveRtcUidSync picks a
 * push identifier: a fixed "xiaomi_push" string when preferences say to use that push route,
 * otherwise the current Firebase token. It then makes a blocking Retrofit call (execute) and saves
 * the response body's customer id. Because the calls block, it must run off the main thread. Every
 * failure reaches callers as an IOException.
 */
package com.teltario.robotrtcsdk.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.robotrtcsdk.api.RtcRestService;
import com.teltario.robotrtcsdk.model.RtcUid;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import retrofit2.Response;

import java.io.IOException;

public class RegisterHelper {

    private static final String TAG = "RegisterHelper";

    /**
     * Returns the Firebase token as it currently stands. It may be null or empty if no token has
     * been issued yet.
     */
    public static String getGcmIdSync(Context context) throws IOException {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public static void saveRtcUidSync(String token, Context context) throws IOException {
        boolean useBaiduPush = SharedPreferencesHelper.isUseBaiduPush(context);
        RtcRestService restService = RtcRestService.getInstance(context);
        String gcmId;
        Response<RtcUid> response;
        // Chooses between registerForCN with the fixed identifier and register with the Firebase
        // token.
        if (useBaiduPush) {
            gcmId = "xiaomi_push";
            response = restService.registerForCN(token, "xiaomi_push").execute();
        } else {
            gcmId = getGcmIdSync(context);
            // gcmId is checked before the register request, so an empty id is never sent
            // and the topic is not subscribed.
            if (TextUtils.isEmpty(gcmId)) {
                throw new IOException("token is empty");
            }
            response = restService.register(token, gcmId).execute();

            Log.d(TAG, "GCM token obtained: " + !TextUtils.isEmpty(gcmId) + ", topic: " + SharedPreferencesHelper.getNotificationTheme(context));
            // The topic subscription runs before the response is checked, so it happens even when
            // the server rejects the registration.
            FirebaseMessaging.getInstance().subscribeToTopic(SharedPreferencesHelper.getNotificationTheme(context));
            Log.d(TAG, "saveRtcUidSync: subscribe");
        }
        // On success the body's getCusId is saved as the RTC uid. On an HTTP error the error body
        // text becomes the IOException message.
        if (TextUtils.isEmpty(gcmId)) {
            throw new IOException("token is empty");
        } else if (response.isSuccessful()) {
            SharedPreferencesHelper.setRtcUid(context, response.body().getCusId());
        } else {
            throw new IOException(response.errorBody().string());
        }
    }

}
