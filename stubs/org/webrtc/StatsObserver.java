// Stand-in for WebRTC's StatsObserver (org.webrtc, Google's native WebRTC library, not served here).
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
