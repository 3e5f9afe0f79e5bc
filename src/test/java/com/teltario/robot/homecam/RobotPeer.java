/*
 * Plays the robot side of a call for the tests. The constructor joins the given room,
 * onChannelOpen keeps the first data channel and sends a greeting with version, battery, rooms and
 * heartbeat, and onChannelMessage records every incoming message, then updates the public fields
 * or answers. Tests set fields such as obstacleAhead, pictureSpace or rooms beforehand and poll
 * the fields and lists afterwards. Messages starting with "{" are read as JSON objects by their
 * first key; all others are matched as plain commands. received and spoken are copy-on-write lists
 * and channel is volatile, so a test polling from another thread sees updates.
 */
package com.teltario.robot.homecam;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.teltario.robotrtcsdk.AnsweringPeer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

/**
 * The robot in a home cam call, played by the tests: it joins the app's call through the
 * signalling stand-in and answers the home cam data-channel protocol from its own state (rooms of
 * its map, battery, free space for pictures, obstacle ahead, recording, dock).
 */
public class RobotPeer extends AnsweringPeer {
    /** Every message the app sent on the data channel, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Values of SPEAK_OUT messages, in arrival order.
     */
    public final List<String> spoken = new CopyOnWriteArrayList<>();
    /**
     * Sent in the greeting joined by commas, e.g. "Kitchen,Study"; GO_TO_DESTINATION succeeds only
     * for a name in this list.
     */
    public List<String> rooms = Arrays.asList("Kitchen", "Study");
    public int battery = 40;
    /**
     * Pictures the robot can still take: each TAKE_PICTURE uses one, and at 0 the robot answers
     * LOW_TAKE_PICTURE_LOCAL_SPACE instead, so with the default of 1 the second picture fails.
     */
    public int pictureSpace = 1;
    public boolean obstacleAhead;
    /**
     * moving is the direction from the last body_..._event_down key and becomes null on
     * body_event_up; head is the direction from the last head_..._event_down message and returns
     * to "center" on release or reset.
     */
    public String moving, head = "center";
    public boolean recording, twoWayVideo, docked;
    public int pictures, videos;
    /**
     * Set once by onChannelOpen; send needs isOpen() to be true first.
     */
    private volatile DataChannel channel;

    /**
     * Joins at construction, so each call gets its own peer.
     */
    public RobotPeer(String ticket, String room) throws Exception {
        join(ticket, room);
    }

    public boolean isOpen() {
        return channel != null;
    }

    public void send(String message) {
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)), false));
    }

    /**
     * Sends a one-key JSON object whose value is always a string, e.g. send("STATUS_BATTERY", 40)
     * sends {"STATUS_BATTERY":"40"}.
     */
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

    @Override
    protected void onChannelMessage(String message) throws JSONException {
        // The raw message is recorded before any parsing, so tests can match exact texts,
        // including JSON ones.
        received.add(message);
        if (message.startsWith("{")) {
            JSONObject json = new JSONObject(message);
            Iterator<String> keys = json.keys();
            // Only the first key of the object is read, and its value must be a JSON string.
            String key = keys.next();
            String value = json.getString(key);
            if (key.startsWith("body_")) {
                // The direction is the text between "body_" and "_event_down", e.g.
                // "body_forward_event_down" gives "forward".
                moving = key.substring(5, key.indexOf("_event_down"));
                // The obstacle warning is sent only while obstacleAhead is set and the move starts
                // with "forward".
                if (obstacleAhead && moving.startsWith("forward")) {
                    send("obstacle_near_for_control");
                }
            } else if (key.equals("GO_TO_DESTINATION")) {
                send(rooms.contains(value) ? "GO_TO_DESTINATION_SUCCEED" : "GO_TO_WARNING_OTHER_HARDWARE_DEVICE_ERRORS");
            } else if (key.equals("SPEAK_OUT")) {
                spoken.add(value);
            } else if (key.equals("data_channel_message_home_camera_change")) {
                // parseBoolean gives true only for "true" in any case, so any other value turns
                // two-way video off.
                twoWayVideo = Boolean.parseBoolean(value);
            }
            return;
        }
        switch (message) {
            case "data_channel_message_remote_record_recording":
                recording = true;
                // Only a recording start gets an answer; pause and stop are silent.
                send("record_recording_request_response");
                break;
            case "data_channel_message_remote_record_pause":
            // Pause and stop-without-save clear recording without counting a video; only a plain
            // stop adds to videos.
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
                // Docking sets the flag and sends two messages in order: success, then the
                // charging status.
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
                // Any other head_..._event_down message sets head to its middle part, e.g.
                // "head_right_event_down" gives "right"; remaining unknown messages are only
                // recorded.
                if (message.startsWith("head_") && message.endsWith("_event_down")) {
                    head = message.substring(5, message.indexOf("_event_down"));
                }
                break;
        }
    }

    @Override
    protected void onChannelOpen(DataChannel dataChannel) {
        // Only the first channel that opens is kept and greeted; later ones are ignored.
        if (channel == null) {
            channel = dataChannel;
            try {
                greet();
            } catch (JSONException e) {
                // Wrapped in an unchecked exception because onChannelOpen declares no checked
                // exceptions.
                throw new IllegalStateException(e);
            }
        }
    }
}
