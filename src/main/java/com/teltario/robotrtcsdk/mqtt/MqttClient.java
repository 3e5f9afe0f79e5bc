package com.teltario.robotrtcsdk.mqtt;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;

import org.eclipse.paho.a.a.c_2;
import org.eclipse.paho.a.a.e;
import org.eclipse.paho.a.a.g;
import org.eclipse.paho.a.a.i;
import org.eclipse.paho.a.a.l;
import org.eclipse.paho.a.a.n;
import org.eclipse.paho.a.a.o;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttClient implements i {

    private static final String MQTT_URI = "tcp://mqtt.example:1887";

    private static final MqttClient ourInstance = new MqttClient();

    private final static String TAG = "MqttClient";
    private String mCusId;
    private String mTicket;
    private MqttAndroidClient mMqttAndroidClient;
    private Context mContext;

    static MqttClient getInstance() {
        return ourInstance;
    }

    private MqttClient() {

    }

    public void init(Context context, String userId, String asusTicket) {
        mContext = context;
        mCusId = userId;
        mTicket = asusTicket;
        mMqttAndroidClient = new MqttAndroidClient(mContext, MQTT_URI, mCusId);
    }

    public boolean isInit() {
        return mMqttAndroidClient != null;
    }

    public String getClientId() {
        return mMqttAndroidClient.b();
    }

    public void connect() {
        if (mMqttAndroidClient == null) {
            Log.d(TAG, "mMqttAndroidClient not init.");
            return;
        }
        try {
            if (mMqttAndroidClient.a()) {
                Log.d(TAG, "aleady connected");
                return;
            }
            mMqttAndroidClient.a(this);
            l mqttConnectOptions = new l();
            mqttConnectOptions.a(mCusId);
            mqttConnectOptions.a(mTicket.toCharArray());
            mqttConnectOptions.b(true);
            mqttConnectOptions.a(false);
            mqttConnectOptions.a(30);
            Log.d(TAG, "mqtt connect to server");
            g mqttToken = mMqttAndroidClient.a(mqttConnectOptions);
            mqttToken.a(new c_2() {
                @Override
                public void onSuccess(g iMqttToken) {
                    Log.d(TAG, "mqtt connected");
                    subscribe(mCusId);
                }

                @Override
                public void onFailure(g iMqttToken, Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        } catch (n e) {
            e.printStackTrace();
        }
    }

    public void subscribe(String topic) {
        try {
            mMqttAndroidClient.a(topic, 2);
        } catch (n e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable throwable) {
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void messageArrived(String s, o mqttMessage) {
        String message = new String(mqttMessage.a());
        Log.d(TAG, "mqtt onMessage: " + message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            Intent broadcastIntent = new Intent("rtc_mqtt_push_receive");
            broadcastIntent.setPackage(mContext.getPackageName());
            Iterator keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = jsonObject.getString(key);
                broadcastIntent.putExtra(key, value);
            }
            mContext.startService(broadcastIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deliveryComplete(e iMqttDeliveryToken) {

    }
}
