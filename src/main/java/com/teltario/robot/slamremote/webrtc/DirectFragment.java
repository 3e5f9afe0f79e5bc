/*
 * Runs a direct WebRTC call with a peer at a given IP. Arguments give the target and options; the
 * fragment then optionally sets up a remote video renderer, builds the peer connection wrapper and
 * signaling client, and connects. Signaling callbacks drive the offer/answer and ICE exchange,
 * while the wrapper's callbacks feed local descriptions and candidates back to the client.
 * Outgoing bytes are queued until the data channel opens. A string marker on the data channel
 * tells each side whether closing counts as a hang-up or a lost connection, and the listener hears
 * only one of the two.
 */
package com.teltario.robot.slamremote.webrtc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.robot.slamremote.R;
import com.teltario.robotrtcsdk.listener.PhoneEventListener;
import com.teltario.robotrtcsdk.rtc.AppRTCClient;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

public class DirectFragment extends Fragment
        implements PeerConnectionWrapper.PeerConnectionEvents,
        AppRTCClient.SignalingEvents {

    private String targetIp;
    private String cusId;
    private PeerConnectionWrapper peerConnection;
    private EglBase eglBase;
    private SurfaceViewRenderer remoteRenderer;
    /**
     * Must be set before onActivityCreated, which calls it without a null check; it is nulled
     * after a hang-up or disconnect report so that no later events reach it.
     */
    private PhoneEventListener phoneEventListener;
    private AppRTCClient client;
    /**
     * Set in onConnectedToRoom; onRemoteDescription and onLocalSessionDescription read its
     * initiator flag and depend on it being set first.
     */
    private AppRTCClient.SignalingParameters signalingParams;
    private boolean dataChannelOpen;
    private boolean connected;

    private final String tag = "DirectFragment";

    private boolean mIsShowRemote = true;
    /**
     * True once either side has asked to end the call, so that closing is reported as a hang-up
     * instead of a disconnect.
     */
    private boolean mIsEndToDisconnect = false;
    /**
     * Ensures OnPhoneDisconnect fires at most once.
     */
    private boolean mIsReportDisconnect = false;

    /**
     * Bytes sent before the data channel opens; they are flushed in order when it reaches OPEN.
     */
    private List<byte[]> pendingData = new ArrayList<>();

    public DirectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.direct_fragment_callee, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        targetIp = args.getString("ConnectTargetIP", null);
        cusId = args.getString("ConnectCusId", null);
        mIsShowRemote = args.getBoolean("IsShowRemoteScreen", true);
        // Only the IP is required; cusId may stay null.
        if(targetIp == null) {
            throw new IllegalArgumentException("You must give the target IP.");
        }

        Log.e(tag, "mTargetIP:" + targetIp + ", mIsShowRemote:" + mIsShowRemote);
        // Without the remote screen, eglBase and remoteRenderer stay null, and later calls pass
        // null or skip the renderer work.
        if (mIsShowRemote) {
            eglBase = EglBase.create();
            remoteRenderer = (SurfaceViewRenderer) getView().findViewById(R.id.remote_video_view);
            remoteRenderer.init(eglBase.getEglBaseContext(), null);
            remoteRenderer.setEnableHardwareScaler(true);
        }
        peerConnection = new PeerConnectionWrapper();
        peerConnection.init(getActivity().getApplicationContext(), this);
        if (mIsShowRemote) {
            // When the remote screen is hidden, a fixed id replaces cusId.
            client = new DirectSignalingClient(this, targetIp, cusId);
        } else {
            client = new DirectSignalingClient(this, targetIp, "Zenbo");
        }
        phoneEventListener.OnInitDone();
        connect();
    }

    public void connect() {
        client.connectToRoom(null);
    }

    private void applyScalingType() {
        if (mIsShowRemote) {
            remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            remoteRenderer.requestLayout();
        }
    }

    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        // Runs before the offer or answer steps below, which all act on the connection it creates.
        peerConnection.createPeerConnection(eglBase == null ? null : eglBase.getEglBaseContext(),
                remoteRenderer, params, mIsShowRemote);
        signalingParams = params;
        // The initiator creates an offer. Otherwise the room's offer is applied and answered, then
        // the room's candidates are added after that remote description.
        if (signalingParams.initiator) {
            Log.e(tag, "createOffer");
            peerConnection.createOffer();
        } else {
            if (params.offerSdp != null) {
                peerConnection.setRemoteDescription(params.offerSdp);
                peerConnection.createAnswer();
            }
            if (params.iceCandidates != null) {
                // Add remote ICE candidates from room.
                for (IceCandidate iceCandidate : params.iceCandidates) {
                    peerConnection.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        if (peerConnection != null) {
            peerConnection.setRemoteDescription(sdp);
            // Only the non-initiator answers; an initiator receiving a description is taking the
            // peer's answer.
            if (!signalingParams.initiator) {
                peerConnection.createAnswer();
            }
        }
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        if (peerConnection != null) {
            peerConnection.addRemoteIceCandidate(candidate);
        }
    }

    @Override
    public void onChannelClose() {
        Log.e(tag, "onChannelClose");
        disconnect();
    }

    @Override
    public void onChannelError(String description) {
    }

    @Override
    public void onLocalSessionDescription(final SessionDescription sdp) {
        if (client != null) {
            // The role decides whether the local description goes out as an offer or as an answer.
            if (signalingParams.initiator) {
                client.sendOfferSdp(sdp);
            } else {
                client.sendAnswerSdp(sdp);
            }
        }
    }

    @Override
    public void onLocalIceCandidate(final IceCandidate candidate) {
        if (client != null) {
            client.sendLocalIceCandidate(candidate);
        }
    }

    @Override
    public void onLocalIceCandidates(final IceCandidate[] candidates) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onIceConnected() {
        // Reports the connection only on the first ICE connect, not on later reconnects.
        if (phoneEventListener != null && !connected) {
            phoneEventListener.OnPhoneConnected();
        }
        connected = true;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyScalingType();
            }
        });
    }

    @Override
    public void onIceDisconnected() {
        Log.e(tag, "onIceDisconnected");
        disconnect();
        connected = false;
    }

    public void hangUp() {
        // The flag is set before sending and disconnecting, so disconnect skips OnPhoneDisconnect
        // and closing is reported as a hang-up. The marker is sent first because disconnect nulls
        // the peer connection.
        mIsEndToDisconnect = true;
        sendMessage("IS_FINISH_TO_CLOSE");
        disconnect();
    }

    @Override
    public void onPeerConnectionClosed() {
        Log.e(tag, "onPeerConnectionClosed");
        // The listener is cleared after the hang-up report, so it fires once.
        if (mIsEndToDisconnect && phoneEventListener != null) {
            phoneEventListener.OnHangupEvent();
            phoneEventListener = null;
        }
    }

    @Override
    public void onPeerConnectionError(String description) {
        Log.e(tag, "onPeerConnectionError" + description);
    }

    @Override
    public void onDataChannelMessage(final String s) {
        // The peer's hang-up marker is consumed here and not forwarded; the next disconnect then
        // counts as a hang-up.
        if (s.equals("IS_FINISH_TO_CLOSE")) {
            Log.e(tag, "Time to disconnect");
            mIsEndToDisconnect = true;
        } else if (phoneEventListener != null) {
            phoneEventListener.OnDataChannelMessage(s);
        }
    }

    @Override
    public void onRemoteVideoStatusChange(boolean isEnabled) {
    }

    @Override
    public void onRemoteAudioStatusChange(boolean isEnabled) {
    }

    @Override
    public void onRemoteScreenSharingStatus(boolean isEnabled) {

    }

    public void sendMessage(String message) {
        sendData(message.getBytes());
    }

    public void sendData(byte[] data) {
        // Queues data while the channel is closed or the connection is gone.
        if (dataChannelOpen && peerConnection != null) {
            peerConnection.sendData(data);
        } else {
            pendingData.add(data);
        }
    }

    @Override
    public void onDataChannelStateChange(DataChannel.State state) {
        if (state == DataChannel.State.OPEN) {
            // The flag is set before flushing, so each sendData in the loop sends directly instead
            // of adding to the list being iterated; the list is cleared only after the loop.
            dataChannelOpen = true;
            for (byte[] data : pendingData) {
                sendData(data);
            }
            pendingData.clear();
        } else {
            dataChannelOpen = false;
        }
    }

    public void disconnect() {
        // Reports a lost connection only when neither side asked to end the call and it has not
        // already been reported.
        if (phoneEventListener != null && !mIsEndToDisconnect && !mIsReportDisconnect) {
            mIsReportDisconnect = true;
            phoneEventListener.OnPhoneDisconnect();
            Log.e(tag, "Call OnPhoneDisconnect");
            phoneEventListener = null;
        }

        // Both references are nulled after closing, so repeat calls from callbacks and onDestroy
        // do nothing more.
        if (client != null) {
            client.disconnectFromRoom();
            client = null;
        }
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }
    }

    @Override
    public void onDestroy() {
        Log.e(tag, "Fragment start destroy");
        disconnect();
        if (peerConnection != null) {
            if (!peerConnection.isClosed()) {
                peerConnection.close();
            }
            peerConnection = null;
        }
        // The renderer is released before eglBase because it was initialised with that EGL
        // context.
        if (remoteRenderer != null) {
            remoteRenderer.release();
            remoteRenderer = null;
        }
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        super.onDestroy();
    }

    public void setPhoneEventListener(PhoneEventListener listener) {
        Log.e(tag, "setPhoneEventListener");
        phoneEventListener = listener;
    }
}
