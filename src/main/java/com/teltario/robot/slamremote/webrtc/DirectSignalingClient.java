/*
 * Runs signalling for direct mode over a single socket as line-delimited JSON, behind the
 * AppRTCClient interface. Connecting, writing and closing all run in order on one executor thread.
 * A separate thread reads lines and turns them into SignalingEvents callbacks. A send queued after
 * connectToRoom runs only after the connect attempt; disconnectFromRoom queues a bye and a socket
 * close, then shuts the executor so later tasks are dropped.
 */
package com.teltario.robot.slamremote.webrtc;

import android.util.Log;

import com.teltario.robotrtcsdk.rtc.AppRTCClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Signalling straight with the robot at its address (no server): one TCP connection to
 * targetIp:PORT carrying one JSON object a line. The phone sends {"type":"join","cusid":...}; the
 * robot answers {"type":"joined","initiator":bool}; then both send "offer"/"answer" ({"sdp"}) and
 * "candidate" ({"label","id","candidate"}) messages, and "bye" ends the session.
 */
public class DirectSignalingClient implements AppRTCClient {
    private static final String TAG = "DirectSignalingClient";
    public static final int PORT = 8888;
    /**
     * If the robot does not accept within 5 s, connect throws and the caller gets onChannelError.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final SignalingEvents events;
    private final String targetIp;
    private final String cusId;
    /**
     * One thread keeps messages in the order they were sent and keeps socket I/O off the caller's
     * thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Socket socket;
    private Writer writer;
    /**
     * Volatile because it is set on the caller's thread and read by the reader thread and by send.
     */
    private volatile boolean closing;

    public DirectSignalingClient(SignalingEvents events, String targetIp, String cusId) {
        this.events = events;
        this.targetIp = targetIp;
        this.cusId = cusId;
    }

    @Override
    public void connectToRoom(RoomConnectionParameters connectionParameters) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(targetIp, PORT), CONNECT_TIMEOUT_MS);
                    writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                    JSONObject join = new JSONObject();
                    join.put("type", "join");
                    join.put("cusid", cusId);
                    write(join);
                    final BufferedReader reader = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // Reading gets its own thread because readLine blocks; running it on the
                    // executor would hold up every queued write.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            readLoop(reader);
                        }
                    }, TAG).start();
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "connect: " + e);
                    events.onChannelError("Cannot reach " + targetIp + ": " + e.getMessage());
                }
            }
        });
    }

    private void readLoop(BufferedReader reader) {
        try {
            String line;
            // A null line means the robot closed the connection, which ends the loop the same way
            // a bye does.
            while ((line = reader.readLine()) != null) {
                JSONObject json = new JSONObject(line);
                String type = json.getString("type");
                if (type.equals("joined")) {
                    SignalingParameters params = new SignalingParameters();
                    // Only the initiator flag is taken from the robot's reply.
                    params.initiator = json.getBoolean("initiator");
                    events.onConnectedToRoom(params);
                } else if (type.equals("offer") || type.equals("answer")) {
                    events.onRemoteDescription(new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp")));
                } else if (type.equals("candidate")) {
                    // label carries the m-line index and id the mid, matching the fields
                    // sendLocalIceCandidate writes; unknown message types are ignored.
                    events.onRemoteIceCandidate(new IceCandidate(json.getString("id"), json.getInt("label"),
                            json.getString("candidate")));
                } else if (type.equals("bye")) {
                    break;
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "read: " + e);
        }
        // After disconnectFromRoom the socket close also ends this loop. The closing flag keeps
        // that local end from being reported, so onChannelClose fires only when the robot ends the
        // session or the read fails.
        if (!closing) {
            events.onChannelClose();
        }
    }

    /**
     * Runs only on the executor thread with writer set. The trailing newline frames each message
     * so the other side can read it line by line.
     */
    private void write(JSONObject json) throws IOException {
        writer.write(json.toString() + "\n");
        writer.flush();
    }

    /**
     * Once closing is set, messages are dropped here without being queued.
     */
    private void send(final JSONObject json) {
        if (closing) {
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                // Because this task runs after the connect task on the same thread, writer is
                // still null only when the connect attempt failed.
                if (writer == null) {
                    return;
                }
                try {
                    write(json);
                } catch (IOException e) {
                    Log.e(TAG, "send: " + e);
                }
            }
        });
    }

    /** Tasks that come after disconnectFromRoom are dropped. */
    private void execute(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "closed: " + e);
        }
    }

    private void sendSdp(SessionDescription sdp) {
        try {
            JSONObject json = new JSONObject();
            // canonicalForm gives offer or answer, the same type names readLoop accepts.
            json.put("type", sdp.type.canonicalForm());
            json.put("sdp", sdp.description);
            send(json);
        } catch (JSONException e) {
            Log.e(TAG, "sdp: " + e);
        }
    }

    @Override
    public void sendOfferSdp(SessionDescription sdp) {
        sendSdp(sdp);
    }

    @Override
    public void sendAnswerSdp(SessionDescription sdp) {
        sendSdp(sdp);
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "candidate");
            json.put("label", candidate.sdpMLineIndex);
            json.put("id", candidate.sdpMid);
            json.put("candidate", candidate.sdp);
            send(json);
        } catch (JSONException e) {
            Log.e(TAG, "candidate: " + e);
        }
    }

    @Override
    public void disconnectFromRoom() {
        // Set before queuing, so sends from now on are dropped and the end of the read loop is not
        // reported.
        closing = true;
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (writer != null) {
                        // The bye is written after any sends already queued, so those messages go
                        // out first.
                        write(new JSONObject().put("type", "bye"));
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "disconnect: " + e);
                }
            }
        });
        // shutdown lets queued tasks, including the close above, finish, but rejects new ones,
        // which execute logs and drops.
        executor.shutdown();
    }
}
