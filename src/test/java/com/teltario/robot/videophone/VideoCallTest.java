/*
 * Tests the video-call screen against an RtcServer and a robot played by the inner Robot class.
 * setUp starts the server, registers the app's RtcClient as T-app, and adds a robot-service
 * account holding that ticket, a contact "Robo" for uid-robot, permissions and a connected Wi-Fi
 * network. Each test then either calls the robot (callRobot) or has the robot call (robotCalls),
 * and drives CallActivity's buttons, intents and broadcasts. It then checks what the Robot
 * receives, what the server recorded and which call-log rows exist. settle advances the main
 * looper while polling, and tearDown hangs up any running call before destroying the activity,
 * closing the robot's socket, stopping the server and deleting the test's rows.
 */
package com.teltario.robot.videophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.teltario.robot.contentprovider.ContentUris2;
import com.teltario.robot.contentprovider.ui.utils.VideoCallLauncher;
import com.teltario.robot.avatar.service.CallEventService;
import com.teltario.robot.videophone.activity.CallActivity;
import com.teltario.robotrtcsdk.RtcClient;
import com.teltario.standin.rtc.RtcServer;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Video calls between the app's call screen and a robot that the test plays through the RTC
 * signalling stand-in and the WebRTC stand-in's linked peer connections.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RtcServer server;
    /**
     * Set by callRobot or robotCalls, so it is still null if a test fails before either runs.
     */
    private Robot robot;
    private ActivityController<CallActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The server is started first so the client's registration has somewhere to connect.
        server = RtcServer.start();
        server.addAccount("T-app", "uid-app");
        server.addAccount("T-robot", "uid-robot");
        RtcClient.getInstance().register("T-app");
        // Waits at most 200 rounds of 50 ms, about 10 s. No failure is raised here; a later
        // server.await in the test fails instead.
        for (int i = 0; i < 200 && !RtcClient.getInstance().isRegister(); i++) {
            Thread.sleep(50);
        }
        // The account's userticket token is set to T-app, the same ticket the RtcClient registered
        // with.
        AccountManager manager = AccountManager.get(app);
        Account account = new Account("me@mail.example", "com.teltario.account.robot.asusservice");
        shadowOf(manager).addAccount(account);
        manager.setAuthToken(account, "userticket", "T-app");
        // This contact row gives uid-robot the name Robo that the call screen shows.
        ContentValues contact = new ContentValues();
        contact.put("uid", "uid-robot");
        contact.put("user_name", "Robo");
        contact.put("contacts_status", 3);
        app.getContentResolver().insert(ContentUris2.Contacts.contentUri, contact);
        // Clearing old rows means callLog() reports only this test's calls.
        app.getContentResolver().delete(ContentUris2.CallLogs.contentUri, null, null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_SETTINGS);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network is set before any call starts.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() throws Exception {
        // The hangup intent is sent only while a call screen is still running, and the method then
        // waits for it to finish.
        if (controller != null && !controller.get().isFinishing()) {
            controller.newIntent(new Intent("hangup"));
            settle(() -> controller.get().isFinishing());
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (robot != null) {
            // Closing the robot's socket takes it off the server before the server stops.
            robot.socket.close();
        }
        server.stop();
        // the provider's database outlives the test
        app.getContentResolver().delete(ContentUris2.Contacts.contentUri, "uid=?", new String[]{"uid-robot"});
        app.getContentResolver().delete(ContentUris2.CallLogs.contentUri, "uid=?", new String[]{"uid-robot"});
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    private static void settle(Callable<Boolean> done) throws Exception {
        // Polls at most 400 rounds of 50 ms, about 20 s. It does not fail on timeout, so callers
        // assert afterwards. The last idle runs anything posted by the final round.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** Waits until the robot has got this event (20 s at most); the ones before it are dropped. */
    private void robotGets(String expected) throws InterruptedException {
        // Each poll blocks up to 20 s. Events that do not match are discarded, so an expected
        // event must not have been consumed by an earlier call. A null from poll ends the loop.
        for (String event; (event = robot.events.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (event.equals(expected)) {
                return;
            }
        }
        throw new AssertionError("the robot did not get " + expected);
    }

    /** The call log rows as "uid type duration". */
    private String callLog() {
        // Each row is written as uid, type and duration followed by ';', for example "uid-robot 2
        // 0;" for a missed call. With no rows the result is "".
        StringBuilder rows = new StringBuilder();
        try (Cursor c = app.getContentResolver().query(ContentUris2.CallLogs.contentUri,
                new String[]{"uid", "type", "duration"}, null, null, null)) {
            while (c.moveToNext()) {
                rows.append(c.getString(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getInt(2)).append(';');
            }
        }
        return rows.toString();
    }

    /** Calls the robot from its contact, as the contact screens do, and lets the robot answer. */
    private void callRobot() throws Exception {
        // commit() writes the data-usage flag synchronously, before launch runs.
        app.getSharedPreferences("com.teltario.robot.avatar.setting.datausageutils.sharePref", 0).edit()
                .putBoolean("videophoneDataUsage", true).commit();
        VideoCallLauncher.launch(app, "Robo", "uid-robot", true);
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(app).getNextStartedActivity();
        // Resolving through the package manager checks that the launcher's intent really maps to
        // CallActivity.
        assertEquals(CallActivity.class.getName(), app.getPackageManager().resolveActivity(call, 0).activityInfo.name);
        controller = Robolectric.buildActivity(CallActivity.class, call).setup();
        assertEquals("Robo", text(R.id.contact_name));
        assertEquals(app.getString(R.string.vp_calling_video), text(R.id.status));
        // The server line reads "uid-app room <room> for uid-robot", so the third space-separated
        // word is the room the robot joins.
        String made = server.await(20000, "uid-app room ", " for uid-robot");
        assertNotNull("the call did not reach the signalling server", made);
        robot = new Robot(false, made.split(" ")[2]);
        // call_time only appears once the call is connected.
        settle(() -> shown(R.id.call_time));
        assertTrue("not connected", shown(R.id.call_time));
    }

    /** The robot calls the app: the call push reaches CallEventService, which opens the call screen. */
    private void robotCalls() throws Exception {
        // As caller, the robot calls uid-app, and the server's ack puts the room name into
        // robot.room.
        robot = new Robot(true, "uid-app");
        String room = robot.room.poll(20, TimeUnit.SECONDS);
        assertNotNull("the robot's call got no room", room);
        // This intent mirrors the call push: the caller uid, the room and a JSON extra asking for
        // video.
        Intent push = new Intent("audio_conversation_request").setPackage(app.getPackageName())
                .putExtra("caller", "uid-robot").putExtra("room_name", room)
                .putExtra("extra", "{\"video_call\":true,\"enable_video\":true}");
        // resolveService checks that the push action is routed to CallEventService.
        assertEquals(CallEventService.class.getName(), app.getPackageManager().resolveService(push, 0).serviceInfo.name);
        Robolectric.buildService(CallEventService.class, push).create().startCommand(0, 1);
        Intent intent = null;
        // Polls up to 10 s for the service to start the call screen.
        for (int i = 0; i < 200 && (intent = shadowOf(app).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("the call service opened no call screen", intent);
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(CallActivity.class, intent).setup();
        // The wait lasts until the server has seen the app accept the ringing call with
        // receive_call; await with 0 does not block.
        settle(() -> server.await(0, "uid-app receive_call") != null);
        assertEquals("Robo", text(R.id.contact_name));
        assertEquals(app.getString(R.string.vp_incoming_call_video_title), text(R.id.status));
        assertTrue(shown(R.id.btn_answer) && shown(R.id.btn_hangup_incoming));
    }

    @Test
    public void outgoingCallConnectsTheControlsWorkAndHangupEndsItOnBothSides() throws Exception {
        callRobot();
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);

        // Turning video off shows the local placeholder and disables the camera switch. The robot
        // gets the status as a send_msg_client payload.
        view(R.id.switch_video_land).performClick();
        robotGets("video_media_status false");
        assertTrue(shown(R.id.local_video_disabled_view));
        assertFalse(view(R.id.switch_camera_port).isEnabled());
        view(R.id.switch_video_land).performClick();
        robotGets("video_media_status true");
        assertTrue(view(R.id.switch_camera_port).isEnabled());
        view(R.id.switch_camera_port).performClick();

        view(R.id.switch_audio_land).performClick();
        robotGets("audio_media_status false");

        // The assertion is relative to the starting state, so it holds whichever way the speaker
        // began.
        boolean speaker = audio.isSpeakerphoneOn();
        view(R.id.switch_speaker_land).performClick();
        assertEquals(!speaker, audio.isSpeakerphoneOn());

        // Hanging up sends the robot a hangup and the server a hangupCall request. The log gets an
        // outgoing row of type 0 and no missingCall request.
        view(R.id.btn_hangup_land).performClick();
        settle(() -> controller.get().isFinishing());
        assertTrue(controller.get().isFinishing());
        robotGets("signal hangup");
        assertNotNull(server.await(20000, "POST /api/Phone/hangupCall callee_rtc_uid=uid-robot"));
        assertTrue(callLog(), callLog().startsWith("uid-robot 0 "));
        assertNull(server.await(0, "/api/Phone/missingCall"));
    }

    @Test
    public void incomingCallAnswered() throws Exception {
        ((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        robotCalls();
        assertTrue("the ringing phone does not vibrate", shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE)).isVibrating());

        view(R.id.btn_answer).performClick();
        // After answering, the status reads connecting until the robot gets answer_signal and the
        // call time appears.
        assertEquals(app.getString(R.string.vp_connecting), text(R.id.status));
        robotGets("signal answer_signal");
        settle(() -> shown(R.id.call_time));
        assertFalse(shown(R.id.btn_answer));
        assertTrue(shown(R.id.btn_hangup_port));
    }

    @Test
    public void incomingCallRejected() throws Exception {
        robotCalls();

        // Rejecting ends the call at both the robot and the server, and leaves no call-log row.
        view(R.id.btn_hangup_incoming).performClick();
        settle(() -> controller.get().isFinishing());
        assertTrue(controller.get().isFinishing());
        robotGets("signal hangup");
        assertNotNull(server.await(20000, "POST /api/Phone/hangupCall callee_rtc_uid=uid-robot"));
        assertEquals("", callLog());
    }

    @Test
    public void hangupIntentEndsTheRunningCall() throws Exception {
        callRobot();

        // The hangup action arrives through onNewIntent on the running screen, with the flags set.
        controller.newIntent(new Intent("hangup").setClass(app, CallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        settle(() -> controller.get().isFinishing());
        assertTrue(controller.get().isFinishing());
        robotGets("signal hangup");
        assertTrue(callLog(), callLog().startsWith("uid-robot 0 "));
    }

    @Test
    public void hangupBroadcastEndsTheRunningCallAtTheServerAndThePeer() throws Exception {
        callRobot();

        // The hangup broadcast alone ends the call, with no click on the screen.
        app.sendBroadcast(new Intent("com.teltario.robot.videophone.action.HANGUP"));
        shadowOf(Looper.getMainLooper()).idle();
        robotGets("signal hangup");
        assertNotNull(server.await(20000, "POST /api/Phone/hangupCall callee_rtc_uid=uid-robot"));
    }

    @Test
    public void callNobodyAnswersEndsAsMissedAndTheMissedRowIsLogged() throws Exception {
        robotCalls();

        // the robot gives up: its hangup ends the ringing screen, then the missed-call push arrives
        robot.socket.emit("hangup");
        settle(() -> controller.get().isFinishing());
        assertTrue(controller.get().isFinishing());
        assertEquals("", callLog());
        boolean notice = false;
        // Every started service is drained, and a missed-call notice is recognised by its category
        // extra.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            notice |= "NOTIFICATION_VIDEOPHONE_MISSED_CALL".equals(started.getStringExtra("category"));
        }
        assertTrue("no missed-call notice", notice);
        // The missed-call push carries gcm_action rtc_missing_call. Only after it does the log get
        // the row of type 2 with duration 0.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("content", "{\"gcm_action\":\"rtc_missing_call\",\"caller\":\"uid-robot\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("uid-robot 2 0;", callLog());
    }

    @Test
    public void ongoingCallNotificationShowsInTheBackgroundAndBringsTheCallBack() throws Exception {
        // The property is set only for this test and cleared in finally, so other tests keep the
        // default service binding.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            callRobot();
            NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

            // Sending the screen to the background makes the ongoing-call notification, id 1,
            // appear with the contact name.
            controller.pause().stop();
            settle(() -> shadowOf(notifications).getNotification(1) != null);
            Notification shown = shadowOf(notifications).getNotification(1);
            assertNotNull("no call notification", shown);
            assertEquals("Robo", shown.extras.getString(Notification.EXTRA_TEXT));

            // The notification's intent reopens CallActivity with checked_cusId set to the robot.
            shown.contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            Intent back = shadowOf(app).getNextStartedActivity();
            assertEquals(CallActivity.class.getName(), back.getComponent().getClassName());
            assertEquals("uid-robot", back.getStringExtra("checked_cusId"));
            // Bringing the screen back to the foreground removes the notification.
            controller.restart().resume();
            assertNull(shadowOf(notifications).getNotification(1));
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    /**
     * The robot's side: its own socket to the signalling server and a peer connection, used as the
     * robot's RTC SDK uses them. As callee it joins the app's room and answers; as caller it calls
     * the app and makes the offer.
     */
    private static class Robot implements PeerConnection.Observer, SdpObserver {
        /**
         * Holds entries such as "signal hangup", "<type> <enable>", "sdp <error>" and "bad signal
         * <text>"; robotGets reads from it.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Filled by the ack of the robot's own call with the room the server made.
         */
        final BlockingQueue<String> room = new LinkedBlockingQueue<>();
        final Socket socket;
        /**
         * The peer connection uses no ICE servers and reports to this Robot as observer.
         */
        final PeerConnection peer = new PeerConnectionFactory(new PeerConnectionFactory.Options())
                .createPeerConnection(new ArrayList<PeerConnection.IceServer>(), new MediaConstraints(), this);

        Robot(boolean caller, String roomOrCallee) throws Exception {
            IO.Options options = new IO.Options();
            // forceNew gives the robot its own socket.io connection instead of sharing one with
            // the app's client.
            options.forceNew = true;
            socket = IO.socket("https://api.example", options);
            // Authentication with T-robot happens on every connect. Once it is authenticated, the
            // robot either calls the app or accepts the app's call.
            socket.on("connect", args -> socket.emit("authentication", "T-robot"));
            socket.on("authenticated", args -> {
                if (caller) {
                    socket.emit("call", roomOrCallee, "type_video_call", "{\"video_call\":true,\"enable_video\":true}",
                            (Ack) made -> room.add((String) made[0]));
                } else {
                    socket.emit("receive_call", roomOrCallee);
                }
            });
            // When ready, each side first sends its video status. The caller then creates the
            // offer, while the callee replies with answer_signal.
            socket.on("receive_call_ready", args -> {
                signal("type", "video_media_status", "enable", true);
                if (caller) {
                    peer.createOffer(this, new MediaConstraints());
                } else {
                    socket.emit("answer_signal");
                }
            });
            socket.on("answer_signal", args -> events.add("signal answer_signal"));
            socket.on("hangup", args -> events.add("signal hangup"));
            socket.on("send_msg_client", args -> onSignal((String) args[0]));
            socket.connect();
        }

        /**
         * An offer or answer becomes the remote description, and an offer is answered. Candidates
         * are added to the peer. Anything else is recorded, so
         * {"type":"video_media_status","enable":false} becomes "video_media_status false".
         */
        private void onSignal(String text) {
            try {
                JSONObject json = new JSONObject(text);
                String type = json.getString("type");
                if (type.equals("offer") || type.equals("answer")) {
                    peer.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp")));
                    if (type.equals("offer")) {
                        peer.createAnswer(this, new MediaConstraints());
                    }
                } else if (type.equals("candidate")) {
                    peer.addIceCandidate(new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate")));
                } else {
                    events.add(type + " " + json.opt("enable"));
                }
            } catch (JSONException e) {
                events.add("bad signal " + text);
            }
        }

        /**
         * Arguments alternate key and value, and each key must be a String.
         */
        private void signal(Object... fields) {
            try {
                JSONObject json = new JSONObject();
                for (int i = 0; i < fields.length; i += 2) {
                    json.put((String) fields[i], fields[i + 1]);
                }
                socket.emit("send_msg", json.toString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The local description is set before the SDP is sent, with type "offer" or "answer"
            // taken from its canonical form.
            peer.setLocalDescription(this, sdp);
            signal("type", sdp.type.canonicalForm(), "sdp", sdp.description);
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // The keys label, id and candidate match what onSignal reads back.
            signal("type", "candidate", "label", candidate.sdpMLineIndex, "id", candidate.sdpMid, "candidate", candidate.sdp);
        }

        @Override public void onSetSuccess() { }
        /**
         * Failures are queued as events so they appear when robotGets fails.
         */
        @Override public void onCreateFailure(String error) { events.add("sdp " + error); }
        @Override public void onSetFailure(String error) { events.add("sdp " + error); }
        @Override public void onSignalingChange(PeerConnection.SignalingState state) { }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { }
        @Override public void onIceConnectionReceivingChange(boolean receiving) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
        @Override public void onAddStream(MediaStream stream) { }
        @Override public void onRemoveStream(MediaStream stream) { }
        @Override public void onDataChannel(DataChannel channel) { }
        @Override public void onRenegotiationNeeded() { }
    }
}
