// Stand-in for WebRTC's VideoCapturer (org.webrtc, Google's native WebRTC library, not served here).
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
