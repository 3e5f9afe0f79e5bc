package com.teltario.robotrtcsdk;

import org.webrtc.VideoRenderer;

// VideoFrameCallback Interface for receiving the video frames.
public interface VideoFrameCallback {
    /**
     * Called for each video frame, delivered as an I420 (YUV 4:2:0) frame.
     */
    void renderFrame(VideoRenderer.I420Frame frame);
}
