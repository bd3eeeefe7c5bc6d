/*
 * Stand-in for the signaling server (named in the README): TLS on 127.0.0.1 and the settings'
 * port, frames of a 2-byte header, body length, command and JSON body. It checks access tokens,
 * pings, routes calls, custom messages, push tokens and rooms between the connected clients, and
 * plays the phone network for calls to and from phone numbers.
 */
package com.milatro.stub;

import com.milatro.core.net.message.MessageType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class SignalingServer {

    /** A phone number that is no user's id. */
    private static final String PHONE_NUMBER = "\\+?[0-9]+";
    private static final String PHONE_DEVICE = "phone-network";

    private final StubSettings settings;
    private final Map<Short, MessageType> types = new HashMap<>();
    private final Map<String, List<Conn>> users = new ConcurrentHashMap<>();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final Map<Integer, String> rooms = new ConcurrentHashMap<>();
    private final Set<String> pushTokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private ServerSocket serverSocket;
    /** How many pings the clients sent back. */
    public final AtomicInteger pingsReceived = new AtomicInteger();
    /** The room server's host:port, put into room tokens. */
    public String roomHost = "localhost:1";

    public SignalingServer(StubSettings settings) {
        this.settings = settings;
        for (MessageType type : MessageType.values()) {
            types.put(type.code, type);
        }
    }

    static SSLContext tls() throws Exception {
        char[] password = System.getProperty("test.tls.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.tls.keystore", "target/test-localhost.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public void start() throws Exception {
        serverSocket = tls().getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", settings.signalingPort));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        Conn conn = new Conn(serverSocket.accept());
                        new Thread(conn, "stub-signaling-conn").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "stub-signaling-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                for (List<Conn> conns : users.values()) {
                    for (Conn conn : conns) {
                        conn.send(MessageType.PING, null);
                    }
                }
            }
        }, settings.pingIntervalMs, settings.pingIntervalMs, TimeUnit.MILLISECONDS);
    }

    public void stop() throws IOException {
        timer.shutdownNow();
        serverSocket.close();
        for (List<Conn> conns : users.values()) {
            for (Conn conn : conns) {
                conn.close();
            }
        }
    }

    /** Closes the sockets of a user's connections, as a failing network would. */
    public void dropConnections(String userId) {
        for (Conn conn : conns(userId)) {
            conn.close();
        }
    }

    private List<Conn> conns(String userId) {
        List<Conn> conns = users.get(userId);
        return conns == null ? new ArrayList<Conn>() : conns;
    }

    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** A call between a caller and a callee, either of which may be the phone network. */
    private static final class Call {
        final String id;
        final Conn caller;
        final String calleeUserId;
        final String fromNumber;
        final String toNumber;
        Conn answered;
        /** Set once the phone has rung and answered the app's first offer. */
        boolean phoneRang;

        Call(String id, Conn caller, String calleeUserId, String fromNumber, String toNumber) {
            this.id = id;
            this.caller = caller;
            this.calleeUserId = calleeUserId;
            this.fromNumber = fromNumber;
            this.toNumber = toNumber;
        }

        boolean withPhone() {
            return caller == null || calleeUserId == null;
        }
    }

    /** Checks an access token as the real server does; 0 when it is good, else the error code. */
    private int checkToken(String token, Conn conn) {
        if (token == null || token.isEmpty()) {
            return 1;
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return 3;
        }
        JSONObject header;
        JSONObject payload;
        try {
            header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return 2;
        }
        if (!"HS256".equals(header.optString("alg"))) {
            return 4;
        }
        JSONObject key = null;
        for (int i = 0; i < settings.apiKeys.length(); i++) {
            if (settings.apiKeys.optJSONObject(i).optString("sid").equals(payload.optString("iss"))) {
                key = settings.apiKeys.optJSONObject(i);
            }
        }
        if (key == null) {
            return 5;
        }
        if (!Tokens.hmac(key.optString("secret"), parts[0] + "." + parts[1]).equals(parts[2])) {
            return 10;
        }
        if (payload.optLong("exp") < System.currentTimeMillis() / 1000) {
            return 6;
        }
        if (payload.optString("userId").isEmpty()) {
            return 7;
        }
        conn.userId = payload.optString("userId");
        conn.projectId = key.optInt("projectId");
        return 0;
    }

    private final class Conn implements Runnable {
        final Socket socket;
        final int id = ids.incrementAndGet();
        DataOutputStream out;
        String userId;
        int projectId;
        String deviceId;

        Conn(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(MessageType type, JSONObject body) {
            try {
                byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
                out.write(new byte[]{0x4D, 0x4C});
                out.writeShort(bytes.length);
                out.writeShort(type.code);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    in.readFully(new byte[2]);
                    byte[] body = new byte[in.readShort()];
                    MessageType type = types.get(in.readShort());
                    in.readFully(body);
                    JSONObject json = body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
                    if (type != null) {
                        handle(this, type, json);
                    }
                }
            } catch (Exception e) {
                close();
            } finally {
                if (userId != null) {
                    conns(userId).remove(this);
                }
            }
        }
    }

    private void handle(Conn conn, MessageType type, JSONObject body) throws Exception {
        int requestId = body.optInt("requestId");
        if (type == MessageType.AUTHEN) {
            int r = checkToken(body.optString("accesstoken", null), conn);
            if (r != 0) {
                conn.send(type, json("r", r, "requestId", requestId));
                return;
            }
            conn.deviceId = body.optString("deviceId");
            users.computeIfAbsent(conn.userId, k -> new CopyOnWriteArrayList<Conn>()).add(conn);
            conn.send(type, json("r", 0, "requestId", requestId, "userId", conn.userId, "projectId", conn.projectId, "connectionId", conn.id));
            return;
        }
        if (conn.userId == null) {
            return;
        }
        switch (type) {
            case PING:
                pingsReceived.incrementAndGet();
                break;
            case CUSTOM_MESSAGE: {
                List<Conn> targets = conns(body.optString("toUserId"));
                for (Conn target : targets) {
                    target.send(MessageType.CUSTOM_MESSAGE_FROM_SERVER, json("fromUser", conn.userId, "message", body.get("message")));
                }
                conn.send(type, json("r", targets.isEmpty() ? 1 : 0, "requestId", requestId));
                break;
            }
            case PUSH_DEVICE_TOKEN_REGISTER: {
                String packageName = body.optString("packageName");
                int r = packageName.isEmpty() ? 1 : 0;
                if (r == 0) {
                    pushTokens.add(conn.userId + "/" + packageName + "/" + body.optString("deviceToken"));
                }
                conn.send(type, json("r", r, "requestId", requestId));
                break;
            }
            case PUSH_DEVICE_TOKEN_UNREGISTER: {
                String packageName = body.optString("packageName");
                String userId = body.optString("userId");
                int r = packageName.isEmpty() ? 1 : pushTokens.remove(userId + "/" + packageName + "/" + body.optString("deviceToken")) ? 0 : 2;
                conn.send(type, json("r", r, "requestId", requestId, "projectId", body.optInt("projectId"), "userId", userId));
                break;
            }
            case CALL_START:
                startCall(conn, body);
                break;
            case CALL_SDP_CANDIDATE: {
                Call call = calls.get(body.optString("callId"));
                if (call != null) {
                    relay(call, conn, MessageType.CALL_SDP_CANDIDATE_FROM_SERVER, json("callId", call.id, "deviceId", conn.deviceId,
                            "type", body.optString("type"), "data", body.get("data")));
                    JSONObject data = body.getJSONObject("data");
                    if (call.withPhone() && "offer".equals(data.optString("type"))) {
                        phoneAnswers(call, conn, data.optString("sdp"));
                    }
                }
                break;
            }
            case CALL_STATE:
                callState(conn, body);
                break;
            case CALL_STOP: {
                Call call = calls.remove(body.optString("callId"));
                conn.send(type, json("r", call == null ? 1 : 0, "callId", body.optString("callId")));
                if (call != null) {
                    relay(call, conn, MessageType.CALL_STOP_FROM_SERVER, json("callId", call.id));
                    otherDevices(call, conn, json("type", "CALL_END", "data", json("callId", call.id)));
                }
                break;
            }
            case CALL_DTMF: {
                Call call = calls.get(body.optString("callId"));
                int r = call == null ? 1 : body.optString("digits").matches("[0-9*#]+") ? 0 : 2;
                conn.send(type, json("r", r, "requestId", requestId));
                break;
            }
            case CALL_INFO: {
                Call call = calls.get(body.optString("callId"));
                if (call != null) {
                    relay(call, conn, MessageType.CALL_INFO_FROM_SERVER, json("callId", call.id, "info", body.get("info")));
                }
                break;
            }
            case TRANSFER_CALL:
                transfer(conn, body);
                break;
            case VIDEO_CONFERENCE_MAKE_ROOM: {
                int roomId = ids.incrementAndGet();
                rooms.put(roomId, conn.userId);
                conn.send(type, json("r", 0, "requestId", requestId, "roomId", roomId, "roomToken", roomToken(roomId, conn.userId)));
                break;
            }
            case VIDEO_CONFERENCE_JOIN_ROOM: {
                int roomId = body.optInt("roomId");
                if (rooms.containsKey(roomId)) {
                    conn.send(type, json("r", 0, "requestId", requestId, "roomId", roomId, "roomToken", roomToken(roomId, conn.userId)));
                } else {
                    conn.send(type, json("r", 1, "requestId", requestId, "roomId", roomId));
                }
                break;
            }
            default:
                // VIDEO_CONFERENCE_STREAM_ADDED / _REMOVED are notices and need no answer
                break;
        }
    }

    /** A room token: base64 of the room server's address and a signed grant for one user in one room. */
    private String roomToken(int roomId, String userId) {
        String tokenId = "room-" + roomId + "-" + ids.incrementAndGet();
        JSONObject token = json("tokenId", tokenId, "host", roomHost, "secure", true, "roomId", roomId, "userId", userId,
                "signature", Tokens.hmac(settings.roomSecret, tokenId + "/" + roomId + "/" + userId));
        return Base64.getEncoder().encodeToString(token.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void startCall(Conn conn, JSONObject body) throws Exception {
        int requestId = body.optInt("requestId");
        String from = body.optString("fromNumber");
        String to = body.optString("toNumber");
        if (from.isEmpty() || !from.equals(conn.userId)) {
            conn.send(MessageType.CALL_START, json("r", from.isEmpty() ? 4 : 5, "requestId", requestId));
            return;
        }
        boolean external = to.matches(PHONE_NUMBER) && !users.containsKey(to);
        Call call = new Call("call-" + ids.incrementAndGet(), conn, external ? null : to, from, to);
        calls.put(call.id, call);
        conn.send(MessageType.CALL_START, json("r", 0, "requestId", requestId, "callId", call.id,
                "toType", external ? "external" : "internal", "iceServers", settings.iceServers));
        if (external) {
            return;
        }
        List<Conn> callees = conns(to);
        for (Conn callee : callees) {
            callee.send(MessageType.CALL_START_FROM_SERVER, json("callId", call.id, "fromNumber", from, "toNumber", to,
                    "fromInternal", true, "video", body.optBoolean("video"), "fromAlias", from, "toAlias", to,
                    "iceServers", settings.iceServers, "customDataFromYourServer", body.optString("custom")));
        }
        if (callees.isEmpty()) {
            // the callee is given a moment to come online, as a push would, before the call ends
            final Call unreachable = call;
            timer.schedule(new Runnable() {
                @Override
                public void run() {
                    calls.remove(unreachable.id);
                    unreachable.caller.send(MessageType.CALL_STATE_FROM_SERVER, json("callId", unreachable.id, "code", 480));
                }
            }, 500, TimeUnit.MILLISECONDS);
        }
    }

    private void callState(Conn conn, JSONObject body) throws Exception {
        Call call = calls.get(body.optString("callId"));
        int code = body.optInt("code");
        if (call == null || (call.answered != null && call.answered != conn)) {
            conn.send(MessageType.CALL_STATE, json("r", call == null ? 1 : 2, "callId", body.optString("callId")));
            return;
        }
        if (code == 200 && conn != call.caller) {
            call.answered = conn;
        }
        if (code == 486 || code == 603) {
            calls.remove(call.id);
        }
        relay(call, conn, MessageType.CALL_STATE_FROM_SERVER, json("callId", call.id, "code", code, "deviceId", conn.deviceId));
        otherDevices(call, conn, json("type", "CALL_STATE", "data", json("callId", call.id, "code", code)));
        conn.send(MessageType.CALL_STATE, json("r", 0, "callId", call.id));
    }

    /** Sends a message to the other party of the call; the phone network takes what is sent to it. */
    private void relay(Call call, Conn from, MessageType type, JSONObject body) {
        if (from == call.caller) {
            if (call.calleeUserId != null) {
                for (Conn callee : call.answered != null ? List.of(call.answered) : conns(call.calleeUserId)) {
                    callee.send(type, body);
                }
            }
        } else if (call.caller != null) {
            call.caller.send(type, body);
        }
    }

    /** Tells the callee's other connections what one of them did with the call. */
    private void otherDevices(Call call, Conn from, JSONObject message) {
        if (from != call.caller && call.calleeUserId != null) {
            for (Conn other : conns(call.calleeUserId)) {
                if (other != from) {
                    other.send(MessageType.MSG_FROM_OTHER_DEVICE, message);
                }
            }
        }
    }

    /**
     * The phone answers an app's offer. The first offer of an app-to-phone call rings and answers
     * the phone (180, 183, 200), then its SDP and a candidate follow; any later offer in a call with
     * the phone, such as hold's, gets the phone's answer SDP alone.
     */
    private void phoneAnswers(Call call, Conn app, String offer) {
        String answer = Sdp.answer(offer);
        boolean first = call.calleeUserId == null && !call.phoneRang;
        call.phoneRang = true;
        if (first) {
            for (int code : new int[]{180, 183, 200}) {
                app.send(MessageType.CALL_STATE_FROM_SERVER, json("callId", call.id, "code", code, "deviceId", PHONE_DEVICE));
            }
        }
        app.send(MessageType.CALL_SDP_CANDIDATE_FROM_SERVER, json("callId", call.id, "deviceId", PHONE_DEVICE,
                "type", "sdp", "data", json("type", "answer", "sdp", answer)));
        if (first) {
            // A single fixed loopback candidate is sent for the audio m-line and nothing listens
            // on it. A real phone network's candidates would lead to a media endpoint.
            app.send(MessageType.CALL_SDP_CANDIDATE_FROM_SERVER, json("callId", call.id, "deviceId", PHONE_DEVICE,
                    "type", "candidate", "data", json("sdpMid", "audio", "sdpMLineIndex", 0,
                            "candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host")));
        }
    }

    /** The person on the phone hangs up: the app's side of every call with that number ends. */
    public void phoneHangsUp(String phoneNumber) {
        for (Call call : calls.values()) {
            if (call.withPhone() && (phoneNumber.equals(call.toNumber) || phoneNumber.equals(call.fromNumber))) {
                calls.remove(call.id);
                Conn app = call.caller != null ? call.caller : call.answered;
                List<Conn> apps = app != null ? List.of(app) : conns(call.calleeUserId);
                for (Conn conn : apps) {
                    conn.send(MessageType.CALL_STOP_FROM_SERVER, json("callId", call.id));
                }
            }
        }
    }

    /** A phone number calls a user: every connection of the user gets the call and the phone's offer. */
    public String phoneCalls(String phoneNumber, String userId, boolean video) {
        Call call = new Call("call-" + ids.incrementAndGet(), null, userId, phoneNumber, userId);
        calls.put(call.id, call);
        String offer = Sdp.offer(video);
        for (Conn conn : conns(userId)) {
            conn.send(MessageType.CALL_START_FROM_SERVER, json("callId", call.id, "fromNumber", phoneNumber, "toNumber", userId,
                    "fromInternal", false, "video", video, "fromAlias", phoneNumber, "toAlias", userId, "iceServers", settings.iceServers));
            conn.send(MessageType.CALL_SDP_CANDIDATE_FROM_SERVER, json("callId", call.id, "deviceId", PHONE_DEVICE,
                    "type", "sdp", "data", json("type", "offer", "sdp", offer)));
        }
        return call.id;
    }

    /** Moves the phone leg of an answered call to another user, whose app gets it as a phone-to-app call. */
    private void transfer(Conn conn, JSONObject body) throws Exception {
        int requestId = body.optInt("requestId");
        Call call = calls.get(body.optString("callId"));
        String target = body.getJSONObject("to").optString("number");
        int r = call == null ? 1 : target.isEmpty() ? 5 : !call.withPhone() ? 6
                : conn != call.caller && conn != call.answered ? 3 : conns(target).isEmpty() ? 2 : 0;
        conn.send(MessageType.TRANSFER_CALL, json("r", r, "requestId", requestId));
        if (r == 0) {
            calls.remove(call.id);
            conn.send(MessageType.CALL_STOP_FROM_SERVER, json("callId", call.id));
            phoneCalls(call.caller == null ? call.fromNumber : call.toNumber, target, false);
        }
    }
}
