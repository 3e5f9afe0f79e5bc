// Stand-in for WebRTC's VideoSource (org.webrtc, Google's native WebRTC library, not served here).
package org.webrtc;

public class VideoSource {
    public void dispose() {
    }
}
