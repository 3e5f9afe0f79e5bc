// Stand-in for WebRTC's EglBase (org.webrtc, Google's native WebRTC library, not served here).
// No EGL context is made: nothing is rendered.
package org.webrtc;

public class EglBase {

    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
