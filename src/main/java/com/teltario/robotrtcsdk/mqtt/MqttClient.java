/*
 * Process-wide MQTT push client, reached through the single instance getInstance returns. init
 * must come first: it stores the context, user id and ticket, tears down any earlier
 * MqttAndroidClient and builds a new one whose client id is the user id. connect then logs in with
 * the user id and ticket and, once connected, subscribes to the topic named after the user id.
 * messageArrived turns each JSON payload into string extras on an "rtc_mqtt_push_receive" intent
 * and starts the matching service in this app's package. getClientId and subscribe rely on init
 * having run.
 */
package com.teltario.robotrtcsdk.mqtt;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttClient implements MqttCallback {

    /**
     * Broker address given to every MqttAndroidClient that init creates.
     */
    private static final String MQTT_URI = "tcp://mqtt.example:1887";

    /**
     * Created eagerly when the class loads. Both push services in this package share it, so one
     * connection serves the whole process.
     */
    private static final MqttClient ourInstance = new MqttClient();

    private final static String TAG = "MqttClient";
    private String mCusId;
    private String mTicket;
    private MqttAndroidClient mMqttAndroidClient;
    private Context mContext;

    /**
     * This is package-private, so only classes in this mqtt package can reach the instance.
     */
    static MqttClient getInstance() {
        return ourInstance;
    }

    private MqttClient() {

    }

    /**
     * Calling init again replaces the client. The old one is disconnected or closed and its
     * resources released before a new one is built with the new user id.
     */
    public void init(Context context, String userId, String asusTicket) {
        mContext = context;
        mCusId = userId;
        mTicket = asusTicket;
        if (mMqttAndroidClient != null) {
            try {
                // The service forgets a client once it is disconnected, so only one that is not
                // connected is closed.
                if (mMqttAndroidClient.isConnected()) {
                    mMqttAndroidClient.disconnect();
                } else {
                    mMqttAndroidClient.close();
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
            // Runs in both branches, so the old client's receiver registration with the service is
            // released before the field is overwritten.
            mMqttAndroidClient.unregisterResources();
        }
        // The user id becomes the client id. The services compare getClientId against the stored
        // uid to decide whether to rebuild.
        mMqttAndroidClient = new MqttAndroidClient(mContext, MQTT_URI, mCusId);
    }

    public boolean isInit() {
        return mMqttAndroidClient != null;
    }

    /**
     * This works only after init, because before that the client field is null.
     */
    public String getClientId() {
        return mMqttAndroidClient.getClientId();
    }

    public void connect() {
        if (mMqttAndroidClient == null) {
            Log.d(TAG, "mMqttAndroidClient not init.");
            return;
        }
        try {
            // An already connected client is left alone, so repeated calls from the services cost
            // nothing once the connection is up.
            if (mMqttAndroidClient.isConnected()) {
                Log.d(TAG, "aleady connected");
                return;
            }
            // The callback is set before connecting, so messages that arrive during the session
            // reach messageArrived.
            mMqttAndroidClient.setCallback(this);
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setUserName(mCusId);
            // toCharArray needs a non-null ticket. Both services call init only after checking
            // that the ticket is non-empty.
            mqttConnectOptions.setPassword(mTicket.toCharArray());
            // With automatic reconnect and a persistent session (cleanSession false), the broker
            // keeps the subscription and queues QoS 2 messages while the client is offline. A ping
            // every 30 seconds keeps the link alive.
            mqttConnectOptions.setAutomaticReconnect(true);
            mqttConnectOptions.setCleanSession(false);
            mqttConnectOptions.setKeepAliveInterval(30);
            Log.d(TAG, "mqtt connect to server");
            // Connecting is asynchronous, so the outcome arrives later on the token's callback.
            IMqttToken mqttToken = mMqttAndroidClient.connect(mqttConnectOptions);
            mqttToken.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Log.d(TAG, "mqtt connected");
                    // The topic is the user id, so each user receives only messages addressed to
                    // their own id.
                    subscribe(mCusId);
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void subscribe(String topic) {
        try {
            // QoS 2 asks the broker for exactly-once delivery of every message on this topic.
            mMqttAndroidClient.subscribe(topic, 2);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable throwable) {
        // This only logs. Recovery is left to the automatic reconnect set in connect.
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void messageArrived(String s, MqttMessage mqttMessage) {
        // The payload bytes are decoded with the platform default charset, which is UTF-8 on
        // Android.
        String message = new String(mqttMessage.getPayload());
        Log.d(TAG, "mqtt onMessage: " + message);
        try {
            // For example, {"a":1,"b":"x"} gives extras a="1" and b="x", because getString turns
            // every value into text. A payload that is not a JSON object is logged and dropped.
            JSONObject jsonObject = new JSONObject(message);
            Intent broadcastIntent = new Intent("rtc_mqtt_push_receive");
            // Limiting the intent to this app's package keeps other apps' services from receiving
            // the push data.
            broadcastIntent.setPackage(mContext.getPackageName());
            Iterator keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = jsonObject.getString(key);
                broadcastIntent.putExtra(key, value);
            }
            // The intent goes out through startService, not as a broadcast, so it reaches the
            // service in this package that handles this action.
            mContext.startService(broadcastIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This class publishes nothing, so there are no deliveries to track.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }
}
