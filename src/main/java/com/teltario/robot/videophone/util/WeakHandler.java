/*
 * A Handler that passes each message to a weakly held MessageListener, so queued messages do not
 * keep the listener alive. Once the listener has been collected, messages are dropped silently.
 */
package com.teltario.robot.videophone.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class WeakHandler extends Handler {

    private final WeakReference<MessageListener> listenerRef;

    public WeakHandler(MessageListener messageListener) {
        listenerRef = new WeakReference<>(messageListener);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageListener listener = listenerRef.get();
        if (listener != null) {
            listener.onMessage(msg);
        }
    }

    public interface MessageListener {
        void onMessage(Message msg);
    }

}
