// Stand-in for WebRTC's PeerConnection (org.webrtc, Google's native WebRTC library, not served
// here): a peer connection without media or network. Offers and answers are plain SDP text made
// from the connection's streams and data channels; the session id in the "o=" line names the
// connection, so two connections in this process that have exchanged offer and answer find each
// other, go to CONNECTED and pair their data channels. Local ICE candidates (one host candidate
// per m-line) follow setLocalDescription. Observers are called on one signalling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final Object LOCK = new Object();
    private static final Map<String, PeerConnection> SESSIONS = new HashMap<>();
    private static final AtomicLong NEXT_SESSION = new AtomicLong(4611731400430051000L);
    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });

    private final Observer observer;
    private final String sessionId = Long.toString(NEXT_SESSION.incrementAndGet());
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private PeerConnection remotePeer;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
        synchronized (LOCK) {
            SESSIONS.put(sessionId, this);
        }
    }

    static void post(Runnable task) {
        SIGNALING.execute(task);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<String> mids = new ArrayList<>();
        synchronized (LOCK) {
            if (hasTracks("audio") || constraints != null && constraints.isTrue("OfferToReceiveAudio")) {
                mids.add("audio");
            }
            if (hasTracks("video") || constraints != null && constraints.isTrue("OfferToReceiveVideo")) {
                mids.add("video");
            }
            if (!dataChannels.isEmpty()) {
                mids.add("data");
            }
        }
        create(sdpObserver, SessionDescription.Type.OFFER, mids);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<String> mids = null;
        synchronized (LOCK) {
            if (signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                mids = lines(remoteDescription.description, "a=mid:");
            }
        }
        create(sdpObserver, SessionDescription.Type.ANSWER, mids);
    }

    public void setLocalDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        final List<IceCandidate> candidates = new ArrayList<>();
        final SignalingState state;
        synchronized (LOCK) {
            state = nextState(sdp.type, true);
            if (state != null) {
                localDescription = sdp;
                signalingState = state;
                List<String> mids = lines(sdp.description, "a=mid:");
                for (int i = 0; i < mids.size(); i++) {
                    // Gives one loopback host candidate per m-line instead of gathering real
                    // network addresses as WebRTC does. The port is 50000, plus the session id
                    // modulo 1000 times ten, plus the m-line index, so a session id ending in 001
                    // with two m-lines gets ports 50010 and 50011.
                    int port = 50000 + (int) (Long.parseLong(sessionId) % 1000) * 10 + i;
                    candidates.add(new IceCandidate(mids.get(i), i,
                            "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
                }
            }
        }
        if (state == null) {
            fail(sdpObserver, sdp);
            return;
        }
        post(() -> {
            observer.onSignalingChange(state);
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            for (IceCandidate candidate : candidates) {
                observer.onIceCandidate(candidate);
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
        tryConnect();
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        final SignalingState state;
        final List<MediaStream> streams = new ArrayList<>();
        synchronized (LOCK) {
            state = nextState(sdp.type, false);
            if (state != null) {
                remoteDescription = sdp;
                signalingState = state;
                List<String> origin = lines(sdp.description, "o=");
                // Finds the remote side by the session id in the "o=" line among connections in
                // this process, where WebRTC would reach it over the network. An id that is not
                // registered leaves remotePeer null, so no connection forms.
                remotePeer = origin.isEmpty() ? null : SESSIONS.get(origin.get(0).split(" ")[1]);
                streams.addAll(remoteStreams(sdp.description));
            }
        }
        if (state == null) {
            fail(sdpObserver, sdp);
            return;
        }
        post(() -> {
            observer.onSignalingChange(state);
            for (MediaStream stream : streams) {
                observer.onAddStream(stream);
            }
            sdpObserver.onSetSuccess();
        });
        tryConnect();
    }

    /** Accepted, and kept, once a remote description is set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (LOCK) {
            if (remoteDescription == null || signalingState == SignalingState.CLOSED) {
                return false;
            }
            // Candidates are kept but take no part in connecting here, unlike WebRTC, which runs
            // connectivity checks on them.
            return remoteCandidates.add(candidate);
        }
    }

    public boolean addStream(MediaStream stream) {
        synchronized (LOCK) {
            localStreams.add(stream);
        }
        post(observer::onRenegotiationNeeded);
        return true;
    }

    public void removeStream(MediaStream stream) {
        synchronized (LOCK) {
            localStreams.remove(stream);
        }
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label, init);
        synchronized (LOCK) {
            dataChannels.add(channel);
            if (iceConnectionState == IceConnectionState.CONNECTED) {
                pair(channel, remotePeer);
                return channel;
            }
        }
        post(observer::onRenegotiationNeeded);
        return channel;
    }

    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        final IceConnectionState state = iceConnectionState();
        // Reports one fixed candidate-pair entry, whose googActiveConnection is true only while
        // CONNECTED, rather than WebRTC's full set of reports. The track argument is ignored.
        post(() -> statsObserver.onComplete(new StatsReport[] {
                new StatsReport("Conn-audio-1-0", "googCandidatePair", System.currentTimeMillis(), new StatsReport.Value[] {
                        new StatsReport.Value("googActiveConnection", String.valueOf(state == IceConnectionState.CONNECTED))})}));
        return true;
    }

    public SessionDescription getLocalDescription() {
        synchronized (LOCK) {
            return localDescription;
        }
    }

    public SessionDescription getRemoteDescription() {
        synchronized (LOCK) {
            return remoteDescription;
        }
    }

    public SignalingState signalingState() {
        synchronized (LOCK) {
            return signalingState;
        }
    }

    public IceConnectionState iceConnectionState() {
        synchronized (LOCK) {
            return iceConnectionState;
        }
    }

    /** Closes this side; a connected other side sees DISCONNECTED and its data channels close. */
    public void close() {
        synchronized (LOCK) {
            if (signalingState == SignalingState.CLOSED) {
                return;
            }
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            SESSIONS.remove(sessionId);
            for (DataChannel channel : dataChannels) {
                channel.close();
            }
            final PeerConnection other = remotePeer;
            if (other != null && other.iceConnectionState == IceConnectionState.CONNECTED) {
                other.iceConnectionState = IceConnectionState.DISCONNECTED;
                post(() -> other.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED));
            }
        }
        post(() -> {
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        });
    }

    public void dispose() {
        close();
    }

    private void create(final SdpObserver sdpObserver, final SessionDescription.Type type, List<String> mids) {
        if (mids == null || signalingState() == SignalingState.CLOSED) {
            post(() -> sdpObserver.onCreateFailure("Cannot create " + type.canonicalForm() + " in state " + signalingState()));
            return;
        }
        // The SDP built here holds only the origin, m-lines, mids and msids, without the ICE
        // credentials and DTLS fingerprint that WebRTC's SDP carries.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        synchronized (LOCK) {
            for (String mid : mids) {
                if (mid.equals("data")) {
                    sdp.append("m=application 9 DTLS/SCTP 5000\r\na=mid:data\r\n");
                    continue;
                }
                sdp.append("m=").append(mid).append(mid.equals("audio") ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 96")
                        .append("\r\na=mid:").append(mid).append("\r\n");
                for (MediaStream stream : localStreams) {
                    for (MediaStreamTrack track : mid.equals("audio") ? stream.audioTracks : stream.videoTracks) {
                        sdp.append("a=msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n");
                    }
                }
            }
        }
        final SessionDescription description = new SessionDescription(type, sdp.toString());
        post(() -> sdpObserver.onCreateSuccess(description));
    }

    private void fail(final SdpObserver sdpObserver, final SessionDescription sdp) {
        final SignalingState state = signalingState();
        post(() -> sdpObserver.onSetFailure("Called with " + sdp.type.canonicalForm() + " in wrong state: " + state));
    }

    private boolean hasTracks(String kind) {
        for (MediaStream stream : localStreams) {
            if (!(kind.equals("audio") ? stream.audioTracks : stream.videoTracks).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        boolean offer = type == SessionDescription.Type.OFFER;
        // Provisional answers are always refused in this stub, whereas WebRTC accepts them.
        if (type == SessionDescription.Type.PRANSWER) {
            return null;
        } else if (offer && (signalingState == SignalingState.STABLE
                || signalingState == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER))) {
            return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        } else if (!offer && signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
            return SignalingState.STABLE;
        }
        return null;
    }

    private boolean negotiated() {
        return localDescription != null && remoteDescription != null && signalingState == SignalingState.STABLE;
    }

    /** Both sides hold each other's description: connect them and open their data channels. */
    private void tryConnect() {
        synchronized (LOCK) {
            final PeerConnection other = remotePeer;
            if (other == null || other.remotePeer != this || !negotiated() || !other.negotiated()
                    || iceConnectionState == IceConnectionState.CONNECTED) {
                return;
            }
            // Each side goes through CHECKING to CONNECTED with no candidates exchanged and never
            // reaches COMPLETED, unlike WebRTC.
            for (final PeerConnection side : new PeerConnection[] {this, other}) {
                side.iceConnectionState = IceConnectionState.CONNECTED;
                post(() -> {
                    side.observer.onIceConnectionChange(IceConnectionState.CHECKING);
                    side.observer.onIceConnectionReceivingChange(true);
                    side.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                });
            }
            for (DataChannel channel : new ArrayList<>(dataChannels)) {
                pair(channel, other);
            }
            for (DataChannel channel : new ArrayList<>(other.dataChannels)) {
                pair(channel, this);
            }
        }
    }

    /** Joins a channel to its negotiated twin on the other side, or to a new one announced there. */
    private static void pair(DataChannel channel, final PeerConnection other) {
        if (channel.peer != null || other == null) {
            return;
        }
        DataChannel end = null;
        for (DataChannel candidate : other.dataChannels) {
            if (channel.init.negotiated && candidate.init.negotiated && candidate.peer == null
                    && candidate.init.id == channel.init.id) {
                end = candidate;
            }
        }
        if (end == null) {
            final DataChannel announced = new DataChannel(channel.label(), channel.init);
            other.dataChannels.add(announced);
            post(() -> other.observer.onDataChannel(announced));
            end = announced;
        }
        channel.peer = end;
        end.peer = channel;
        channel.setState(DataChannel.State.OPEN);
        end.setState(DataChannel.State.OPEN);
    }

    private static List<String> lines(String sdp, String prefix) {
        List<String> found = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                found.add(line.substring(prefix.length()));
            }
        }
        return found;
    }

    /** The streams named by the "a=msid:" lines, with a track of each m-line's kind. */
    private static List<MediaStream> remoteStreams(String sdp) {
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        String mid = "";
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=mid:")) {
                mid = line.substring(6);
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                MediaStream stream = streams.get(ids[0]);
                if (stream == null) {
                    stream = new MediaStream(ids[0]);
                    streams.put(ids[0], stream);
                }
                if (mid.equals("audio")) {
                    stream.addTrack(new AudioTrack(ids[1]));
                } else {
                    stream.addTrack(new VideoTrack(ids[1]));
                }
            }
        }
        return new ArrayList<>(streams.values());
    }
}
