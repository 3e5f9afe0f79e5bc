/*
 * Exercises ArServerHelper's user, person, family and file APIs against the local CloudServer that
 * CloudTestSupport starts once and shares. Each test checks both the reply that reaches the
 * listener and the records the server keeps. Each test makes fresh accounts with account(), which
 * returns {cusid, ticket}. call() runs one request and hands back the single Bundle delivered on
 * the main looper, and json() parses that Bundle's "response" string.
 */
package com.teltario.arserverapi;

import static com.teltario.arserverapi.CloudTestSupport.account;
import static com.teltario.arserverapi.CloudTestSupport.call;
import static com.teltario.arserverapi.CloudTestSupport.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.teltario.robot.avatar.authoritymanage.server.ServerInteraction;
import com.teltario.standin.cloud.CloudServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** ArServerHelper against the cloud stand-in, reached through the tool app's target 3. */
@RunWith(RobolectricTestRunner.class)
public class ArServerHelperTest {
    private CloudServer server;
    private ArServerHelper helper;
    /**
     * JUnit builds a new instance for each test method, so every test gets its own robot uid.
     * Bindings and settings left on the shared server by earlier tests therefore never show up in
     * its replies.
     */
    private final String robotUid = "robot-" + UUID.randomUUID();

    @Before
    public void setUp() throws Exception {
        // Reuses the running server but installs the tool package and registers ArServerProvider
        // again for this test's application.
        server = CloudTestSupport.start();
        helper = new ArServerHelper(RuntimeEnvironment.getApplication());
        // Checked after the helper is built, because every request below is built on serverUrl
        // pointing at the host the local server answers for.
        assertEquals("http://staging-api.vendor.example:8181", ServerUtils2.serverUrl);
    }

    @Test
    public void pushMessageReachesTheServerAndItsReplyIsRead() throws Exception {
        String[] me = account();
        String[] other = account();
        String message = "{\"type\":2,\"category\":\"ACTION_UPDATE_FAMILY_MEMBER\"}";
        // me[0] is the sender's cusid, other[0] the recipient's cusid, and me[1] the ticket that
        // authorises the call. The message string is expected to arrive unchanged.
        JSONObject reply = json(call(l -> helper.getUserApi().sendPushMessage(me[0], other[0], "NA", message,
                "com.teltario.robot.avatar", "Y", me[1], l)));

        assertEquals("OK", reply.getString("status"));
        // parse throws if the date is not in US month/day/year 12-hour form, so this line is the
        // assertion on the date's format.
        new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).parse(reply.getString("date"));
        // Reads what the server queued for the recipient's cusid. There must be exactly one entry,
        // carrying the reply's id and the sender's cusid.
        List<JSONObject> received = server.pushMessagesTo(other[0]);
        assertEquals(1, received.size());
        assertEquals(message, received.get(0).getString("message"));
        assertEquals(reply.getString("id"), received.get(0).getString("id"));
        assertEquals(me[0], received.get(0).getString("sender"));
    }

    @Test
    public void settingStoredByAddIsReadBackByGet() throws Exception {
        String[] me = account();
        ArServerHelper.UserApi api = helper.getUserApi();
        // Before any ADD, a GET for this robot and key reports NO_DATA_FOUND rather than an empty
        // OK.
        assertEquals("NO_DATA_FOUND", json(call(l -> api.setZenWatchSetting(robotUid, "GET", "parentControl", "", me[1], l))).getString("status"));

        String value = "{\"mode\":2,\"limit_duration\":3600000}";
        // ADD stores the JSON string under "parentControl". The GET below returns the stored
        // fields at the top level of its reply next to status, which is why mode and
        // limit_duration are read directly.
        assertEquals("OK", json(call(l -> api.setZenWatchSetting(robotUid, "ADD", "parentControl", value, me[1], l))).getString("status"));
        JSONObject got = json(call(l -> api.setZenWatchSetting(robotUid, "GET", "parentControl", "", me[1], l)));
        assertEquals("OK", got.getString("status"));
        assertEquals(2, got.getInt("mode"));
        assertEquals(3600000L, got.getLong("limit_duration"));
    }

    @Test
    public void boundPersonsShowInTheFamilyList() throws Exception {
        String[] owner = account();
        String[] member = account();
        ArServerHelper.PersonApi persons = helper.getPersonApi();
        // The first account bound to a robot comes back as super admin, and the second does not.
        assertTrue(json(call(l -> persons.bindPerson("p1", owner[0], robotUid, owner[1], l))).getBoolean("issuperadmin"));
        assertFalse(json(call(l -> persons.bindPerson("p2", member[0], robotUid, member[1], l))).getBoolean("issuperadmin"));
        // Binding another person with an already bound cusid is refused, with status
        // BINDING_ASUSID_FAILED and exception CUSID_EXISTS. It adds no row, as the count of 2
        // below confirms.
        JSONObject again = json(call(l -> persons.bindPerson("p3", member[0], robotUid, member[1], l)));
        assertEquals("BINDING_ASUSID_FAILED", again.getString("status"));
        assertEquals("CUSID_EXISTS", again.getString("exception"));

        // A plain member's ticket may read the family list. The owner's row comes first with
        // authority 3, and the member's row with authority 1.
        Bundle bundle = call(l -> helper.getFamilyApi().getFamilyMembers(robotUid, member[1], l));
        assertEquals(200, bundle.getInt("http_response_state"));
        JSONArray rows = json(bundle).getJSONArray("rows");
        assertEquals(2, rows.length());
        assertEquals(owner[0], rows.getJSONObject(0).getString("uid"));
        assertEquals(3, rows.getJSONObject(0).getInt("authority"));
        assertEquals("p2", rows.getJSONObject(1).getString("useruuId"));
        assertEquals(1, rows.getJSONObject(1).getInt("authority"));
    }

    @Test
    public void uploadedFileIsListedAndDownloadsBack() throws Exception {
        String[] me = account();
        byte[] content = new byte[50000];
        // Fixed seed 1 makes the 50000 bytes the same on every run.
        new java.util.Random(1).nextBytes(content);
        File file = File.createTempFile("record", ".amr");
        Files.write(file.toPath(), content);
        ArServerHelper.FileApi files = helper.getFileApi();

        // The reply's fileuuid is the handle that the list and download calls below use.
        JSONObject uploaded = json(call(l -> files.uploadFile(robotUid, me[0], file, "Music", "record", me[1], l)));
        assertEquals("OK", uploaded.getString("status"));
        String uuid = uploaded.getString("fileuuid");
        // The first row is this upload, reported as FINISHED. Its filename is the temp file's own
        // name, not the "record" passed at upload.
        JSONObject list = json(call(l -> files.getFileList(robotUid, me[0], "Music", "after", 1, 30, "0", me[1], l)));
        JSONObject row = list.getJSONArray("rows").getJSONObject(0);
        assertEquals(uuid, row.getString("fileuuid"));
        assertEquals(file.getName(), row.getString("filename"));
        assertEquals("FINISHED", row.getString("status"));

        // downloadFile hands the content back in the Bundle's "data", while
        // downloadFileWithProgress writes it to the given path and reports HTTP 200.
        assertArrayEquals(content, call(l -> files.downloadFile(uuid, me[1], l)).getByteArray("data"));
        File local = File.createTempFile("download", ".amr");
        Bundle streamed = call(l -> files.downloadFileWithProgress(uuid, local.getPath(), me[1], l));
        assertEquals(200, streamed.getInt("http_response_state"));
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
        // An unknown uuid still reaches the listener once, with FILE_NOT_FOUND as the response
        // status.
        Bundle missing = call(l -> files.downloadFileWithProgress("nope", local.getPath(), me[1], l));
        assertEquals("FILE_NOT_FOUND", json(missing).getString("status"));
    }

    @Test
    public void superAdminStaysBoundWhileAMemberIsUnbound() throws Exception {
        String[] owner = account();
        String[] member = account();
        call(l -> helper.getPersonApi().bindPerson("p1", owner[0], robotUid, owner[1], l));
        call(l -> helper.getPersonApi().bindPerson("p2", member[0], robotUid, member[1], l));
        List<Integer> results = new ArrayList<>();
        // Both unbinds use the owner's ticket. One targets the owner and one targets the member,
        // and each reports an int through results::add.
        ServerInteraction.unbindFamilyMember(owner[0], robotUid, owner[0], results::add, RuntimeEnvironment.getApplication(), owner[1]);
        ServerInteraction.unbindFamilyMember(member[0], robotUid, member[0], results::add, RuntimeEnvironment.getApplication(), owner[1]);
        // waitFor never fails by itself; it idles the main looper for up to 10 s, and a missing
        // callback surfaces in the assertion below.
        CloudTestSupport.waitFor(results, 2);
        // The two callbacks may arrive in either order, so the list is sorted before it is
        // compared with 1 and 2.
        results.sort(null);
        assertEquals(Arrays.asList(1, 2), results);
        JSONArray rows = json(call(l -> helper.getFamilyApi().getFamilyMembers(robotUid, owner[1], l))).getJSONArray("rows");
        assertEquals(1, rows.length());
        assertEquals(owner[0], rows.getJSONObject(0).getString("uid"));
    }

    @Test
    public void wrongOrLoggedOutTicketIsRefused() throws Exception {
        String[] me = account();
        // An unknown ticket still reaches the listener once, carrying HTTP 403 and
        // TICKET_DATA_NOT_FOUND.
        Bundle refused = call(l -> helper.getFamilyApi().getFamilyMembers(robotUid, "wrong-ticket", l));
        assertEquals(403, refused.getInt("http_response_state"));
        assertEquals("TICKET_DATA_NOT_FOUND", json(refused).getString("status"));

        // After logout the same ticket is refused with 403, and the refused push is never queued
        // for the account.
        assertEquals("OK", json(call(l -> helper.getUserApi().logout(me[1], l))).getString("status"));
        Bundle afterLogout = call(l -> helper.getUserApi().sendPushMessage(me[0], me[0], "NA", "{}", "p", "Y", me[1], l));
        assertEquals(403, afterLogout.getInt("http_response_state"));
        assertEquals("TICKET_DATA_NOT_FOUND", json(afterLogout).getString("status"));
        assertTrue(server.pushMessagesTo(me[0]).isEmpty());
    }
}
