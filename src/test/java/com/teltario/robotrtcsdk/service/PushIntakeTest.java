/*
 * Feeds one push through each intake path and checks the Intent that results: the Firebase
 * messaging service, a MiPush broadcast, the Baidu listener service, and MQTT through a real
 * mosquitto broker holding a retained message on the uid's topic. started() drains the services
 * started on the application until one with the expected action appears, and assertStarted checks
 * it targets the app's own package and carries the expected extra. The MQTT leg needs the client
 * registered first, since the topic is the registered uid, and Paho's MqttService bound by hand,
 * because Robolectric binds only services mapped for it.
 */
package com.teltario.robotrtcsdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.teltario.robotrtcsdk.RtcClient;
import com.teltario.robotrtcsdk.mqtt.MqttPushService;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import com.teltario.standin.rtc.RtcServer;

/**
 * A push reaches PushEventHandler through each channel (Firebase, MQTT through a mosquitto broker,
 * Xiaomi, Baidu), which starts the service that the message's type names, with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class PushIntakeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The next service the app started with this action, waiting up to 20 s for it. */
    private Intent started(String action) throws InterruptedException {
        ShadowApplication shadow = shadowOf(app);
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Started services with other actions are discarded while searching, so a later call
            // cannot find them.
            while ((intent = shadow.getNextStartedService()) != null) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            // About 20 s in all (400 × 50 ms), idling the main looper each round so work posted
            // there can start services.
            Thread.sleep(50);
        }
        return null;
    }

    private void assertStarted(String action, String key, String value) throws InterruptedException {
        Intent intent = started(action);
        assertNotNull("no " + action, intent);
        assertEquals(app.getPackageName(), intent.getPackage());
        assertEquals(value, intent.getStringExtra(key));
    }

    @Test
    public void eachPushChannelStartsTheServiceTheMessageNames() throws Exception {
        // Firebase: the messaging service as Firebase calls it
        Bundle fcm = new Bundle();
        fcm.putString("category", "fcm-event");
        // The RemoteMessage is built from a plain Bundle, so its data holds just the category key.
        Robolectric.buildService(RtcGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(fcm));
        assertStarted("gcm_event_request", "category", "fcm-event");

        // Xiaomi: a pass-through message broadcast to the app's receiver
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("content", "{\"gcm_action\":\"rtc_phone_call\",\"caller\":\"uid-x\",\"room_name\":\"room-x\"}"));
        // The content's gcm_action selects the call request service, and its caller field becomes
        // an extra of that Intent.
        assertStarted("audio_conversation_request", "caller", "uid-x");

        // Baidu: the listener service the Baidu push library starts
        Intent baidu = new Intent().putExtra("category", "baidu-event");
        // onHandleIntent is called directly, so the service's work runs on the test thread.
        Robolectric.buildService(RtcBaiduListenerService.class).create().get().onHandleIntent(baidu);
        assertStarted("gcm_event_request", "category", "baidu-event");

        // MQTT: a message on the registered uid's topic of the broker
        Process broker = startBroker();
        RtcServer server = RtcServer.start();
        try {
            server.addAccount("T-3", "uid-3");
            // Retained, so the broker still delivers it when the app subscribes later, after this
            // publish.
            publishRetained("uid-3", "{\"gcm_action\":\"rtc_phone_call\",\"caller\":\"uid-m\",\"room_name\":\"room-m\"}");
            // Android binds Paho's service for the client
            MqttService mqtt = Robolectric.buildService(MqttService.class).create().get();
            // Without this mapping the client's bindService would never reach the MqttService
            // instance.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqtt.onBind(new Intent()));
            RtcClient.getInstance().register("T-3");
            // Waits up to 10 s for registration, which supplies the uid the subscribed topic is
            // named after.
            for (int i = 0; i < 200 && !RtcClient.getInstance().isRegister(); i++) {
                Thread.sleep(50);
            }
            // Starting the push service (flags 0, start id 1) makes it connect to the broker and
            // subscribe.
            Robolectric.buildService(MqttPushService.class).create().startCommand(0, 1);

            // An MQTT message first arrives as a started service with this action; the test then
            // hands that Intent to the listener service.
            Intent push = started("rtc_mqtt_push_receive");
            assertNotNull("no MQTT message reached the app", push);
            Robolectric.buildService(RtcMqttPushListenerService.class).create().get().onHandleIntent(push);
            assertStarted("audio_conversation_request", "room_name", "room-m");
        } finally {
            server.stop();
            // Runs even when an assertion fails, so no broker process outlives the test.
            broker.destroy();
        }
    }

    /** Debian's mosquitto on the address that the hosts file gives mqtt.example, port 1887. */
    public static Process startBroker() throws Exception {
        File conf = File.createTempFile("mosquitto", ".conf");
        // The config file is removed when the JVM exits, not when the broker stops.
        conf.deleteOnExit();
        // One listener on port 1887, anonymous clients allowed and no persistence, so retained
        // messages vanish with the process.
        Files.write(conf.toPath(), "listener 1887 127.0.0.3\nallow_anonymous true\npersistence false\n"
                .getBytes(StandardCharsets.UTF_8));
        // Uses the absolute path when it exists, otherwise leaves the lookup to the PATH.
        String binary = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        // The broker's output is discarded so that a full pipe cannot block it.
        Process broker = new ProcessBuilder(binary, "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The broker counts as ready once a TCP connect succeeds, polled every 50 ms for up to 5
        // s; otherwise it is killed before throwing.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.3", 1887)) {
                return broker;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        broker.destroy();
        throw new IllegalStateException("mosquitto did not start");
    }

    private static void publishRetained(String topic, String json) throws Exception {
        // MemoryPersistence keeps in-flight state only in memory, and the client id identifies
        // this publisher to the broker.
        MqttClient publisher = new MqttClient("tcp://mqtt.example:1887", "push-server", new MemoryPersistence());
        publisher.connect();
        MqttMessage message = new MqttMessage(json.getBytes(StandardCharsets.UTF_8));
        // QoS 1 gives at-least-once delivery, so the app may receive the message more than once.
        message.setQos(1);
        message.setRetained(true);
        publisher.publish(topic, message);
        // Disconnect and close release the client's resources; the retained message stays on the
        // broker.
        publisher.disconnect();
        publisher.close();
    }
}
