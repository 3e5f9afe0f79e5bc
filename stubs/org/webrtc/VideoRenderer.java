// Stand-in for WebRTC's VideoRenderer (org.webrtc, Google's native WebRTC library, not served here).
// No frames are decoded, so no renderer is ever handed one.
package org.webrtc;

public class VideoRenderer {

    public static class I420Frame {
        public final int width;
        public final int height;
        public int rotationDegree;

        public I420Frame(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public static void renderFrameDone(I420Frame frame) {
    }

    public void dispose() {
    }
}
