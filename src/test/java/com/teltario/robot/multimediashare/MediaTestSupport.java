/*
 * Prepares the cloud backend for media tests. The constructor starts CloudTestSupport, takes its
 * account's cusid and ticket, and stores them with a fresh robot uid as auth tokens on a shadow
 * account for the app to read. put uploads one file through the FS API in a fixed order:
 * initupload, uploadchunk, optional thumbnail and screenshot, then writefinished. Every request is
 * signed with the ticket. until is the polling helper the media tests use to wait for asynchronous
 * loading.
 */
package com.teltario.robot.multimediashare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.arserverapi.ServerUtils2;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Media tests' side of the cloud stand-in: signs the phone in as the app does (an account with
 * cached tokens) and has "the robot" upload photos and videos through the chunked upload API.
 */
final class MediaTestSupport {
    /**
     * Small PNG image used both as photo content and as a thumbnail.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGN4amkKRAwQCgAn4gVN98zb7wAAAABJRU5ErkJggg==");
    /**
     * One client shared by all instances; each call runs synchronously on the calling thread.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    /**
     * A new random uid per instance, so each support object uploads as a different robot.
     */
    final String robotUid = "robot-" + UUID.randomUUID();
    final String cusid;
    final String ticket;

    MediaTestSupport() throws Exception {
        CloudTestSupport.start();
        // The account array holds the cusid at index 0 and the ticket at index 1.
        String[] me = CloudTestSupport.account();
        cusid = me[0];
        ticket = me[1];
        Context context = RuntimeEnvironment.getApplication();
        AccountManager accounts = AccountManager.get(context);
        Account account = new Account("me@mail.example", "com.teltario.account.robot.asusservice");
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "cusid", cusid);
        accounts.setAuthToken(account, "userticket", ticket);
        accounts.setAuthToken(account, "robot_uid", robotUid);
    }

    /** Uploads one finished file the way the robot does; image, when given, becomes its thumb and screenshot. */
    String put(String type, String name, String start, byte[] data, byte[] image) throws Exception {
        // Start and end time get the same value, so each upload has zero duration; FileSize is the
        // raw byte length before Base64 encoding.
        JSONObject init = post("/api/FS/initupload", new FormBody.Builder().add("FileOwner", cusid).add("RobotUID", robotUid)
                .add("FileName", name).add("Type", type).add("Comment", "").add("Start_Time", start)
                .add("End_Time", start).add("FileSize", String.valueOf(data.length)).build());
        // The fileuuid from initupload identifies the file in every later call and is the value
        // put returns.
        String uuid = init.getString("fileuuid");
        // The whole file goes up in one chunk, Base64-encoded into a form field.
        post("/api/FS/uploadchunk", new FormBody.Builder().add("FileUUID", uuid)
                .add("FileChunk", Base64.getEncoder().encodeToString(data)).build());
        // With a null image no parts are sent; otherwise the same image is posted twice, as
        // thumbnail then as screenshot, both under the form field "Thumbnail".
        for (String part : image == null ? new String[0] : new String[]{"uploadthumbnail", "uploadscreenshot"}) {
            post("/api/FS/" + part, new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("FileUUID", uuid)
                    .addFormDataPart("Thumbnail", name + ".png", RequestBody.create(MediaType.get("image/png"), image)).build());
        }
        // writefinished is sent as a GET, and its body must contain "OK" or the upload fails the
        // test here.
        assertTrue(send(new Request.Builder().url(ServerUtils2.serverUrl + "/api/FS/writefinished/" + uuid)).contains("OK"));
        return uuid;
    }

    private JSONObject post(String path, RequestBody body) throws Exception {
        // Every response except writefinished is parsed as a JSON object; a body that is not JSON
        // throws JSONException.
        return new JSONObject(send(new Request.Builder().url(ServerUtils2.serverUrl + path).post(body)));
    }

    private String send(Request.Builder request) throws Exception {
        // Adds the ticket header and blocks until the whole response body is read as text.
        return HTTP.newCall(request.header("Authorization", "Ticket=" + ticket).build()).execute().body().string();
    }

    /** Runs the main looper (its clock too) until the condition holds, 10 s at most. */
    static void until(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any idling, so one that already holds returns at once.
        // Each round advances the looper clock by 50 ms so delayed posts run, then sleeps 10 ms so
        // background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
