/*
 * Places calls from CallerFragment, hosted in a Robolectric FragmentActivity, and records each
 * PhoneEventListener callback as a string on a queue. Setup registers the app's ticket with
 * RtcClient. placeCall builds the screen, room() waits for the server to record the call's room,
 * and a Robot, an AnsweringPeer with its own socket, then joins that room and answers. next()
 * idles the main looper between polls so work posted there can run. The tests cover an answered
 * call with data both ways and a hangup on both sides, an unanswered call reported as missed, and
 * a refused ticket reported as error 4.
 */
package com.teltario.robotrtcsdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.teltario.robotrtcsdk.AnsweringPeer;
import com.teltario.robotrtcsdk.RtcClient;
import com.teltario.robotrtcsdk.RtcError;
import com.teltario.robotrtcsdk.listener.PhoneEventListener;
import com.teltario.robotrtcsdk.model.CallRequest;


import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

import com.teltario.standin.rtc.RtcServer;

/**
 * A video call placed from the call screen (CallerFragment) to a robot that answers through the
 * signalling stand-in, and one that nobody answers.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private RtcServer server;
    /**
     * Listener events in arrival order, such as "connected" or "message hello app", read by next.
     */
    private final BlockingQueue<String> phone = new LinkedBlockingQueue<>();
    private CallerFragment screen;

    @Before
    public void startServer() throws Exception {
        server = RtcServer.start();
        server.addAccount("T-app", "uid-app");
        server.addAccount("T-robot", "uid-robot");
        // Registration is asynchronous; the loop waits up to 10 s (200 × 50 ms) and does not
        // itself fail if registration never completes.
        RtcClient.getInstance().register("T-app");
        for (int i = 0; i < 200 && !RtcClient.getInstance().isRegister(); i++) {
            Thread.sleep(50);
        }
    }

    /** Opens the call screen for a video call to the robot, as the app's call activity does. */
    private void placeCall(String ticket) {
        CallRequest request = new CallRequest(ticket, "uid-robot", CallRequest.TYPE_VIDEOCALL);
        JsonObject extra = new JsonObject();
        extra.addProperty("video_call", true);
        request.setExtra(extra);
        // The builder's video flag and the video_call extra together describe a video call.
        screen = new CallerFragment.Builder().setVideoEnable(true).build(request);
        screen.setPhoneEventListener(new Listener());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its lifecycle callbacks have run
        // before placeCall returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The next phone event, running the main looper while waiting (20 s at most). */
    private String next() throws InterruptedException {
        // 400 rounds of 50 ms give about 20 s; on timeout null is returned and the caller's
        // assertEquals reports it.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = phone.poll();
            if (event != null) {
                return event;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private String room() throws InterruptedException {
        // The recorded line reads "uid-app room <name> for uid-robot", so the third
        // space-separated word is the room name.
        String made = server.await(20000, "uid-app room ", " for uid-robot");
        assertNotNull("no call reached the signalling server", made);
        return made.split(" ")[2];
    }

    @Test
    public void answeredCallConnectsCarriesDataAndHangsUpOnBothSides() throws Exception {
        placeCall("T-app");
        String room = room();
        // The robot is created only once the room exists, because its join asks to receive the
        // call in that room.
        Robot robot = new Robot("T-robot", room);

        assertEquals("connected", next());
        // take blocks until the robot's channel is open; the false flag sends the bytes as text.
        robot.channel.take().send(new DataChannel.Buffer(ByteBuffer.wrap("hello app".getBytes(StandardCharsets.UTF_8)), false));
        assertEquals("message hello app", next());
        screen.sendMessageViaDataChannel("hello robot");
        // take has no timeout, so a message that never arrives hangs the test instead of failing
        // it.
        assertEquals("message hello robot", robot.events.take());

        screen.hangupCall();

        assertEquals("hangup", next());
        // Checked after the hangup event, by which point the app's peer connection is expected to
        // be closed.
        assertTrue(RtcClient.getInstance().isPeerConnectionClosed());
        assertNotNull(server.await(20000, "POST /api/Phone/hangupCall callee_rtc_uid=uid-robot&room_name=" + room + " "));
        // the data-channel notice, the signalling hangup and the ICE state reach the robot on different threads
        String ended = robot.events.take() + " " + robot.events.take() + " " + robot.events.take();
        // The three events can arrive in any order, so each is looked for in the joined string.
        assertTrue(ended, ended.contains("message asus_webrtc_sdk_hangup_call") && ended.contains("signal hangup")
                && ended.contains("ice DISCONNECTED"));
        // With a zero wait this checks that an answered call produced no missingCall report at any
        // point.
        assertNull(server.await(0, "/api/Phone/missingCall"));
        // The app's side was ended through hangupCall; the robot's socket has to be closed here.
        robot.socket.close();
    }

    @Test
    public void callNobodyAnswersEndsAsMissed() throws Exception {
        placeCall("T-app");
        String room = room();
        // ringing: the screen has the room once the server's answer to "call" is in
        Bundle state = new Bundle();
        // onSaveInstanceState exposes the room the screen holds; the loop stops once it equals the
        // server's room, or after about 20 s.
        for (int i = 0; i < 400 && !room.equals(state.getString("roomName")); i++) {
            Thread.sleep(50);
            screen.onSaveInstanceState(state);
        }

        // Hanging up while still ringing is what makes the app report a missed call as well as the
        // hangup.
        screen.hangupCall();

        assertEquals("hangup", next());
        assertNotNull(server.await(20000, "POST /api/Phone/missingCall "
                + "caller_rtc_uid=uid-app&callee_rtc_uid=uid-robot&phone_type=type_video_call "));
        assertNotNull(server.await(20000, "POST /api/Phone/hangupCall callee_rtc_uid=uid-robot&room_name=" + room + " "));
    }

    @Test
    public void callWithATicketTheSignallingServerRefusesReportsUnauthorized() throws Exception {
        // The server has no account for this ticket.
        placeCall("T-expired");

        // Error code 4 is what RtcError carries for this refusal.
        assertEquals("error 4", next());
        // " room " matches any recorded room, so the call must never have reached room creation.
        assertNull(server.await(0, " room "));
    }

    /**
     * Only connection, data-channel, error and hangup events are queued; media status changes are
     * ignored.
     */
    private class Listener implements PhoneEventListener {
        @Override public void OnInitDone() { }
        @Override public void OnPhoneConnected() { phone.add("connected"); }
        @Override public void OnPhoneDisconnect() { phone.add("disconnected"); }
        @Override public void OnRemoteVideoStatusChange(boolean isVideoEnabled) { }
        @Override public void OnRemoteAudioStatusChange(boolean isAudioEnabled) { }
        @Override public void OnLocalVideoStatusChange(boolean isVideoEnabled) { }
        @Override public void OnLocalAudioStatusChange(boolean isAudioEnabled) { }
        @Override public void OnLocalScreenSharingStatusChange(boolean isScreenSharingEnabled) { }
        @Override public void OnRemoteScreenSharingStatusChange(boolean isScreenSharingEnabled) { }
        @Override public void OnDataChannelMessage(String message) { phone.add("message " + message); }
        @Override public void OnError(RtcError error) { phone.add("error " + error.getErrorCode()); }
        @Override public void OnHangupEvent() { phone.add("hangup"); }
    }

    /** The robot's side: it joins the room through its own socket and answers the app's offer. */
    private static class Robot extends AnsweringPeer {
        /**
         * Filled from several threads with hangup, message, SDP failure and ICE disconnect
         * entries, in arrival order.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final BlockingQueue<DataChannel> channel = new LinkedBlockingQueue<>();

        /**
         * join runs last, after both queues are initialised, since callbacks from the connection
         * use them.
         */
        Robot(String ticket, String room) throws Exception {
            join(ticket, room);
        }

        @Override protected void onHangup() { events.add("signal hangup"); }
        @Override protected void onChannelOpen(DataChannel dataChannel) { channel.add(dataChannel); }
        @Override protected void onChannelMessage(String message) { events.add("message " + message); }
        @Override public void onCreateFailure(String error) { events.add("sdp " + error); }
        @Override public void onSetFailure(String error) { events.add("sdp " + error); }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // Only DISCONNECTED is kept, so the hangup check sees one ICE entry rather than every
            // state change.
            if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                events.add("ice " + state);
            }
        }
    }
}
