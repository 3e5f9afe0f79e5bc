/*
 * Retrofit description of the signaling server's REST calls, resolved against the base URL that
 * RtcRestService supplies. Every call is a POST that sends its parameters as query-string values,
 * not as a body. register yields a parsed RtcUid, and the others yield the raw response body.
 */
package com.teltario.robotrtcsdk.api;

import okhttp3.ResponseBody;

import com.teltario.robotrtcsdk.model.RtcUid;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RtcApi {

    @POST("RtcUids/register")
    Call<RtcUid> register(@Query("asusTicket") String asusTicket,
                            @Query("package_name") String packageName,
                            @Query("device_type") String deviceType,
                            @Query("gcm_token") String gcmToken);

    @POST("Phone/hangupCall")
    Call<ResponseBody> hangupCall(@Query("callee_rtc_uid") String calleeRtcUid,
                          @Query("room_name") String roomName);

    @POST("Phone/missingCall")
    Call<ResponseBody> missingCall(@Query("caller_rtc_uid") String callerRtcUid,
                           @Query("callee_rtc_uid") String calleeRtcUid);

    /**
     * Same path as the overload above, with an extra phone_type query value.
     */
    @POST("Phone/missingCall")
    Call<ResponseBody> missingCall(@Query("caller_rtc_uid") String callerRtcUid,
                           @Query("callee_rtc_uid") String calleeRtcUid,
                           @Query("phone_type") String phoneType);
}
