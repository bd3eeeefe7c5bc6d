/* Stand-in for the native WebRTC engine for Android (org.webrtc), which no registry serves in a form that runs on the JVM; named in the README. */
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Negotiates as the engine does, with no media on the wire: offers and answers are SDP texts made
 * from the local tracks, the constraints and the remote description; a local description gathers
 * one host candidate per m-line; ICE connects once both descriptions are set and a remote
 * candidate is known, and the remote stream then carries the tracks that the remote SDP sends.
 * Observers are called on one thread of the stand-in's own, as the engine does.
 */
public class PeerConnection {

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel channel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }

    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "webrtc-signaling");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final AtomicInteger PORTS = new AtomicInteger(50000);

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<String> candidates = new ArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private int remoteCandidates;
    private long bytesReceived;
    private String remoteMedia = "";

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    private void post(Runnable task) {
        if (iceState != IceConnectionState.CLOSED) {
            SIGNALING.execute(task);
        }
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                List<String[]> media = new ArrayList<>();
                for (String kind : new String[]{"audio", "video"}) {
                    boolean send = sends(kind);
                    boolean receive = constraints.isTrue(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
                    if (send || receive) {
                        media.add(new String[]{kind, direction(send, receive)});
                    }
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(media)));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("No remote offer to answer");
                    return;
                }
                List<String[]> media = new ArrayList<>();
                for (String[] offered : read(remoteDescription.description)) {
                    String remote = offered[1];
                    boolean send = sends(offered[0]) && (remote.equals("sendrecv") || remote.equals("recvonly"));
                    boolean receive = remote.equals("sendrecv") || remote.equals("sendonly");
                    media.add(new String[]{offered[0], direction(send, receive)});
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(media)));
            }
        });
    }

    /**
     * The engine checks a description against the signaling state, can fail it and reports
     * onSignalingChange; this stub stores any description, always calls onSetSuccess and never
     * calls onSignalingChange, here or in setRemoteDescription.
     */
    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription description) {
        post(new Runnable() {
            @Override
            public void run() {
                localDescription = description;
                sdpObserver.onSetSuccess();
                if (candidates.isEmpty()) {
                    List<String[]> media = read(description.description);
                    observer.onIceGatheringChange(IceGatheringState.GATHERING);
                    for (int i = 0; i < media.size(); i++) {
                        String candidate = "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + PORTS.incrementAndGet() + " typ host";
                        candidates.add(candidate);
                        observer.onIceCandidate(new IceCandidate(media.get(i)[0], i, candidate));
                    }
                    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
                }
                update();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription description) {
        post(new Runnable() {
            @Override
            public void run() {
                remoteDescription = description;
                bytesReceived += description.description.length();
                remoteCandidates += description.description.split("a=candidate:", -1).length - 1;
                sdpObserver.onSetSuccess();
                update();
            }
        });
    }

    /**
     * Unlike the engine, which rejects a candidate that arrives before any remote description or
     * that it cannot parse, this stub always returns true and counts every candidate toward
     * connecting, whatever its text.
     */
    public boolean addIceCandidate(final IceCandidate candidate) {
        post(new Runnable() {
            @Override
            public void run() {
                remoteCandidates++;
                bytesReceived += candidate.sdp.length();
                update();
            }
        });
        return true;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    public void getStats(final RTCStatsCollectorCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> members = new HashMap<>();
                // Unlike the engine's count of bytes on the transport, this value is the summed
                // length of the remote SDP and candidate texts, so it grows only with signaling.
                members.put("bytesReceived", BigInteger.valueOf(bytesReceived));
                Map<String, RTCStats> stats = new HashMap<>();
                stats.put("RTCTransport_audio_1", new RTCStats(System.currentTimeMillis() * 1000, "transport", "RTCTransport_audio_1", members));
                callback.onStatsDelivered(new RTCStatsReport(stats));
            }
        });
    }

    public void dispose() {
        iceState = IceConnectionState.CLOSED;
    }

    private boolean sends(String kind) {
        for (MediaStream stream : localStreams) {
            if (kind.equals("audio") ? !stream.audioTracks.isEmpty() : !stream.videoTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    /** Connects once both sides are described and a remote candidate is known, then reports the remote media. */
    private void update() {
        if (localDescription == null || remoteDescription == null || remoteCandidates == 0) {
            return;
        }
        // The engine passes through CHECKING before CONNECTED; here the state jumps from NEW
        // straight to CONNECTED.
        if (iceState != IceConnectionState.CONNECTED) {
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
        MediaStream remote = new MediaStream("remote");
        StringBuilder media = new StringBuilder();
        for (String[] line : read(remoteDescription.description)) {
            if (line[1].equals("sendrecv") || line[1].equals("sendonly")) {
                media.append(line[0]).append(' ');
                if (line[0].equals("audio")) {
                    remote.addTrack(new AudioTrack("remote-audio"));
                } else {
                    remote.addTrack(new VideoTrack("remote-video"));
                }
            }
        }
        if (media.length() > 0 && !media.toString().equals(remoteMedia)) {
            remoteMedia = media.toString();
            // Remote media is reported only through onAddStream, with a new stream each time the
            // set of sending kinds changes; unlike the engine, which calls onAddTrack for each new
            // remote receiver, this stub never calls onAddTrack.
            observer.onAddStream(remote);
        }
    }

    /** The m-lines of an SDP as {kind, direction}. */
    static List<String[]> read(String sdp) {
        List<String[]> media = new ArrayList<>();
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                media.add(new String[]{line.substring(2, line.indexOf(' ')), "sendrecv"});
            } else if (!media.isEmpty() && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                media.get(media.size() - 1)[1] = line.substring(2);
            }
        }
        return media;
    }

    private String write(List<String[]> media) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (String[] line : media) {
            sdp.append(' ').append(line[0]);
        }
        sdp.append("\r\n");
        for (int i = 0; i < media.size(); i++) {
            String kind = media.get(i)[0];
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(kind.equals("audio") ? "111" : "96").append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=mid:").append(kind).append("\r\na=").append(media.get(i)[1]).append("\r\n")
                    .append(kind.equals("audio") ? "a=rtpmap:111 opus/48000/2" : "a=rtpmap:96 VP8/90000").append("\r\n");
            if (i < candidates.size()) {
                sdp.append("a=").append(candidates.get(i)).append("\r\n");
            }
        }
        return sdp.toString();
    }
}
