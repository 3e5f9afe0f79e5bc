package com.teltario.robot.homecam;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
 * The robot in a home cam call, played by the tests: it joins the app's call through the
 * signalling stand-in and answers the home cam data-channel protocol from its own state (rooms of
 * its map, battery, free space for pictures, obstacle ahead, recording, dock).
 */
public class RobotPeer implements PeerConnection.Observer, SdpObserver {
    /** Every message the app sent on the data channel, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final List<String> spoken = new CopyOnWriteArrayList<>();
    public List<String> rooms = Arrays.asList("Kitchen", "Study");
    public int battery = 40;
    public int pictureSpace = 1;
    public boolean obstacleAhead;
    public String moving, head = "center";
    public boolean recording, twoWayVideo, docked;
    public int pictures, videos;
    private final Socket socket;
    private final PeerConnection peer = new PeerConnectionFactory(new PeerConnectionFactory.Options())
            .createPeerConnection(new ArrayList<PeerConnection.IceServer>(), new MediaConstraints(), this);
    private volatile DataChannel channel;

    public RobotPeer(String ticket, String room) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        socket = IO.socket("https://api.example", options);
        socket.on("connect", args -> socket.emit("authentication", ticket));
        socket.on("authenticated", args -> socket.emit("receive_call", room));
        socket.on("receive_call_ready", args -> socket.emit("answer_signal"));
        socket.on("send_msg_client", args -> onSignal((String) args[0]));
        socket.connect();
    }

    public boolean isOpen() {
        return channel != null;
    }

    public void send(String message) {
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)), false));
    }

    public void send(String key, Object value) throws JSONException {
        send(new JSONObject().put(key, String.valueOf(value)).toString());
    }

    /** The robot ends the call from its side. */
    public void hangUp() {
        socket.emit("hangup");
    }

    public void close() {
        socket.close();
    }

    /** What the robot tells the app as soon as the channel is open. */
    private void greet() throws JSONException {
        send("VERSION_TIME_SUPPORT", 20180601);
        send("STATUS_BATTERY", battery);
        send("MAP_AREA_DATA", String.join(",", rooms));
        send("hc_heartbeat_message");
    }

    private void onMessage(String message) throws JSONException {
        received.add(message);
        if (message.startsWith("{")) {
            JSONObject json = new JSONObject(message);
            Iterator<String> keys = json.keys();
            String key = keys.next();
            String value = json.getString(key);
            if (key.startsWith("body_")) {
                moving = key.substring(5, key.indexOf("_event_down"));
                if (obstacleAhead && moving.startsWith("forward")) {
                    send("obstacle_near_for_control");
                }
            } else if (key.equals("GO_TO_DESTINATION")) {
                send(rooms.contains(value) ? "GO_TO_DESTINATION_SUCCEED" : "GO_TO_WARNING_OTHER_HARDWARE_DEVICE_ERRORS");
            } else if (key.equals("SPEAK_OUT")) {
                spoken.add(value);
            } else if (key.equals("data_channel_message_home_camera_change")) {
                twoWayVideo = Boolean.parseBoolean(value);
            }
            return;
        }
        switch (message) {
            case "data_channel_message_remote_record_recording":
                recording = true;
                send("record_recording_request_response");
                break;
            case "data_channel_message_remote_record_pause":
            case "DATA_CHANNEL_MESSAGE_REMOTE_RECORD_STOP_WHILE_NOT_SAVE":
                recording = false;
                break;
            case "data_channel_message_remote_record_stop":
                recording = false;
                videos++;
                break;
            case "TAKE_PICTURE":
                if (pictureSpace > 0) {
                    pictureSpace--;
                    pictures++;
                } else {
                    send("LOW_TAKE_PICTURE_LOCAL_SPACE");
                }
                break;
            case "BACK_CHARGING_SEAT":
                docked = true;
                send("BACK_CHARGING_SEAT_SUCCEED");
                send("STATUS_BATTERY_CHARGING_BY_DOCKING");
                break;
            case "HEAD_RESET_POSITION":
            case "head_event_up":
                head = "center";
                break;
            case "body_event_up":
                moving = null;
                break;
            default:
                if (message.startsWith("head_") && message.endsWith("_event_down")) {
                    head = message.substring(5, message.indexOf("_event_down"));
                }
                break;
        }
    }

    private void onSignal(String text) {
        try {
            JSONObject json = new JSONObject(text);
            if (json.getString("type").equals("offer")) {
                peer.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.OFFER, json.getString("sdp")));
                peer.createAnswer(this, new MediaConstraints());
            } else if (json.getString("type").equals("candidate")) {
                peer.addIceCandidate(new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void signal(JSONObject json) {
        socket.emit("send_msg", json.toString());
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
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
            signal(new JSONObject().put("type", "candidate").put("label", candidate.sdpMLineIndex)
                    .put("id", candidate.sdpMid).put("candidate", candidate.sdp));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDataChannel(final DataChannel dataChannel) {
        dataChannel.registerObserver(new DataChannel.Observer() {
            @Override public void onBufferedAmountChange(long previousAmount) { }
            @Override public void onStateChange() {
                if (dataChannel.state() == DataChannel.State.OPEN && channel == null) {
                    channel = dataChannel;
                    try {
                        greet();
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            @Override public void onMessage(DataChannel.Buffer buffer) {
                try {
                    RobotPeer.this.onMessage(StandardCharsets.UTF_8.decode(buffer.data).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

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
