/*
 * Checks two paths that other code reaches only through the manifest: SendTicketBackService, which
 * client apps bind and message, and the media-center jump broadcast. signIn first stores a cusid,
 * ticket and robot uid. The service is then bound the way Android binds it, by wrapping onBind's
 * binder in a Messenger. Replies are handled on the main looper and gathered into lists that
 * waitFor polls.
 */
package com.teltario.robot.avatar;

import static com.teltario.robot.avatar.authoritymanage.cn.CNAuthoActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robot.avatar.service.SendTicketBackService;
import com.teltario.robot.multimediashare.MediaMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Components reached from outside their callers' classes: the ticket service other apps bind, the media-center jump. */
@RunWith(RobolectricTestRunner.class)
public class DeclaredComponentsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aClientAppBindsTheTicketServiceAndGetsTheTicket() throws Exception {
        // Stores the ticket that the service is expected to hand back.
        signIn(app, "cus-t", "ticket-t", "robot-t");
        Intent bind = new Intent().setClassName("com.teltario.robot.avatar", SendTicketBackService.class.getName());
        // resolveService finds the service only if the manifest declares it, and exported must be
        // true for another app to bind it.
        ServiceInfo declared = app.getPackageManager().resolveService(bind, 0).serviceInfo;
        assertTrue(declared.exported);
        // Android creates the service and hands its binder to the client
        Messenger service = new Messenger(Robolectric.buildService(SendTicketBackService.class, bind).create().get().onBind(bind));

        List<Message> replies = new ArrayList<>();
        // The request uses what 1001, and replyTo carries the client's own Messenger for the
        // answer.
        Message request = Message.obtain(null, 1001);
        // The reply is copied with Message.obtain because the looper recycles the original once
        // the handler returns.
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper(), reply -> replies.add(Message.obtain(reply))));
        service.send(request);
        CloudTestSupport.waitFor(replies, 1);
        // The answer comes back as what 1002, with the stored ticket under "ticket" in its data
        // Bundle.
        assertEquals(1002, replies.get(0).what);
        assertEquals("ticket-t", replies.get(0).getData().getString("ticket"));

        // a second client gets its own answer
        List<Message> secondReplies = new ArrayList<>();
        Message second = Message.obtain(null, 1001);
        second.replyTo = new Messenger(new Handler(Looper.getMainLooper(), reply -> secondReplies.add(Message.obtain(reply))));
        service.send(second);
        CloudTestSupport.waitFor(secondReplies, 1);
        // The first client's list still holds one reply, so the second answer went only to the
        // second replyTo.
        assertEquals(1, replies.size());
    }

    @Test
    public void theHomeCamsJumpBroadcastOpensTheMediaCenter() {
        // Sent through the application, so whatever receives the broadcast starts the activity
        // from the application context.
        app.sendBroadcast(new Intent("ACTION_JUMP_TO_MEDIA_CENTER")); // as HomeCameraCallerControlFragment sends it
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
