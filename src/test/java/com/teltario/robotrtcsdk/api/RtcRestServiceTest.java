package com.teltario.robotrtcsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltario.robotrtcsdk.model.CallLog;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.RtcServer;

/**
 * The call log goes to the server that the server tool's provider picks (target 3, the dev host on
 * port 8181, which the test hosts file maps to this machine); the RTC stand-in server keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcRestServiceTest {

    /** The server tool app's provider, as ServerUtils reads it: column "target". */
    public static class ServerToolProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"target"});
            cursor.addRow(new Object[] {3});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void sendCallLogPostsTheSerializedNamesAndDatePatternWithTheTicket() throws Exception {
        Robolectric.setupContentProvider(ServerToolProvider.class, "com.teltario.robot.arservertool");
        RtcServer server = RtcServer.start();
        try {
            CallLog callLog = new CallLog();
            callLog.setStartTime(new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime());
            callLog.setEndTime(new GregorianCalendar(2026, 0, 2, 13, 14, 15).getTime());
            callLog.setCaller("uid-a");
            callLog.setCallee("uid-b");
            callLog.setType("type_video_call");

            RtcRestService.getInstance(RuntimeEnvironment.getApplication()).sendCallLog("T-1", callLog);

            String request = server.await(20000, "POST /api/FS/addrtclog null [Ticket=T-1] ");
            assertNotNull("no call log reached the server", request);
            JsonObject body = new JsonParser().parse(request.substring(request.indexOf("] ") + 2)).getAsJsonObject();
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
