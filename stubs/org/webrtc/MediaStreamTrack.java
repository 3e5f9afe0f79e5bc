// Stand-in for WebRTC's MediaStreamTrack (org.webrtc, Google's native WebRTC library, not served here).
// A track carries no media; it only keeps its id and whether it is enabled.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
    }
}
