/*
 * Builds and drives one call's WebRTC peer connection. start sets up a process-wide factory and
 * audio/video sources held in static fields, then creates this call's local stream and peer
 * connection. The caller then sends an offer, and a callee applies an SDP stored before start.
 * Incoming signalling reaches the connection through applyRemoteSdp and addRemoteIceCandidate,
 * which turn JSON into SessionDescription and IceCandidate objects. Audio toggling, stats and
 * video enabling are posted to the executor; the last two run in CallStatsTask and
 * VideoEnableTask, which read this object's package-visible fields. stop drops the connection, and
 * with dispose=true also tears down the shared statics so the next start rebuilds them.
 */
package com.milatro.call;

import android.content.Context;

import java.util.LinkedList;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public final class CallMediaManager {
    PeerConnection peerConnection;
    SessionDescription localDescription;
    MediaStream localStream;
    AudioTrack audioTrack;
    VideoTrack videoTrack;
    MilatroCall call;
    CallMediaListener listener;
    /**
     * Track ids are a prefix plus the current time in milliseconds, so each start or rebuild gets
     * a new id.
     */
    private final String audioTrackPrefix = "ARDAMSa0";
    private final String videoTrackPrefix = "ARDAMSv0";
    /**
     * Lets stop do its teardown once per start; a second stop returns at once.
     */
    private boolean started = false;
    private Context context;
    private LinkedList<IceServer> iceServerConfigs = new LinkedList<>();
    /**
     * These statics are shared by every instance. start or VideoEnableTask sets them, and only
     * stop(true) clears them.
     */
    static EglBase eglBase;
    static EglBase.Context eglContext;
    static VideoCapturer videoCapturer;
    /**
     * Static, so each new manager replaces it with its own client's executor, and all instances
     * post to the latest one.
     */
    static ScheduledExecutorService executor;
    static PeerConnectionFactory peerConnectionFactory;
    static VideoSource videoSource;
    static AudioSource audioSource;
    static boolean factoryInitialized = false;
    public boolean ready = false;

    /**
     * Context and executor are taken from the call, so call.client must be non-null here.
     */
    public CallMediaManager(MilatroCall call, LinkedList<IceServer> iceServerConfigs, CallMediaListener listener) {
        this.call = call;
        this.context = call.context;
        this.listener = listener;
        this.iceServerConfigs = iceServerConfigs;
        executor = call.client.executor;
    }

    /**
     * Shared objects are built only on the first start after the factory is reset, so EGL exists
     * only if that first call had video; a later video call builds the capturer and video source.
     */
    public final void start(boolean isCaller) {
        started = true;
        boolean needVideo = call.isVideoCall();
        // call.videoReady tracks whether video is already set up, and VideoEnableTask reads it to
        // choose between toggling the track and building video.
        call.videoReady = needVideo;
        if (!factoryInitialized) {
            PeerConnectionFactory.initializeAndroidGlobals(context.getApplicationContext(), false);
            // Reuses a factory left by an earlier start that threw before factoryInitialized was
            // set.
            if (peerConnectionFactory == null) {
                peerConnectionFactory = new PeerConnectionFactory(null);
            }

            if (needVideo) {
                eglBase = EglBase.create();
                eglContext = eglBase.getEglBaseContext();
                // The hardware encoder and decoder are given the same EGL context.
                peerConnectionFactory.setVideoHwAccelerationOptions(eglContext, eglContext);
            }

            // These constraints go to the shared audio source, so they hold for every call until
            // stop(true) rebuilds it.
            MediaConstraints audioConstraints = new MediaConstraints();
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalEchoCancellation", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalAutoGainControl", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalNoiseSuppression", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));

            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);

            if (needVideo) {
                videoCapturer = createVideoCapturer();
                videoSource = peerConnectionFactory.createVideoSource(videoCapturer);
            }
            // Set once setup is done, so an exception part way through lets the next start retry.
            factoryInitialized = true;
        }

        // A new stream and audio track are made on every start, even when the shared sources are
        // reused.
        localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        audioTrack = peerConnectionFactory.createAudioTrack(audioTrackPrefix + System.currentTimeMillis(), audioSource);
        audioTrack.setEnabled(true);
        localStream.addTrack(audioTrack);

        if (needVideo) {
            // The default is 800x480. quality 1 gives 1280x720, quality 2 gives 1920x1080, and any
            // other value keeps the default. Capture always runs at 30 fps.
            int frameWidth = 800;
            int frameHeight = 480;
            switch (call.quality) {
                case 1:
                    frameWidth = 1280;
                    frameHeight = 720;
                    break;
                case 2:
                    frameWidth = 1920;
                    frameHeight = 1080;
                    break;
                default:
                    break;
            }
            // videoCapturer is static and built during first setup only when that call had video,
            // so a video call after an audio-only setup builds it here.
            if (videoCapturer == null) {
                videoCapturer = createVideoCapturer();
                videoSource = peerConnectionFactory.createVideoSource(videoCapturer);
            }
            // Capture starts on the shared capturer each time a video call starts.
            videoCapturer.startCapture(frameWidth, frameHeight, 30);
            videoTrack = peerConnectionFactory.createVideoTrack(videoTrackPrefix + System.currentTimeMillis(), videoSource);
            videoTrack.setEnabled(true);
            localStream.addTrack(videoTrack);
        }

        if (needVideo) {
            // For audio-only calls call.eglContext is left as it was.
            call.eglContext = eglContext;
        }
        call.localStream = localStream;

        // The listener gets the stream before the peer connection exists.
        if (call.callListener != null) {
            call.callListener.onLocalStream(call);
        }

        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        // sendMode defaults to 0, so the offer SDP is used unchanged. Only the caller branch below
        // uses this observer.
        LocalSdpObserver sdpObserver = new LocalSdpObserver(true, call);
        CallPeerConnectionObserver peerConnectionObserver = new CallPeerConnectionObserver(call);

        LinkedList<PeerConnection.IceServer> iceServers = buildIceServers();
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // App-to-phone calls use MAXCOMPAT bundling; all others use BALANCED.
        if (call.isAppToPhoneCall()) {
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
        } else {
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        }
        // RTCP must be muxed, gathering continues after the first pass, and no TCP candidates are
        // gathered.
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, sdpMediaConstraints, peerConnectionObserver);
        // The call is marked as having its peer as soon as the connection is created.
        call.peerCreated = true;
        // The stream must be added before createOffer so the offer carries the local tracks.
        peerConnection.addStream(localStream);

        // OfferToReceiveVideo follows whether this is a video call; audio is always requested.
        if (isCaller) {
            MediaConstraints mediaConstraints = new MediaConstraints();
            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            if (needVideo) {
                mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            } else {
                mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
            }

            peerConnection.createOffer(sdpObserver, mediaConstraints);
        } else if (!call.isPhoneToAppCall() && call.client != null) {
            String key = call.getCallId() + call.keySuffix;
            PendingSignal signal = call.client.pendingSdps.get(key);
            if (signal != null) {
                try {
                    JSONObject data = new JSONObject(signal.payload);
                    applyRemoteSdp(call, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * dispose=false only releases this call's connection and keeps the factory and sources for the
     * next start.
     */
    public final void stop(boolean dispose) {
        if (started) {
            started = false;
        } else {
            return;
        }

        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;

        }

        if (dispose) {
            // Clearing the flag first makes the next start rebuild every shared object. Sources
            // and the capturer are disposed before the factory, and EGL is released last.
            factoryInitialized = false;

            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }

            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    // An interrupt while stopping capture becomes unchecked, and the steps below
                    // it don't run.
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }

            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }

            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }

            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }

            eglContext = null;
        }
    }

    /**
     * OFFER and any unrecognised type are applied as an offer with initialSdp true; PRANSWER and
     * ANSWER pass false.
     */
    private void setRemoteDescription(MilatroCall call, SdpMessage sdpMessage) {
        SessionDescription.Type type;
        boolean initialSdp;
        if (sdpMessage.type == SdpMessage.SdpType.OFFER) {
            type = SessionDescription.Type.OFFER;
            initialSdp = true;
        } else if (sdpMessage.type == SdpMessage.SdpType.PRANSWER) {
            type = SessionDescription.Type.PRANSWER;
            initialSdp = false;
        } else if (sdpMessage.type == SdpMessage.SdpType.ANSWER) {
            type = SessionDescription.Type.ANSWER;
            initialSdp = false;
        } else {
            type = SessionDescription.Type.OFFER;
            initialSdp = true;
        }

        // The first argument is false here, while LocalSdpObserver passes true when it sets the
        // local description.
        CallSdpObserver sdpObserver = new CallSdpObserver(false, initialSdp, call);
        SessionDescription description = new SessionDescription(type, sdpMessage.description);
        peerConnection.setRemoteDescription(sdpObserver, description);
    }

    private void addIceCandidate(IceCandidateMessage candidateMessage) {
        IceCandidate iceCandidate = new IceCandidate(candidateMessage.sdpMid, candidateMessage.sdpMLineIndex, candidateMessage.candidate);
        // Needs start to have created peerConnection.
        peerConnection.addIceCandidate(iceCandidate);
    }

    /**
     * Copies each configured uri, username and password in list order.
     */
    private LinkedList<PeerConnection.IceServer> buildIceServers() {
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();

        for (IceServer iceServer : iceServerConfigs) {
            PeerConnection.IceServer peerIceServer = new PeerConnection.IceServer(iceServer.uri, iceServer.username, iceServer.password);
            iceServers.add(peerIceServer);
        }

        return iceServers;
    }

    // the local audio track is disabled when the flag is true
    public final void setLocalAudioEnabled(final boolean enabled) {
        // Runs on the executor, so the change lands later; before start audioTrack is null and the
        // request is ignored.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (audioTrack != null) {
                    audioTrack.setEnabled(!enabled);
                }
            }
        });
    }

    private boolean isCamera2Supported() {
        return Camera2Enumerator.isSupported(context.getApplicationContext());
    }

    /**
     * Camera2 is used when the device supports it; otherwise Camera1 is used with capture to
     * texture turned on.
     */
    final VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer;
        if (this.isCamera2Supported()) {
            videoCapturer = this.createCameraCapturer(new Camera2Enumerator(context.getApplicationContext()));
        } else {
            videoCapturer = this.createCameraCapturer(new Camera1Enumerator(true));
        }

        return videoCapturer;
    }

    // prefers a front-facing camera, falls back to any other one
    private static VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        // Capturers are made with no event handler. The first non-null one wins, and null is
        // returned when no camera yields one. Example: with devices [back0, front1], the first
        // loop returns front1.
        String[] deviceNames = enumerator.getDeviceNames();
        int count = deviceNames.length;

        CameraVideoCapturer cameraVideoCapturer;
        int index;
        String deviceName;
        for (index = 0; index < count; ++index) {
            deviceName = deviceNames[index];
            if (enumerator.isFrontFacing(deviceName)) {
                cameraVideoCapturer = enumerator.createCapturer(deviceName, null);
                if (cameraVideoCapturer != null) {
                    return cameraVideoCapturer;
                }
            }
        }

        count = deviceNames.length;

        CameraVideoCapturer videoCapturer;
        for (index = 0; index < count; ++index) {
            deviceName = deviceNames[index];
            if (!enumerator.isFrontFacing(deviceName)) {
                videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * The type may be a digit or a name, in any case: "0"/"offer", "1"/"pranswer", "2"/"answer".
     * Anything else, for example "3", stays OFFER. A missing key or any failure, including a null
     * peerConnection, is swallowed silently.
     */
    public final void applyRemoteSdp(MilatroCall call, JSONObject data) {
        try {
            String sdpType = data.getString("type");
            String sdp = data.getString("sdp");
            int type = SdpMessage.SdpType.OFFER;
            if (!sdpType.equalsIgnoreCase("0") && !sdpType.equalsIgnoreCase("offer")) {
                if (!sdpType.equalsIgnoreCase("1") && !sdpType.equalsIgnoreCase("pranswer")) {
                    if (sdpType.equalsIgnoreCase("2") || sdpType.equalsIgnoreCase("answer")) {
                        type = SdpMessage.SdpType.ANSWER;
                    }
                } else {
                    type = SdpMessage.SdpType.PRANSWER;
                }
            } else {
                type = SdpMessage.SdpType.OFFER;
            }

            SdpMessage sdpMessage = new SdpMessage(type, sdp);
            this.setRemoteDescription(call, sdpMessage);
        } catch (Exception ignored) {
        }
    }

    /**
     * All three keys are required. If one is missing, the error is printed and the candidate is
     * dropped.
     */
    public final void addRemoteIceCandidate(JSONObject data) {
        try {
            String sdpMid = data.getString("sdpMid");
            int sdpMLineIndex = data.getInt("sdpMLineIndex");
            String sdp = data.getString("candidate");
            IceCandidateMessage candidateMessage = new IceCandidateMessage(sdpMid, sdpMLineIndex, sdp);
            this.addIceCandidate(candidateMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the calling thread and needs start to have run. The old stream is replaced by a
     * fresh audio-only one, so any local video track stops being sent, and a new offer
     * renegotiates.
     */
    public final void restartLocalAudio(boolean sendOnly) {
        peerConnection.removeStream(localStream);
        localStream.dispose();

        localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        audioTrack = peerConnectionFactory.createAudioTrack(audioTrackPrefix + System.currentTimeMillis(), audioSource);
        audioTrack.setEnabled(true);
        localStream.addTrack(audioTrack);

        call.localStream = localStream;
        if (call.callListener != null) {
            call.callListener.onLocalStream(call);
        }

        peerConnection.addStream(localStream);

        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));

        // LocalSdpObserver reads this mode: 1 rewrites a=sendrecv to a=sendonly, and 2 rewrites
        // a=sendonly and a=inactive to a=sendrecv.
        int sendMode = 0;
        if (sendOnly) {
            sendMode = 1;
        } else {
            sendMode = 2;
        }
        LocalSdpObserver sdpObserver = new LocalSdpObserver(true, call, sendMode);
        peerConnection.createOffer(sdpObserver, mediaConstraints);
    }

    /**
     * Runs on the executor; the report arrives through the listener only if an audio transport
     * entry exists.
     */
    public final void getStats(MilatroCall.CallStatsListener listener) {
        executor.execute(new CallStatsTask(this, listener));
    }

    public final void enableVideo(boolean enable) {
        // Runs on the executor, so this request is handled in order with the other posted tasks.
        executor.execute(new VideoEnableTask(this, enable));
    }

    public interface CallMediaListener {
        void onSessionDescription(SdpMessage sd);

        void onIceCandidate(IceCandidateMessage candidate);

        void onRemoteStream(MediaStream stream);

        void onStateChanged(int state);

        /**
         * The ICE connection states passed to onStateChanged, numbered from 1 in the engine's order.
         */
        final class ConnectionState {
            public static final int NEW = 1;
            public static final int CHECKING = 2;
            public static final int CONNECTED = 3;
            public static final int COMPLETED = 4;
            public static final int FAILED = 5;
            public static final int DISCONNECTED = 6;
            public static final int CLOSED = 7;
            private static final int[] VALUES = new int[]{NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED,
                    CLOSED};

            protected ConnectionState() {
            }
        }
    }
}
