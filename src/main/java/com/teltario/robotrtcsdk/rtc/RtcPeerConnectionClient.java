/*
 * Holds a single peer connection for the whole process, rebuilt by each createPeerConnection and
 * torn down by close. A call runs in this order: createPeerConnection, then createOffer or
 * createAnswer, with setRemoteDescription and addRemoteIceCandidate fed from signalling, and close
 * at the end. Local SDP, local ICE candidates, ICE state and data-channel traffic leave through
 * the current PeerConnectionEvents listener, which each callback reads once into a local variable.
 * Remote candidates are held back until a remote description exists. Screen sharing replaces the
 * capturer and rebuilds the local video source and track inside the same stream. Most methods that
 * change shared fields lock on the instance.
 */
package com.teltario.robotrtcsdk.rtc;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.projection.MediaProjection;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The peer connection of the current call (one per process): the local camera and microphone
 * tracks, the remote tracks shown in the remote renderer, SDP and ICE exchange, and a data channel.
 * Its events go to one PeerConnectionEvents listener, which a re-created call screen replaces.
 */
public class RtcPeerConnectionClient {
    private static final String TAG = "RtcPeerConnectionClient";
    private static final String DATA_CHANNEL_LABEL = "ApprtcDemo data";
    /**
     * Sent as UTF-8 bytes over the data channel when the camera reports an error, so the other
     * peer learns of it as well as the local listener.
     */
    private static final String CAMERA_OPEN_FAIL = "CAMERA_OPEN_FAIL";
    /**
     * Every capturer is started with the same request, 1280x720 at 30 fps: at creation, on
     * restart, and after a source swap.
     */
    private static final int VIDEO_WIDTH = 1280;
    private static final int VIDEO_HEIGHT = 720;
    private static final int VIDEO_FPS = 30;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Created when the class loads and reused by every call, so createPeerConnection has to reset
     * per-call state such as the candidate queue and the closed flag.
     */
    private static final RtcPeerConnectionClient ourInstance = new RtcPeerConnectionClient();

    public static RtcPeerConnectionClient getInstance() {
        return ourInstance;
    }

    public interface onPeerConnectionClosedListener {
        void onPeerConnectionClosed();
    }

    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onDataChannelStatusChange(DataChannel.State state);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnected();

        void onIceDisconnected();

        void onIceConnectionFail();

        void onPeerConnectionClosed();

        void onPeerConnectionError(String description);

        void onDataChannelMessage(String message);

        void onCameraOpenFail();
    }

    /**
     * Copy-on-write, so close can loop over the listeners while other threads add or remove them.
     */
    private final List<onPeerConnectionClosedListener> mClosedListeners = new CopyOnWriteArrayList<>();
    /**
     * Remote candidates that arrive before a remote description is set; guarded by this object's
     * lock and emptied both on create and when they are flushed.
     */
    private final List<IceCandidate> mQueuedRemoteCandidates = new ArrayList<>();
    /**
     * Volatile, so callback threads see a listener swapped by setPeerConnectionEventsListener.
     * Readers copy it into a local first, so a swap between the null check and the call cannot
     * break the call.
     */
    private volatile PeerConnectionEvents mEvents;
    private PeerConnectionFactory mFactory;
    private PeerConnection mPeerConnection;
    private DataChannel mDataChannel;
    /**
     * The capturer currently feeding mVideoSource: either the camera capturer or a screen
     * capturer.
     */
    private VideoCapturer mVideoCapturer;
    /**
     * Kept for the whole call, so that stopScreenSharing can return to the camera and switchCamera
     * works even while the screen is shared.
     */
    private VideoCapturer mCameraCapturer;
    private VideoSource mVideoSource;
    private AudioSource mAudioSource;
    private MediaStream mLocalStream;
    private VideoTrack mLocalVideoTrack;
    private AudioTrack mLocalAudioTrack;
    private VideoTrack mRemoteVideoTrack;
    private AudioTrack mRemoteAudioTrack;
    private VideoRenderer mLocalRenderer;
    private VideoRenderer mRemoteRenderer;
    /**
     * Remembered so that remote tracks arriving later in onAddStream start in the state the user
     * last chose.
     */
    private boolean mRemoteVideoEnabled = true;
    private boolean mRemoteAudioEnabled = true;
    /**
     * Makes startVideoSource and stopVideoSource idempotent, so a second stop or a start without a
     * stop does nothing.
     */
    private boolean mVideoSourceStopped;
    /**
     * Starts true, so before the first call isPeerConnectionClosed reports true and close returns
     * at once.
     */
    private boolean mClosed = true;
    private Camera.PreviewCallback mPreviewCallback;

    private RtcPeerConnectionClient() {
    }

    public synchronized void createPeerConnection(Context context, EglBase.Context eglContext,
                                                  SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender,
                                                  PeerConnectionEvents events) {
        // Set before anything else, so callbacks fired during setup already reach this call's
        // listener.
        mEvents = events;
        mClosed = false;
        // Drops candidates left over from an earlier call that never got a remote description.
        mQueuedRemoteCandidates.clear();
        // The Android globals have to be initialised before a factory can be built.
        PeerConnectionFactory.initializeAndroidGlobals(context, true);
        mFactory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
        // Hands the shared EGL context to both the hardware encoder and the decoder.
        mFactory.setVideoHwAccelerationOptions(eglContext, eglContext);
        // With an empty ICE server list, no STUN or TURN server is used.
        mPeerConnection = mFactory.createPeerConnection(new ArrayList<PeerConnection.IceServer>(),
                new MediaConstraints(), new PcObserver());

        DataChannel.Init init = new DataChannel.Init();
        // Made before any offer is created, so the channel becomes part of the negotiated session.
        mDataChannel = mPeerConnection.createDataChannel(DATA_CHANNEL_LABEL, init);
        observe(mDataChannel);

        mLocalStream = mFactory.createLocalMediaStream("ARDAMS");
        // Both capturer fields start on the same camera object. Later code compares the two to
        // tell whether screen sharing is active.
        mCameraCapturer = createCameraCapturer();
        mVideoCapturer = mCameraCapturer;
        mVideoSource = mFactory.createVideoSource(mVideoCapturer);
        // Capture starts before the track is built, and the flag is cleared so that a later
        // stopVideoSource really stops it.
        mVideoCapturer.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS);
        mVideoSourceStopped = false;
        mLocalVideoTrack = mFactory.createVideoTrack("ARDAMSv0", mVideoSource);
        mLocalStream.addTrack(mLocalVideoTrack);
        mAudioSource = mFactory.createAudioSource(new MediaConstraints());
        mLocalAudioTrack = mFactory.createAudioTrack("ARDAMSa0", mAudioSource);
        mLocalStream.addTrack(mLocalAudioTrack);
        // The stream must be on the connection before createOffer or createAnswer, or its tracks
        // are not negotiated.
        mPeerConnection.addStream(mLocalStream);
        // Only the local track exists at this point. The remote renderer is stored now and
        // attached in onAddStream when the remote track arrives.
        setRenderers(localRender, remoteRender);
    }

    private VideoCapturer createCameraCapturer() {
        // The false argument asks the enumerator for capturers that deliver frames in byte buffers
        // rather than textures.
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        // Falls back to the first device. The loop then takes the last front-facing camera, so for
        // devices [back, front] the front one is chosen.
        String deviceName = enumerator.getDeviceNames()[0];
        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(name)) {
                deviceName = name;
            }
        }
        return enumerator.createCapturer(deviceName, new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String errorDescription) {
                // Only camera errors are acted on: the error is logged, the other peer is told
                // through the data channel, and the local listener is told. The other camera
                // events are ignored.
                Log.e(TAG, "onCameraError: " + errorDescription);
                sendMessageViaDataChannel(CAMERA_OPEN_FAIL.getBytes(UTF_8));
                PeerConnectionEvents events = mEvents;
                if (events != null) {
                    events.onCameraOpenFail();
                }
            }

            @Override
            public void onCameraDisconnected() {
            }

            @Override
            public void onCameraFreezed(String errorDescription) {
            }

            @Override
            public void onCameraOpening(String cameraName) {
            }

            @Override
            public void onFirstFrameAvailable() {
            }

            @Override
            public void onCameraClosed() {
            }
        });
    }

    private synchronized void setRenderers(SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender) {
        // Detaches the previous wrappers first, so a track never keeps drawing into the views of a
        // discarded screen.
        removeVideoRender();
        // The new wrappers are stored so that onAddStream and swapVideoSource can attach them to
        // tracks created later.
        mLocalRenderer = new VideoRenderer(localRender);
        mRemoteRenderer = new VideoRenderer(remoteRender);
        if (mLocalVideoTrack != null) {
            mLocalVideoTrack.addRenderer(mLocalRenderer);
        }
        if (mRemoteVideoTrack != null) {
            mRemoteVideoTrack.addRenderer(mRemoteRenderer);
        }
    }

    /**
     * Lets a re-created call screen take over the running call's tracks without touching the
     * connection.
     */
    public void reAddVideoSource(EglBase.Context eglContext, SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender) {
        setRenderers(localRender, remoteRender);
    }

    public synchronized void removeVideoRender() {
        if (mLocalVideoTrack != null && mLocalRenderer != null) {
            mLocalVideoTrack.removeRenderer(mLocalRenderer);
        }
        if (mRemoteVideoTrack != null && mRemoteRenderer != null) {
            mRemoteVideoTrack.removeRenderer(mRemoteRenderer);
        }
        // Nulled so that onAddStream and swapVideoSource skip attaching until new renderers are
        // set.
        mLocalRenderer = null;
        mRemoteRenderer = null;
    }

    /**
     * Affects only callbacks made after the swap; events already delivered to the old listener are
     * not repeated.
     */
    public void setPeerConnectionEventsListener(PeerConnectionEvents events) {
        mEvents = events;
    }

    public void createOffer() {
        // Needs createPeerConnection to have run first. The result goes to LocalSdpObserver, which
        // passes it to the listener and then sets it locally.
        mPeerConnection.createOffer(new LocalSdpObserver(), receiveConstraints());
    }

    public void createAnswer() {
        mPeerConnection.createAnswer(new LocalSdpObserver(), receiveConstraints());
    }

    /**
     * Asks to receive both audio and video, as mandatory constraints, for both offers and answers.
     */
    private static MediaConstraints receiveConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        return constraints;
    }

    public void setRemoteDescription(SessionDescription sdp) {
        // Needs createPeerConnection to have run first. Failure is reported through reportError,
        // and the create callbacks stay empty because this call only sets a description.
        mPeerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
            }

            @Override
            public void onSetSuccess() {
                // Candidates that came before the description are added now.
                synchronized (RtcPeerConnectionClient.this) {
                    for (IceCandidate candidate : mQueuedRemoteCandidates) {
                        mPeerConnection.addIceCandidate(candidate);
                    }
                    mQueuedRemoteCandidates.clear();
                }
            }

            @Override
            public void onCreateFailure(String error) {
            }

            @Override
            public void onSetFailure(String error) {
                reportError("setRemoteDescription: " + error);
            }
        }, sdp);
    }

    public synchronized void addRemoteIceCandidate(IceCandidate candidate) {
        // Candidates that arrive before a call exists or after it is closed are dropped.
        if (mPeerConnection == null || mClosed) {
            return;
        }
        // A candidate can only be added once a remote description exists, so early ones are queued
        // until setRemoteDescription succeeds.
        if (mPeerConnection.getRemoteDescription() == null) {
            mQueuedRemoteCandidates.add(candidate);
        } else {
            mPeerConnection.addIceCandidate(candidate);
        }
    }

    public void setAudioEnabled(boolean enable) {
        // Mutes by disabling the track, not removing it, so nothing is renegotiated; a disabled
        // WebRTC track sends silence or black frames.
        if (mLocalAudioTrack != null) {
            mLocalAudioTrack.setEnabled(enable);
        }
    }

    public void setVideoEnabled(boolean enable) {
        if (mLocalVideoTrack != null) {
            mLocalVideoTrack.setEnabled(enable);
        }
    }

    public synchronized void setRemoteVideoEnabled(boolean enable) {
        // The flag is stored even when no remote track exists yet, and onAddStream applies it
        // later.
        mRemoteVideoEnabled = enable;
        if (mRemoteVideoTrack != null) {
            mRemoteVideoTrack.setEnabled(enable);
        }
    }

    public synchronized void setRemoteAudioEnabled(boolean enable) {
        mRemoteAudioEnabled = enable;
        if (mRemoteAudioTrack != null) {
            mRemoteAudioTrack.setEnabled(enable);
        }
    }

    public synchronized void startVideoSource() {
        if (mVideoCapturer != null && mVideoSourceStopped) {
            // Restarts the current capturer with the same format; it only acts after a stop.
            mVideoCapturer.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS);
            mVideoSourceStopped = false;
        }
    }

    public synchronized void stopVideoSource() {
        if (mVideoCapturer != null && !mVideoSourceStopped) {
            try {
                mVideoCapturer.stopCapture();
            } catch (InterruptedException e) {
                // stopCapture can be interrupted. The interrupt status is restored and the source
                // is still marked stopped.
                Thread.currentThread().interrupt();
            }
            mVideoSourceStopped = true;
        }
    }

    public void switchCamera() {
        // Works on the camera capturer, not the current one, so switching is possible while the
        // screen is shared. A null handler means the result is not reported.
        if (mCameraCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) mCameraCapturer).switchCamera(null);
        }
    }

    public void setLocalCameraPreviewCallback(Camera.PreviewCallback previewCallback) {
        mPreviewCallback = previewCallback;
    }

    /**
     * Replaces the camera as the video source with the screen that the MediaProjection grant in
     * data captures.
     */
    public synchronized void startScreenSharing(EglBase.Context eglContext, Context context, int resultCode, Intent data) {
        // The current capture stops before its capturer is replaced.
        stopVideoSource();
        // When sharing is already active, the old screen capturer is disposed. The camera capturer
        // is never disposed here, because it is needed again later.
        if (mVideoCapturer != mCameraCapturer) {
            mVideoCapturer.dispose();
        }
        // Builds the screen capturer from the MediaProjection permission Intent, with an empty
        // projection callback.
        mVideoCapturer = new ScreenCapturerAndroid(data, new MediaProjection.Callback() {
        });
        swapVideoSource();
    }

    public synchronized void stopScreenSharing() {
        // Does nothing when the camera is already the source.
        if (mVideoCapturer == mCameraCapturer) {
            return;
        }
        stopVideoSource();
        mVideoCapturer.dispose();
        mVideoCapturer = mCameraCapturer;
        swapVideoSource();
    }

    /**
     * A WebRTC video source is bound to its capturer when it is made, so changing capturers needs
     * a new source and a new track. Callers hold this object's lock.
     */
    private void swapVideoSource() {
        // The old track's enabled state is copied to the new track, so a muted video stays muted
        // across the swap.
        boolean enabled = mLocalVideoTrack.enabled();
        mLocalStream.removeTrack(mLocalVideoTrack);
        if (mLocalRenderer != null) {
            mLocalVideoTrack.removeRenderer(mLocalRenderer);
        }
        // The track is disposed before the source it was built on.
        mLocalVideoTrack.dispose();
        mVideoSource.dispose();
        mVideoSource = mFactory.createVideoSource(mVideoCapturer);
        mVideoCapturer.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS);
        mVideoSourceStopped = false;
        // The new track reuses the old id and goes back into the same local stream, with the local
        // renderer moved over to it.
        mLocalVideoTrack = mFactory.createVideoTrack("ARDAMSv0", mVideoSource);
        mLocalVideoTrack.setEnabled(enabled);
        if (mLocalRenderer != null) {
            mLocalVideoTrack.addRenderer(mLocalRenderer);
        }
        mLocalStream.addTrack(mLocalVideoTrack);
    }

    public void sendMessageViaDataChannel(byte[] data) {
        // The field is read once. After close it is null and the message is dropped. The false
        // flag sends the data as a text frame.
        DataChannel channel = mDataChannel;
        if (channel != null) {
            channel.send(new DataChannel.Buffer(ByteBuffer.wrap(data), false));
        }
    }

    public void getStat(StatsObserver observer) {
        if (mPeerConnection != null) {
            // A null track asks for stats of the whole connection. Nothing happens before the
            // first call exists.
            mPeerConnection.getStats(observer, null);
        }
    }

    /**
     * Also true before the first createPeerConnection.
     */
    public boolean isPeerConnectionClosed() {
        return mClosed;
    }

    public void addOnPeerConnectionClosedListener(onPeerConnectionClosedListener listener) {
        mClosedListeners.add(listener);
    }

    public void removeOnPeerConnectionClosedListener(onPeerConnectionClosedListener listener) {
        mClosedListeners.remove(listener);
    }

    /**
     * Ends the call's media and connection, then tells the events listener and the closed-listeners.
     */
    public void close() {
        synchronized (this) {
            // Only the first close does the teardown and notifies, even if close is reached from
            // several paths.
            if (mClosed) {
                return;
            }
            mClosed = true;
            // Renderers are detached before the tracks behind them are disposed.
            removeVideoRender();
            if (mDataChannel != null) {
                mDataChannel.dispose();
                // Nulled so that sendMessageViaDataChannel drops messages and onStateChange stops
                // matching this channel.
                mDataChannel = null;
            }
            // The connection goes first and the factory last, because the factory created
            // everything else.
            mPeerConnection.dispose();
            stopVideoSource();
            mVideoCapturer.dispose();
            // While the screen is shared the camera capturer is a separate object and needs its
            // own dispose.
            if (mCameraCapturer != mVideoCapturer) {
                mCameraCapturer.dispose();
            }
            mVideoSource.dispose();
            mAudioSource.dispose();
            mFactory.dispose();
            // The remote tracks belonged to the disposed connection. Afterwards,
            // setRemoteVideoEnabled and setRemoteAudioEnabled only record their flag.
            mRemoteVideoTrack = null;
            mRemoteAudioTrack = null;
        }
        // Listeners are notified after the lock is released, so their code does not run while this
        // object's monitor is held.
        PeerConnectionEvents events = mEvents;
        if (events != null) {
            events.onPeerConnectionClosed();
        }
        for (onPeerConnectionClosedListener listener : mClosedListeners) {
            listener.onPeerConnectionClosed();
        }
    }

    private void reportError(String description) {
        Log.e(TAG, description);
        PeerConnectionEvents events = mEvents;
        // The error is always logged, but the listener hears it only while the call is open.
        if (events != null && !mClosed) {
            events.onPeerConnectionError(description);
        }
    }

    /**
     * Used for both the channel this side creates and the one the other peer opens.
     */
    private void observe(final DataChannel channel) {
        channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
            }

            @Override
            public void onStateChange() {
                PeerConnectionEvents events = mEvents;
                // Only this side's own channel reports state changes. Messages are passed on from
                // both channels.
                if (channel == mDataChannel && events != null) {
                    events.onDataChannelStatusChange(channel.state());
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                // Copies the remaining bytes and decodes them as UTF-8, whether the frame was
                // binary or text.
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                PeerConnectionEvents events = mEvents;
                if (events != null) {
                    events.onDataChannelMessage(new String(bytes, UTF_8));
                }
            }
        });
    }

    private class LocalSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            PeerConnection peerConnection = mPeerConnection;
            // A description created after close is thrown away.
            if (peerConnection == null || mClosed) {
                return;
            }
            PeerConnectionEvents events = mEvents;
            if (events != null) {
                // The listener gets the description for signalling before it is set locally.
                events.onLocalDescription(sdp);
            }
            peerConnection.setLocalDescription(this, sdp);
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
            PeerConnectionEvents events = mEvents;
            // Once the call is closed, ICE state changes are not reported.
            if (events == null || mClosed) {
                return;
            }
            // Only CONNECTED, DISCONNECTED and FAILED are reported; every other state is ignored.
            switch (newState) {
                case CONNECTED:
                    events.onIceConnected();
                    break;
                case DISCONNECTED:
                    events.onIceDisconnected();
                    break;
                case FAILED:
                    events.onIceConnectionFail();
                    break;
                default:
                    break;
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
            // Each local candidate is passed to the listener to be sent through signalling, unless
            // the call is closed.
            PeerConnectionEvents events = mEvents;
            if (events != null && !mClosed) {
                events.onIceCandidate(candidate);
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // Holds the lock so that a concurrent setRenderers or setRemote*Enabled sees either no
            // remote track or a fully set up one.
            synchronized (RtcPeerConnectionClient.this) {
                // A track is taken only when the stream holds exactly one of that kind. It gets
                // the remembered enabled flag and the current remote renderer.
                if (stream.videoTracks.size() == 1) {
                    mRemoteVideoTrack = stream.videoTracks.get(0);
                    mRemoteVideoTrack.setEnabled(mRemoteVideoEnabled);
                    if (mRemoteRenderer != null) {
                        mRemoteVideoTrack.addRenderer(mRemoteRenderer);
                    }
                }
                if (stream.audioTracks.size() == 1) {
                    mRemoteAudioTrack = stream.audioTracks.get(0);
                    mRemoteAudioTrack.setEnabled(mRemoteAudioEnabled);
                }
            }
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            // The other side's channel: its messages arrive here.
            observe(dataChannel);
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }
}
