// Stand-in for WebRTC's Camera1Enumerator (org.webrtc, Google's native WebRTC library, not served
// here): a device with a front and a back camera whose capturers open, switch and close but
// deliver no frames.
package org.webrtc;

public class Camera1Enumerator {
    private static final String FRONT = "Camera 1, Facing front";
    private static final String BACK = "Camera 0, Facing back";

    /**
     * captureToTexture is ignored in this stub, unlike WebRTC's Camera1Enumerator, which uses it
     * to choose between texture frames and byte-buffer frames.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        return new String[] {BACK, FRONT};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(final String deviceName, final CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer() {
            private String current = deviceName;

            @Override
            public void startCapture(int width, int height, int framerate) {
                if (eventsHandler != null) {
                    eventsHandler.onCameraOpening(current);
                }
            }

            @Override
            public void stopCapture() {
                if (eventsHandler != null) {
                    eventsHandler.onCameraClosed();
                }
            }

            @Override
            public void dispose() {
            }

            @Override
            public void switchCamera(CameraSwitchHandler handler) {
                current = isFrontFacing(current) ? BACK : FRONT;
                if (handler != null) {
                    handler.onCameraSwitchDone(isFrontFacing(current));
                }
            }
        };
    }
}
