// Stand-in for the home robot's mapping side (a device, not rebuilt here). It answers the phone's
// scanning session over an in-process WebRTC peer (the org.webrtc stand-in) whose data channel
// carries the slamremote protocol: drive commands move it in a 4 m x 4 m room, each scan adds a
// scan point, makes a submap when none is open and sends the submap's map (a PNG drawn from the
// scan points), the pose and the distance to the wall ahead; names sent back with "Submap::" are
// kept as the robot's maps, which the next session gets in the "sync_" messages. It is reached
// either directly (DirectSignalingClient's line-JSON signalling on address:PORT, with the owner's
// cus id checked), or as the caller of an RTC call through the RTC signalling stand-in.
package com.teltario.standin.robot;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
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

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Every text the phone sends is queued in received for next and await before handle acts on it
 * under the object's lock, so a caller can read what the phone sent while the robot still answers.
 * Each connection is a Link, and the direct socket and the RTC call differ only in how signal and
 * close reach the phone. setLink closes the previous link before replacing it, and dropLink leaves
 * the session, the open submap and the pose as they were. The pose is kept relative to the room's
 * middle and shifted by HALF_ROOM when sent, so with clamp the reported positions fall between 0.1
 * and 3.9 metres.
 */
public class SlamRobot {
    public static final int PORT = 8888;
    /** Map pixels per metre. */
    public static final double SCALE = 20;
    private static final double HALF_ROOM = 2.0;
    private static final double STEP = 0.5;

    private final String ownerCusId;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final List<Submap> maps = new ArrayList<>();
    private final List<Submap> session = new ArrayList<>();
    private ServerSocket server;
    private Link link;
    private double x;
    private double y;
    private double theta;
    private Submap open;
    private int sessionCount;
    private int keyCount;

    private static class Submap {
        int sid;
        int uid;
        String keyword;
        double orientation = Math.PI / 2;
        final List<double[]> scans = new ArrayList<>();
    }

    public SlamRobot(String ownerCusId) {
        this.ownerCusId = ownerCusId;
    }

    /** Listens for DirectSignalingClient on address:PORT. */
    public synchronized SlamRobot listen(String address) throws IOException {
        server = new ServerSocket(PORT, 5, InetAddress.getByName(address));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    java.net.Socket socket = server.accept();
                    new Thread(() -> direct(socket), "robot-signalling").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "robot-accept");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** Calls the phone's account through the RTC signalling server; returns the room's name. */
    public String call(String url, String ticket, String calleeCusId) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        final Socket socket = IO.socket(url, options);
        final BlockingQueue<String> room = new LinkedBlockingQueue<>();
        final Link call = new Link(ownerCusId) {
            @Override
            void signal(JSONObject json) {
                socket.emit("send_msg", json.toString());
            }

            @Override
            void close() {
                super.close();
                socket.close();
            }
        };
        socket.on("connect", args -> socket.emit("authentication", ticket));
        socket.on("authenticated", args -> socket.emit("call", calleeCusId, "type_video_call",
                "{\"slam_call\":true}", (Ack) reply -> room.add((String) reply[0])));
        socket.on("answer_signal", args -> call.peer.createOffer(call, new MediaConstraints()));
        socket.on("send_msg_client", args -> call.onSignal((String) args[0]));
        socket.on("hangup", args -> call.close());
        setLink(call);
        socket.connect();
        String name = room.poll(20, TimeUnit.SECONDS);
        if (name == null) {
            throw new IOException("the signalling server made no room");
        }
        return name;
    }

    /** A message the phone sent, waiting up to the given time. */
    public String next(long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Waits for a message starting with the prefix, skipping others; null on time-out. */
    public String await(long millis, String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            String message = next(left);
            if (message != null && message.startsWith(prefix)) {
                return message;
            }
        }
        return null;
    }

    /** Names of the maps kept from finished sessions. */
    public synchronized List<String> mapNames() {
        List<String> names = new ArrayList<>();
        for (Submap map : maps) {
            names.add(map.keyword);
        }
        return names;
    }

    /** A map the robot already holds, scanned at (x, y) metres from the room's corner, as a finished session leaves it. */
    public synchronized void keepMap(String keyword, double x, double y) {
        Submap map = new Submap();
        map.sid = ++sessionCount;
        map.uid = ++keyCount;
        map.keyword = keyword;
        map.scans.add(new double[] {x, y});
        maps.add(map);
    }

    /** Loses the link to the phone, as when its Wi-Fi drops; the session stays. */
    public synchronized void dropLink() {
        if (link != null) {
            link.close();
            link = null;
        }
    }

    public synchronized void stop() throws IOException {
        dropLink();
        if (server != null) {
            server.close();
        }
    }

    /** Sends a robot-side message (an error or status) over the data channel. */
    public synchronized void send(String message) {
        if (link != null && link.channel != null) {
            link.channel.send(new DataChannel.Buffer(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)), false));
        }
    }

    private synchronized void setLink(Link next) {
        dropLink();
        link = next;
    }

    private void direct(java.net.Socket socket) {
        try {
            final Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            JSONObject join = new JSONObject(reader.readLine());
            Link direct = new Link(join.optString("cusid", null)) {
                @Override
                synchronized void signal(JSONObject json) {
                    try {
                        writer.write(json + "\n");
                        writer.flush();
                    } catch (IOException e) {
                        close();
                    }
                }

                @Override
                void close() {
                    super.close();
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            };
            setLink(direct);
            direct.signal(new JSONObject().put("type", "joined").put("initiator", true));
            String line;
            while ((line = reader.readLine()) != null && !new JSONObject(line).optString("type").equals("bye")) {
                direct.onSignal(line);
            }
            direct.close();
        } catch (IOException | JSONException | NullPointerException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** One connection to the phone: its peer, its signalling, its data channel. */
    private abstract class Link implements PeerConnection.Observer, SdpObserver {
        final String cusId;
        final PeerConnection peer = new PeerConnectionFactory(new PeerConnectionFactory.Options())
                .createPeerConnection(new ArrayList<PeerConnection.IceServer>(), new MediaConstraints(), this);
        volatile DataChannel channel;
        boolean greeted;

        Link(String cusId) {
            this.cusId = cusId;
        }

        abstract void signal(JSONObject json);

        void close() {
            peer.close();
        }

        void onSignal(String text) {
            try {
                JSONObject json = new JSONObject(text);
                String type = json.getString("type");
                if (type.equals("offer") || type.equals("answer")) {
                    peer.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp")));
                    if (type.equals("offer")) {
                        peer.createAnswer(this, new MediaConstraints());
                    }
                } else if (type.equals("candidate")) {
                    peer.addIceCandidate(new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate")));
                }
            } catch (JSONException ignored) {
            }
        }

        @Override public void onCreateSuccess(SessionDescription sdp) {
            peer.setLocalDescription(this, sdp);
            try {
                signal(new JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description));
            } catch (JSONException ignored) {
            }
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

        @Override public void onIceCandidate(IceCandidate candidate) {
            try {
                signal(new JSONObject().put("type", "candidate").put("label", candidate.sdpMLineIndex)
                        .put("id", candidate.sdpMid).put("candidate", candidate.sdp));
            } catch (JSONException ignored) {
            }
        }

        @Override public void onDataChannel(DataChannel dataChannel) {
            channel = dataChannel;
            dataChannel.registerObserver(new DataChannel.Observer() {
                @Override public void onBufferedAmountChange(long previousAmount) { }
                @Override public void onStateChange() {
                    // the channel is announced before it opens: greet once it carries messages
                    if (dataChannel.state() == DataChannel.State.OPEN && !greeted) {
                        greeted = true;
                        onConnected(cusId);
                    }
                }
                @Override public void onMessage(DataChannel.Buffer buffer) {
                    byte[] bytes = new byte[buffer.data.remaining()];
                    buffer.data.get(bytes);
                    String message = new String(bytes, StandardCharsets.UTF_8);
                    received.add(message);
                    handle(message);
                }
            });
        }
    }

    private synchronized void onConnected(String cusId) {
        if (!ownerCusId.equals(cusId)) {
            send("CUSIDNOT");
        } else if (!maps.isEmpty()) {
            send("sync_data_size:" + maps.size());
        } else {
            send("slam_first_connect");
        }
    }

    private synchronized void handle(String message) {
        try {
            if (message.endsWith("_up") || message.equals("data_channel_message_remote_body_up_move_forward")) {
                move(message);
            } else if (message.equals("slam_event_down")) {
                scan();
            } else if (message.equals("slam_update_current_pose")) {
                send(pose(false).toString());
            } else if (message.equals("slam_create_new_map")) {
                open = null;
            } else if (message.equals("slam_cancel_create_map")) {
                session.clear();
                open = null;
            } else if (message.equals("sync_data_size_success")) {
                sync();
            } else if (message.startsWith("Submap_Sync::")) {
                name(message.substring("Submap_Sync::".length()));
            } else if (message.startsWith("Submap::")) {
                name(message.substring("Submap::".length()));
                maps.addAll(session);
                session.clear();
                open = null;
                send("hangup_via_caller");
            }
        } catch (JSONException | IOException e) {
            send("robot_slam_error");
        }
    }

    private void move(String command) throws JSONException {
        if (command.startsWith("body_left")) {
            theta += Math.PI / 2;
        } else if (command.startsWith("body_right")) {
            theta -= Math.PI / 2;
        } else {
            double step = command.startsWith("body_backward") ? -STEP : STEP;
            x = clamp(x + step * Math.cos(theta));
            y = clamp(y + step * Math.sin(theta));
        }
        if (open != null) {
            send(pose(false).toString());
        }
        send(new JSONObject().put("isStartDetectDistance", true).put("current_distance", wallAhead()).toString());
    }

    private static double clamp(double value) {
        return Math.max(-HALF_ROOM + 0.1, Math.min(HALF_ROOM - 0.1, value));
    }

    /** Metres to the wall straight ahead. */
    private double wallAhead() {
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        double ahead = Double.MAX_VALUE;
        if (Math.abs(cos) > 1e-9) {
            ahead = Math.min(ahead, ((cos > 0 ? HALF_ROOM : -HALF_ROOM) - x) / cos);
        }
        if (Math.abs(sin) > 1e-9) {
            ahead = Math.min(ahead, ((sin > 0 ? HALF_ROOM : -HALF_ROOM) - y) / sin);
        }
        return Math.round(ahead * 100) / 100.0;
    }

    private JSONObject pose(boolean scan) throws JSONException {
        return new JSONObject().put("isScanOrUpdate", scan).put("current_position_x", x + HALF_ROOM)
                .put("current_position_y", y + HALF_ROOM).put("current_position_theta", theta)
                .put("scale_from_meter_to_pixel", SCALE);
    }

    private void scan() throws JSONException, IOException {
        for (int i = 1; i <= 3; i++) {
            send(new JSONObject().put("isUpdateKeyFrameProgress", true).put("current_progress", i).put("total_progress", 3).toString());
        }
        if (open == null) {
            open = new Submap();
            if (session.isEmpty()) {
                sessionCount++;
            }
            open.sid = sessionCount;
            open.uid = ++keyCount;
            session.add(open);
            send(new JSONObject().put("isSubmapCreated", true).put("sessionId", open.sid).put("submapKey", open.uid).toString());
        }
        open.scans.add(new double[] {x + HALF_ROOM, y + HALF_ROOM});
        send(png(open));
        send(pose(true).toString());
    }

    private void name(String json) throws JSONException {
        JSONArray names = new JSONArray(json);
        for (int i = 0; i < names.length(); i++) {
            JSONObject entry = names.getJSONObject(i);
            for (Submap map : session) {
                if (map.sid == entry.getInt("sid") && map.uid == entry.getInt("uid")) {
                    map.keyword = entry.isNull("keyword") ? null : entry.getString("keyword");
                    map.orientation = entry.getDouble("orientation");
                }
            }
        }
    }

    private void sync() throws JSONException, IOException {
        JSONArray scans = new JSONArray();
        for (int i = 0; i < maps.size(); i++) {
            Submap map = maps.get(i);
            send("sync_data_from_zenbo:" + new JSONObject().put("sid", map.sid).put("uid", map.uid).put("index", i)
                    .put("keyword", map.keyword).put("bitmap", png(map)).put("orientation", map.orientation));
            for (double[] point : map.scans) {
                scans.put(new JSONObject().put("position x", point[0]).put("position y", point[1]).put("scale", SCALE).put("index", i));
            }
        }
        send("sync_scan_position_from_zenbo:" + scans);
        send("sync_no_position_from_zenbo:");
    }

    /** The submap as a base64 PNG: the room grey, the ground within a metre of a scan point white. */
    private static String png(Submap map) throws IOException {
        int side = (int) (2 * HALF_ROOM * SCALE);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int row = 0; row < side; row++) {
            raw.write(0);
            for (int col = 0; col < side; col++) {
                boolean seen = false;
                for (double[] point : map.scans) {
                    double dx = col / SCALE - point[0];
                    double dy = (side - row) / SCALE - point[1];
                    seen |= dx * dx + dy * dy <= 1.0;
                }
                int shade = seen ? 255 : 160;
                raw.write(shade);
                raw.write(shade);
                raw.write(shade);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            data.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(side).putInt(side).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", data.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
