package com.milatro;

import android.content.Context;

import com.milatro.call.MilatroCall;
import com.milatro.call.PendingSignal;
import com.milatro.common.CallRequests;
import com.milatro.common.PrefsStore;
import com.milatro.common.RequestState;
import com.milatro.conference.MilatroRoom;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.core.net.message.MessageType;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.net.HeartbeatThread;
import com.milatro.net.SendQueueThread;
import com.milatro.net.SocketConnection;
import com.milatro.net.SocketMessageHandler;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's connection to the signaling server: it authenticates with an access token, keeps the
 * connection alive and reconnects, and holds the calls and rooms of this user.
 */
public class MilatroClient {

    /**
     * Static, so it is shared by every client in the process. Request ids come from one
     * process-wide sequence, so keys from different clients cannot collide.
     */
    private static final ConcurrentHashMap<Integer, MilatroRoom> pendingRoomRequests = new ConcurrentHashMap<>();

    public Context context;
    public String accessToken;
    /**
     * A fresh device id and session id are made for each client object.
     */
    public String deviceId = UUID.randomUUID().toString();
    public String sessionId = UUID.randomUUID().toString();
    public String userId;
    public int projectId;
    public JSONObject userInfo;
    public volatile boolean connected;
    public volatile boolean connecting;
    public boolean connectedBefore;
    public boolean roomJoined;
    public volatile SocketConnection connection;
    public SendQueueThread sendQueue = new SendQueueThread(this);
    public HeartbeatThread heartbeat = new HeartbeatThread();
    /**
     * A single thread runs tasks in the order they were submitted, and the peer connection
     * observer relies on that order.
     */
    public ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public MilatroConnectionListener connectionListener;
    /**
     * The signaling server's host name; the connection and every reconnect go to port 9879 of it.
     */
    public String serverHost = "v1.rtc-gateway.example";

    public final ConcurrentHashMap<String, MilatroCall> calls = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroCall> pendingCalls = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, ApiRequest> incomingCallPackets = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, PendingSignal> pendingSdps = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, LinkedBlockingQueue<PendingSignal>> pendingCandidates = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroRoom> rooms = new ConcurrentHashMap<>();

    public MilatroClient(Context context) {
        this.context = context;
    }

    /**
     * Rooms waiting for the answer to their make-room request, by request id.
     */
    public static ConcurrentHashMap<Integer, MilatroRoom> getPendingRoomRequests() {
        return pendingRoomRequests;
    }

    public void setConnectionListener(MilatroConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    /**
     * Opens a TLS connection to the server; the server's answer to the authentication reaches the
     * connection listener.
     */
    public void connect(String accessToken) {
        this.accessToken = accessToken;
        connecting = true;
        // A Thread can be started only once. This guard lets connect be called again on the same
        // client.
        if (!sendQueue.isAlive()) {
            sendQueue.start();
        }
        SocketConnection sc = new SocketConnection(new SocketMessageHandler(this), serverHost, true, serverHost);
        // The new connection replaces the old one in all three holders, so queued requests and
        // heartbeats go out on it.
        connection = sc;
        sendQueue.connection = sc;
        heartbeat.connection = sc;
        sc.start();
    }

    public boolean isConnected() {
        return connected;
    }

    public String getUserId() {
        return userId;
    }

    public int getProjectId() {
        return projectId;
    }

    /**
     * An "sdp" signal replaces the one kept for the key; candidates queue up in arrival order.
     */
    public void addPendingSignal(String key, PendingSignal signal) {
        // Matching ignores case, and any tag other than "sdp" is queued as a candidate.
        if ("sdp".equalsIgnoreCase(signal.tag)) {
            pendingSdps.put(key, signal);
        } else {
            pendingCandidates.computeIfAbsent(key, k -> new LinkedBlockingQueue<PendingSignal>()).add(signal);
        }
    }

    /**
     * The increment happens under a lock shared by all clients, so each id is handed out once.
     */
    private static int nextRequestId() {
        synchronized (RequestState.lock) {
            return ++RequestState.requestIdSeq;
        }
    }

    /**
     * Sends a JSON message to another user; one sent while offline waits for the connection.
     */
    public void sendCustomMessage(String toUserId, JSONObject message, StatusListener statusListener) {
        int requestId = nextRequestId();
        // The listener is registered before the request is queued, so the reply always finds it.
        statusListeners.put(requestId, statusListener);
        ApiRequest request = new ApiRequest(MessageType.CUSTOM_MESSAGE);
        request.put("requestId", requestId);
        request.put("toUserId", toUserId);
        request.put("message", message);
        sendQueue.enqueue(request);
    }

    /**
     * Keeps the token for this package; it is sent now, or on the next connect when offline.
     */
    public void registerPushToken(String token, StatusListener statusListener) {
        String packageName = context.getPackageName();
        // Called before any of PrefsStore's static members are used.
        PrefsStore.getInstance(context);
        // Saved even while offline. The stored record holds the token and the status
        // "registering".
        PrefsStore.saveTokenStatus("push_register_" + packageName, token, "registering");
        // While offline the listener is neither kept nor called.
        if (connected) {
            int requestId = nextRequestId();
            statusListeners.put(requestId, statusListener);
            CallRequests.registerPushToken(this, token, packageName, requestId);
        }
    }

    /**
     * Records the unregistration, which is sent now and again on each connect until the server
     * confirms it.
     */
    public void unregisterPushToken(String token, StatusListener statusListener) {
        String packageName = context.getPackageName();
        PrefsStore.getInstance(context);
        try {
            String stored = PrefsStore.getString("push_unregister");
            // Each call appends an entry, so repeating a token stores it twice. If the stored text
            // is not valid JSON, nothing is saved, but the request is still sent when connected.
            JSONArray entries = stored != null ? new JSONArray(stored) : new JSONArray();
            JSONObject entry = new JSONObject();
            entry.put("token", token);
            entry.put("user_id", userId);
            entry.put("project_id", projectId);
            // Package "com.app", project 7 and user "bob" give "com.app.7.bob".
            entry.put("user_name", packageName + "." + projectId + "." + userId);
            entries.put(entry);
            PrefsStore.editor.putString("push_unregister", entries.toString());
            PrefsStore.editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (connected) {
            int requestId = nextRequestId();
            statusListeners.put(requestId, statusListener);
            CallRequests.unregisterPushToken(this, token, packageName, userId, projectId, requestId);
        }
    }
}
