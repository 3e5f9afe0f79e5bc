/*
 * Plays the answering side of a call for tests. join opens its own socket.io connection and walks
 * a fixed handshake, after which each send_msg_client payload goes to onSignal. An offer becomes
 * the remote description and triggers createAnswer. The PeerConnection then reports back through
 * the SdpObserver and Observer callbacks implemented here, and onCreateSuccess and onIceCandidate
 * send the answer and local candidates out as send_msg JSON. Data channels the offering side opens
 * are watched, so a subclass sees each open channel and each UTF-8 message, while signalling
 * hangups go to onHangup.
 */
package com.teltario.robotrtcsdk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * The other end of an app's call, played by a test: it joins the call's room through the signalling
 * stand-in, answers the app's offer through the WebRTC stand-in, and hands on what arrives. A
 * subclass calls {@link #join} once its own fields are set.
 */
public abstract class AnsweringPeer implements PeerConnection.Observer, SdpObserver {
    /**
     * Assigned by join; signal uses it, and the callbacks that call signal can only fire after an
     * offer has arrived on this socket.
     */
    public Socket socket;
    /**
     * Created at construction with an empty ICE server list, so only locally gathered candidates
     * are exchanged; this object receives every PeerConnection and SDP callback.
     */
    protected final PeerConnection peer = new PeerConnectionFactory(new PeerConnectionFactory.Options())
            .createPeerConnection(new ArrayList<PeerConnection.IceServer>(), new MediaConstraints(), this);

    protected void join(String ticket, String room) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew makes socket.io open a separate connection instead of reusing a cached manager,
        // so this peer's socket stays apart from the app's socket in the same JVM.
        options.forceNew = true;
        socket = IO.socket("https://api.example", options);
        // Each handler triggers the next step: the ticket goes out on connect, the room is
        // requested once authenticated, and answer_signal is sent when the room is ready, so the
        // app's offer can only arrive after all three.
        socket.on("connect", args -> socket.emit("authentication", ticket));
        socket.on("authenticated", args -> socket.emit("receive_call", room));
        socket.on("receive_call_ready", args -> socket.emit("answer_signal"));
        socket.on("hangup", args -> onHangup());
        // The first argument is cast to String; it is JSON text that onSignal parses.
        socket.on("send_msg_client", args -> onSignal((String) args[0]));
        // Handlers are registered before connecting so that no event of the first connection is
        // missed.
        socket.connect();
    }

    /** The app's side hung up through the signalling server. */
    protected void onHangup() {
    }

    /** A data channel of the call is open. */
    protected abstract void onChannelOpen(DataChannel channel);

    /** A data-channel message from the app. */
    protected abstract void onChannelMessage(String message) throws JSONException;

    /**
     * Types other than offer and candidate are ignored; malformed JSON or a missing key throws
     * IllegalStateException, with the text attached, on the socket's event thread.
     */
    private void onSignal(String text) {
        try {
            JSONObject json = new JSONObject(text);
            if (json.getString("type").equals("offer")) {
                // The remote offer is applied before the answer is requested; createAnswer
                // delivers its result to onCreateSuccess.
                peer.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.OFFER, json.getString("sdp")));
                peer.createAnswer(this, new MediaConstraints());
            } else if (json.getString("type").equals("candidate")) {
                // Keys match what onIceCandidate writes: id carries the sdpMid and label the
                // m-line index.
                peer.addIceCandidate(new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad signal " + text, e);
        }
    }

    private void signal(JSONObject json) {
        // Every outgoing signal is one JSON string under send_msg, the counterpart of the
        // send_msg_client event handled in join.
        socket.emit("send_msg", json.toString());
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        // The answer is applied locally before it is sent; the local candidates that follow arrive
        // through onIceCandidate.
        peer.setLocalDescription(this, sdp);
        try {
            signal(new JSONObject().put("type", "answer").put("sdp", sdp.description));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        try {
            // Written with the same keys onSignal reads: label for sdpMLineIndex, id for sdpMid
            // and candidate for the SDP line.
            signal(new JSONObject().put("type", "candidate").put("label", candidate.sdpMLineIndex)
                    .put("id", candidate.sdpMid).put("candidate", candidate.sdp));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDataChannel(final DataChannel dataChannel) {
        // Only channels opened by the remote side arrive here, and each gets its own observer.
        dataChannel.registerObserver(new DataChannel.Observer() {
            @Override public void onBufferedAmountChange(long previousAmount) { }
            @Override public void onStateChange() {
                // onStateChange also fires for other states such as CLOSING and CLOSED; only OPEN
                // is passed on.
                if (dataChannel.state() == DataChannel.State.OPEN) {
                    onChannelOpen(dataChannel);
                }
            }
            @Override public void onMessage(DataChannel.Buffer buffer) {
                try {
                    // The buffer's bytes are decoded as UTF-8 text whether or not the binary flag
                    // is set.
                    onChannelMessage(StandardCharsets.UTF_8.decode(buffer.data).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /**
     * These callbacks do nothing here; a subclass overrides the ones it wants to record, as
     * failures or ICE changes.
     */
    @Override public void onSetSuccess() { }
    @Override public void onCreateFailure(String error) { }
    @Override public void onSetFailure(String error) { }
    @Override public void onSignalingChange(PeerConnection.SignalingState state) { }
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { }
    @Override public void onIceConnectionReceivingChange(boolean receiving) { }
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { }
    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
    @Override public void onAddStream(MediaStream stream) { }
    @Override public void onRemoveStream(MediaStream stream) { }
    @Override public void onRenegotiationNeeded() { }
}
