// Stand-in for WebRTC's MediaStream (org.webrtc, Google's native WebRTC library, not served here).
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    public String label() {
        return label;
    }

    /**
     * Does nothing in this stub, whereas WebRTC's MediaStream.dispose releases its tracks and the
     * native stream.
     */
    public void dispose() {
    }
}
