/*
 * Drives a client's side of a video conference room. It opens a signaling socket from a room
 * token, publishes the shared local camera and microphone stream and subscribes to other users'
 * streams over WebRTC peer connections, then tears these down again. Socket events arrive on the
 * listener fields, which TokenAck attaches once the socket is up; connect, disconnect and the SDP
 * callbacks post their work to one handler thread, which startVideoThread must create before
 * connect or disconnect is called. Streams are tracked in three maps, while the peer connection
 * factory and local media objects are static and shared by every instance. Each stream's offer is
 * created twice, at start and again when ICE gathering completes, and only the second one is sent
 * to the server.
 */
package com.milatro.conference;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.asyncnet.core.future.ResultHolder;
import com.asyncnet.core.http.SocketManager;
import com.asyncnet.core.http.socket.ServerAddress;
import com.asyncnet.core.http.socket.SocketAckListener;
import com.asyncnet.core.http.socket.SocketClient;
import com.asyncnet.core.http.socket.SocketConnectTask;
import com.asyncnet.core.http.socket.SocketEngine;
import com.asyncnet.core.http.socket.SocketEventListener;
import com.milatro.MilatroClient;
import com.milatro.common.RequestState;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.core.net.message.MessageType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public final class RoomConnector {

    private final String logTag = "Milatro";

    Context context;
    MilatroClient client;
    MilatroRoom room;
    EglBase eglBase;
    EglBase.Context eglContext;
    /**
     * Guards creation of the handler and of the shared static factory and local media, which
     * StreamPublishTask and subscribeStream can each set up first.
     */
    Object lock = new Object();
    /**
     * Set once by startVideoThread; connect, disconnect, setAudioMuted and the SDP callbacks all
     * post to it, so peer connection work runs in order on one background looper.
     */
    Handler handler = null;
    /**
     * Holds one of the RoomState values; connect reads it to refuse a second attempt, and TokenAck
     * sets CONNECTED when the token is accepted.
     */
    volatile int state = RoomState.IDLE;
    /**
     * Set by TokenAck when the socket connects and cleared on disconnect; while it is null,
     * sendRequest and sendJsonRequest send nothing and no ack listener is ever called.
     */
    volatile SocketClient socketClient = null;
    /**
     * Filled by addIceServers from the token reply and passed to each peer connection this class
     * creates.
     */
    volatile ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
    boolean frontCamera = true;
    /**
     * Remote streams announced by the server, keyed by stream id; onRemoveStreamListener only acts
     * on ids found here.
     */
    ConcurrentHashMap<String, MilatroStream> remoteStreams = new ConcurrentHashMap<>();
    /**
     * The current subscribed stream of each remote user, keyed by user id; onStreamReceived uses
     * it to tell a user's first stream from a replacement.
     */
    ConcurrentHashMap<String, MilatroStream> userStreams = new ConcurrentHashMap<>();
    /**
     * Published local streams keyed by stream id; the key changes to the server's id when the
     * publish request is acknowledged.
     */
    ConcurrentHashMap<String, MilatroStream> localStreams = new ConcurrentHashMap<>();
    /**
     * These static media objects are shared by every RoomConnector: StreamPublishTask builds them
     * once under lock, and disconnect(false) disposes the sources, capturer and factory.
     */
    static PeerConnectionFactory factory;
    static MediaStream localStream;
    static VideoSource videoSource;
    static AudioSource audioSource;
    static VideoTrack localVideoTrack;
    static AudioTrack localAudioTrack;
    static VideoCapturer videoCapturer;
    /**
     * Set by StreamPublishTask so local media is built only once; disconnect(false) resets it so
     * the next publish builds it again.
     */
    static boolean factoryInitialized = false;

    /**
     * Handles the server's announcement of a new stream: reports it through the client connection,
     * then tracks and passes on only streams from other users.
     */
    SocketEventListener onAddStreamListener = new SocketEventListener() {
        @Override
        public void onEvent(JSONArray array) {
            boolean isOwnStream = false;
            try {
                MilatroStream stream = new MilatroStream(context);
                // The first array element carries the stream description.
                stream.updateFromJson(array.getJSONObject(0));
                if (client != null) {
                    ApiRequest request = new ApiRequest(MessageType.VIDEO_CONFERENCE_STREAM_ADDED);
                    request.put("streamId", stream.getId());
                    request.put("roomId", room.getId());
                    request.put("attributes", stream.attributes);
                    // The request id comes from the shared sequence, incremented under
                    // RequestState.lock so two senders cannot take the same id.
                    synchronized (RequestState.lock) {
                        request.put("requestId", ++RequestState.requestIdSeq);
                    }
                    client.connection.send(request);
                }
                // A stream whose user id matches this client's is the server's echo of our own
                // publish; it is flagged local and not subscribed.
                if (stream.getUserId().equals(client.getUserId())) {
                    isOwnStream = true;
                }
                stream.local = isOwnStream;
                if (!isOwnStream) {
                    remoteStreams.put(stream.getId(), stream);
                    onStreamReceived(stream);
                }
            } catch (JSONException e) {
            }
        }
    };

    SocketEventListener onSubscribeP2PListener = new SocketEventListener() {
        @Override
        public void onEvent(JSONArray array) {
        }
    };

    SocketEventListener onPublishP2PListener = new SocketEventListener() {
        @Override
        public void onEvent(JSONArray array) {
        }
    };

    SocketEventListener onDataStreamListener = new SocketEventListener() {
        @Override
        public void onEvent(JSONArray array) {
        }
    };

    /**
     * Handles the server removing a stream: only a stream already in remoteStreams is reported
     * through the client and closed; an unknown id is ignored.
     */
    SocketEventListener onRemoveStreamListener = new SocketEventListener() {
        @Override
        public void onEvent(JSONArray array) {
            try {
                String streamId = array.getJSONObject(0).getString("id");
                MilatroStream stream = remoteStreams.get(streamId);
                if (client != null && stream != null) {
                    ApiRequest request = new ApiRequest(MessageType.VIDEO_CONFERENCE_STREAM_REMOVED);
                    request.put("streamId", stream.getId());
                    request.put("roomId", room.getId());
                    request.put("attributes", stream.attributes);
                    synchronized (RequestState.lock) {
                        request.put("requestId", ++RequestState.requestIdSeq);
                    }
                    client.connection.send(request);
                    // Marked REMOVED at once, while the close and map cleanup run later in
                    // StreamRemovedTask on the handler thread.
                    stream.state = MilatroStream.StreamState.REMOVED;
                    handler.post(new StreamRemovedTask(RoomConnector.this, stream));
                }
            } catch (JSONException e) {
            }
        }
    };

    SocketEventListener endCallListener = new SocketEventListener() {
        @Override
        public void onEvent(JSONArray array) {
        }
    };

    /**
     * Routes a signaling message from the media server to the stream it concerns and acts on two
     * message types, answer and ready; other types are ignored.
     */
    SocketEventListener signalingMessageListener = new SocketEventListener() {
        @Override
        public void onEvent(JSONArray array) {
            try {
                boolean isPublished = false;
                JSONObject data = array.getJSONObject(0);
                // optString with a null fallback gives null when the key is absent, which selects
                // the subscribed-peer branch below.
                String streamId = data.optString("streamId", null);
                MilatroStream stream;
                // Messages without a stream id belong to a subscribed peer
                if (streamId == null) {
                    String peerId = data.optString("peerId");
                    stream = remoteStreams.get(peerId);
                } else {
                    stream = localStreams.get(streamId);
                    isPublished = true;
                }
                // The payload sits under "mess"; a missing key throws and ends in the catch below,
                // where it is only printed.
                JSONObject message = data.getJSONObject("mess");
                String type = message.getString("type");
                if (type != null) {
                    // The answer is applied on the handler thread, where the other SDP steps also
                    // run; the fresh PeerSdpObserver has no local description, so its onSetSuccess
                    // returns at once and no second request is sent.
                    if (type.equals("answer")) {
                        String sdp = message.getString("sdp");
                        final SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                        final MilatroStream target = stream;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                target.peerConnection.setRemoteDescription(new PeerSdpObserver(target, false), answer);
                            }
                        });
                    } else if (type.equals("ready")) {
                        MilatroRoomListener roomListener = room.roomListener;
                        if (isPublished) {
                            if (roomListener != null) {
                                if (!stream.ready) {
                                    stream.ready = true;
                                    roomListener.onStreamPublished(stream, false);
                                } else {
                                    roomListener.onStreamPublished(stream, true);
                                }
                            }
                            // The published stream itself now has its media on the server.
                            notifyMediaAvailable(stream);
                        } else if (roomListener != null) {
                            if (!stream.active) {
                                stream.active = true;
                                roomListener.onStreamSubscribed(stream, false);
                            } else {
                                roomListener.onStreamSubscribed(stream, true);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The room is not known yet; connect sets it.
     */
    public RoomConnector(MilatroClient client) {
        this.client = client;
        this.context = client.context;
    }

    /**
     * Uses the user id to decide what happens to a newly seen remote stream: a user with no
     * subscribed stream yet is announced through onStreamAdded and nothing more happens here; a
     * user who already has one gets the new stream subscribed directly on the handler thread. With
     * no room or no room listener, a first stream is not announced.
     */
    void onStreamReceived(final MilatroStream stream) {
        final MilatroStream existing = userStreams.get(stream.getUserId());
        if (existing == null) {
            if (room != null) {
                MilatroRoomListener roomListener = room.roomListener;
                if (roomListener != null) {
                    stream.room = room;
                    roomListener.onStreamAdded(stream);
                }
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Example: user u holds s1 and s2 arrives, so s1 is closed and dropped from
                    // remoteStreams, s2 takes s1's listener and subscribeStream puts s2 in u's
                    // slot; when the ids match, the stream is only rebound and subscribed.
                    if (!existing.getId().equals(stream.getId())) {
                        closeStream(existing);
                        remoteStreams.remove(existing.getId());
                    }
                    stream.setStreamListener(existing.streamListener);
                    stream.room = room;
                    subscribeStream(stream);
                }
            });

        }
    }

    /**
     * Creates the publishing peer connection for a local stream, adds the shared local media
     * stream and starts the first offer; PeerSdpObserver drives the rest. factory and localStream
     * must already exist, which StreamPublishTask ensures before calling this.
     */
    void publishStream(MilatroStream stream) {
        MediaConstraints peerConstraints = createPeerConstraints();
        PeerSdpObserver sdpObserver = new PeerSdpObserver(stream, true);
        StreamPeerObserver peerObserver = new StreamPeerObserver(sdpObserver, stream);
        PeerConnection peerConnection = factory.createPeerConnection(iceServers, peerConstraints, peerObserver);
        peerConnection.addStream(localStream);
        // This is the same observer as sdpObserver, read back through the peer observer.
        PeerSdpObserver sdpHandler = peerObserver.sdpHandler;
        stream.local = true;
        stream.state = MilatroStream.StreamState.PUBLISHING;
        stream.peerConnection = peerConnection;
        // Kept on the stream because onIceGatheringChange reuses these constraints for the second
        // offer.
        stream.mediaConstraints = new MediaConstraints();
        stream.mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        stream.mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        peerConnection.createOffer(sdpHandler, stream.mediaConstraints);
    }

    /**
     * Each entry needs a url; username and credential default to empty strings. An entry that
     * fails to parse is printed and skipped while the rest still load, so [{url: a}, {}] adds only
     * a.
     */
    void addIceServers(JSONArray servers) {
        for (int i = 0; i < servers.length(); i++) {
            try {
                JSONObject serverData = servers.getJSONObject(i);
                String url = serverData.getString("url");
                String username = serverData.optString("username", "");
                String credential = serverData.optString("credential", "");
                PeerConnection.IceServer iceServer = new PeerConnection.IceServer(url, username, credential);
                iceServers.add(iceServer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells the stream's own listener that its media is ready; a stream with no listener is
     * skipped.
     */
    static void notifyMediaAvailable(MilatroStream stream) {
        MilatroStream.MilatroStreamListener streamListener = stream.streamListener;
        if (streamListener != null) {
            streamListener.onStreamMediaAvailable(stream);
        }
    }

    /**
     * The first call starts the background looper under lock and later calls reuse it; each call
     * sets state to STARTED, one of the states from which connect proceeds.
     */
    public final void startVideoThread() {
        synchronized (lock) {
            if (handler == null) {
                HandlerThread handlerThread = new HandlerThread("VideoThread");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
        }
        state = RoomState.STARTED;
    }

    /**
     * On the handler thread, records the room and then proceeds only from STARTED, CLOSING or
     * DISCONNECTED. It decodes the Base64 token to JSON, opens the socket to its host and leaves
     * the rest to TokenAck.
     */
    public final void connect(final MilatroRoom room) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The room is stored before the state check, so even a refused call replaces it.
                RoomConnector.this.room = room;
                // Example: after startVideoThread the state is STARTED (2) and the call goes on; a
                // second connect while CONNECTING (3) returns at once, and IDLE (1) means
                // startVideoThread has not run.
                if (state == RoomState.IDLE || state == RoomState.CONNECTED || state == RoomState.CONNECTING) {
                    return;
                }

                state = RoomState.CONNECTING;

                String token = room.roomToken;
                if (token == null) {
                    // A null token, an undecodable token or bad token JSON is reported, and state
                    // goes back to DISCONNECTED so that a later connect() can run.
                    tokenFailed();
                    return;
                }

                String decodedToken = decodeToken(token);
                if (decodedToken == null) {
                    tokenFailed();
                    return;
                }

                try {
                    // The token JSON must hold a string host; TokenAck later reads secure from the
                    // same object and sends the whole object as the token request.
                    JSONObject tokenData = new JSONObject(decodedToken);
                    String host = tokenData.getString("host");
                    if (!host.startsWith("https://")) {
                        host = "https://" + host;
                    }
                    SocketManager socketManager = SocketManager.getInstance();
                    // The socket connects asynchronously and TokenAck.onConnect receives the
                    // result, so this task ends with state still CONNECTING.
                    TokenAck connectCallback = new TokenAck(RoomConnector.this, tokenData);
                    ServerAddress serverAddress = new ServerAddress(host);
                    ResultHolder result = new ResultHolder<>();
                    SocketEngine socketEngine = new SocketEngine(socketManager, serverAddress);
                    SocketConnectTask connectTask = new SocketConnectTask(serverAddress, connectCallback, result, socketEngine);
                    socketEngine.clients.add(new SocketClient(socketEngine, "", connectTask));
                    socketEngine.connect(result);
                } catch (JSONException e) {
                    tokenFailed();
                }
            }
        });
    }

    /** A room token that cannot be read: the room is told, and connect() may run again. */
    private void tokenFailed() {
        // Error code 3 is the same one TokenAck reports when the server rejects the token.
        state = RoomState.DISCONNECTED;
        if (room.roomListener != null) {
            room.roomListener.onRoomError(room, new MilatroError(3, "Connect room failed."));
        }
    }

    /**
     * On the handler thread, forgets remote streams, closes each subscribed stream and disposes
     * each published stream's peer connection. With willRejoin the published streams and local
     * media are kept so that TokenAck can publish them again after a reconnect; without it they
     * are closed, and the shared sources, capturer, factory and EGL context are released and the
     * room listener is told.
     */
    public final void disconnect(final boolean willRejoin) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = RoomState.DISCONNECTED;
                remoteStreams.clear();
                // userStreams is emptied only when leaving for good, so on a rejoin each user
                // keeps a slot and their next stream goes straight to subscribeStream in
                // onStreamReceived.
                for (String key : userStreams.keySet()) {
                    MilatroStream stream = userStreams.get(key);
                    if (stream != null) {
                        closeStream(stream);
                    }
                }
                for (String key : localStreams.keySet()) {
                    MilatroStream stream = localStreams.get(key);
                    if (stream.peerConnection != null) {
                        if (willRejoin) {
                            // The shared local stream is detached only when rejoining, leaving it
                            // for the peer connection the republish creates.
                            stream.peerConnection.removeStream(localStream);
                        }
                        stream.peerConnection.dispose();
                        stream.peerConnection = null;
                    }
                }
                // Local media is only released when the room is left for good
                if (!willRejoin) {
                    for (String key : localStreams.keySet()) {
                        MilatroStream stream = localStreams.get(key);
                        closeStream(stream);
                    }
                    localStreams.clear();
                    userStreams.clear();
                    if (audioSource != null) {
                        audioSource.dispose();
                        audioSource = null;
                    }
                    if (videoCapturer != null) {
                        try {
                            // stopCapture can block; an interrupt is rethrown unchecked and ends
                            // this task before the remaining objects are released.
                            videoCapturer.stopCapture();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        videoCapturer.dispose();
                        videoCapturer = null;
                    }
                    if (videoSource != null) {
                        videoSource.dispose();
                        videoSource = null;
                    }
                    if (factory != null) {
                        factory.dispose();
                        factory = null;
                    }
                    if (eglBase != null) {
                        eglBase.release();
                        eglBase = null;
                    }
                    factoryInitialized = false;
                    if (client != null && room != null) {
                        MilatroRoomListener roomListener = room.roomListener;
                        if (roomListener != null) {
                            roomListener.onRoomDisconnected(room);
                            room.connected = false;
                        }
                    }
                }
                if (socketClient != null) {
                    // The socket is closed after the close requests are sent, so the unpublish and
                    // unsubscribe requests have a chance to be emitted.
                    socketClient.disconnect();
                    socketClient = null;
                }
            }
        });
    }

    /**
     * Records the stream as its user's current one, then either reports media that is already
     * attached or builds a receiving peer connection and starts the first offer, as publishStream
     * does.
     */
    public final void subscribeStream(MilatroStream stream) {
        userStreams.put(stream.getUserId(), stream);
        if (stream.mediaStream != null) {
            notifyMediaAvailable(stream);
        } else {
            PeerSdpObserver sdpObserver = new PeerSdpObserver(stream, false);
            StreamPeerObserver peerObserver = new StreamPeerObserver(sdpObserver, stream);
            synchronized (lock) {
                // A member that has not published yet has no factory of its own.
                if (factory == null) {
                    PeerConnectionFactory.initializeAndroidGlobals(context.getApplicationContext(), false);
                    factory = new PeerConnectionFactory(null);
                }
            }
            // No local stream is added, so this connection only receives, using the receive
            // constraints set below.
            PeerConnection peerConnection = factory.createPeerConnection(iceServers, createPeerConstraints(), peerObserver);
            stream.local = false;
            stream.state = MilatroStream.StreamState.SUBSCRIBING;
            stream.peerConnection = peerConnection;

            // peerObserver.sdpHandler.stream is the same stream that was passed in.
            peerObserver.sdpHandler.stream.mediaConstraints = new MediaConstraints();
            peerObserver.sdpHandler.stream.mediaConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            peerObserver.sdpHandler.stream.mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            peerConnection.createOffer(peerObserver.sdpHandler, peerObserver.sdpHandler.stream.mediaConstraints);
        }
    }

    /**
     * Releases the stream's peer connection and view, resets it, then asks the server to unpublish
     * a local stream or unsubscribe a remote one by id. The room listener hears of it only when
     * the ack's first element is true; with no socket the request is dropped and nothing is
     * reported.
     */
    public final void closeStream(final MilatroStream stream) {
        if (stream == null) {
            return;
        }

        if (stream.peerConnection != null) {
            stream.peerConnection.dispose();
            stream.peerConnection = null;
        }
        if (stream.view != null) {
            stream.view.release();
        }
        stream.reset();

        SocketAckListener listener;
        if (stream.local) {
            listener = new SocketAckListener() {
                @Override
                public void onAck(JSONArray array) {
                    try {
                        boolean success = array.getBoolean(0);
                        if (success && room != null) {
                            MilatroRoomListener roomListener = room.roomListener;
                            if (roomListener != null) {
                                roomListener.onStreamUnPublished(stream);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            sendRequest("unpublish", stream.getId(), listener);
        } else {
            listener = new SocketAckListener() {
                @Override
                public void onAck(JSONArray array) {
                    try {
                        boolean success = array.getBoolean(0);
                        if (success && room != null) {
                            MilatroRoomListener roomListener = room.roomListener;
                            if (roomListener != null) {
                                roomListener.onStreamUnSubscribed(stream);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            sendRequest("unsubscribe", stream.getId(), listener);
        }
    }

    /**
     * Enables or disables the shared local audio track on the handler thread; before
     * startVideoThread there is no handler and the call does nothing.
     */
    public final void setAudioMuted(final boolean isMuted) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (localAudioTrack != null) {
                        localAudioTrack.setEnabled(!isMuted);
                    }
                }
            });
        }
    }

    /**
     * Optional settings shared by the publishing and subscribing peer connections.
     */
    static MediaConstraints createPeerConstraints() {
        MediaConstraints peerConstraints = new MediaConstraints();
        peerConstraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        peerConstraints.optional.add(new MediaConstraints.KeyValuePair("EnableDtlsSrtp", "true"));
        peerConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return peerConstraints;
    }

    /**
     * Returns the first capturer that can be created, trying front-facing devices before the
     * others; returns null when none can be, for example on a device with no cameras.
     */
    static VideoCapturer createCapturer(CameraEnumerator enumerator) {
        VideoCapturer capturer = null;
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        for (String name : deviceNames) {
            if (enumerator.isFrontFacing(name)) {
                capturer = enumerator.createCapturer(name, null);

                if (capturer != null) {
                    return capturer;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String name : deviceNames) {
            if (!enumerator.isFrontFacing(name)) {
                capturer = enumerator.createCapturer(name, null);

                if (capturer != null) {
                    return capturer;
                }
            }
        }

        return null;
    }

    /**
     * Returns null on an unsupported charset or malformed Base64.
     */
    static String decodeToken(String token) {
        String decoded = null;
        try {
            decoded = new String(Base64.decode(token.getBytes(), Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        }
        return decoded;
    }

    /**
     * Sends data as the only socket argument; does nothing while no socket is connected, in which
     * case listener is never called.
     */
    final void sendRequest(String command, Object data, SocketAckListener listener) {
        if (socketClient != null) {
            JSONArray args = new JSONArray();
            args.put(data);
            socketClient.emit(command, args, listener);
        }
    }

    /**
     * Sends the object followed by the string "null" as a second argument; like sendRequest it
     * sends nothing without a socket.
     */
    final void sendJsonRequest(String command, JSONObject data, SocketAckListener listener) {
        if (socketClient != null) {
            JSONArray args = new JSONArray();
            args.put(data);
            args.put("null");
            socketClient.emit(command, args, listener);
        }
    }

    /**
     * Follows one stream's offer through creation, local set and signaling. Only an offer created
     * after ICE gathering completes is kept in localDescription; an earlier offer is still set
     * locally, but onSetSuccess ignores it, so only the offer created after gathering is sent to
     * the server.
     */
    class PeerSdpObserver implements SdpObserver {

        SessionDescription localDescription = null;
        boolean publish = false;
        /**
         * Either publish or subscribe, also used as the socket command name.
         */
        String signalingType = "subscribe";
        /**
         * Set by StreamPeerObserver when gathering completes.
         */
        boolean iceComplete = false;
        MilatroStream stream;

        PeerSdpObserver(MilatroStream stream, boolean publish) {
            this.stream = stream;
            this.publish = publish;
            this.signalingType = publish ? "publish" : "subscribe";
        }

        @Override
        public void onCreateSuccess(final SessionDescription sessionDescription) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Once an offer is kept, later ones are ignored; an offer is not set when the
                    // connection is gone or closed.
                    if (localDescription == null) {
                        if (iceComplete) {
                            localDescription = sessionDescription;
                            stream.sessionDescription = localDescription;
                        }
                        if (stream.peerConnection != null
                                && stream.peerConnection.iceConnectionState() != PeerConnection.IceConnectionState.CLOSED) {
                            stream.peerConnection.setLocalDescription(PeerSdpObserver.this, sessionDescription);
                        }
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            // Runs for both local and remote description sets; the remote description check limits
            // signaling to the local set, before any answer has arrived.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (localDescription == null) {
                        return;
                    }
                    if (stream.peerConnection.getRemoteDescription() == null) {
                        if (publish) {
                            // Publishing announces the stream's state, then on the ack adopts the
                            // server's id: localStreams {a: s} with ack ["b"] becomes {b: s} and
                            // s.id is b, and the offer SDP is then sent for b.
                            JSONObject publishInfo = stream.buildStateJson("erizo");
                            sendJsonRequest(signalingType, publishInfo, new SocketAckListener() {
                                @Override
                                public void onAck(JSONArray array) {
                                    try {
                                        String streamId = array.getString(0);
                                        localStreams.remove(stream.getId());
                                        stream.id = streamId;
                                        localStreams.put(streamId, stream);

                                        JSONObject msgContent = new JSONObject();
                                        JSONObject msg = new JSONObject();
                                        try {
                                            msgContent.put("type", "offer");
                                            msgContent.put("sdp", localDescription.description);
                                            msg.put("streamId", streamId);
                                            msg.put("msg", msgContent);
                                        } catch (JSONException e) {
                                        }
                                        sendJsonRequest("signaling_message", msg, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (room != null) {
                                            MilatroRoomListener roomListener = room.roomListener;
                                            if (roomListener != null) {
                                                if (!stream.ready) {
                                                    roomListener.onStreamPublishError(stream, new MilatroError("Publish stream failed."), false);
                                                } else {
                                                    roomListener.onStreamPublishError(stream, new MilatroError("Publish stream failed."), true);
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            // Subscribing sends the state JSON plus streamId; after a true ack the
                            // same object, now holding the offer under msg, is sent as the
                            // signaling message.
                            final JSONObject subscribeInfo = stream.buildStateJson(null);
                            try {
                                subscribeInfo.put("streamId", stream.getId());
                            } catch (JSONException e) {
                            }
                            sendJsonRequest(signalingType, subscribeInfo, new SocketAckListener() {
                                @Override
                                public void onAck(JSONArray array) {
                                    try {
                                        boolean result = array.getBoolean(0);
                                        if (result) {
                                            JSONObject msgContent = new JSONObject();
                                            try {
                                                msgContent.put("type", "offer");
                                                msgContent.put("sdp", localDescription.description);
                                                subscribeInfo.put("msg", msgContent);
                                            } catch (JSONException e) {
                                            }
                                            sendJsonRequest("signaling_message", subscribeInfo, null);
                                        } else if (room != null) {
                                            MilatroRoomListener roomListener = room.roomListener;
                                            if (roomListener != null) {
                                                // active separates a failure on a first subscription
                                                // from one on a stream already active.
                                                if (!stream.active) {
                                                    roomListener.onStreamSubscribeError(stream, new MilatroError("Subscribe stream failed."), false);
                                                } else {
                                                    roomListener.onStreamSubscribeError(stream, new MilatroError("Subscribe stream failed."), true);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String s) {
        }

        @Override
        public void onSetFailure(String s) {
        }
    }

    /**
     * Connection observer for one stream; of its callbacks only ICE gathering completion and added
     * remote media act.
     */
    class StreamPeerObserver implements PeerConnection.Observer {

        PeerSdpObserver sdpHandler;
        private MilatroStream stream;

        public StreamPeerObserver(PeerSdpObserver sdpHandler, MilatroStream stream) {
            this.sdpHandler = sdpHandler;
            this.stream = stream;
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            // Gathering completion triggers the second offer, the one PeerSdpObserver keeps and
            // sends.
            if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                sdpHandler.iceComplete = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (sdpHandler.stream != null && sdpHandler.stream.peerConnection != null) {
                            sdpHandler.stream.peerConnection.createOffer(sdpHandler, sdpHandler.stream.mediaConstraints);
                        }
                    }
                });
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            // Media is taken only for non-local streams with at least one audio or video track, so
            // a stream with no tracks is ignored.
            if ((sdpHandler.stream == null || !sdpHandler.stream.local)
                    && (mediaStream.videoTracks.size() > 0 || mediaStream.audioTracks.size() > 0)) {
                if (stream != null) {
                    stream.mediaStream = mediaStream;
                    notifyMediaAvailable(stream);
                }
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {

        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        }
    }

    /**
     * Integer room states numbered 1 to 6 in the order IDLE, STARTED, CONNECTING, CLOSING,
     * CONNECTED, DISCONNECTED.
     */
    public final static class RoomState {

        public static final int IDLE = 1;
        public static final int STARTED = IDLE + 1;
        public static final int CONNECTING = STARTED + 1;
        public static final int CLOSING = CONNECTING + 1;
        public static final int CONNECTED = CLOSING + 1;
        public static final int DISCONNECTED = CONNECTED + 1;

        private static final int[] STATE_VALUES = new int[]{
                IDLE,
                STARTED,
                CONNECTING,
                CLOSING,
                CONNECTED,
                DISCONNECTED
        };

        protected RoomState() {
        }
    }
}
