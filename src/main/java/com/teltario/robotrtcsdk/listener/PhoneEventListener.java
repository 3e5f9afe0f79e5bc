/*
 * Declares the callbacks a phone session reports through: init done, connect, disconnect, hangup,
 * errors as RtcError, data channel text, and on/off changes of local and remote video, audio and
 * screen sharing.
 */
package com.teltario.robotrtcsdk.listener;

import com.teltario.robotrtcsdk.RtcError;

public interface PhoneEventListener {
    void OnInitDone();
    void OnPhoneConnected();
    void OnPhoneDisconnect();
    void OnRemoteVideoStatusChange(boolean isVideoEnabled);
    void OnRemoteAudioStatusChange(boolean isAudioEnabled);
    void OnLocalVideoStatusChange(boolean isVideoEnabled);
    void OnLocalAudioStatusChange(boolean isAudioEnabled);
    void OnLocalScreenSharingStatusChange(boolean isScreenSharingEnabled);
    void OnRemoteScreenSharingStatusChange(boolean isScreenSharingEnabled);
    void OnDataChannelMessage(String message);
    void OnError(RtcError error);

    void OnHangupEvent();
}
