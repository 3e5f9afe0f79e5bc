/*
 * Builds one HTTP stack and exposes the server calls made through it. The constructor builds a
 * single OkHttpClient with logging. Retrofit uses it for RtcApi requests, which are returned
 * unexecuted as Call objects so the caller decides how to run them. sendCallLog uses the same
 * client directly and posts JSON to a host read at call time. The instance is created from the
 * first Context passed in.
 */
package com.teltario.robotrtcsdk.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import com.teltario.robotrtcsdk.model.CallLog;
import com.teltario.robotrtcsdk.model.RtcUid;
import com.teltario.robotrtcsdk.util.ServerUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;

public class RtcRestService {
    private static final String TAG = "RtcRestService";
    private static final String API_HOST = "https://api.example/api/";
    private static RtcRestService sInstance = null;

    private OkHttpClient mOkHttpClient;
    private Gson mGson;

    private final RtcApi mRtcApi;
    private Context mContext;

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * The context from the first call is kept for the life of the instance, and contexts passed in
     * later calls are ignored.
     */
    public static RtcRestService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RtcRestService(context);
        }

        return sInstance;
    }

    private RtcRestService(Context context) {
        mContext = context;

        //build okHttpClient
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Full request and response bodies are logged only for debuggable builds; other builds log
        // nothing.
        logging.setLevel(debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        // Used only by sendCallLog. Retrofit's GsonConverterFactory.create() builds its own
        // default Gson, so RtcUid responses are not parsed with this date format.
        mGson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        mOkHttpClient = new OkHttpClient.Builder().addInterceptor(logging).build();

        //build retrofit client
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(API_HOST)
                .client(mOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        ;

        mRtcApi = retrofit.create(RtcApi.class);
    }

    public Call<RtcUid> register(String asusTicket, String gcmToken) {
        // Both register variants send the app's package name and differ only in the device_type
        // value.
        return mRtcApi.register(asusTicket, mContext.getPackageName(), "android", gcmToken);
    }

    public Call<RtcUid> registerForCN(String asusTicket, String gcmToken) {
        return mRtcApi.register(asusTicket, mContext.getPackageName(), "android_baidu", gcmToken);
    }

    public Call<ResponseBody> hangupCall(String calleeRtcUid, String roomName) {
        return mRtcApi.hangupCall(calleeRtcUid, roomName);
    }

    public Call<ResponseBody> missingCall(String callerRtcUid, String calleeRtcUid) {
        return mRtcApi.missingCall(callerRtcUid, calleeRtcUid);
    }

    public Call<ResponseBody> missingCall(String callerRtcUid, String calleeRtcUid, String phoneType) {
        return mRtcApi.missingCall(callerRtcUid, calleeRtcUid, phoneType);
    }

    // okhttp
    public void sendCallLog(String asusTicket, CallLog callLog) {
        String apiHost = ServerUtils.GET_SERVER_URL(mContext.getContentResolver());
        RequestBody logBody = RequestBody.create(JSON, mGson.toJson(callLog));
        // The ticket travels in the Authorization header as "Ticket=<value>", not as a query value
        // as in RtcApi.
        Request request = new Request.Builder()
                .header("Authorization", "Ticket=" + asusTicket)
                .url(apiHost + "/api/FS/addrtclog")
                .post(logBody)
                .build();

        // Runs asynchronously and reports nothing back to the caller; a failure only prints its
        // stack trace.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                // Closing the body releases the connection. The status code is not checked, so a
                // non-2xx reply also logs "call log done."
                response.body().close();
                Log.d(TAG, "call log done.");
            }
        });
    }

}
