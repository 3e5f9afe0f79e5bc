// Stand-in for WebRTC's AudioSource (org.webrtc, Google's native WebRTC library, not served here):
// a microphone that is never opened.
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
