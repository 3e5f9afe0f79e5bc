package com.teltario.robotrtcsdk.rtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * A signalling channel of a call: it carries local SDP and ICE candidates to the other peer and
 * reports what that peer sends through SignalingEvents.
 */
public interface AppRTCClient {

    /**
     * Parameters of a room to connect to.
     */
    class RoomConnectionParameters {
    }

    /**
     * What a room tells on connecting.
     */
    class SignalingParameters {
        public boolean initiator;
        public SessionDescription offerSdp;
        public List<IceCandidate> iceCandidates;
    }

    void connectToRoom(RoomConnectionParameters connectionParameters);

    void sendOfferSdp(SessionDescription sdp);

    void sendAnswerSdp(SessionDescription sdp);

    void sendLocalIceCandidate(IceCandidate candidate);

    void disconnectFromRoom();

    interface SignalingEvents {
        void onConnectedToRoom(SignalingParameters params);

        void onRemoteDescription(SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onChannelClose();

        void onChannelError(String description);

        void onRemoteVideoStatusChange(boolean enable);

        void onRemoteAudioStatusChange(boolean enable);

        void onRemoteScreenSharingStatus(boolean enable);
    }
}
