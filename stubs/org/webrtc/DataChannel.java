// Stand-in for WebRTC's DataChannel (org.webrtc, Google's native WebRTC library, not served here).
// Once its peer connection is connected, a channel is paired with one on the other peer
// connection; what one end sends reaches the other end's observer on the signalling thread.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated = false;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    private final String label;
    final Init init;
    private volatile Observer observer;
    private volatile State state = State.CONNECTING;
    DataChannel peer;

    DataChannel(String label, Init init) {
        this.label = label;
        this.init = init;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public long bufferedAmount() {
        return 0;
    }

    public boolean send(Buffer buffer) {
        final DataChannel to = peer;
        if (state != State.OPEN || to == null) {
            return false;
        }
        ByteBuffer source = buffer.data.duplicate();
        final ByteBuffer copy = ByteBuffer.allocate(source.remaining());
        copy.put(source).flip();
        final boolean binary = buffer.binary;
        PeerConnection.post(new Runnable() {
            @Override
            public void run() {
                Observer o = to.observer;
                if (o != null && to.state == State.OPEN) {
                    o.onMessage(new Buffer(copy, binary));
                }
            }
        });
        return true;
    }

    /** Closes both ends; the other end closes after the messages sent before reach it, as on an ordered channel. */
    public void close() {
        final DataChannel other = peer;
        setState(State.CLOSED);
        if (other != null) {
            PeerConnection.post(new Runnable() {
                @Override
                public void run() {
                    other.setState(State.CLOSED);
                }
            });
        }
    }

    public void dispose() {
        close();
    }

    void setState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        PeerConnection.post(new Runnable() {
            @Override
            public void run() {
                Observer o = observer;
                if (o != null) {
                    o.onStateChange();
                }
            }
        });
    }
}
