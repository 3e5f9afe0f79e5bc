package com.teltario.robotrtcsdk.api;

import b.ad;

import com.teltario.robotrtcsdk.model.RtcUid;

import d.b.o;
import d.b.t;
import d.b_2;

public interface RtcApi {

    @o(a = "RtcUids/register")
    b_2<RtcUid> register(@t(a = "asusTicket") String asusTicket,
                            @t(a = "package_name") String packageName,
                            @t(a = "device_type") String deviceType,
                            @t(a = "gcm_token") String gcmToken);

    @o(a = "Phone/hangupCall")
    b_2<ad> hangupCall(@t(a = "callee_rtc_uid") String calleeRtcUid,
                          @t(a = "room_name") String roomName);

    @o(a = "Phone/missingCall")
    b_2<ad> missingCall(@t(a = "caller_rtc_uid") String callerRtcUid,
                           @t(a = "callee_rtc_uid") String calleeRtcUid);

    /**
     * Same endpoint as the two-argument missingCall, with phone_type added.
     */
    @o(a = "Phone/missingCall")
    b_2<ad> missingCall(@t(a = "caller_rtc_uid") String callerRtcUid,
                           @t(a = "callee_rtc_uid") String calleeRtcUid,
                           @t(a = "phone_type") String phoneType);
}
