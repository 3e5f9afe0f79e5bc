// Stand-in for the RTC servers the robotrtcsdk talks to (not available here), kept in memory:
// - the REST server (https, RtcRestService.API_HOST): RtcUids/register answers the account's cus id
//   for a known ticket, Phone/hangupCall and Phone/missingCall are kept;
// - the socket.io signalling server on the same host and port (Engine.IO 3 / Socket.IO 2, long
//   polling): it authenticates tickets, makes a room for each call, relays answer_signal, send_msg
//   and hangup between the caller and the callee who joined the room, and answers receive_call
//   with receive_call_ready to both;
// - the call-log endpoint (http, ServerUtils' dev host on port 8181): FS/addrtclog is kept.
// Every request and socket event is kept in received(); accounts (ticket -> cus id) are those
// that the account server, standing beside it, would know: addAccount.
package com.teltario.standin.rtc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RtcServer {
    /** Where the host names of the code lead (the hosts file maps them to these addresses). */
    public static final String API_ADDRESS = "127.0.0.2";
    public static final String CALL_LOG_ADDRESS = "127.0.0.4";

    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final List<String> received = new ArrayList<>();
    private final AtomicInteger roomCount = new AtomicInteger();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpsServer api;
    private HttpServer callLog;

    /**
     * Serves on port 443 of API_ADDRESS with the key in the PKCS12 store named by the system
     * property rtc.keystore (password "changeit"), and on port 8181 of CALL_LOG_ADDRESS.
     */
    public static RtcServer start() throws Exception {
        RtcServer server = new RtcServer();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("rtc.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server.api = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(API_ADDRESS), 443), 0);
        server.api.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.api.createContext("/api/", server::rest);
        server.api.createContext("/socket.io/", server::engine);
        server.api.setExecutor(server.executor);
        server.api.start();
        server.callLog = HttpServer.create(new InetSocketAddress(InetAddress.getByName(CALL_LOG_ADDRESS), 8181), 0);
        server.callLog.createContext("/api/FS/addrtclog", server::rest);
        server.callLog.setExecutor(server.executor);
        server.callLog.start();
        return server;
    }

    public void stop() {
        api.stop(0);
        callLog.stop(0);
        executor.shutdownNow();
    }

    public void addAccount(String ticket, String cusId) {
        accounts.put(ticket, cusId);
    }

    /** What was sent so far: "POST /api/... query [Authorization] body" and "cusId event args". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits until a kept entry contains all the parts, and returns it (null after the timeout). */
    public String await(long timeoutMillis, String... parts) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (String entry : received()) {
                boolean all = true;
                for (String part : parts) {
                    all &= entry.contains(part);
                }
                if (all) {
                    return entry;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private void keep(String entry) {
        synchronized (received) {
            received.add(entry);
        }
    }

    // ---------------------------------------------------------------- REST

    private void rest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = read(exchange);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> params = parse(query);
        try {
            answer(exchange, path, params);
        } finally {
            keep(exchange.getRequestMethod() + " " + path + " " + query + (auth == null ? "" : " [" + auth + "]") + " " + body);
        }
    }

    private void answer(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        if (path.equals("/api/RtcUids/register")) {
            String cusId = accounts.get(String.valueOf(params.get("asusTicket")));
            if (cusId == null) {
                send(exchange, 401, "{\"error\":\"ticket not valid\"}");
            } else {
                send(exchange, 200, "{\"cusid\":\"" + cusId + "\"}");
            }
        } else if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "{}");
        } else if (path.equals("/api/Phone/hangupCall") || path.equals("/api/Phone/missingCall")
                || path.equals("/api/FS/addrtclog")) {
            send(exchange, 200, "{}");
        } else {
            send(exchange, 404, "{}");
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new ConcurrentHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            return text;
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- Engine.IO 3 (long polling)

    /** One client connection: its packets waiting for the next poll, and who it authenticated as. */
    private static class Session {
        final String sid = UUID.randomUUID().toString();
        final BlockingQueue<String> outgoing = new LinkedBlockingQueue<>();
        volatile String cusId;
        volatile Room room;
        volatile boolean closed;
    }

    /** A call: the caller's session, the callee's cus id, and the callee's session once joined. */
    private static class Room {
        final String name;
        final Session caller;
        final String callee;
        volatile Session answerer;

        Room(String name, Session caller, String callee) {
            this.name = name;
            this.caller = caller;
            this.callee = callee;
        }

        Session other(Session session) {
            return session == caller ? answerer : caller;
        }
    }

    private void engine(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getQuery());
        String sid = params.get("sid");
        if (sid == null) {
            Session session = new Session();
            sessions.put(session.sid, session);
            String open = "0{\"sid\":\"" + session.sid + "\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":60000}";
            send(exchange, 200, frame(open) + frame("40"));
            return;
        }
        Session session = sessions.get(sid);
        if (session == null || session.closed) {
            read(exchange);
            send(exchange, 400, "{\"code\":1,\"message\":\"Session ID unknown\"}");
        } else if (exchange.getRequestMethod().equals("POST")) {
            String payload = read(exchange);
            send(exchange, 200, "ok");
            for (String packet : unframe(payload)) {
                onPacket(session, packet);
            }
        } else {
            StringBuilder out = new StringBuilder();
            try {
                String packet = session.outgoing.poll(10, TimeUnit.SECONDS);
                while (packet != null) {
                    out.append(frame(packet));
                    packet = session.outgoing.poll();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            send(exchange, 200, out.length() == 0 ? frame("6") : out.toString());
        }
    }

    private static String frame(String packet) {
        return packet.length() + ":" + packet;
    }

    private static List<String> unframe(String payload) {
        List<String> packets = new ArrayList<>();
        int at = 0;
        while (at < payload.length()) {
            int colon = payload.indexOf(':', at);
            int length = Integer.parseInt(payload.substring(at, colon));
            packets.add(payload.substring(colon + 1, colon + 1 + length));
            at = colon + 1 + length;
        }
        return packets;
    }

    private void onPacket(Session session, String packet) {
        switch (packet.charAt(0)) {
            case '1':
                close(session);
                break;
            case '2':
                session.outgoing.add("3" + packet.substring(1));
                break;
            case '4':
                onSocketPacket(session, packet.substring(1));
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- Socket.IO 2 and the calls

    private void onSocketPacket(Session session, String packet) {
        if (packet.startsWith("1")) {
            close(session);
            return;
        }
        // Socket.IO 2 ack packets from the client (type 3) and binary events and acks (types 5 and
        // 6) are dropped silently here, whereas a Socket.IO server passes them on to the matching
        // handlers.
        if (!packet.startsWith("2")) {
            return;
        }
        int bracket = packet.indexOf('[');
        // Socket.IO 2 writes a non-default namespace as "/name," right after the packet type. This
        // stub takes every character up to '[' as the ack id, so it serves only the default
        // namespace, while a Socket.IO server routes events to any namespace that was joined.
        String ackId = packet.substring(1, bracket);
        try {
            JSONArray data = new JSONArray(packet.substring(bracket));
            String event = data.getString(0);
            keep(session.cusId + " " + event + " " + data.toString());
            onEvent(session, event, data, ackId);
        } catch (JSONException e) {
            keep(session.cusId + " bad packet " + packet);
        }
    }

    private void onEvent(Session session, String event, JSONArray data, String ackId) throws JSONException {
        if (event.equals("authentication")) {
            session.cusId = accounts.get(data.optString(1));
            emit(session, session.cusId == null ? "unauthorized" : "authenticated");
            return;
        }
        if (session.cusId == null) {
            emit(session, "unauthorized");
            return;
        }
        Room room = session.room;
        switch (event) {
            case "call": {
                Room made = new Room("room-" + roomCount.incrementAndGet(), session, data.getString(1));
                rooms.put(made.name, made);
                session.room = made;
                keep(session.cusId + " room " + made.name + " for " + made.callee);
                if (!ackId.isEmpty()) {
                    session.outgoing.add("43" + ackId + new JSONArray().put(made.name));
                }
                break;
            }
            case "receive_call":
            case "join": {
                Room joined = rooms.get(data.optString(1));
                if (joined != null && session.cusId.equals(joined.callee)) {
                    joined.answerer = session;
                    session.room = joined;
                    if (event.equals("receive_call")) {
                        emit(joined.caller, "receive_call_ready");
                        emit(session, "receive_call_ready");
                    }
                }
                break;
            }
            case "answer_signal":
                relay(session, room, "answer_signal", null);
                break;
            case "send_msg":
                relay(session, room, "send_msg_client", data.opt(1));
                break;
            case "hangup":
                if (room != null) {
                    relay(session, room, "hangup", null);
                    rooms.remove(room.name);
                    room.caller.room = null;
                    if (room.answerer != null) {
                        room.answerer.room = null;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void relay(Session from, Room room, String event, Object argument) {
        Session to = room == null ? null : room.other(from);
        if (to != null && !to.closed) {
            if (argument == null) {
                emit(to, event);
            } else {
                to.outgoing.add("42" + new JSONArray().put(event).put(argument));
            }
        }
    }

    private static void emit(Session session, String event) {
        session.outgoing.add("42" + new JSONArray().put(event));
    }

    private void close(Session session) {
        session.closed = true;
        sessions.remove(session.sid);
        session.outgoing.add("1");
    }
}
