package com.teltario.robotrtcsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.teltario.robot.arservertool.ArServerProvider;
import com.teltario.robotrtcsdk.model.CallLog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The call log goes to the server that the server tool's provider picks (target 3, the dev host on
 * port 8181, which stubs/hosts maps to 127.0.0.2 on this machine); a loopback server reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcRestServiceTest {

    @Test
    public void sendCallLogPostsTheSerializedNamesAndDatePatternWithTheTicket() throws Exception {
        Robolectric.setupContentProvider(ArServerProvider.class, "com.teltario.robot.arservertool");
        BlockingQueue<String[]> received = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 8181), 0);
        server.createContext("/api/FS/addrtclog", exchange -> {
            String[] request;
            try (InputStream in = exchange.getRequestBody()) {
                request = new String[] {exchange.getRequestMethod(),
                        exchange.getRequestHeaders().getFirst("Authorization"),
                        new String(in.readAllBytes(), StandardCharsets.UTF_8)};
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            received.add(request);
        });
        server.start();
        try {
            CallLog callLog = new CallLog();
            callLog.setStartTime(new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime());
            callLog.setEndTime(new GregorianCalendar(2026, 0, 2, 13, 14, 15).getTime());
            callLog.setCaller("uid-a");
            callLog.setCallee("uid-b");
            callLog.setType("type_video_call");

            RtcRestService.getInstance(RuntimeEnvironment.getApplication()).sendCallLog("T-1", callLog);

            String[] request = received.poll(20, TimeUnit.SECONDS);
            assertNotNull("no call log reached the server", request);
            assertEquals("POST", request[0]);
            assertEquals("Ticket=T-1", request[1]);
            JsonObject body = new JsonParser().parse(request[2]).getAsJsonObject();
            assertEquals(5, body.size());
            assertEquals("2026-01-02 03:04:05", body.get("StarTime").getAsString());
            assertEquals("2026-01-02 13:14:15", body.get("EndTime").getAsString());
            assertEquals("uid-a", body.get("Caller").getAsString());
            assertEquals("uid-b", body.get("Callee").getAsString());
            assertEquals("type_video_call", body.get("Type").getAsString());
        } finally {
            server.stop(0);
        }
    }
}
