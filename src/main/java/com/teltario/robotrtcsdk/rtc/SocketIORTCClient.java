/*
 * Relays WebRTC signaling messages over a Socket.IO socket that the caller supplies. Each send
 * method builds a small JSON object and passes its string form to sendMessage, which emits it on
 * "send_msg". The constructor registers a "send_msg_client" listener. That listener parses each
 * incoming JSON string, maps its "type" to a case number, and calls the matching SignalingEvents
 * callback. connectToRoom and disconnectFromRoom throw, so this class only handles messages and
 * does not manage a room.
 */
package com.teltario.robotrtcsdk.rtc;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SocketIORTCClient implements AppRTCClient {

    private static final String TAG = "SocketIORTCClient";

    /**
     * The one socket used both to emit outgoing messages and to receive incoming ones. It is never
     * connected or closed here.
     */
    private Socket mSocket;

    /**
     * Receives every parsed remote message. The listener reads this field each time a message
     * arrives.
     */
    private AppRTCClient.SignalingEvents events;

    /**
     * The fields are assigned before setupSocketIO, so a message delivered as soon as the listener
     * is registered already finds events set.
     */
    public SocketIORTCClient(Socket socket, AppRTCClient.SignalingEvents events) {
        mSocket = socket;
        this.events = events;
        setupSocketIO();
    }

    @Override
    public void connectToRoom(AppRTCClient.RoomConnectionParameters connectionParameters) {
        // Always throws UnsupportedOperationException; room joining is not handled by this client.
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendOfferSdp(final SessionDescription sdp) {
        // Sends {"sdp": ..., "type": "offer"}. The listener reads the same two keys back to
        // rebuild a SessionDescription.
        JSONObject json = new JSONObject();
        jsonPut(json, "sdp", sdp.description);
        jsonPut(json, "type", "offer");
        sendMessage(json.toString());
    }

    @Override
    public void sendAnswerSdp(final SessionDescription sdp) {
        JSONObject json = new JSONObject();
        jsonPut(json, "sdp", sdp.description);
        jsonPut(json, "type", "answer");
        sendMessage(json.toString());
    }

    @Override
    public void sendLocalIceCandidate(final IceCandidate candidate) {
        JSONObject json = new JSONObject();
        jsonPut(json, "type", "candidate");
        // The key names "label", "id" and "candidate" must match the keys the listener reads with
        // getInt and getString, or remote candidates fail to parse.
        jsonPut(json, "label", candidate.sdpMLineIndex);
        jsonPut(json, "id", candidate.sdpMid);
        jsonPut(json, "candidate", candidate.sdp);
        sendMessage(json.toString());
    }

    @Override
    public void disconnectFromRoom() {
        throw new UnsupportedOperationException();
    }

    /**
     * The three status messages share the shape {"type": ..., "enable": bool}, and the listener
     * reads "enable" with getBoolean.
     */
    public void sendLocalVideoStatus(boolean enable) {
        JSONObject json = new JSONObject();
        jsonPut(json, "type", "video_media_status");
        jsonPut(json, "enable", enable);
        sendMessage(json.toString());
    }

    public void sendLocalAudioStatus(boolean enable) {
        JSONObject json = new JSONObject();
        jsonPut(json, "type", "audio_media_status");
        jsonPut(json, "enable", enable);
        sendMessage(json.toString());
    }

    public void sendScreenSharingStatus(boolean enable) {
        JSONObject json = new JSONObject();
        jsonPut(json, "type", "screen_sharing_status");
        jsonPut(json, "enable", enable);
        sendMessage(json.toString());
    }

    /**
     * Turns the checked JSONException from put into a RuntimeException, so the send methods need
     * no try blocks.
     */
    private static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void setupSocketIO() {
        mSocket.on("send_msg_client", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d(TAG, "send_msg_client: ");
                try {
                    String type = null;
                    // Only a String first argument is handled; any other payload type is passed
                    // over without a callback.
                    if (args[0] instanceof String) {
                        String data = (String) args[0];
                        Log.d(TAG, "send_msg_client: " + data);

                        // An empty string is skipped. Malformed text makes the JSONObject
                        // constructor throw, which the catch below absorbs.
                        if (!TextUtils.isEmpty(data)) {
                            JSONObject object = new JSONObject(data);

                            // optString returns "" when "type" is missing, which falls to the
                            // default case (-1) and is ignored.
                            String typeString = object.optString("type");
                            // 0: offer, 1: answer, 2: candidate, 3: video, 4: audio, 5: screen sharing
                            int typeKey;
                            // Only "offer" and "answer" set type, because only those cases need it
                            // for SessionDescription.Type.fromCanonicalForm.
                            switch (typeString) {
                                case "offer":
                                    typeKey = 0;
                                    type = "offer";
                                    break;
                                case "answer":
                                    typeKey = 1;
                                    type = "answer";
                                    break;
                                case "candidate":
                                    typeKey = 2;
                                    break;
                                case "video_media_status":
                                    typeKey = 3;
                                    break;
                                case "audio_media_status":
                                    typeKey = 4;
                                    break;
                                case "screen_sharing_status":
                                    typeKey = 5;
                                    break;
                                default:
                                    typeKey = -1;
                                    break;
                            }
                            switch (typeKey) {
                                case 0: {
                                    // For example, {"type":"offer","sdp":"v=0..."} becomes
                                    // SessionDescription(OFFER, "v=0...") and is passed to
                                    // onRemoteDescription. Answers take the same path with type
                                    // ANSWER.
                                    SessionDescription sdp = new SessionDescription(
                                            SessionDescription.Type.fromCanonicalForm(type),
                                            object.getString("sdp")
                                    );
                                    events.onRemoteDescription(sdp);
                                    break;
                                }
                                case 1: {
                                    SessionDescription sdp = new SessionDescription(
                                            SessionDescription.Type.fromCanonicalForm(type),
                                            object.getString("sdp")
                                    );
                                    events.onRemoteDescription(sdp);
                                    break;
                                }
                                case 2: {
                                    // The IceCandidate argument order is (sdpMid, sdpMLineIndex,
                                    // sdp), which maps "id", "label" and "candidate" as written by
                                    // sendLocalIceCandidate. A missing key or a non-integer label
                                    // throws JSONException, and the candidate is dropped.
                                    IceCandidate candidate = new IceCandidate(
                                            object.getString("id"),
                                            object.getInt("label"),
                                            object.getString("candidate")
                                    );
                                    events.onRemoteIceCandidate(candidate);
                                    break;
                                }
                                case 3: {
                                    events.onRemoteVideoStatusChange(object.getBoolean("enable"));
                                    break;
                                }
                                case 4: {
                                    events.onRemoteAudioStatusChange(object.getBoolean("enable"));
                                    break;
                                }
                                case 5: {
                                    events.onRemoteScreenSharingStatus(object.getBoolean("enable"));
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure aborts only the current message. The listener stays
                    // registered for later messages.
                    e.printStackTrace();
                }
            }
        });
    }

    private void sendMessage(String msg) {
        // Every send method goes through here. The full JSON, including SDP text, is logged at
        // debug level.
        Log.d(TAG, "Socket emit send_msg -> msg: " + msg);
        mSocket.emit("send_msg", msg);
    }

}
