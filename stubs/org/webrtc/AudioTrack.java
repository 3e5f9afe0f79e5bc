// Stand-in for WebRTC's AudioTrack (org.webrtc, Google's native WebRTC library, not served here).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
