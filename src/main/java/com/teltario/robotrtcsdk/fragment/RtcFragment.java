/*
 * Runs one side of a WebRTC video call inside an Android fragment, with the subclass choosing
 * caller or callee through getRtcType. onViewCreated reads the call arguments and starts the call
 * through the shared RtcClient. It then either reattaches new renderers to an existing peer
 * connection client or creates one, and installs two listeners: peer-connection events and
 * signaling events. Signaling drives the offer/answer exchange, and local SDP and ICE candidates
 * go back out through RtcClient. Flags such as mIceConnected and isAnswered gate the
 * PhoneEventListener callbacks and choose the layout that updateVideoView applies, while OnHangup
 * or closeCall end the call once, guarded by isHangup.
 */
package com.teltario.robotrtcsdk.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.percent.PercentFrameLayout;
import android.support.percent.PercentLayoutHelper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teltario.robotrtcsdk.R;
import com.teltario.robotrtcsdk.RtcClient;
import com.teltario.robotrtcsdk.RtcError;
import com.teltario.robotrtcsdk.api.SocketService;
import com.teltario.robotrtcsdk.event.HangupEvent;
import com.teltario.robotrtcsdk.listener.PhoneEventListener;
import com.teltario.robotrtcsdk.model.CallEvent;
import com.teltario.robotrtcsdk.model.CallRequest;
import com.teltario.robotrtcsdk.rtc.RtcPeerConnectionClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.SurfaceViewRenderer;

/**
 * Subclasses must implement getRtcType and must supply either CALL_EVENT or CALL_REQUEST in the
 * arguments. As a SocketService.OnHangupListener, RtcClient can call OnHangup on this fragment
 * directly; the fragment registers itself in onViewCreated and unregisters when it hangs up.
 */
public abstract class RtcFragment extends BaseFragment implements SocketService.OnHangupListener {
    private final static String TAG = "RtcFragment";
    /**
     * Argument key for the callee's CallEvent; a Callee fragment without it throws
     * IllegalArgumentException in onViewCreated.
     */
    public final static String CALL_EVENT = "call_event";
    /**
     * Argument key for the caller's CallRequest; a Caller fragment without it throws
     * IllegalArgumentException in onViewCreated.
     */
    public final static String CALL_REQUEST = "call_request";
    /**
     * Read with a default of false. setLocalVideoEnable also writes it back into the arguments
     * when no peer connection client exists yet.
     */
    public final static String LOCAL_VIDEO_ENABLE = "local_video_enable";
    public static final String LOCAL_HOME_CAMERA_ENABLE = "local_home_camera_enable";
    public static final String DATA_CHANNEL_MESSAGE_HOME_CAMERA_CHANGE = "data_channel_message_home_camera_change";
    public static final String DATA_CHANNEL_MESSAGE_CONTROL_MOVE_FORWARD = "data_channel_message_control_move_forward";
    public static final String DATA_CHANNEL_MESSAGE_CONTROL_MOVE_BACKWARD = "data_channel_message_control_move_backward";
    public static final String DATA_CHANNEL_MESSAGE_CONTROL_MOVE_LEFT = "data_channel_message_control_move_left";
    public static final String DATA_CHANNEL_MESSAGE_CONTROL_MOVE_RIGHT = "data_channel_message_control_move_right";
    public static final String DATA_CHANNEL_MESSAGE_CONTROL_HEAD_UP = "data_channel_message_control_head_forward";
    public static final String DATA_CHANNEL_MESSAGE_CONTROL_HEAD_DOWN = "data_channel_message_control_head_backward";
    public static final String DATA_CHANNEL_MESSAGE_CONTROL_HEAD_LEFT = "data_channel_message_control_head_left";
    public static final String DATA_CHANNEL_MESSAGE_CONTROL_HEAD_RIGHT = "data_channel_message_control_head_right";
    public final static String LOCAL_AUDIO_ENABLE = "local_audio_enable";
    /**
     * Read into shouldAnswer with a default of false. answerCall sets it to true when it is called
     * before the call is ready, so onReceiveCallReady can answer later.
     */
    public static final String SHOULD_AUTO_ANSWER_CALL = "should_answer_call";
    public static final String KNOCK_KNOCK_ENABLE = "knock_knock_enable";
    /**
     * Thirty seconds, in milliseconds. The reconnect timer is posted after call-ready and after
     * every ICE disconnect, and it is removed when ICE connects.
     */
    private final static long RECONNECTING_TIMEOUT = 30 * 1000;

    /**
     * Local view geometry before the call is connected, in percent unless localUnitUsePixel is
     * set: 0,0,100,100 fills the whole layout.
     */
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;

    /**
     * Local view geometry once ICE is connected and the call is answered. In percent this is a 25%
     * by 25% inset with a 3% margin.
     */
    private static final int LOCAL_X_CONNECTED = 3;
    private static final int LOCAL_Y_CONNECTED = 3;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;

    /**
     * The remote view defaults to covering the whole layout, 0,0,100,100 in percent.
     */
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;
    /**
     * Data-channel messages that start with this prefix are internal. onDataChannelMessage keeps
     * them from reaching the listener.
     */
    private static final String SDK_DATA_CHANNEL_PREFIX = "asus_webrtc_sdk";
    /**
     * Sent over the data channel by OnHangup. If the channel is not open, the message is queued.
     */
    private static final String DATA_CHANNEL_HANGUP_CALL = SDK_DATA_CHANNEL_PREFIX + "_hangup_call";
    /**
     * Milliseconds that OnHangup waits before mHangupTimeoutRunnable reports OnHangupEvent itself.
     */
    private static final int HANGUP_EVENT_TIMEOUT = 5000;


    /**
     * Reports RtcError code 2 when ICE has not connected within RECONNECTING_TIMEOUT. Because the
     * same instance is posted and removed through mHandler, onIceConnected can cancel any pending
     * copy.
     */
    private final Runnable mReconnectingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "RECONNECTING_TIMEOUT: ");
            if (mPhoneEventListener != null) {
                mPhoneEventListener.OnError(new RtcError(2));
            }
        }
    };

    /**
     * Set by onIceConnected and onIceDisconnected. Together with isAnswered it picks the connected
     * layout. setLocalVideoEnable and setLocalAudioEnable throw while it is false and a peer
     * client exists.
     */
    private boolean mIceConnected;
    private boolean isScreenSharing;
    /**
     * Once-only guard shared by OnHangup and closeCall, so the hangup signaling and close run at
     * most once per fragment.
     */
    private boolean isHangup;
    /**
     * True once either side has answered: answerCall on the callee or onAnswer from signaling.
     * Until then, audio stays disabled and OnPhoneConnected is withheld.
     */
    private boolean isAnswered;
    /**
     * Set by onReceiveCallReady. Before this, answerCall only records the request in shouldAnswer.
     */
    private boolean isReadyToAnswer;
    private boolean shouldAnswer;
    private boolean enableKnockKnock;
    /**
     * Follows the data channel state reported by onDataChannelStatusChange. While it is false,
     * outgoing messages are queued in mDataChannelMessageQueue.
     */
    private boolean isDataChannelReady;

    private RendererCommon.ScalingType mLocalScalingType;
    private RendererCommon.ScalingType mRemoteScalingType;

    protected CallEvent mCallEvent;
    protected CallRequest mCallRequest;

    private FrameLayout mLocalVideoViewLayout;
    private FrameLayout mRemoteVideoViewLayout;

    private SurfaceViewRenderer mLocalVideoView;
    private SurfaceViewRenderer mRemoteVideoView;
    private EglBase mRootEglBase;

    private boolean mLocalVideoEnable;
    private boolean mLocalAudioEnable;
    private boolean mRemoteVideoEnable;
    private boolean mRemoteAudioEnable;
    /**
     * Layout values read by updateVideoView. They are percent of the parent unless mLocalUsePixel
     * or mRemoteUsePixel is set, in which case they are pixels. VideoViewPropertyBuilder.commit
     * replaces them.
     */
    private float mConnectingLocalX = LOCAL_X_CONNECTING;
    private float mConnectingLocalY = LOCAL_Y_CONNECTING;
    private float mConnectingLocalWidth = LOCAL_WIDTH_CONNECTING;
    private float mConnectingLocalHeight = LOCAL_HEIGHT_CONNECTING;
    private float mConnectedLocalX = LOCAL_X_CONNECTED;
    private float mConnectedLocalY = LOCAL_Y_CONNECTED;
    private float mConnectedLocalWidth = LOCAL_WIDTH_CONNECTED;
    private float mConnectedLocalHeight = LOCAL_HEIGHT_CONNECTED;
    private float mRemoteX = REMOTE_X;
    private float mRemoteY = REMOTE_Y;
    private float mRemoteWidth = REMOTE_WIDTH;
    private float mRemoteHeight = REMOTE_HEIGHT;
    /**
     * A value of -1 means the layout's own gravity is left unchanged; any other value is copied
     * into the LayoutParams.gravity of the view.
     */
    private int mLocalGravity = -1;
    private int mRemoteGravity = -1;
    private boolean mLocalViewVisible = true;
    private boolean mRemoteViewVisible = true;

    private RtcClient mRtcClient;
    private RtcPeerConnectionClient mRtcPeerConnectionClient;
    private PhoneEventListener mPhoneEventListener;
    private AudioManager mAudioManager;
    private boolean mLocalUsePixel;
    private boolean mRemoteUsePixel;
    private Handler mHandler;
    /**
     * Fallback that reports OnHangupEvent if onPeerConnectionClosed has not done so within
     * HANGUP_EVENT_TIMEOUT. Both paths null the listener afterwards, so only the first of the two
     * reaches it.
     */
    private Runnable mHangupTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPhoneEventListener != null) {
                Log.d(TAG, "OnHangupEvent: ");
                mPhoneEventListener.OnHangupEvent();
                mPhoneEventListener = null;
            }
        }
    };
    /**
     * Kept here so updatePreviewCallback can apply it again when the peer client is reattached in
     * onViewCreated.
     */
    private Camera.PreviewCallback mPreviewCallback;
    private String mRoomName;
    /**
     * Messages sent before the data channel opened, held in the order they were sent. They are
     * flushed and cleared when the state becomes OPEN.
     */
    private List<byte[]> mDataChannelMessageQueue = new ArrayList<>();


    /**
     * The role of this end of the call. It decides whether the local SDP is an offer or an answer,
     * which room name is matched, and which hangup call is made.
     */
    public enum Type {
        Caller,
        Callee
    }

    @Override
    protected int setupLayout() {
        return R.layout.fragment_caller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Saves the layout values, the media flags and the call-state flags. The call objects
     * themselves are read from the arguments again in onViewCreated. The keys must stay in step
     * with onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("localUsePixel", mLocalUsePixel);
        outState.putBoolean("remoteUsePixel", mRemoteUsePixel);
        outState.putFloat("connectingLocalX", mConnectingLocalX);
        outState.putFloat("connectingLocalY", mConnectingLocalY);
        outState.putFloat("connectingLocalWidth", mConnectingLocalWidth);
        outState.putFloat("connectingLocalHeight", mConnectingLocalHeight);
        outState.putFloat("connectedLocalX", mConnectedLocalX);
        outState.putFloat("connectedLocalY", mConnectedLocalY);
        outState.putFloat("connectedLocalWidth", mConnectedLocalWidth);
        outState.putFloat("connectedLocalHeight", mConnectedLocalHeight);
        outState.putFloat("remoteX", mRemoteX);
        outState.putFloat("remoteY", mRemoteY);
        outState.putFloat("remoteWidth", mRemoteWidth);
        outState.putFloat("remoteHeight", mRemoteHeight);
        outState.putInt("localGravity", mLocalGravity);
        outState.putInt("remoteGravity", mRemoteGravity);
        outState.putBoolean("localVideoEnable", mLocalVideoEnable);
        outState.putBoolean("localAudioEnable", mLocalAudioEnable);
        outState.putBoolean("remoteVideoEnable", mRemoteVideoEnable);
        outState.putBoolean("remoteAudioEnable", mRemoteAudioEnable);

        outState.putBoolean("iceConnected", mIceConnected);
        outState.putString("roomName", mRoomName);
        outState.putBoolean("isScreenSharing", isScreenSharing);
        outState.putBoolean("isHangup", isHangup);
        outState.putBoolean("isAnswered", isAnswered);
        outState.putBoolean("isReadyToAnswer", isReadyToAnswer);
        outState.putBoolean("shouldAnswer", shouldAnswer);
        outState.putBoolean("enableKnockKnock", enableKnockKnock);
        outState.putBoolean("isDataChannelReady", isDataChannelReady);

    }

    /**
     * Reads back exactly the keys written by onSaveInstanceState. A key that is missing there
     * comes back as false, 0 or null.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mLocalUsePixel = savedInstanceState.getBoolean("localUsePixel");
        mRemoteUsePixel = savedInstanceState.getBoolean("remoteUsePixel");
        mConnectingLocalX = savedInstanceState.getFloat("connectingLocalX");
        mConnectingLocalY = savedInstanceState.getFloat("connectingLocalY");
        mConnectingLocalWidth = savedInstanceState.getFloat("connectingLocalWidth");
        mConnectingLocalHeight = savedInstanceState.getFloat("connectingLocalHeight");
        mConnectedLocalX = savedInstanceState.getFloat("connectedLocalX");
        mConnectedLocalY = savedInstanceState.getFloat("connectedLocalY");
        mConnectedLocalWidth = savedInstanceState.getFloat("connectedLocalWidth");
        mConnectedLocalHeight = savedInstanceState.getFloat("connectedLocalHeight");
        mRemoteX = savedInstanceState.getFloat("remoteX");
        mRemoteY = savedInstanceState.getFloat("remoteY");
        mRemoteWidth = savedInstanceState.getFloat("remoteWidth");
        mRemoteHeight = savedInstanceState.getFloat("remoteHeight");
        mLocalGravity = savedInstanceState.getInt("localGravity");
        mRemoteGravity = savedInstanceState.getInt("remoteGravity");
        mLocalVideoEnable = savedInstanceState.getBoolean("localVideoEnable");
        mLocalAudioEnable = savedInstanceState.getBoolean("localAudioEnable");
        mRemoteVideoEnable = savedInstanceState.getBoolean("remoteVideoEnable");
        mRemoteAudioEnable = savedInstanceState.getBoolean("remoteAudioEnable");

        mIceConnected = savedInstanceState.getBoolean("iceConnected");
        mRoomName = savedInstanceState.getString("roomName");
        isScreenSharing = savedInstanceState.getBoolean("isScreenSharing");
        isHangup = savedInstanceState.getBoolean("isHangup");
        isAnswered = savedInstanceState.getBoolean("isAnswered");
        isReadyToAnswer = savedInstanceState.getBoolean("isReadyToAnswer");
        shouldAnswer = savedInstanceState.getBoolean("shouldAnswer");
        enableKnockKnock = savedInstanceState.getBoolean("enableKnockKnock");
        isDataChannelReady = savedInstanceState.getBoolean("isDataChannelReady");
    }

    /**
     * Order matters here. Audio and the handler are set up first. The call is started only on
     * first load. New renderers are created before the old ones are released. The listeners are
     * installed before checkHangup can report anything.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAudioManager();

        // Handler() binds to the looper of the calling thread, so the timeout runnables later run
        // on the thread that created the view.
        mHandler = new Handler();
        mRtcClient = RtcClient.getInstance();
        // isAlreadyLoaded comes from BaseFragment. While it is true, the client is not initialised
        // again and the call is not placed or received a second time when the view is recreated.
        if (!isAlreadyLoaded()) {
            mRtcClient.init(getContext());
        }
        switch (getRtcType()) {
            case Callee:
                mCallEvent = getArguments().getParcelable(CALL_EVENT);
                if (mCallEvent == null) {
                    throw new IllegalArgumentException("You need call setCallEvent() on Callee fragment");
                }
                if ((!isAlreadyLoaded())) {
                    mRtcClient.receiveCall(mCallEvent);
                }
                break;
            case Caller:
                mCallRequest = getArguments().getParcelable(CALL_REQUEST);
                if (mCallRequest == null) {
                    throw new IllegalArgumentException("You need call setCallRequest() on Caller fragment");
                }
                if ((!isAlreadyLoaded())) {
                    mRtcClient.call(mCallRequest);
                }
                break;
        }
        // Defaults used when the arguments lack these keys: video off, audio on, no auto-answer
        // and no knock-knock preview.
        mLocalVideoEnable = getArguments().getBoolean(LOCAL_VIDEO_ENABLE, false);
        mLocalAudioEnable = getArguments().getBoolean(LOCAL_AUDIO_ENABLE, true);
        shouldAnswer = getArguments().getBoolean(SHOULD_AUTO_ANSWER_CALL, false);
        enableKnockKnock = getArguments().getBoolean(KNOCK_KNOCK_ENABLE, false);
        // Removing before adding keeps a single registration of this fragment even if
        // onViewCreated runs more than once.
        mRtcClient.removeOnHangupListener(this);
        mRtcClient.addOnHangupListener(this);
        // The previous EGL context and renderers are remembered so they can be released only after
        // the peer client has been pointed at the new views.
        final EglBase oldEglBase = mRootEglBase;
        final SurfaceViewRenderer oldLocalVideoView = mLocalVideoView;
        final SurfaceViewRenderer oldRemoteVideoView = mRemoteVideoView;
        mLocalVideoView = (SurfaceViewRenderer) $(R.id.local_video_view);
        mRemoteVideoView = (SurfaceViewRenderer) $(R.id.remote_video_view);
        mLocalVideoViewLayout = (FrameLayout) $(R.id.local_video_layout);
        mRemoteVideoViewLayout = (FrameLayout) $(R.id.remote_video_layout);
        // A single EglBase context is shared by both renderers and is also passed to the peer
        // client.
        mRootEglBase = EglBase.create();
        mLocalVideoView.init(mRootEglBase.getEglBaseContext(), null);
        mRemoteVideoView.init(mRootEglBase.getEglBaseContext(), null);
        mLocalVideoView.setZOrderMediaOverlay(true);
        mLocalVideoView.setMirror(true);
        mRemoteVideoView.setMirror(true);

        mLocalScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        mRemoteScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

        // A non-null client means a call created by an earlier view is still alive; the reuse
        // branch below handles that case.
        mRtcPeerConnectionClient = mRtcClient.getRtcPeerConnectionClient();
        Log.d(TAG, "RtcClientInstance: " + (mRtcPeerConnectionClient == null));

        Log.d(TAG, "onViewCreated: " + isAnswered);
        // Callbacks from the peer connection. Each one either relays data to signaling or updates
        // the call flags and notifies the PhoneEventListener.
        RtcPeerConnectionClient.PeerConnectionEvents mPeerConnectionEvents = new RtcPeerConnectionClient.PeerConnectionEvents() {
            @Override
            public void onLocalDescription(final SessionDescription sdp) {
                Log.d(TAG, "onLocalDescription: ");
                switch (getRtcType()) {
                    case Caller:
                        mRtcClient.sendOfferSdp(sdp);
                        break;
                    case Callee:
                        mRtcClient.sendAnswerSdp(sdp);
                        break;
                }
            }

            @Override
            public void onDataChannelStatusChange(DataChannel.State state) {
                if (state == DataChannel.State.OPEN) {
                    isDataChannelReady = true;
                    for (byte[] bytes : mDataChannelMessageQueue) {
                        sendMessageViaDataChannel(bytes);
                    }
                    mDataChannelMessageQueue.clear();
                } else {
                    isDataChannelReady = false;
                }
            }

            @Override
            public void onIceCandidate(final IceCandidate candidate) {
                mRtcClient.sendLocalIceCandidate(candidate);
            }

            @Override
            public void onIceConnected() {
                Log.d(TAG, "onIceConnected: ");
                if (mPhoneEventListener != null && isAnswered && !mIceConnected) {
                    mPhoneEventListener.OnPhoneConnected();
                }
                mIceConnected = true;
                updateVideoView();

                mHandler.removeCallbacks(mReconnectingTimeoutRunnable);
            }

            @Override
            public void onIceDisconnected() {
                if (mPhoneEventListener != null && mIceConnected) {
                    mPhoneEventListener.OnPhoneDisconnect();
                }
                mIceConnected = false;
                updateVideoView();

                mHandler.postDelayed(mReconnectingTimeoutRunnable, RECONNECTING_TIMEOUT);
            }

            @Override
            public void onIceConnectionFail() {
                if (mPhoneEventListener != null) {
                    mPhoneEventListener.OnError(new RtcError(6));
                }
            }

            @Override
            public void onPeerConnectionClosed() {
                mHandler.removeCallbacks(mHangupTimeoutRunnable);
                if (mPhoneEventListener != null) {
                    Log.d(TAG, "OnHangupEvent: ");
                    mPhoneEventListener.OnHangupEvent();

                    mPhoneEventListener = null;
                }
            }

            @Override
            public void onPeerConnectionError(String description) {
                if (mPhoneEventListener != null) {
                    mPhoneEventListener.OnError(new RtcError(7, description));
                }
            }

            @Override
            public void onDataChannelMessage(String message) {
                // SDK-internal messages are not passed on to the listener
                if (message.startsWith(SDK_DATA_CHANNEL_PREFIX)) {
                    switch (message) {
                        case DATA_CHANNEL_HANGUP_CALL:
                            break;
                    }
                } else {
                    if (mPhoneEventListener != null) {
                        mPhoneEventListener.OnDataChannelMessage(message);
                    }
                }
            }

            @Override
            public void onCameraOpenFail() {
                if (mPhoneEventListener != null) {
                    mPhoneEventListener.OnError(new RtcError(3));
                }
            }
        };


        // Signaling callbacks from SocketService. They drive the offer/answer exchange, ICE
        // candidates and remote media state.
        SocketService.OnRtcEventListener mOnRtcEventListener = new SocketService.OnRtcEventListener() {

            @Override
            public void onConnectedToRoom(String roomName) {
                mRoomName = roomName;
                mRtcClient.setRoomName(roomName);
            }

            @Override
            public void onReceiveCallReady() {
                Log.d(TAG, "onReceiveCallReady: ");
                mRtcClient.sendLocalVideoStatus(mLocalVideoEnable);
                mRtcClient.sendLocalAudioStatus(mLocalAudioEnable);
                if (getRtcType() == Type.Caller) {
                    mRtcPeerConnectionClient.createOffer();
                }

                isReadyToAnswer = true;
                if (mPhoneEventListener != null) {
                    mPhoneEventListener.OnInitDone();
                }

                if (shouldAnswer) {
                    answerCall();
                }

                mHandler.postDelayed(mReconnectingTimeoutRunnable, RECONNECTING_TIMEOUT);
            }

            @Override
            public void onAnswer() {
                Log.d(TAG, "onAnswer: ");
                isAnswered = true;
                if (mPhoneEventListener != null && isAnswered && mIceConnected) {
                    mPhoneEventListener.OnPhoneConnected();
                }
                mRtcPeerConnectionClient.setAudioEnabled(mLocalAudioEnable);
                if (mIceConnected) {
                    updateVideoView();
                }
            }

            @Override
            public void onUnauthorized() {
                Log.d(TAG, "onUnauthorized: ");
                if (mPhoneEventListener != null) {
                    mPhoneEventListener.OnError(new RtcError(4));
                }
            }

            @Override
            public void onCallerDisconnected() {
                OnHangup();
            }

            @Override
            public void onRemoteDescription(SessionDescription sdp) {
                Log.d(TAG, "onRemoteDescription: ");
                mRtcPeerConnectionClient.setRemoteDescription(sdp);
                if (getRtcType() == Type.Callee) {
                    mRtcPeerConnectionClient.createAnswer();
                }
            }

            @Override
            public void onRemoteIceCandidate(IceCandidate candidate) {
                mRtcPeerConnectionClient.addRemoteIceCandidate(candidate);
            }

            @Override
            public void onRemoteVideoStatusChange(boolean enable) {
                Log.d(TAG, "onRemoteVideoStatusChange: " + enable);
                mRemoteVideoEnable = enable;
                if (mPhoneEventListener != null) {
                    mPhoneEventListener.OnRemoteVideoStatusChange(enable);
                }
            }

            @Override
            public void onRemoteAudioStatusChange(boolean enable) {
                mRemoteAudioEnable = enable;
                if (mPhoneEventListener != null) {
                    mPhoneEventListener.OnRemoteAudioStatusChange(enable);
                }
            }

            @Override
            public void onRemoteScreenSharingStatus(boolean enable) {
                if (enable) {
                    mRtcPeerConnectionClient.stopVideoSource();
                    isLocalVideoEnable();
                } else {
                    mRtcPeerConnectionClient.startVideoSource();
                    isLocalVideoEnable();
                }
                if (mPhoneEventListener != null) {
                    mPhoneEventListener.OnRemoteScreenSharingStatusChange(enable);
                }
            }

            @Override
            public void onSocketTimeout() {
                if (mPhoneEventListener != null) {
                    mPhoneEventListener.OnError(new RtcError(2));
                }
            }

            @Override
            public void onSocketError() {

            }
        };

        // Reuse branch: the surviving peer client is pointed at the new renderers and listeners,
        // and the layout is applied at once. Create branch: a new client is built with video set
        // from the arguments and audio held off until answering.
        if (mRtcPeerConnectionClient != null) {
            mRtcPeerConnectionClient.reAddVideoSource(mRootEglBase.getEglBaseContext(), mLocalVideoView, mRemoteVideoView);

            mRtcPeerConnectionClient.setPeerConnectionEventsListener(mPeerConnectionEvents);
            mRtcClient.setOnRtcEventListener(mOnRtcEventListener);
            updateVideoView();
        } else {
            mRtcPeerConnectionClient = RtcPeerConnectionClient.getInstance();
            mRtcClient.setRtcPeerConnectionClient(mRtcPeerConnectionClient);

            mRtcPeerConnectionClient.createPeerConnection(getContext(), mRootEglBase.getEglBaseContext(), mLocalVideoView, mRemoteVideoView, mPeerConnectionEvents);
            mRtcPeerConnectionClient.setVideoEnabled(mLocalVideoEnable);
            // Audio is held off here; answerCall or onAnswer enable it with mLocalAudioEnable.
            mRtcPeerConnectionClient.setAudioEnabled(false);
            mRtcClient.setOnRtcEventListener(mOnRtcEventListener);
        }
        // The old renderers and EGL context are released only after the peer client has moved to
        // the new ones.
        if (oldEglBase != null) {
            if (oldLocalVideoView != null) {
                oldLocalVideoView.release();
            }
            if (oldRemoteVideoView != null) {
                oldRemoteVideoView.release();
            }
            oldEglBase.release();
        }
        // Applies any preview callback set before the view existed to the current peer client.
        updatePreviewCallback();

        // Runs last, so a callee whose room was already hung up gets the error once the listeners
        // are in place.
        checkHangup();
    }

    /**
     * Callee only. If the call's room name is in the "hangup_call" set of the default preferences,
     * it is removed, the set is saved, and RtcError code 5 is reported. A copy of the stored set
     * is edited, because the set returned by getStringSet must not be modified.
     */
    private void checkHangup() {
        if (getRtcType() == Type.Callee) {
            String roomName = mCallEvent.getRoomName();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            if (!TextUtils.isEmpty(roomName)) {
                Set<String> roomNameArraySet = new HashSet<String>(sharedPreferences.getStringSet("hangup_call", new HashSet<String>()));
                if (roomNameArraySet.remove(roomName)) {
                    Log.d(TAG, "already hang up.: ");
                    sharedPreferences.edit().putStringSet("hangup_call", roomNameArraySet).apply();

                    if (mPhoneEventListener != null) {
                        mPhoneEventListener.OnError(new RtcError(5));
                    }
                }
            }

        }
    }

    /**
     * Runs on the UI thread. The remote view always uses its one geometry. The local view uses the
     * connected geometry only when ICE is connected and the call is answered. Otherwise a callee
     * with knock-knock enabled gets a full-size preview, and any other case gets the connecting
     * geometry.
     */
    private void updateVideoView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // In pixel mode, X is used as both the left and right margin and Y as both the top
                // and bottom margin. For example, X=10 and width=200 give a 200 px view inset 10
                // px on either side.
                if (mRemoteUsePixel) {
                    PercentFrameLayout.LayoutParams remoteParams = (PercentFrameLayout.LayoutParams) mRemoteVideoView.getLayoutParams();
                    remoteParams.width = (int) mRemoteWidth;
                    remoteParams.height = (int) mRemoteHeight;
                    remoteParams.leftMargin = (int) mRemoteX;
                    remoteParams.rightMargin = (int) mRemoteX;
                    remoteParams.topMargin = (int) mRemoteY;
                    remoteParams.bottomMargin = (int) mRemoteY;
                    // Start and end margins exist only from API 17 on; they mirror left and right
                    // so layouts that run right to left get the same inset.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        remoteParams.setMarginStart((int) mRemoteX);
                        remoteParams.setMarginEnd((int) mRemoteX);
                    }
                    if (mRemoteGravity != -1)
                        remoteParams.gravity = mRemoteGravity;
                    mRemoteVideoView.setLayoutParams(remoteParams);
                } else {
                    PercentFrameLayout.LayoutParams remoteParams = (PercentFrameLayout.LayoutParams) mRemoteVideoView.getLayoutParams();
                    PercentLayoutHelper.PercentLayoutInfo remoteInfo = remoteParams.getPercentLayoutInfo();
                    // Percent values are divided by 100 into the fractions that PercentLayoutInfo
                    // expects. The default width of 100 becomes 1.0f, which is full width.
                    remoteInfo.widthPercent = mRemoteWidth / 100.0f;
                    remoteInfo.heightPercent = mRemoteHeight / 100.0f;
                    remoteInfo.leftMarginPercent = mRemoteX / 100.0f;
                    remoteInfo.topMarginPercent = mRemoteY / 100.0f;
                    remoteInfo.rightMarginPercent = mRemoteX / 100.0f;
                    remoteInfo.bottomMarginPercent = mRemoteY / 100.0f;
                    if (mRemoteGravity != -1)
                        remoteParams.gravity = mRemoteGravity;
                    mRemoteVideoView.requestLayout();
                    mRemoteVideoView.setLayoutParams(remoteParams);
                }

                // The remote view is not mirrored, while the local view is mirrored further down.
                mRemoteVideoView.setScalingType(mRemoteScalingType);
                mRemoteVideoView.setMirror(false);

                // Connected geometry. With the defaults in percent mode, width 25 becomes
                // widthPercent 0.25 and X 3 becomes margins of 0.03 on both sides.
                if (mIceConnected && isAnswered) {
                    Log.d(TAG, "mIceConnected: ");
                    if (mLocalUsePixel) {
                        PercentFrameLayout.LayoutParams localParams = (PercentFrameLayout.LayoutParams) mLocalVideoView.getLayoutParams();

                        localParams.width = (int) mConnectedLocalWidth;
                        localParams.height = (int) mConnectedLocalHeight;
                        localParams.leftMargin = (int) mConnectedLocalX;
                        localParams.topMargin = (int) mConnectedLocalY;
                        localParams.rightMargin = (int) mConnectedLocalX;
                        localParams.bottomMargin = (int) mConnectedLocalY;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            localParams.setMarginStart((int) mConnectedLocalX);
                            localParams.setMarginEnd((int) mConnectedLocalX);
                        }
                        if (mLocalGravity != -1)
                            localParams.gravity = mLocalGravity;
                        mLocalVideoView.requestLayout();
                        mLocalVideoView.setLayoutParams(localParams);
                    } else {
                        PercentFrameLayout.LayoutParams localParams = (PercentFrameLayout.LayoutParams) mLocalVideoView.getLayoutParams();
                        PercentLayoutHelper.PercentLayoutInfo localInfo = localParams.getPercentLayoutInfo();
                        localInfo.widthPercent = mConnectedLocalWidth / 100.0f;
                        localInfo.heightPercent = mConnectedLocalHeight / 100.0f;
                        localInfo.leftMarginPercent = mConnectedLocalX / 100.0f;
                        localInfo.topMarginPercent = mConnectedLocalY / 100.0f;
                        localInfo.rightMarginPercent = mConnectedLocalX / 100.0f;
                        localInfo.bottomMarginPercent = mConnectedLocalY / 100.0f;
                        if (mLocalGravity != -1)
                            localParams.gravity = mLocalGravity;
                        mLocalVideoView.requestLayout();
                        mLocalVideoView.setLayoutParams(localParams);
                    }
                } else {
                    // Only a callee with knock-knock enabled gets this full-size local preview
                    // while the call is not yet connected and answered. The margins are set to -1
                    // directly, and any percent values are left as they were.
                    if (enableKnockKnock && getRtcType() == Type.Callee) {
                        PercentFrameLayout.LayoutParams localParams = (PercentFrameLayout.LayoutParams) mLocalVideoView.getLayoutParams();
                        localParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        localParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        localParams.leftMargin = -1;
                        localParams.topMargin = -1;
                        mLocalVideoView.setLayoutParams(localParams);
                    } else if (mLocalUsePixel) {
                        PercentFrameLayout.LayoutParams localParams = (PercentFrameLayout.LayoutParams) mLocalVideoView.getLayoutParams();
                        localParams.width = (int) mConnectingLocalWidth;
                        localParams.height = (int) mConnectingLocalHeight;
                        localParams.leftMargin = (int) mConnectingLocalX;
                        localParams.topMargin = (int) mConnectingLocalY;
                        localParams.rightMargin = (int) mConnectingLocalX;
                        localParams.bottomMargin = (int) mConnectingLocalY;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            localParams.setMarginStart((int) mConnectingLocalX);
                            localParams.setMarginEnd((int) mConnectingLocalX);
                        }
                        if (mLocalGravity != -1)
                            localParams.gravity = mLocalGravity;
                        mLocalVideoView.requestLayout();
                        mLocalVideoView.setLayoutParams(localParams);
                    } else {
                        PercentFrameLayout.LayoutParams localParams = (PercentFrameLayout.LayoutParams) mLocalVideoView.getLayoutParams();
                        PercentLayoutHelper.PercentLayoutInfo localInfo = localParams.getPercentLayoutInfo();
                        localInfo.widthPercent = mConnectingLocalWidth / 100.0f;
                        localInfo.heightPercent = mConnectingLocalHeight / 100.0f;
                        localInfo.leftMarginPercent = mConnectingLocalX / 100.0f;
                        localInfo.topMarginPercent = mConnectingLocalY / 100.0f;
                        localInfo.rightMarginPercent = mConnectingLocalX / 100.0f;
                        localInfo.bottomMarginPercent = mConnectingLocalY / 100.0f;
                        if (mLocalGravity != -1)
                            localParams.gravity = mLocalGravity;
                        mLocalVideoView.requestLayout();
                        mLocalVideoView.setLayoutParams(localParams);
                    }
                }

                mLocalVideoView.setScalingType(mLocalScalingType);
                mLocalVideoView.setMirror(true);
                // INVISIBLE rather than GONE keeps the view's space in the layout while it is
                // hidden.
                mLocalVideoViewLayout.setVisibility(mLocalViewVisible ? View.VISIBLE : View.INVISIBLE);
                mLocalVideoView.setVisibility(mLocalViewVisible ? View.VISIBLE : View.INVISIBLE);
                boolean mDrawLocalViewFrame = mLocalViewVisible;

                mRemoteVideoViewLayout.setVisibility(mRemoteViewVisible ? View.VISIBLE : View.INVISIBLE);

                // A re-layout is requested only while the fragment is visible to the user.
                if (isVisible()) {
                    mLocalVideoViewLayout.requestLayout();
                    mRemoteVideoViewLayout.requestLayout();
                }
            }
        });
    }

    /**
     * Stores the scaling type and applies it through a full updateVideoView pass.
     */
    public void setLocalScalingType(RendererCommon.ScalingType type) {
        mLocalScalingType = type;
        updateVideoView();
    }

    /**
     * Stores the remote scaling type and applies it through a full updateVideoView pass.
     */
    public void setRemoteScalingType(RendererCommon.ScalingType type) {
        mRemoteScalingType = type;
        updateVideoView();
    }

    /**
     * Callee only; a caller gets IllegalAccessError. Before call-ready, the request is stored both
     * in the field and in the arguments, and onReceiveCallReady then calls this method again.
     * After that, only the first call acts: it signals the answer, enables audio and, if ICE is
     * up, applies the connected layout and notifies the listener.
     */
    public void answerCall() {
        Log.d(TAG, "answerCall: ");
        if (getRtcType() != Type.Callee) {
            throw new IllegalAccessError("Only callee can answer call.");
        }
        if (!isReadyToAnswer) {
            shouldAnswer = true;
            getArguments().putBoolean(SHOULD_AUTO_ANSWER_CALL, true);
            return;
        }

        if (!isAnswered) {
            isAnswered = true;
            mRtcClient.answerCall();
            mRtcPeerConnectionClient.setAudioEnabled(mLocalAudioEnable);
            if (mIceConnected) {
                updateVideoView();
            }
            if (mPhoneEventListener != null && mIceConnected) {
                mPhoneEventListener.OnPhoneConnected();
            }
        }
    }

    /**
     * Delegates to RtcClient. Before onViewCreated has set mRtcClient, the observer is not called.
     */
    public void getStat(StatsObserver statsObserver) {
        if (mRtcClient != null) {
            mRtcClient.getStat(statsObserver);
        }
    }

    /**
     * True once either side has answered.
     */
    public boolean isAnswered() {
        return isAnswered;
    }

    /**
     * The fragment is registered with EventBus only between onStart and onStop, so a HangupEvent
     * posted while it is stopped is not delivered here.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onEvent(HangupEvent hangupEvent) {
        Log.d(TAG, "onEvent: " + hangupEvent.getRoomName());
        String roomName = hangupEvent.getRoomName();
        if (!TextUtils.isEmpty(roomName)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            Set<String> roomNameArraySet = new HashSet<String>(sharedPreferences.getStringSet("hangup_call", new HashSet<String>()));
            roomNameArraySet.remove(roomName);

            sharedPreferences.edit().putStringSet("hangup_call", roomNameArraySet).apply();
        }

        String currentRoomName = null;
        switch (getRtcType()) {
            case Caller:
                currentRoomName = mRoomName;
                break;
            case Callee:
                currentRoomName = mCallEvent.getRoomName();
                break;
        }

        if (TextUtils.equals(currentRoomName, hangupEvent.getRoomName())) {
            OnHangup();
        }
    }

    /**
     * Fixed by the subclass. Layout, signaling, room matching and hangup all switch on it.
     */
    abstract protected Type getRtcType();

    @Override
    public void OnHangup() {
        if (!isHangup) {
            Log.d(TAG, "OnHangup: ");
            isHangup = true;
            mHandler.postDelayed(mHangupTimeoutRunnable, HANGUP_EVENT_TIMEOUT);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            sendMessageViaDataChannel(DATA_CHANNEL_HANGUP_CALL);
            mRtcClient.removeOnHangupListener(this);
            switch (getRtcType()) {
                case Caller:
                    mRtcClient.hangupByCaller(mCallRequest.getCallee(), mRoomName);
                    if (!isAnswered()) {
                        mRtcClient.missingCall(mRtcClient.getRtcUid(), mCallRequest.getCallee(), mCallRequest.getType());
                    }
                    break;
                default:
                    mRtcClient.hangupByCallee(mCallEvent.getCaller(), mRoomName);
                    break;
            }
            mRtcPeerConnectionClient.close();
        }
    }

    /**
     * A parent fragment, if there is one, must extend BaseRtcParentFragment, or a RuntimeException
     * is thrown. The system capture prompt is started with request code 5, which onActivityResult
     * matches. MediaProjection needs API 21.
     */
    @TargetApi(21)
    public void startScreenSharing() {
        final Fragment parentFragment = getParentFragment();
        if (parentFragment != null && !(parentFragment instanceof BaseRtcParentFragment)) {
            throw new RuntimeException("RtcFragment need Parent Fragment extend BaseRtcParentFragment.");
        }
        MediaProjectionManager projectionManager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 5);
    }

    /**
     * Does nothing unless sharing is active. It signals the stop, ends capture, and re-applies the
     * current local video setting, which throws IllegalAccessError if ICE is not connected.
     */
    public void stopScreenSharing() {
        if (isScreenSharing) {
            isScreenSharing = false;
            mRtcClient.sendScreenSharingStatus(false);
            mRtcPeerConnectionClient.stopScreenSharing();

            setLocalVideoEnable(isLocalVideoEnable());
            if (mPhoneEventListener != null) {
                mPhoneEventListener.OnLocalScreenSharingStatusChange(isScreenSharing);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    isScreenSharing = true;
                    mRtcClient.sendScreenSharingStatus(true);
                    mRtcPeerConnectionClient.startScreenSharing(mRootEglBase.getEglBaseContext(), getContext(), resultCode, data);
                } else {
                    isScreenSharing = false;
                }
                if (mPhoneEventListener != null) {
                    mPhoneEventListener.OnLocalScreenSharingStatusChange(isScreenSharing);
                }
                break;
        }
    }

    /**
     * The callback is stored so onViewCreated can re-apply it later. It is pushed at once only if
     * a peer client exists.
     */
    public void setLocalCameraPreviewCallback(Camera.PreviewCallback previewCallback) {
        mPreviewCallback = previewCallback;
        updatePreviewCallback();
    }


    private void updatePreviewCallback() {
        if (mRtcPeerConnectionClient != null) {
            mRtcPeerConnectionClient.setLocalCameraPreviewCallback(mPreviewCallback);
        }
    }

    /**
     * Public entry point; it takes the same path as a hangup signaled by RtcClient.
     */
    public void hangupCall() {
        Log.d(TAG, "hangupCall: ");
        OnHangup();
    }

    /**
     * Shares the isHangup guard with OnHangup. It passes false to the hangup signaling and skips
     * the fallback timer, the audio-mode reset and the data-channel hangup message, so
     * OnHangupEvent comes only from onPeerConnectionClosed.
     */
    public void closeCall() {
        if (!isHangup) {
            isHangup = true;
            mRtcClient.removeOnHangupListener(this);
            switch (getRtcType()) {
                case Caller:
                    mRtcClient.hangupByCaller(mCallRequest.getCallee(), mRoomName, false);
                    if (!isAnswered()) {
                        mRtcClient.missingCall(mRtcClient.getRtcUid(), mCallRequest.getCallee(), mCallRequest.getType());
                    }
                    break;
                default:
                    mRtcClient.hangupByCallee(mCallEvent.getCaller(), mRoomName, false);
                    break;
            }
            mRtcPeerConnectionClient.close();
        }
    }

    /**
     * Delegates to the peer client; it needs onViewCreated to have run first.
     */
    public void switchCamera() {
        mRtcPeerConnectionClient.switchCamera();
    }

    /**
     * The field and the listener are updated before the checks. With a peer client and ICE not
     * connected, it then throws IllegalAccessError. Without a client, the value is stored in the
     * arguments for onViewCreated to pick up.
     */
    public void setLocalVideoEnable(boolean enable) {
        mLocalVideoEnable = enable;
        if (mPhoneEventListener != null) {
            mPhoneEventListener.OnLocalVideoStatusChange(mLocalVideoEnable);
        }
        if (mRtcPeerConnectionClient != null) {
            if (!mIceConnected) {
                throw new IllegalAccessError("Do not set video status before rtc connecting ready.");
            }
            mRtcPeerConnectionClient.setVideoEnabled(enable);
            mRtcClient.sendLocalVideoStatus(enable);
        } else {
            getArguments().putBoolean(LOCAL_VIDEO_ENABLE, enable);
        }
    }

    /**
     * Same sequence as setLocalVideoEnable but for audio. The value in the arguments becomes
     * mLocalAudioEnable, which is applied once the call is answered.
     */
    public void setLocalAudioEnable(boolean enable) {
        mLocalAudioEnable = enable;
        if (mPhoneEventListener != null) {
            mPhoneEventListener.OnLocalAudioStatusChange(mLocalAudioEnable);
        }
        if (mRtcPeerConnectionClient != null) {
            if (!mIceConnected) {
                throw new IllegalAccessError("Do not set audio status before rtc connecting ready.");
            }
            mRtcPeerConnectionClient.setAudioEnabled(enable);
            mRtcClient.sendLocalAudioStatus(enable);
        } else {
            getArguments().putBoolean(LOCAL_AUDIO_ENABLE, enable);
        }
    }

    /**
     * Passed to the peer client; before one exists the call does nothing.
     */
    public void setRemoteVideoEnable(boolean enable) {
        if (mRtcPeerConnectionClient != null) {
            mRtcPeerConnectionClient.setRemoteVideoEnabled(enable);
        }
    }

    /**
     * Passed to the peer client; before one exists the call does nothing.
     */
    public void setRemoteAudioEnable(boolean enable) {
        if (mRtcPeerConnectionClient != null) {
            mRtcPeerConnectionClient.setRemoteAudioEnabled(enable);
        }
    }

    /**
     * Returns the last requested value, even if setLocalVideoEnable threw after storing it.
     */
    public boolean isLocalVideoEnable() {
        return mLocalVideoEnable;
    }

    public boolean isLocalAudioEnable() {
        return mLocalAudioEnable;
    }

    /**
     * Reflects the last value reported by onRemoteVideoStatusChange.
     */
    public boolean isRemoteVideoEnable() {
        return mRemoteVideoEnable;
    }

    /**
     * Reflects the last value reported by onRemoteAudioStatusChange.
     */
    public boolean isRemoteAudioEnable() {
        return mRemoteAudioEnable;
    }

    /**
     * Each call returns a new builder whose visibility flags start from the fragment's current
     * ones.
     */
    public VideoViewPropertyBuilder getVideoViewPropertyBuilder() {
        return new VideoViewPropertyBuilder(this);
    }

    @Override
    public void onResume() {
        if (!isScreenSharing) {
            mRtcPeerConnectionClient.startVideoSource();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * stopCamera and resumeCamera switch the local camera source directly, without changing
     * mLocalVideoEnable.
     */
    public void stopCamera() {
        mRtcPeerConnectionClient.stopVideoSource();
    }

    public void resumeCamera() {
        mRtcPeerConnectionClient.startVideoSource();
    }

    /**
     * Called from onViewCreated, and lazily from setSpeakerphoneOn so that method works before the
     * view exists.
     */
    private void setupAudioManager() {
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Needs a context, because setupAudioManager reads the system service through getContext.
     */
    public void setSpeakerphoneOn(boolean speakerOn) {
        if (mAudioManager == null) {
            setupAudioManager();
        }
        mAudioManager.setSpeakerphoneOn(speakerOn);
    }

    @Override
    public void onDestroy() {
        if (mRootEglBase != null) {
            mRootEglBase.release();
        }
        if (mRemoteVideoView != null) {
            mRemoteVideoView.release();
        }
        if (mLocalVideoView != null) {
            mLocalVideoView.release();
        }
        if (mRtcPeerConnectionClient != null) {
            mRtcPeerConnectionClient.removeVideoRender();
        }
        super.onDestroy();
    }

    /**
     * String.getBytes uses the platform default charset.
     */
    public void sendMessageViaDataChannel(String str) {
        sendMessageViaDataChannel(str.getBytes());
    }

    /**
     * Sends at once while the channel is open; otherwise the bytes are appended to the queue,
     * which is flushed when the channel reports OPEN.
     */
    public void sendMessageViaDataChannel(byte[] data) {
        if (isDataChannelReady) {
            mRtcPeerConnectionClient.sendMessageViaDataChannel(data);
        } else {
            mDataChannelMessageQueue.add(data);
        }
    }


    /**
     * Collects layout settings and applies them all at once in commit. The geometry fields start
     * at -1, meaning unset. The pixel flags and gravities are copied in every commit, so a builder
     * that does not set them resets them to percent units and gravity -1.
     */
    public static class VideoViewPropertyBuilder {
        private RtcFragment instance;

        private float connectingLocalX;
        private float connectingLocalY;
        private float connectingLocalWidth;
        private float connectingLocalHeight;

        private float connectedLocalX;
        private float connectedLocalY;
        private float connectedLocalWidth;
        private float connectedLocalHeight;

        private float remoteX;
        private float remoteY;
        private float remoteWidth;
        private float remoteHeight;

        private boolean localViewVisible;
        private boolean remoteViewVisible;

        private boolean localUsePixel;
        private boolean remoteUsePixel;

        private int localGravity;
        private int remoteGravity;

        /**
         * All geometry values start at -1 so that commit keeps the fragment's current value for
         * anything not set. Visibility starts from the current state.
         */
        public VideoViewPropertyBuilder(RtcFragment instance) {
            this.instance = instance;
            this.connectingLocalX = -1;
            this.connectingLocalY = -1;
            this.connectingLocalWidth = -1;
            this.connectingLocalHeight = -1;
            this.connectedLocalX = -1;
            this.connectedLocalY = -1;
            this.connectedLocalWidth = -1;
            this.connectedLocalHeight = -1;
            this.remoteX = -1;
            this.remoteY = -1;
            this.remoteWidth = -1;
            this.remoteHeight = -1;
            this.localUsePixel = false;
            this.remoteUsePixel = false;
            this.localGravity = -1;
            this.remoteGravity = -1;
            // Copied from the fragment so that a commit which does not touch visibility leaves it
            // unchanged.
            this.localViewVisible = instance.mLocalViewVisible;
            this.remoteViewVisible = instance.mRemoteViewVisible;
        }

        public VideoViewPropertyBuilder setConnectingLocalX(float connectingLocalX) {
            this.connectingLocalX = connectingLocalX;
            return this;
        }

        public VideoViewPropertyBuilder setConnectingLocalY(float connectingLocalY) {
            this.connectingLocalY = connectingLocalY;
            return this;
        }

        public VideoViewPropertyBuilder setConnectingLocalWidth(float connectingLocalWidth) {
            this.connectingLocalWidth = connectingLocalWidth;
            return this;
        }

        public VideoViewPropertyBuilder setConnectingLocalHeight(float connectingLocalHeight) {
            this.connectingLocalHeight = connectingLocalHeight;
            return this;
        }

        public VideoViewPropertyBuilder setConnectedLocalX(float connectedLocalX) {
            this.connectedLocalX = connectedLocalX;
            return this;
        }

        public VideoViewPropertyBuilder setConnectedLocalY(float connectedLocalY) {
            this.connectedLocalY = connectedLocalY;
            return this;
        }

        public VideoViewPropertyBuilder setConnectedLocalWidth(float connectedLocalWidth) {
            this.connectedLocalWidth = connectedLocalWidth;
            return this;
        }

        public VideoViewPropertyBuilder setConnectedLocalHeight(float connectedLocalHeight) {
            this.connectedLocalHeight = connectedLocalHeight;
            return this;
        }

        public VideoViewPropertyBuilder setRemoteX(float remoteX) {
            this.remoteX = remoteX;
            return this;
        }

        public VideoViewPropertyBuilder setRemoteY(float remoteY) {
            this.remoteY = remoteY;
            return this;
        }

        public VideoViewPropertyBuilder setRemoteWidth(float remoteWidth) {
            this.remoteWidth = remoteWidth;
            return this;
        }

        public VideoViewPropertyBuilder setRemoteHeight(float remoteHeight) {
            this.remoteHeight = remoteHeight;
            return this;
        }

        /**
         * Used by updateVideoView as VISIBLE or INVISIBLE for the local view and its container.
         */
        public VideoViewPropertyBuilder setLocalVisible(boolean localViewVisible) {
            this.localViewVisible = localViewVisible;
            return this;
        }

        public VideoViewPropertyBuilder setRemoteVisible(boolean remoteViewVisible) {
            this.remoteViewVisible = remoteViewVisible;
            return this;
        }

        /**
         * With true, the local X, Y, width and height in both the connecting and connected states
         * are read as pixels instead of percent.
         */
        public VideoViewPropertyBuilder localUnitUsePixel(boolean localUsePixel) {
            this.localUsePixel = localUsePixel;
            return this;
        }

        /**
         * With true, the remote X, Y, width and height are read as pixels instead of percent.
         */
        public VideoViewPropertyBuilder remoteUnitUsePixel(boolean remoteUsePixel) {
            this.remoteUsePixel = remoteUsePixel;
            return this;
        }

        /**
         * Passing -1 leaves the view's gravity as the layout defines it.
         */
        public VideoViewPropertyBuilder setLocalGravity(int localGravity) {
            this.localGravity = localGravity;
            return this;
        }

        public VideoViewPropertyBuilder setRemoteGravity(int remoteGravity) {
            this.remoteGravity = remoteGravity;
            return this;
        }

        /**
         * A geometry value of -1 keeps the current one, so -1 itself cannot be set. For example,
         * setRemoteWidth(50) alone changes only the remote width to 50, while the pixel flags
         * return to false and both gravities to -1.
         */
        public void commit() {
            instance.mConnectingLocalX = connectingLocalX == -1 ? instance.mConnectingLocalX : connectingLocalX;
            instance.mConnectingLocalY = connectingLocalY == -1 ? instance.mConnectingLocalY : connectingLocalY;
            instance.mConnectingLocalWidth = connectingLocalWidth == -1 ? instance.mConnectingLocalWidth : connectingLocalWidth;
            instance.mConnectingLocalHeight = connectingLocalHeight == -1 ? instance.mConnectingLocalHeight : connectingLocalHeight;
            instance.mConnectedLocalX = connectedLocalX == -1 ? instance.mConnectedLocalX : connectedLocalX;
            instance.mConnectedLocalY = connectedLocalY == -1 ? instance.mConnectedLocalY : connectedLocalY;
            instance.mConnectedLocalWidth = connectedLocalWidth == -1 ? instance.mConnectedLocalWidth : connectedLocalWidth;
            instance.mConnectedLocalHeight = connectedLocalHeight == -1 ? instance.mConnectedLocalHeight : connectedLocalHeight;
            instance.mRemoteX = remoteX == -1 ? instance.mRemoteX : remoteX;
            instance.mRemoteY = remoteY == -1 ? instance.mRemoteY : remoteY;
            instance.mRemoteWidth = remoteWidth == -1 ? instance.mRemoteWidth : remoteWidth;
            instance.mRemoteHeight = remoteHeight == -1 ? instance.mRemoteHeight : remoteHeight;
            instance.mLocalViewVisible = localViewVisible;
            instance.mRemoteViewVisible = remoteViewVisible;
            instance.mLocalUsePixel = localUsePixel;
            instance.mRemoteUsePixel = remoteUsePixel;
            instance.mLocalGravity = localGravity;
            instance.mRemoteGravity = remoteGravity;

            // Applies the new values at once through the UI-thread layout pass.
            instance.updateVideoView();
        }
    }

    /**
     * Replaces the listener that every callback checks for null. After OnHangupEvent it is
     * cleared, so further events are not delivered unless a listener is set again.
     */
    public void setPhoneEventListener(PhoneEventListener listener) {
        mPhoneEventListener = listener;
    }
}
