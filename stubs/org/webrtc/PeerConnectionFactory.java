// Stand-in for WebRTC's PeerConnectionFactory (org.webrtc, Google's native WebRTC library, not
// served here): makes the media-less peer connections, streams, tracks and sources.
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {

    public static class Options {
    }

    public static void initializeAndroidGlobals(Context context, boolean videoHwAcceleration) {
    }

    public PeerConnectionFactory(Options options) {
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
    }

    /**
     * The ICE servers and constraints are ignored here, unlike WebRTC, which uses them when
     * gathering candidates and configuring the connection.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public void dispose() {
    }
}
