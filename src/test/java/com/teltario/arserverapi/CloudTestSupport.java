package com.teltario.arserverapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.teltario.robot.arservertool.ArServerProvider;
import com.teltario.standin.cloud.CloudServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Test side of the cloud stand-in: starts it once on 127.0.0.1:8181 (the hosts file in surefire's
 * argLine maps the target-3 host there), installs the tool app with its provider stand-in, makes
 * accounts and waits for the UI-thread callbacks.
 */
public final class CloudTestSupport {
    private static CloudServer server;

    public interface Call {
        void run(HttpClient.ProgressListener listener) throws Exception;
    }

    public static synchronized CloudServer start() throws Exception {
        if (server == null) {
            server = CloudServer.start(8181);
        }
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo tool = new PackageInfo();
        tool.packageName = "com.teltario.robot.arservertool";
        shadowOf(context.getPackageManager()).installPackage(tool);
        Robolectric.setupContentProvider(ArServerProvider.class, "com.teltario.robot.arservertool");
        return server;
    }

    /** Signs up a new account and logs it in; returns {cusid, ticket}. */
    public static String[] account() throws Exception {
        return account(UUID.randomUUID() + "@mail.example");
    }

    /** The same with a given user id (also its nickname) and further sign-up fields; returns {cusid, ticket, userid}. */
    public static String[] account(String userid, String... fields) throws Exception {
        ArServerHelper helper = new ArServerHelper(RuntimeEnvironment.getApplication());
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }
        params.put("userid", userid);
        params.put("passwd", "secret123");
        helper.sendPostSync(ServerUtils2.serverUrl + "/api/user/createasusaccount", params, null, false);
        params.keySet().retainAll(java.util.Arrays.asList("userid", "passwd"));
        JSONObject login = json(helper.sendPostSync(ServerUtils2.serverUrl + "/api/user/login", params, null, false));
        return new String[]{login.getString("cusid"), login.getString("ticket"), userid};
    }

    /** Registers a robot on the stand-in (with further fields such as nickname, pin), as the robot does itself when it is set up. */
    public static void robot(String robotUid, String... fields) {
        String[] all = java.util.Arrays.copyOf(new String[]{"robotuid", robotUid}, fields.length + 2);
        System.arraycopy(fields, 0, all, 2, fields.length);
        robotPost("/api/robot/create", all);
    }

    /** The robot registers a person it knows, not bound to any account yet. */
    public static void person(String robotUid, String personUuid, String nickname, String relative) {
        robotPost("/api/person/create", "robotuid", robotUid, "personuuid", personUuid, "nickname", nickname, "relative", relative);
    }

    private static void robotPost(String path, String... fields) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }
        new ArServerHelper(RuntimeEnvironment.getApplication())
                .sendPostSync(ServerUtils2.serverUrl + path, params, null, false);
    }

    /** Creates an account with this id and password on the stand-in. */
    public static void signUp(String userId, String password) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("passwd", password);
        new ArServerHelper(RuntimeEnvironment.getApplication())
                .sendPostSync(ServerUtils2.serverUrl + "/api/user/createasusaccount", params, null, false);
    }

    /** Runs one API call and returns the one Bundle that reached its listener on the UI thread. */
    public static Bundle call(Call call) throws Exception {
        final List<Bundle> results = new ArrayList<>();
        call.run(new HttpClient.ProgressListener() {
            @Override
            public void onResponse(Bundle bundle) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                results.add(bundle);
            }

            @Override
            public void onProgress(Integer... values) {
            }
        });
        waitFor(results, 1);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    /** Idles the main looper until the list holds at least count items (10 s at most). */
    public static void waitFor(List<?> list, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (list.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static JSONObject json(Bundle bundle) throws Exception {
        return new JSONObject(bundle.getString("response"));
    }
}
