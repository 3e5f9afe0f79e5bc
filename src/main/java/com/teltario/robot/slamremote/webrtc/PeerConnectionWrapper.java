/*
 * Owns one WebRTC peer connection and its factory, from createPeerConnection until close; init
 * must run first so the context and listener are set. Offer, answer, remote description and
 * candidate calls reach the connection only while it is open. Created descriptions are set locally
 * and passed on, and ICE changes and data channel messages go out through PeerConnectionEvents.
 * The closed flag, true before createPeerConnection and again after close, is checked by most
 * callbacks so that little is reported once closing has begun.
 */
package com.teltario.robot.slamremote.webrtc;

import android.content.Context;
import android.util.Log;

import com.teltario.robotrtcsdk.rtc.AppRTCClient;

import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Receive-only peer connection to the robot: no local media, the robot's video goes to the remote
 * renderer, and one data channel carries the control messages. Events come on WebRTC's thread.
 */
public class PeerConnectionWrapper {
    private static final String TAG = "PeerConnectionWrapper";
    private static final String DATA_CHANNEL_LABEL = "ApprtcDemo data";

    public interface PeerConnectionEvents {
        void onLocalSessionDescription(SessionDescription sdp);

        void onLocalIceCandidate(IceCandidate candidate);

        void onLocalIceCandidates(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionError(String description);

        void onDataChannelMessage(String message);

        void onDataChannelStateChange(DataChannel.State state);
    }

    private Context context;
    private PeerConnectionEvents events;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private DataChannel dataChannel;
    private VideoRenderer remoteRenderer;
    private boolean showRemote;
    /**
     * Starts true, so calls made before createPeerConnection are ignored.
     */
    private boolean closed = true;
    /**
     * The same observer serves both creating and setting descriptions; only creation results lead
     * to further work.
     */
    private final SdpObserver sdpObserver = new LocalSdpObserver();

    public PeerConnectionWrapper() {
    }

    public void init(Context appContext, PeerConnectionEvents events) {
        this.context = appContext;
        this.events = events;
    }

    public synchronized void createPeerConnection(EglBase.Context eglContext, SurfaceViewRenderer remote,
                                                  AppRTCClient.SignalingParameters params, boolean showRemote) {
        // Remote video is shown only when it is requested and a renderer view was given; this flag
        // also sets OfferToReceiveVideo.
        this.showRemote = showRemote && remote != null;
        closed = false;
        PeerConnectionFactory.initializeAndroidGlobals(context, true);
        factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
        factory.setVideoHwAccelerationOptions(eglContext, eglContext);
        // With an empty ICE server list there is no STUN or TURN, so only local host candidates
        // are gathered and the peers must reach each other directly.
        peerConnection = factory.createPeerConnection(new ArrayList<PeerConnection.IceServer>(),
                new MediaConstraints(), new PcObserver());
        if (this.showRemote) {
            remoteRenderer = new VideoRenderer(remote);
        }
        // Created before any offer, so the channel is part of the description this side creates.
        // Channels the robot opens are observed in onDataChannel.
        dataChannel = peerConnection.createDataChannel(DATA_CHANNEL_LABEL, new DataChannel.Init());
        observe(dataChannel);
    }

    private MediaConstraints receiveConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        // With showRemote false this gives OfferToReceiveVideo "false"; audio is never requested
        // in either case.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(showRemote)));
        return constraints;
    }

    public void createOffer() {
        if (peerConnection != null && !closed) {
            peerConnection.createOffer(sdpObserver, receiveConstraints());
        }
    }

    public void createAnswer() {
        if (peerConnection != null && !closed) {
            peerConnection.createAnswer(sdpObserver, receiveConstraints());
        }
    }

    public void setRemoteDescription(SessionDescription sdp) {
        if (peerConnection != null && !closed) {
            peerConnection.setRemoteDescription(sdpObserver, sdp);
        }
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        if (peerConnection != null && !closed) {
            peerConnection.addIceCandidate(candidate);
        }
    }

    public void sendData(byte[] data) {
        // A local copy, because close may set dataChannel to null between the check and the send.
        // The false flag marks the bytes as text rather than binary.
        DataChannel channel = dataChannel;
        if (channel != null) {
            channel.send(new DataChannel.Buffer(ByteBuffer.wrap(data), false));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * The lock lets only the first call dispose resources. onPeerConnectionClosed runs after the
     * lock is released, and only for that first call.
     */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            if (dataChannel != null) {
                dataChannel.dispose();
                dataChannel = null;
            }
            // The connection is disposed before the factory that created it.
            peerConnection.dispose();
            peerConnection = null;
            if (remoteRenderer != null) {
                remoteRenderer.dispose();
                remoteRenderer = null;
            }
            factory.dispose();
            factory = null;
        }
        PeerConnectionEvents listener = events;
        if (listener != null) {
            listener.onPeerConnectionClosed();
        }
    }

    private void reportError(String description) {
        Log.e(TAG, description);
        // Errors after close are still logged but not reported.
        if (events != null && !closed) {
            events.onPeerConnectionError(description);
        }
    }

    private void observe(final DataChannel channel) {
        channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
            }

            @Override
            public void onStateChange() {
                // Only the channel created here reports state changes; channels the robot opens
                // deliver messages but no state, and after close nothing is reported.
                if (channel == dataChannel && events != null) {
                    events.onDataChannelStateChange(channel.state());
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                // Reads every remaining byte and decodes it as UTF-8 text.
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                if (events != null && !closed) {
                    events.onDataChannelMessage(new String(bytes, StandardCharsets.UTF_8));
                }
            }
        });
    }

    private class LocalSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // A local copy, because close may set the field to null. Each created offer or answer
            // is applied locally with this same observer, then handed to events for sending.
            PeerConnection connection = peerConnection;
            if (connection == null || closed) {
                return;
            }
            connection.setLocalDescription(this, sdp);
            events.onLocalSessionDescription(sdp);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            reportError("createSDP: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP: " + error);
        }
    }

    private class PcObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            if (events == null || closed) {
                return;
            }
            // CONNECTED is reported, and DISCONNECTED and FAILED both map to onIceDisconnected;
            // every other state is ignored.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected();
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED
                    || newState == PeerConnection.IceConnectionState.FAILED) {
                events.onIceDisconnected();
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (events != null && !closed) {
                events.onLocalIceCandidate(candidate);
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // The renderer is attached only when one exists and the stream has exactly one video
            // track.
            if (remoteRenderer != null && stream.videoTracks.size() == 1) {
                stream.videoTracks.get(0).addRenderer(remoteRenderer);
            }
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            // Data channels opened by the robot get the same message handling as the local one.
            observe(channel);
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }
}
