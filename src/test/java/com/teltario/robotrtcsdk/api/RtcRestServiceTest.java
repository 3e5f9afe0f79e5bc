/*
 * Checks that RtcRestService.sendCallLog posts a CallLog as a JSON body of exactly five fields,
 * with the ticket as a header, to the server chosen through ArServerProvider. The provider is
 * registered under its authority before the service is used, and the RtcServer records the request
 * for inspection.
 */
package com.teltario.robotrtcsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltario.robot.arservertool.ArServerProvider;
import com.teltario.robotrtcsdk.model.CallLog;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.teltario.standin.rtc.RtcServer;

/**
 * The call log goes to the server that the server tool's provider picks (target 3, the dev host on
 * port 8181, which stubs/hosts maps to this machine); the RTC stand-in server keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcRestServiceTest {

    @Test
    public void sendCallLogPostsTheSerializedNamesAndDatePatternWithTheTicket() throws Exception {
        // Registers the provider under its authority so that the service's host lookup has a
        // provider to query.
        Robolectric.setupContentProvider(ArServerProvider.class, "com.teltario.robot.arservertool");
        RtcServer server = RtcServer.start();
        try {
            CallLog callLog = new CallLog();
            // GregorianCalendar months are zero-based, so month 0 is rendered as 01; the end
            // time's hour of 13 shows that hours use the 24-hour clock.
            callLog.setStartTime(new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime());
            callLog.setEndTime(new GregorianCalendar(2026, 0, 2, 13, 14, 15).getTime());
            callLog.setCaller("uid-a");
            callLog.setCallee("uid-b");
            callLog.setType("type_video_call");

            RtcRestService.getInstance(RuntimeEnvironment.getApplication()).sendCallLog("T-1", callLog);

            // The recorded request reads method, path, query (null here), bracketed headers and
            // then the body, which is cut out below after the first "] ".
            String request = server.await(20000, "POST /api/FS/addrtclog null [Ticket=T-1] ");
            assertNotNull("no call log reached the server", request);
            JsonObject body = new JsonParser().parse(request.substring(request.indexOf("] ") + 2)).getAsJsonObject();
            // A size of 5 means no other CallLog field is serialised; the start time's key is
            // spelled StarTime.
            assertEquals(5, body.size());
            assertEquals("2026-01-02 03:04:05", body.get("StarTime").getAsString());
            assertEquals("2026-01-02 13:14:15", body.get("EndTime").getAsString());
            assertEquals("uid-a", body.get("Caller").getAsString());
            assertEquals("uid-b", body.get("Callee").getAsString());
            assertEquals("type_video_call", body.get("Type").getAsString());
        } finally {
            server.stop();
        }
    }
}
