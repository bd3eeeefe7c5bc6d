/*
 * Represents one voice or video call on a MilatroClient connection and drives it through signaling
 * and media. Outgoing calls go through makeCall, which sends a start request. Incoming ones need
 * initAnswer, which builds the CallMediaManager peer from the stored incoming packet's ICE
 * servers, and then answer, which sends the answered state and applies SDP and ICE candidates
 * buffered in client maps under callId plus keySuffix. The peer hands its own SDP and candidates
 * to peerListener, which forwards them to the server and passes media and stream events to the
 * app's MilatroCallListener. hangup and cleanup tear down the peer and renderers, and with the
 * last live call they also stop the static audio session. Request ids come from the global
 * RequestState counter under its lock, and callStatus gates actions that need an answered call,
 * such as transfer and hold.
 */
package com.milatro.call;

import android.content.Context;
import android.media.AudioManager;

import com.milatro.MilatroClient;
import com.milatro.common.RtcAudioManager;
import com.milatro.common.CallRequests;
import com.milatro.common.RequestState;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.core.net.message.MessageType;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * makeCall, initAnswer, answer and hangup hand their work to client.executor and return at once,
 * so their effects, and any MilatroException thrown inside them, happen on that executor rather
 * than the caller's thread; the other methods act on the caller's thread.
 */
public class MilatroCall {

    /**
     * Signaling phases reported through onSignalingStateChange; each constant's short code equals
     * its position, so CALLING is 0 and BUSY is 3.
     */
    public enum SignalingState {
        CALLING(0), RINGING(1), ANSWERED(2), BUSY(3), ENDED(4);

        private final short value;

        SignalingState(int value) {
            this.value = (short) value;
        }

        public final short getValue() {
            return value;
        }
    }

    /**
     * Media phases emitted only by peerListener.onStateChanged, carrying the codes 0 for CONNECTED
     * and 1 for DISCONNECTED.
     */
    public enum MediaState {
        CONNECTED(0), DISCONNECTED(1);

        private final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public final short getValue() {
            return value;
        }
    }

    /**
     * Callbacks registered with setCallListener; every call site in this class checks the listener
     * for null first, so a call with no listener drops its events.
     */
    public interface MilatroCallListener {

        void onSignalingStateChange(MilatroCall milatroCall, SignalingState signalingState, String reason, int sipCode, String sipReason);

        void onError(MilatroCall milatroCall, int code, String description);

        void onHandledOnAnotherDevice(MilatroCall milatroCall, SignalingState signalingState, String description);

        void onMediaStateChange(MilatroCall milatroCall, MediaState mediaState);

        void onLocalStream(MilatroCall milatroCall);

        void onRemoteStream(MilatroCall milatroCall);

        void onCallInfo(MilatroCall milatroCall, JSONObject jsonObject);
    }

    /**
     * Receives the result of getStats, which forwards the listener to the peer; with no peer the
     * listener is never called.
     */
    public interface CallStatsListener {

        void onCallStats(MilatroCallStats milatroCallStats);
    }

    public MilatroClient client;
    MediaStream localStream;
    public MediaStream remoteStream;
    EglBase.Context eglContext;
    /**
     * answer drains buffered remote ICE candidates only while this flag is true; otherwise they
     * stay queued in client.pendingCandidates.
     */
    public boolean localDescriptionSet;

    /**
     * Integer state code: initAnswer sets 180, answer sets 200, a media CONNECTED event turns 200
     * into 1000, and hangup sets 487. Transfer, hold and unHold require 200 or 1000.
     */
    public int callStatus;
    private boolean muted;
    public String custom;
    public String customDataFromServer;
    /**
     * Created by initAnswer and nulled by hangup or cleanup; mute, getStats, enableVideo,
     * switchCamera, hold and unHold do nothing to media while it is null.
     */
    public CallMediaManager peer;
    public String callId;
    /**
     * Id of the start request, set by makeCall and used as this call's key in client.pendingCalls.
     */
    public int requestId;
    public boolean remoteDescriptionSet;
    public boolean phoneToAppCall;
    public boolean appToPhoneCall;
    public boolean peerCreated;
    public boolean videoReady;
    /**
     * When true, initAnswer returns early, answer reports error -2, and hangup sends no stop or
     * 486 request.
     */
    public boolean handledElsewhere;
    /**
     * Appended to callId to form the key for client.pendingSdps and client.pendingCandidates, as
     * in answer, hangup and cleanup.
     */
    public String keySuffix;
    JSONObject callData;
    /**
     * True only through the four-argument constructor; hangup uses it to choose a stop request
     * over a 486 state.
     */
    public boolean outgoing;
    public String fromAlias;
    public String toAlias;
    private String customId;
    Context context;
    private String from;
    private String to;
    private boolean videoCall;
    /**
     * Created lazily by getLocalView and getRemoteView, and released and nulled by hangup and
     * cleanup.
     */
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;

    public MilatroCallListener callListener;
    int quality;

    /**
     * Builds the view on first use from the stored context, so the context must be set first; for
     * an incoming call that happens in initAnswer.
     */
    public SurfaceViewRenderer getLocalView() {
        if (localRenderer == null) {
            localRenderer = new SurfaceViewRenderer(context);
        }
        return localRenderer;
    }

    public SurfaceViewRenderer getRemoteView() {
        if (remoteRenderer == null) {
            remoteRenderer = new SurfaceViewRenderer(context);
        }
        return remoteRenderer;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public String getCallId() {
        return callId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isPhoneToAppCall() {
        return phoneToAppCall;
    }

    public boolean isAppToPhoneCall() {
        return appToPhoneCall;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public boolean isMute() {
        return muted;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public String getToAlias() {
        return toAlias;
    }

    public String getCustomDataFromYourServer() {
        return customDataFromServer;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    /**
     * This constructor is for calls the app starts. It sets outgoing to true, and hangup then ends
     * the call with a stop request instead of a 486.
     */
    public MilatroCall(Context context, MilatroClient client, String from, String to) {
        this.context = context;
        this.client = client;
        this.from = from;
        this.to = to;
        this.outgoing = true;
    }

    /**
     * For incoming calls: stores the server's callId and registers this call in client.calls.
     * context stays null until initAnswer supplies it.
     */
    public MilatroCall(MilatroClient client, String callId, String from, String to) {
        this.callId = callId;
        this.client = client;
        this.from = from;
        this.to = to;
        client.calls.put(callId, this);
    }

    public void setCallListener(MilatroCallListener callListener) {
        this.callListener = callListener;
    }

    /**
     * Sends the digits as a CALL_DTMF request tied to a fresh request id. The status listener is
     * kept in client.statusListeners under that id rather than called here.
     */
    public void sendDTMF(String dtmf, StatusListener statusListener) {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        int requestId;
        synchronized (RequestState.lock) {
            // The increment happens under the shared lock, so ids stay unique across threads; if
            // requestIdSeq is 41, this request gets 42 and the counter becomes 42.
            requestId = RequestState.requestIdSeq + 1;
            RequestState.requestIdSeq = requestId;
        }
        client.statusListeners.put(requestId, statusListener);
        ApiRequest request = new ApiRequest(MessageType.CALL_DTMF);
        request.put("requestId", Long.valueOf(requestId));
        request.put("callId", callId);
        request.put("digits", dtmf);
        // With no connection the request is not sent, but the listener stays registered under its
        // id.
        if (client.connection != null) {
            client.connection.send(request);
        }
    }

    /**
     * Starts the outgoing call on the executor. If the client is not connected, it reports error
     * -1 to the listener and sends nothing.
     */
    public void makeCall() {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (client == null) {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
                if (!client.connected) {
                    if (callListener != null) {
                        callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                    }
                    return;
                }
                // mediaSession is static, so only the first live call creates and starts the audio
                // session; later calls reuse it until the last one ends.
                if (mediaSession == null) {
                    mediaSession = RtcAudioManager.create(context, videoCall);
                    mediaSession.start(new RtcAudioManager.AudioManagerEvents() {
                        // Do nothing
                    }, audioFocusListener);
                }
                synchronized (RequestState.lock) {
                    requestId = ++RequestState.requestIdSeq;
                }
                // Registers the call under its start request id, because the server does not know
                // a callId for it yet.
                client.pendingCalls.put(requestId, MilatroCall.this);
                ApiRequest request = new ApiRequest(MessageType.CALL_START);
                request.put("requestId", requestId);
                request.put("toNumber", getTo());
                request.put("fromNumber", getFrom());
                request.put("video", isVideoCall());
                // The custom field is sent only when setCustom gave a value.
                if (custom != null) {
                    request.put("custom", custom);
                }
                if (client.connection != null) {
                    client.connection.send(request);
                }
            }
        });
    }

    /**
     * Prepares an incoming call on the executor. It adopts the given context and client, sends
     * state 180, and builds the peer from the packet stored in client.incomingCallPackets. It must
     * run before answer, which throws while peer is null.
     */
    public void initAnswer(final Context context, final MilatroClient client) {
        this.client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (client == null) {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
                if (!client.connected) {
                    if (callListener != null) {
                        callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                    }
                    return;
                }
                // 487 means hangup already ran for this call, so the app is told it ended instead
                // of the peer being built.
                if (callStatus == 487) {
                    if (callListener != null) {
                        callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ENDED, "Ended", -1, "");
                    }
                    return;
                }
                if (handledElsewhere) {
                    return;
                }
                MilatroCall.this.context = context;
                MilatroCall.this.client = client;
                // The 180 state goes out before the stored packet is read, so it is sent even when
                // no packet is found and no peer is built.
                CallRequests.sendCallState(client, callId, 180);
                try {
                    ApiRequest request = client.incomingCallPackets.get(callId);
                    if (request != null) {
                        // A packet without "iceServers" or with malformed entries throws
                        // JSONException; it is printed and the peer is not created.
                        request.parse();
                        boolean fromInternal = request.getBoolean("fromInternal");
                        JSONObject callData = request.body != null ? request.body.optJSONObject("data") : null;
                        JSONArray iceServers = (JSONArray) request.get("iceServers");
                        LinkedList<IceServer> listIceServer = new LinkedList<>();
                        // Each entry must have "urls"; username and credential are optional, read
                        // with optString.
                        for (int i = 0; i < iceServers.length(); i++) {
                            JSONObject iceServer = iceServers.getJSONObject(i);
                            listIceServer.add(new IceServer(iceServer.getString("urls"), iceServer.optString("username"), iceServer.optString("credential")));
                        }
                        // Any caller whose packet is not marked fromInternal is treated as a phone
                        // caller, which transferToUserId relies on.
                        phoneToAppCall = !fromInternal;
                        MilatroCall.this.callData = callData;
                        callStatus = 180;
                        peer = new CallMediaManager(MilatroCall.this, listIceServer, peerListener);
                        peer.start(false);
                        // Counts the peer as live; hangup and cleanup decrement it when they stop
                        // this peer, and use it to decide whether the shared audio session ends.
                        RequestState.liveCalls++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Answers an incoming call on the executor. It sends state 200, reports ANSWERED with reason
     * "Starting", then applies signaling that arrived before the answer.
     */
    public void answer() {
        this.client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (client == null) {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
                if (!client.connected) {
                    if (callListener != null) {
                        callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                    }
                    return;
                }
                if (handledElsewhere) {
                    if (callListener != null) {
                        callListener.onError(MilatroCall.this, -2, "This call is answered from another device.");
                    }
                    return;
                }
                // Unlike the connection checks, which call onError, a missing peer is thrown as an
                // exception because initAnswer was skipped or failed.
                if (peer == null) {
                    throw new MilatroException("initAnswer method has not been called.");
                }
                if (mediaSession == null) {
                    mediaSession = RtcAudioManager.create(context, videoCall);
                    mediaSession.start(new RtcAudioManager.AudioManagerEvents() {
                        // do nothing
                    }, audioFocusListener);
                }
                CallRequests.sendCallState(client, callId, 200);
                callStatus = 200;
                if (callListener != null) {
                    callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ANSWERED, "Starting", -1, "");
                }
                // Buffered signaling is keyed by callId plus keySuffix; a remote offer that
                // arrived while ringing sits in pendingSdps until here.
                String key = callId + keySuffix;
                PendingSignal ps = client.pendingSdps.get(key);
                if (ps != null) {
                    JSONObject object;
                    try {
                        object = new JSONObject(ps.payload);
                        peer.applyRemoteSdp(MilatroCall.this, object);
                        // The entry is removed only after the SDP is applied; if the payload is
                        // not valid JSON, the exception is printed and the entry stays.
                        client.pendingSdps.remove(key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Each queued candidate is parsed and added in arrival order until the queue is
                // empty; a malformed one is printed and skipped.
                if (localDescriptionSet) {
                    LinkedBlockingQueue<PendingSignal> q = client.pendingCandidates.get(key);
                    while (!q.isEmpty()) {
                        ps = q.poll();
                        JSONObject object;
                        try {
                            object = new JSONObject(ps.payload);
                            peer.addRemoteIceCandidate(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Ends the call on the executor. It drops buffered signaling, tells the server once, stops the
     * peer and renderers, and marks the call 487.
     */
    public void hangup() {
        this.client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (client == null) {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
                // Everything depends on a peer, so hangup on a call that has no peer does nothing,
                // for incoming or outgoing calls alike.
                if (peer != null) {
                    if (callId != null) {
                        String key = callId + keySuffix;
                        client.pendingSdps.remove(key);
                        client.pendingCandidates.remove(key);
                        client.incomingCallPackets.remove(callId);
                        // Statuses 486, 603 and 487 mean the call is already refused or ended, so
                        // no further message goes to the server.
                        if (!handledElsewhere && callStatus != 486 && callStatus != 603 && callStatus != 487) {
                            // An outgoing call, or one answered (200) or with media up (1000), is
                            // ended with a stop request; an incoming call still ringing is refused
                            // with 486 instead.
                            if (outgoing || callStatus == 1000 || callStatus == 200 || callStatus == 487) {
                                CallRequests.stopCall(client, callId);
                            } else {
                                CallRequests.sendCallState(client, callId, 486);
                            }
                        }
                        // Removing the call from client.calls stops later signaling for this
                        // callId from reaching this object.
                        client.calls.remove(callId);
                    }
                    // Marks the call ended, so a later initAnswer reports ENDED instead of
                    // starting media.
                    callStatus = 487;
                    // Read before the decrement: with liveCalls at 1 this is true and the count
                    // drops to 0; with 2 it is false and the count drops to 1.
                    boolean isLastCall = RequestState.liveCalls <= 1;
                    if (peer != null) {
                        RequestState.liveCalls--;
                        peer.stop(isLastCall);
                        peer = null;
                    }
                    if (localRenderer != null) {
                        localRenderer.release();
                        localRenderer = null;
                    }
                    if (remoteRenderer != null) {
                        remoteRenderer.release();
                        remoteRenderer = null;
                    }
                    // The audio session is shared by every call, so it stops with the last one.
                    if (isLastCall && mediaSession != null) {
                        mediaSession.stop();
                        mediaSession = null;
                    }
                }
            }
        });
    }

    /**
     * Stores the flag and passes it to the peer. onRemoteStream passes the stored flag to the peer
     * again when the remote stream arrives.
     */
    public void mute(boolean muted) {
        this.muted = muted;
        if (peer != null) {
            peer.setLocalAudioEnabled(this.muted);
        }
    }

    /**
     * Does nothing until makeCall or answer has created the shared audio session.
     */
    public void setSpeakerphoneOn(boolean on) {
        if (mediaSession != null) {
            mediaSession.setSpeakerphoneOn(on);
        }
    }

    /**
     * Reads the speaker state from the shared session's AudioManager.
     */
    public boolean isSpeakerPhoneOn() {
        return mediaSession.audioManager.isSpeakerphoneOn();
    }

    /**
     * Attaches the local camera track to the local view, only when the local stream has at least
     * one video track. It may be called again, for example to change overlay order.
     */
    public void renderLocalView(boolean isOverlay) {
        if (localStream != null && localStream.videoTracks != null && localStream.videoTracks.size() > 0) {
            SurfaceViewRenderer localView = getLocalView();
            // Releasing before init lets the same view be initialized again, because init runs on
            // a view that is reused across calls to this method.
            localView.release();
            localView.init(eglContext, null);
            localView.setMirror(true);
            localView.setZOrderMediaOverlay(isOverlay);
            // A new VideoRenderer is added to the first video track on each call to this method.
            VideoRenderer videoRenderer = new VideoRenderer(localView);
            localStream.videoTracks.get(0).addRenderer(videoRenderer);
        }
    }

    /**
     * Same as renderLocalView but for the first remote video track, without mirroring, since it is
     * not the user's own camera.
     */
    public void renderRemoteView(boolean isOverlay) {
        if (remoteStream != null && remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
            SurfaceViewRenderer remoteView = getRemoteView();
            remoteView.release();
            remoteView.init(eglContext, null);
            remoteView.setMirror(false);
            remoteView.setZOrderMediaOverlay(isOverlay);
            VideoRenderer videoRenderer = new VideoRenderer(remoteView);
            remoteStream.videoTracks.get(0).addRenderer(videoRenderer);
        }
    }

    public void getStats(CallStatsListener callStatsListener) {
        if (peer != null) {
            peer.getStats(callStatsListener);
        }
    }

    public void enableVideo(boolean wantEnable) {
        if (peer != null) {
            peer.enableVideo(wantEnable);
        }
    }

    /**
     * The capturer is static on CallMediaManager and shared by all calls; the camera switches only
     * when a peer exists and the capturer is a camera.
     */
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        if (peer != null) {
            if (CallMediaManager.videoCapturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) CallMediaManager.videoCapturer).switchCamera(handler);
            }
        }
    }

    /**
     * Sends an arbitrary JSON payload to the other party as a CALL_INFO request. No status
     * listener is registered, and nothing is sent without a connection.
     */
    public void sendCallInfo(JSONObject object) {
        ApiRequest request = new ApiRequest(MessageType.CALL_INFO);
        synchronized (RequestState.lock) {
            request.put("requestId", ++RequestState.requestIdSeq);
        }
        request.put("callId", callId);
        request.put("info", object);
        if (client.connection != null) {
            client.connection.send(request);
        }
    }

    /**
     * Audio session shared by all calls: created by the first makeCall or answer, stopped by
     * hangup or cleanup of the last live call.
     */
    static RtcAudioManager mediaSession;
    /**
     * Whenever audio focus is gained in any form, this reapplies the session's stored speakerphone
     * choice; loss events fall through the switch unhandled.
     */
    static AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    mediaSession.setSpeakerphoneOn(mediaSession.speakerphoneOn);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    mediaSession.setSpeakerphoneOn(mediaSession.speakerphoneOn);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    mediaSession.setSpeakerphoneOn(mediaSession.speakerphoneOn);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    mediaSession.setSpeakerphoneOn(mediaSession.speakerphoneOn);
                    break;
            }
        }
    };

    /**
     * Bridge from the peer to the server and the app: the local SDP and ICE candidates become
     * CALL_SDP_CANDIDATE requests, and media and stream events go to callListener.
     */
    private CallMediaManager.CallMediaListener peerListener = new CallMediaManager.CallMediaListener() {
        @Override
        public void onSessionDescription(SdpMessage sessionDescription) {
            JSONObject data;
            try {
                data = new JSONObject();
                data.put("sdp", sessionDescription.description);
                // The SDP type becomes a lower-case string; a type matching none of the three
                // cases is sent with no "type" field.
                if (sessionDescription.type == SdpMessage.SdpType.OFFER) {
                    data.put("type", "offer");
                } else if (sessionDescription.type == SdpMessage.SdpType.ANSWER) {
                    data.put("type", "answer");
                } else if (sessionDescription.type == SdpMessage.SdpType.PRANSWER) {
                    data.put("type", "pranswer");
                }
                ApiRequest request = new ApiRequest(MessageType.CALL_SDP_CANDIDATE);
                request.put("callId", callId);
                request.put("data", data);
                synchronized (RequestState.lock) {
                    request.put("requestId", ++RequestState.requestIdSeq);
                }
                // The "type" field tells the server whether data holds an SDP ("sdp") or a
                // candidate ("candidate"), since both share one message type.
                request.put("type", "sdp");
                client.connection.send(request);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public void onIceCandidate(IceCandidateMessage candidate) {
            JSONObject data;
            try {
                data = new JSONObject();
                data.put("sdpMid", candidate.sdpMid);
                // sdpMid, sdpMLineIndex and candidate are sent under the same names, so they can
                // be applied as an ICE candidate on the remote side.
                data.put("sdpMLineIndex", candidate.sdpMLineIndex);
                data.put("candidate", candidate.candidate);
                ApiRequest request = new ApiRequest(MessageType.CALL_SDP_CANDIDATE);
                request.put("callId", callId);
                synchronized (RequestState.lock) {
                    request.put("requestId", ++RequestState.requestIdSeq);
                }
                request.put("type", "candidate");
                request.put("data", data);
                client.connection.send(request);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public void onStateChanged(int stage) {
            // Only an answered call (200) moves to 1000 when media connects; a call in any other
            // status keeps its status, and the listener is told either way.
            if (stage == CallMediaManager.CallMediaListener.ConnectionState.CONNECTED) {
                if (callStatus == 200) {
                    callStatus = 1000;
                }
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.CONNECTED);
                }
            }

            if (stage == CallMediaManager.CallMediaListener.ConnectionState.DISCONNECTED) {
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.DISCONNECTED);
                }
            }
        }

        @Override
        public void onRemoteStream(MediaStream stream) {
            remoteStream = stream;
            if (callListener != null) {
                callListener.onRemoteStream(MilatroCall.this);
            }
            // The stored mute flag is passed to the peer again once the remote stream exists.
            peer.setLocalAudioEnabled(MilatroCall.this.muted);
        }
    };

    /**
     * Tears down local call resources like hangup but sends nothing to the server. removeQueue
     * decides whether the call also leaves client.calls.
     */
    public final void cleanup(boolean removeQueue) {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (callId != null) {
            // Buffered signaling is cleared only when keySuffix is non-empty, because its key is
            // callId plus that suffix.
            if (keySuffix != null && keySuffix.length() > 0) {
                String key = callId + keySuffix;
                client.pendingSdps.remove(key);
                client.pendingCandidates.remove(key);
            }
            client.incomingCallPackets.remove(callId);
            if (removeQueue) {
                client.calls.remove(callId);
            }
        }
        // As in hangup, the last-call test reads the count before this call's decrement.
        boolean isLastCall = RequestState.liveCalls <= 1;
        if (peer != null) {
            RequestState.liveCalls--;
            peer.stop(isLastCall);
            peer = null;
        }
        if (localRenderer != null) {
            localRenderer.release();
            localRenderer = null;
        }
        if (remoteRenderer != null) {
            remoteRenderer.release();
            remoteRenderer = null;
        }
        // The shared audio session stops only when this was the last live call, as counted before
        // the decrement above.
        if (isLastCall) {
            if (mediaSession != null) {
                mediaSession.stop();
                mediaSession = null;
            }
        }
    }

    /**
     * Sends state 486 for this callId only; it does not stop the peer, release views or remove the
     * call, which hangup or cleanup do.
     */
    public void reject() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        CallRequests.sendCallState(client, callId, 486);
    }

    /**
     * Asks the server to transfer an answered call to an internal user, reporting -1 for a call
     * between two app users and -2 for an unanswered one.
     */
    public void transferToUserId(String userId, StatusListener statusListener) {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (!appToPhoneCall && !phoneToAppCall) {
            statusListener.onError(new MilatroError(-1, "Only can transfer in an app-to-phone or a phone-to-app call"));
            return;
        }
        // Only 200 (answered) or 1000 (answered with media connected) allow a transfer; a ringing
        // 180 call is rejected.
        if (callStatus != 200 && callStatus != 1000) {
            statusListener.onError(new MilatroError(-2, "Call not answered."));
            return;
        }
        int requestId;
        synchronized (RequestState.lock) {
            requestId = RequestState.requestIdSeq + 1;
            RequestState.requestIdSeq = requestId;
        }
        client.statusListeners.put(requestId, statusListener);
        ApiRequest request = new ApiRequest(MessageType.TRANSFER_CALL);
        request.put("requestId", Long.valueOf(requestId));
        request.put("callId", callId);
        // The target is the user id as number and alias, typed "internal"; a JSONException is
        // printed and the request still goes out with whatever fields were added.
        JSONObject target = new JSONObject();
        try {
            target.put("number", userId);
            target.put("type", "internal");
            target.put("alias", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.put("to", target);
        if (client.connection != null) {
            client.connection.send(request);
        }
    }

    /**
     * Holds by calling restartLocalAudio(true) on the peer. A call still at 180 fails the status
     * check with "Call not answered."
     */
    public void hold(StatusListener statusListener) {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        // hold reports success only when a peer exists; with no peer the listener is never called.
        // Video calls are refused, as unHold refuses them.
        if (videoCall) {
            statusListener.onError(new MilatroError(-1, "Only can hold a voice call."));
            return;
        }
        if (callStatus != 200 && callStatus != 1000) {
            statusListener.onError(new MilatroError(-1, "Call not answered."));
            return;
        }
        if (peer != null) {
            peer.restartLocalAudio(true);
            statusListener.onSuccess();
        }
    }

    /**
     * Reverses hold with restartLocalAudio(false) under the same video and status checks. Like
     * hold, it calls no listener when the peer is null.
     */
    public void unHold(StatusListener statusListener) {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (videoCall) {
            statusListener.onError(new MilatroError(-1, "Only can hold a voice call."));
            return;
        }
        if (callStatus != 200 && callStatus != 1000) {
            statusListener.onError(new MilatroError(-2, "Call not answered."));
            return;
        }
        if (peer != null) {
            peer.restartLocalAudio(false);
            statusListener.onSuccess();
        }
    }

    /**
     * Plain holder of counters passed to CallStatsListener.onCallStats; it is filled by the peer's
     * getStats.
     */
    public static class MilatroCallStats {

        public long timeStamp;
        public int callPacketsLost;
        public int callPacketsReceived;
        public int callBytesReceived;
    }
}
