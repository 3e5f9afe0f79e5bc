/*
 * Drives RtcClient.register against a local RtcServer and checks both outcomes. A known ticket
 * yields the account's uid, the expected form POST, and a single MiPush alias and topic that
 * unregister removes again. An unknown ticket yields an IOException and no registration. Each test
 * starts a fresh server holding one account, T-1 mapped to uid-1, and stops it afterwards.
 */
package com.teltario.robotrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.teltario.standin.rtc.RtcServer;

/**
 * Registration against the RTC stand-in server, through the RtcClient that MyApplication set up;
 * unregister takes back the Xiaomi push alias and topic that registration set.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcClientRegisterTest {
    private RtcServer server;

    @Before
    public void startServer() throws Exception {
        server = RtcServer.start();
        server.addAccount("T-1", "uid-1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Blocks on a one-slot queue until either callback fires, then returns the uid String or the
     * Exception, so callers tell the outcomes apart by type; no callback within 20 s fails the
     * test.
     */
    private static Object register(String ticket) throws InterruptedException {
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        RtcClient.getInstance().register(ticket, new RtcClient.OnRegisterDone() {
            @Override
            public void OnSuccess(String rtcUid) {
                result.add(rtcUid);
            }

            @Override
            public void OnFail(Exception e) {
                result.add(e);
            }
        });
        Object done = result.poll(20, TimeUnit.SECONDS);
        assertNotNull("register did not finish", done);
        return done;
    }

    @Test
    public void registerStoresTheUidTheServerGivesForTheTicket() throws Exception {
        assertFalse(RtcClient.getInstance().isRegister());

        assertEquals("uid-1", register("T-1"));

        assertTrue(RtcClient.getInstance().isRegister());
        assertEquals("uid-1", RtcClient.getInstance().getRtcUid());
        // A zero wait suffices because the success callback has already fired; each further string
        // is a fragment the recorded request has to contain.
        assertNotNull(server.await(0, "POST /api/RtcUids/register ", "asusTicket=T-1",
                "package_name=com.teltario.robot.avatar", "device_type=android_baidu", "gcm_token=xiaomi_push"));
        // Xiaomi push: once registered, the alias is the uid and the topic the notification theme
        shadowOf(Looper.getMainLooper()).idle();
        Context context = RuntimeEnvironment.getApplication();
        // Exactly one alias and one topic are expected, so a leftover entry from another
        // registration fails here.
        assertEquals(Collections.singletonList("uid-1"), MiPushClient.getAllAlias(context));
        assertEquals(Collections.singletonList("ZenboAndroidCN"), MiPushClient.getAllTopic(context));

        RtcClient.getInstance().unregister(context);

        // Unregistering finishes asynchronously: the topic list is polled every 50 ms for up to 5
        // s (100 × 50 ms), and the asserts below decide either way.
        for (int i = 0; i < 100 && !MiPushClient.getAllTopic(context).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(Collections.emptyList(), MiPushClient.getAllAlias(context));
        assertEquals(Collections.emptyList(), MiPushClient.getAllTopic(context));
    }

    @Test
    public void registerWithATicketTheServerRefusesFailsAndStoresNoUid() throws Exception {
        Object done = register("T-unknown");

        // The result's text serves as the failure message, so an unexpected result shows what it
        // was.
        assertTrue(String.valueOf(done), done instanceof java.io.IOException);
        assertFalse(RtcClient.getInstance().isRegister());
    }
}
