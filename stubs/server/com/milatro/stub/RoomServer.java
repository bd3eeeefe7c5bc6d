/*
 * Stand-in for the room media server (an SFU, named in the README): a Socket.IO server over TLS on
 * 127.0.0.1 that checks room tokens, takes published streams, answers each stream's offer with SDP
 * made from it, tells the room's sockets of streams added and removed, and lets them subscribe. No
 * media flows.
 */
package com.milatro.stub;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class RoomServer {

    private final StubSettings settings;
    private SocketIOServer server;
    private int port;
    /** Published streams by id, each as the room's sockets see it. */
    private final Map<String, Map<String, Object>> streams = new ConcurrentHashMap<>();
    private final Map<String, SocketIOClient> publishers = new ConcurrentHashMap<>();
    private final Map<String, Integer> streamRooms = new ConcurrentHashMap<>();
    private final Map<SocketIOClient, Integer> sockets = new ConcurrentHashMap<>();
    private final Map<SocketIOClient, List<String>> subscriptions = new ConcurrentHashMap<>();

    public RoomServer(StubSettings settings) {
        this.settings = settings;
    }

    /** The host:port that room tokens name. */
    public String host() {
        return "localhost:" + port;
    }

    public void start() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStore(new FileInputStream(System.getProperty("test.tls.keystore", "target/test-localhost.p12")));
        config.setKeyStorePassword(System.getProperty("test.tls.password", "changeit"));
        server = new SocketIOServer(config);
        on("token", new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map token, AckRequest ack) {
                String tokenId = String.valueOf(token.get("tokenId"));
                Object roomId = token.get("roomId");
                String signature = Tokens.hmac(settings.roomSecret, tokenId + "/" + roomId + "/" + token.get("userId"));
                if (!(roomId instanceof Integer) || !signature.equals(token.get("signature"))) {
                    ack.sendAckData("error", "Invalid room token");
                    return;
                }
                sockets.put(client, (Integer) roomId);
                List<Object> iceServers = new ArrayList<>();
                for (int i = 0; i < settings.iceServers.length(); i++) {
                    JSONObject server = settings.iceServers.optJSONObject(i);
                    iceServers.add(map("url", server.optString("urls"), "username", server.optString("username"),
                            "credential", server.optString("credential")));
                }
                List<Object> inRoom = new ArrayList<>();
                for (Map.Entry<String, Map<String, Object>> stream : streams.entrySet()) {
                    if (roomId.equals(streamRooms.get(stream.getKey()))) {
                        inRoom.add(stream.getValue());
                    }
                }
                ack.sendAckData("success", map("iceServers", iceServers, "streams", inRoom));
            }
        });
        on("connection", new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object options, AckRequest ack) {
            }
        });
        on("publish", new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map info, AckRequest ack) {
                String id = UUID.randomUUID().toString();
                streams.put(id, map("id", id, "audio", info.get("audio"), "video", info.get("video"), "data", info.get("data"),
                        "screen", false, "attributes", info.get("attributes")));
                publishers.put(id, client);
                ack.sendAckData(id);
            }
        });
        on("subscribe", new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map info, AckRequest ack) {
                String id = String.valueOf(info.get("streamId"));
                boolean known = streamRooms.containsKey(id) && streamRooms.get(id).equals(sockets.get(client));
                if (known) {
                    subscriptions.computeIfAbsent(client, k -> new ArrayList<String>()).add(id);
                }
                ack.sendAckData(known);
            }
        });
        on("signaling_message", new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map message, AckRequest ack) {
                String id = String.valueOf(message.get("streamId"));
                String answer = Sdp.answer(String.valueOf(((Map) message.get("msg")).get("sdp")));
                if (client.equals(publishers.get(id))) {
                    client.sendEvent("signaling_message_erizo", map("streamId", id, "mess", map("type", "answer", "sdp", answer)));
                    client.sendEvent("signaling_message_erizo", map("streamId", id, "mess", map("type", "ready")));
                    if (streamRooms.putIfAbsent(id, sockets.get(client)) == null) {
                        toRoom(sockets.get(client), "onAddStream", streams.get(id));
                    }
                } else if (subscriptions.getOrDefault(client, new ArrayList<String>()).contains(id)) {
                    client.sendEvent("signaling_message_erizo", map("peerId", id, "mess", map("type", "answer", "sdp", answer)));
                    client.sendEvent("signaling_message_erizo", map("peerId", id, "mess", map("type", "ready")));
                }
            }
        });
        on("unpublish", new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String id, AckRequest ack) {
                boolean own = client.equals(publishers.get(id));
                if (own) {
                    remove(id);
                }
                ack.sendAckData(own);
            }
        });
        on("unsubscribe", new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String id, AckRequest ack) {
                List<String> subscribed = subscriptions.get(client);
                ack.sendAckData(subscribed != null && subscribed.remove(id));
            }
        });
        server.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                for (Map.Entry<String, SocketIOClient> publisher : publishers.entrySet()) {
                    if (publisher.getValue().equals(client)) {
                        remove(publisher.getKey());
                    }
                }
                sockets.remove(client);
                subscriptions.remove(client);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private <T> void on(String event, DataListener<T> listener) {
        Class<?> type = event.equals("unpublish") || event.equals("unsubscribe") ? String.class
                : event.equals("connection") ? Object.class : Map.class;
        server.addEventListener(event, (Class<T>) type, listener);
    }

    private void remove(String id) {
        publishers.remove(id);
        streams.remove(id);
        Integer roomId = streamRooms.remove(id);
        if (roomId != null) {
            toRoom(roomId, "onRemoveStream", map("id", id));
        }
    }

    private void toRoom(Integer roomId, String event, Object data) {
        for (Map.Entry<SocketIOClient, Integer> socket : sockets.entrySet()) {
            if (socket.getValue().equals(roomId)) {
                socket.getKey().sendEvent(event, data);
            }
        }
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
