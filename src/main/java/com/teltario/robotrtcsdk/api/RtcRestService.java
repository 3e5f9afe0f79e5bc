package com.teltario.robotrtcsdk.api;

import android.content.Context;
import android.util.Log;

import b.aa;
import b.ab;
import b.ac;
import b.ad;
import b.b.a_2;
import b.e;
import b.v;
import b.x;

import com.teltario.robotrtcsdk.model.CallLog;
import com.teltario.robotrtcsdk.model.RtcUid;
import com.teltario.robotrtcsdk.util.ServerUtils;
import com.google.a.f;
import com.google.a.g;

import d.b_2;
import d.m;

import java.io.IOException;

/**
 * Lazily created singleton. The Context from the first getInstance call is kept for the instance's
 * life, and later arguments are ignored.
 */
public class RtcRestService {
    private static final String TAG = "RtcRestService";
    private static final String API_HOST = "https://api.example/api/";
    private static RtcRestService sInstance = null;

    private x mOkHttpClient;
    private f mGson;

    private final RtcApi mRtcApi;
    private Context mContext;

    public static final v JSON = v.a("application/json; charset=utf-8");

    public static RtcRestService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RtcRestService(context);
        }

        return sInstance;
    }

    private RtcRestService(Context context) {
        mContext = context;

        //build okHttpClient
        a_2 logging = new a_2();
        logging.a(a_2.a_3.BODY);
        // Any date fields that mGson serializes use this pattern.
        mGson = new g().a("yyyy-MM-dd HH:mm:ss").a();
        mOkHttpClient = new x.a_2().a(logging).a();

        //build retrofit client
        m retrofit = new m.a_2()
                .a(API_HOST)
                .a(mOkHttpClient)
                .a(d.a.a.a_2.a())
                .a()
        ;

        mRtcApi = retrofit.a(RtcApi.class);
    }

    /**
     * Differs from registerForCN only in device_type ("android" vs "android_baidu"). Both send
     * this app's package name.
     */
    public b_2<RtcUid> register(String asusTicket, String gcmToken) {
        return mRtcApi.register(asusTicket, mContext.getPackageName(), "android", gcmToken);
    }

    public b_2<RtcUid> registerForCN(String asusTicket, String gcmToken) {
        return mRtcApi.register(asusTicket, mContext.getPackageName(), "android_baidu", gcmToken);
    }

    public b_2<ad> hangupCall(String calleeRtcUid, String roomName) {
        return mRtcApi.hangupCall(calleeRtcUid, roomName);
    }

    public b_2<ad> missingCall(String callerRtcUid, String calleeRtcUid) {
        return mRtcApi.missingCall(callerRtcUid, calleeRtcUid);
    }

    public b_2<ad> missingCall(String callerRtcUid, String calleeRtcUid, String phoneType) {
        return mRtcApi.missingCall(callerRtcUid, calleeRtcUid, phoneType);
    }

    // okhttp
    public void sendCallLog(String asusTicket, CallLog callLog) {
        // Unlike the mRtcApi calls, the host is read from ServerUtils at call time, not from
        // API_HOST. The body goes to apiHost + "/api/FS/addrtclog" with header "Authorization:
        // Ticket=<asusTicket>".
        String apiHost = ServerUtils.GET_SERVER_URL(mContext.getContentResolver());
        ab logBody = ab.a(JSON, mGson.a(callLog));
        aa request = new aa.a_2()
                .a("Authorization", "Ticket=" + asusTicket)
                .a(apiHost + "/api/FS/addrtclog")
                .a(logBody)
                .a();

        // Asynchronous and fire-and-forget: failures are only printed and responses only logged,
        // so the caller never sees the outcome.
        mOkHttpClient.a(request).a(new b.f() {
            @Override
            public void onFailure(e call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(e call, ac response) {
                Log.d(TAG, "call log done.");
            }
        });
    }

}
