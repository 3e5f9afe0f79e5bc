/*
 * Keeps one Socket.IO connection for call signaling and holds back work until the server has
 * authenticated it. Each public action hands connect() a ready-callback. The first callback
 * creates the socket and starts a 30-second timeout, and each later one waits for the
 * "authenticated" event unless the socket is already authenticated and connected. Server events,
 * plus remote SDP, ICE and media-status events relayed by a SocketIORTCClient built on each
 * authentication, go to the single OnRtcEventListener. hangup() tears the socket down so that the
 * next action opens a fresh connection.
 */
package com.teltario.robotrtcsdk.api;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.teltario.robotrtcsdk.model.CallEvent;
import com.teltario.robotrtcsdk.model.CallRequest;
import com.teltario.robotrtcsdk.rtc.AppRTCClient;
import com.teltario.robotrtcsdk.rtc.SocketIORTCClient;

import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SocketService implements AppRTCClient.SignalingEvents{
    private static final String TAG = "SocketService";
    private static final String SOCKET_HOST = "https://api.example";
    /**
     * Milliseconds from socket creation until onSocketTimeout fires, unless "authenticated" or
     * hangup cancels it first.
     */
    private static final long SOCKET_CONNECT_TIMEOUT = 30000L;

    private Context mContext;
    private CallRequest mCallRequest;
    private CallEvent mCallEvent;
    private Handler mHandler;

    private Socket mSocket;
    private SocketIORTCClient mSocketIORTCClient;
    /**
     * True only between an "authenticated" event and the next disconnect or hangup; connect()
     * reads it to decide whether a callback may run at once.
     */
    private boolean mAuthenticated;

    /**
     * Counts "connect" events on the current socket and is reset to 0 by hangup; a value above 1
     * marks a reconnect.
     */
    private int mSocketConnectedCounter;

    public interface OnSocketReadyListener {
        void OnSocketReady();
    }
    private List<OnSocketReadyListener> mOnSocketReadyListeners;
    private OnRtcEventListener mOnRtcEventListener;

    /**
     * Copy-on-write, so a listener can remove itself while the remote "hangup" handler iterates
     * over a snapshot.
     */
    private List<OnHangupListener> mOnHangupListenerList;

    public interface OnHangupListener {
        void OnHangup();
    }

    public interface OnRtcEventListener {
        void onConnectedToRoom(String roomName);
        void onCallerDisconnected();
        void onReceiveCallReady();
        void onAnswer();

        void onSocketError();
        void onSocketTimeout();
        void onUnauthorized();

        void onRemoteDescription(SessionDescription sdp);
        void onRemoteIceCandidate(final IceCandidate candidate);
        void onRemoteVideoStatusChange(boolean enable);
        void onRemoteAudioStatusChange(boolean enable);
        void onRemoteScreenSharingStatus(boolean enable);
    }

    public SocketService(Context context) {
        mContext = context;
        // The no-argument Handler binds to the constructing thread's Looper, so that thread must
        // have one, and the timeout runnable runs there.
        mHandler = new Handler();
        mOnHangupListenerList = new CopyOnWriteArrayList<>();
        mOnSocketReadyListeners = new CopyOnWriteArrayList<>();
        mAuthenticated = false;
    }

    /**
     * Runs the listener at once only if a socket exists, mAuthenticated is set and mSocket.connected()
     * holds. Otherwise it queues the listener for the next "authenticated". Only a call with
     * mSocket null creates the socket and posts the timeout.
     */
    synchronized private void connect(OnSocketReadyListener onSocketReadyListener) {
        if (mSocket != null) {
            if (mAuthenticated && mSocket.connected()) {
                onSocketReadyListener.OnSocketReady();
            }
            else {
                mOnSocketReadyListeners.add(onSocketReadyListener);
            }
        } else {
            try {
                // Posted before connecting so the timeout covers the whole
                // connect-and-authenticate handshake.
                mHandler.postDelayed(mSocketTimeoutRunnable, SOCKET_CONNECT_TIMEOUT);
                mOnSocketReadyListeners.add(onSocketReadyListener);

                IO.Options options = new IO.Options();
                // forceNew gives this socket its own manager. A timeout of -1 turns off the
                // library's own connect timeout, which leaves the posted runnable as the only
                // timeout.
                options.forceNew = true;
                options.timeout = -1;
                mSocket = IO.socket(SOCKET_HOST, options);
                mSocket.on("connect", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // mCallRequest takes priority over mCallEvent, and with neither set the
                        // ticket is empty. hangup clears mCallEvent but not mCallRequest, so a
                        // service that once placed a call keeps sending that request's ticket.
                        String ticket = "";
                        if (mCallRequest != null) {
                            ticket = mCallRequest.getAsusTicket();
                        } else if (mCallEvent != null) {
                            ticket = mCallEvent.getAsusTicket();
                        }

                        // Ready to emit authentication
                        Log.d(TAG, "Socket emit authentication");
                        mSocket.emit("authentication", ticket);

                        // On the first connect the counter becomes 1 and nothing more is sent.
                        // After a drop and an automatic reconnect it becomes 2, and if mCallEvent
                        // is set the room is joined again and receive_call is repeated. When
                        // mCallEvent is unset (the caller side) nothing is re-sent.
                        mSocketConnectedCounter++;
                        if (mSocketConnectedCounter > 1 && mCallEvent != null) {
                            Log.d(TAG, "Socket emit join");
                            mSocket.emit("join", mCallEvent.getRoomName());
                            Log.d(TAG, "Socket emit receive_call");
                            mSocket.emit("receive_call", mCallEvent.getRoomName());
                        }

                        // These handlers are added on every "connect" and removed by name on
                        // "disconnect", so reconnects do not stack duplicate handlers.
                        mSocket.on("unauthorized", new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                mSocket.close();
                                if (mOnRtcEventListener != null) {
                                    mOnRtcEventListener.onUnauthorized();
                                }
                            }
                        });

                        mSocket.on("authenticated", new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                Log.d(TAG, "removeCallbacks: ");
                                mHandler.removeCallbacks(mSocketTimeoutRunnable);

                                Log.d(TAG, "authenticated: ");
                                // Uses the same lock as connect(), so each callback is either
                                // queued before this drain or sees mAuthenticated true and runs
                                // directly, and none is left waiting. A new SocketIORTCClient is
                                // built on every authentication, including after a reconnect,
                                // before any queued callback can use it.
                                synchronized (SocketService.this) {
                                    mAuthenticated = true;
                                    mSocketIORTCClient = new SocketIORTCClient(mSocket, SocketService.this);

                                    for (OnSocketReadyListener onSocketReadyListener : mOnSocketReadyListeners) {
                                        onSocketReadyListener.OnSocketReady();
                                    }
                                    mOnSocketReadyListeners.clear();
                                }

                                // These two handlers exist only after authentication and are
                                // removed again on disconnect.
                                mSocket.on("answer_signal", new Emitter.Listener() {
                                    @Override
                                    public void call(Object... args) {
                                        Log.d(TAG, "call: answer_signal");
                                        if (mOnRtcEventListener != null) {
                                            mOnRtcEventListener.onAnswer();
                                        }
                                    }
                                });

                                mSocket.on("receive_call_ready", new Emitter.Listener() {
                                    @Override
                                    public void call(Object... args) {
                                        Log.d(TAG, "receive_call_ready: ");
                                        if (mOnRtcEventListener!=null) {
                                            mOnRtcEventListener.onReceiveCallReady();
                                        }
                                    }
                                });
                            }
                        });

                        // Register Phone events
                        mSocket.on("hangup", new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                Log.d(TAG, "on hangup: ");
                                // Listeners are notified before hangup() clears mSocket and
                                // mCallEvent. hangup() then emits "hangup" back if mSocket.connected()
                                // holds.
                                for (OnHangupListener onHangupListener : mOnHangupListenerList) {
                                    onHangupListener.OnHangup();
                                }

                                hangup();
                            }
                        });
                    }
                }).on("disconnect", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "EVENT_DISCONNECT: ");
                        // mSocket is kept, so later connect() calls queue their callbacks until
                        // the socket reconnects and authenticates again; no new timeout is posted
                        // for that wait.
                        mAuthenticated = false;
                        mSocket.off("unauthorized");
                        mSocket.off("authenticated");
                        mSocket.off("hangup");
                        mSocket.off("answer_signal");
                        mSocket.off("receive_call_ready");
                        mSocket.off("send_msg_client");
                    }
                }).on("connect_error", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Both error events report onSocketError without cancelling the timeout,
                        // so onSocketTimeout can still follow.
                        Log.d(TAG, "EVENT_CONNECT_ERROR");
                        ((Exception)args[0]).printStackTrace();
                        if (mOnRtcEventListener != null) {
                            mOnRtcEventListener.onSocketError();
                        }
                    }
                }).on("error", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        ((Exception)args[0]).printStackTrace();
                        Log.d(TAG, "EVENT_ERROR");
                        if (mOnRtcEventListener != null) {
                            mOnRtcEventListener.onSocketError();
                        }
                    }
                });

                // Returns at once; queued callbacks run later from the "authenticated" handler.
                mSocket.connect();
            } catch (URISyntaxException e) {
                // A bad host URI leaves mSocket null with the callback queued and the timeout
                // posted, so the listener later gets onSocketTimeout and the next action tries to
                // create a socket again.
                e.printStackTrace();
            }
        }
    }

    private Runnable mSocketTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Only notifies the listener; the socket is left open and queued callbacks stay
            // queued.
            Log.d(TAG, "onSocketTimeout: ");
            if (mOnRtcEventListener != null) {
                mOnRtcEventListener.onSocketTimeout();
            }
        }
    };

    public void call(CallRequest callRequest) {
        mCallRequest = callRequest;

        connect(new OnSocketReadyListener() {
            @Override
            public void OnSocketReady() {
                Log.d(TAG, "OnSocketReady: ");
                Log.d(TAG, "Socket emit call");
                // The ack's first argument is the room name the server assigned. If the ack
                // carries no arguments, the listener never learns the room.
                mSocket.emit(
                        "call",
                        mCallRequest.getCallee(),
                        mCallRequest.getType(),
                        mCallRequest.getExtrasJsonString(),
                        new io.socket.client.Ack() {
                            @Override
                            public void call(Object... args) {
                                if (args.length > 0) {
                                    String roomName = (String)args[0];
                                    Log.d(TAG, "callPhone: " + roomName);
                                    if (mOnRtcEventListener !=null) {
                                        mOnRtcEventListener.onConnectedToRoom(roomName);
                                    }
                                }
                            }
                        }
                );
            }
        });
    }

    public void receiveCall(CallEvent callEvent) {
        Log.d(TAG, "receiveCall: ");
        mCallEvent = callEvent;

        connect(new OnSocketReadyListener() {
            @Override
            public void OnSocketReady() {
                Log.d(TAG, "OnSocketReady: " + mCallEvent.getRoomName());
                Log.d(TAG, "Socket emit receive_call");
                // Unlike call(), the room name is already known, so onConnectedToRoom fires right
                // after the emit without waiting for a server reply.
                mSocket.emit("receive_call", mCallEvent.getRoomName());
                if (mOnRtcEventListener != null) {
                    mOnRtcEventListener.onConnectedToRoom(mCallEvent.getRoomName());
                }
            }
        });
    }

    public void answerCall() {
        connect(new OnSocketReadyListener() {
            @Override
            public void OnSocketReady() {
                Log.d(TAG, "OnSocketReady: on_answer_client_ready");
                Log.d(TAG, "Socket emit answer_client_ready");
                mSocket.emit("answer_client_ready");
            }
        });
    }

    synchronized public void hangup() {
        hangup(true);
    }

    /**
     * Passing false skips the outgoing "hangup" emit but still closes the socket locally. off()
     * drops every handler before close so no late event reaches listeners, and clearing mSocket
     * makes the next connect() build a new socket.
     */
    synchronized public void hangup(boolean sendHangupSignal) {
        mSocketConnectedCounter = 0;
        mHandler.removeCallbacks(mSocketTimeoutRunnable);
        if (mSocket != null) {
            if (sendHangupSignal && mSocket.connected()) {
                Log.d(TAG, "Socket emit hangup");
                mSocket.emit("hangup");
            }

            mSocket.off();
            mSocket.close();
            mAuthenticated = false;
            mSocket = null;
            mCallEvent = null;
        }
    }

    /**
     * Does nothing; the listener learns of the room from call()'s ack and from receiveCall
     * instead.
     */
    @Override
    public void onConnectedToRoom(AppRTCClient.SignalingParameters params) {
    }

    @Override
    public void onRemoteDescription(SessionDescription sdp) {
        // This and the callbacks below arrive from the SocketIORTCClient created on authentication
        // and are forwarded unchanged; with no listener set they are dropped.
        if (mOnRtcEventListener != null) {
            mOnRtcEventListener.onRemoteDescription(sdp);
        }
    }

    @Override
    public void onRemoteIceCandidate(IceCandidate candidate) {
        if (mOnRtcEventListener != null) {
            mOnRtcEventListener.onRemoteIceCandidate(candidate);
        }
    }

    @Override
    public void onRemoteVideoStatusChange(boolean enable) {
        if (mOnRtcEventListener!=null) {
            mOnRtcEventListener.onRemoteVideoStatusChange(enable);
        }
    }

    @Override
    public void onRemoteAudioStatusChange(boolean enable) {
        if (mOnRtcEventListener!=null) {
            mOnRtcEventListener.onRemoteAudioStatusChange(enable);
        }
    }

    @Override
    public void onRemoteScreenSharingStatus(boolean enable) {
        if (mOnRtcEventListener!=null) {
            mOnRtcEventListener.onRemoteScreenSharingStatus(enable);
        }
    }

    @Override
    public void onChannelClose() {
        //Not used
    }

    @Override
    public void onChannelError(String s) {
        //Not used
    }

    /**
     * Like each send method, calling this with no socket opens one and authenticates with whatever
     * ticket is stored.
     */
    public void sendAnswerSignal() {
        connect(new OnSocketReadyListener() {
            @Override
            public void OnSocketReady() {
                Log.d(TAG, "Socket emit answer_signal");
                mSocket.emit("answer_signal");
            }
        });
    }

    public void sendOfferSdp(final SessionDescription sessionDescription) {
        connect(new OnSocketReadyListener() {
            @Override
            public void OnSocketReady() {
                Log.d(TAG, "sendOfferSdp: ");
                // mSocketIORTCClient is non-null here because ready-callbacks run only after the
                // "authenticated" handler has created it.
                mSocketIORTCClient.sendOfferSdp(sessionDescription);
            }
        });
    }

    public void sendAnswerSdp(final SessionDescription sessionDescription) {
        connect(new OnSocketReadyListener() {
            @Override
            public void OnSocketReady() {
                Log.d(TAG, "sendAnswerSdp: ");
                mSocketIORTCClient.sendAnswerSdp(sessionDescription);
            }
        });
    }

    public void sendLocalIceCandidate(final IceCandidate iceCandidate) {
        connect(new OnSocketReadyListener() {
            @Override
            public void OnSocketReady() {
                mSocketIORTCClient.sendLocalIceCandidate(iceCandidate);
            }
        });
    }

    public void sendLocalVideoStatus(final boolean isEnable) {
        connect(new OnSocketReadyListener() {
            @Override
            public void OnSocketReady() {
                mSocketIORTCClient.sendLocalVideoStatus(isEnable);
            }
        });
    }

    public void sendLocalAudioStatus(final boolean isEnable) {
        connect(new OnSocketReadyListener() {
            @Override
            public void OnSocketReady() {
                mSocketIORTCClient.sendLocalAudioStatus(isEnable);
            }
        });
    }

    public void sendScreenSharingStatus(final boolean isEnable) {
        connect(new OnSocketReadyListener() {
            @Override
            public void OnSocketReady() {
                mSocketIORTCClient.sendScreenSharingStatus(isEnable);
            }
        });
    }

    public void setOnRtcEventListener(OnRtcEventListener listener) {
        // Only one listener is kept: a new one replaces the old, and null drops all RTC events.
        mOnRtcEventListener = listener;
    }

    public void addOnHangupListener(OnHangupListener eventListener) {
        mOnHangupListenerList.add(eventListener);
    }

    public void removeOnHangupListener(OnHangupListener eventListener) {
        mOnHangupListenerList.remove(eventListener);
    }

    public void removeAllOnHangupListeners() {
        mOnHangupListenerList.clear();
    }
}
