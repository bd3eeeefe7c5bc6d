/*
 * Continues connect() once the socket library reports the connection. On failure it reports a room
 * error. On success it sends connection options, stores the socket, registers the connector's
 * event listeners and sends the token. The token ack decides the outcome: success marks the room
 * connected and loads the ICE servers, then either reports the first join or publishes the local
 * streams again on a rejoin, and finally subscribes to the newest existing stream of each other
 * user. The client's roomJoined flag separates a first join from a reconnect, and errors are
 * reported only before the first join.
 */
package com.milatro.conference;

import com.asyncnet.core.http.socket.SocketAckListener;
import com.asyncnet.core.http.socket.SocketClient;
import com.asyncnet.core.http.socket.SocketConnectListener;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TokenAck implements SocketConnectListener {

    final RoomConnector connector;
    final JSONObject tokenData;

    TokenAck(RoomConnector connector, JSONObject tokenData) {
        this.connector = connector;
        this.tokenData = tokenData;
    }

    @Override
    public void onConnect(Exception error, SocketClient socketClient) {
        // A failed connection is always printed, but the room listener hears of it only before the
        // first join.
        if (error != null) {
            error.printStackTrace();
            if (connector.client != null && connector.room != null) {
                MilatroRoomListener roomListener = connector.room.roomListener;
                if (!connector.client.roomJoined && roomListener != null) {
                    roomListener.onRoomError(connector.room, new MilatroError(2, "Connect room server failed."));
                }
            }
        } else {
            try {
                // The options ask for reconnection and a new connection and copy the token's
                // secure flag; a token without a boolean secure field skips this emit and only
                // prints the error.
                JSONObject options = new JSONObject();
                options.put("reconnect", true);
                options.put("secure", tokenData.getBoolean("secure"));
                options.put("force new connection", true);
                JSONArray args = new JSONArray();
                args.put(options);
                socketClient.emit("connection", args, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The socket is stored before the token request because sendRequest sends nothing
            // while socketClient is null.
            connector.socketClient = socketClient;
            socketClient.on("onAddStream", connector.onAddStreamListener);
            socketClient.on("onSubscribeP2P", connector.onSubscribeP2PListener);
            socketClient.on("onPublishP2P", connector.onPublishP2PListener);
            socketClient.on("onDataStream", connector.onDataStreamListener);
            socketClient.on("onRemoveStream", connector.onRemoveStreamListener);
            socketClient.on("endCall", connector.endCallListener);
            socketClient.on("signaling_message_erizo", connector.signalingMessageListener);
            connector.sendRequest("token", tokenData, new SocketAckListener() {
                @Override
                public void onAck(JSONArray result) {
                    try {
                        if (connector.client != null && connector.room != null) {
                            // Any first reply element other than success, ignoring case, is
                            // reported with code 3, the same code used for an unreadable token.
                            if (!"success".equalsIgnoreCase(result.getString(0))) {
                                MilatroRoomListener roomListener = connector.room.roomListener;
                                if (!connector.client.roomJoined && roomListener != null) {
                                    roomListener.onRoomError(connector.room, new MilatroError(3, "Connect room failed."));
                                }
                            } else {
                                connector.state = RoomConnector.RoomState.CONNECTED;
                                // The second reply element must hold iceServers and streams; a
                                // missing key throws JSONException, which ends the handler without
                                // a report, possibly after state is already CONNECTED.
                                JSONObject roomData = result.getJSONObject(1);
                                JSONArray iceServers = roomData.getJSONArray("iceServers");
                                connector.addIceServers(iceServers);
                                connector.room.connected = true;
                                MilatroRoomListener roomListener = connector.room.roomListener;
                                if (!connector.client.roomJoined) {
                                    connector.client.roomJoined = true;
                                    if (roomListener != null) {
                                        roomListener.onRoomConnected(connector.room);
                                    }
                                } else {
                                    // Already joined before: publish the local streams again
                                    connector.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs on the handler thread after addIceServers, so
                                            // each new publishing connection gets the servers from
                                            // this reply.
                                            for (String key : connector.localStreams.keySet()) {
                                                MilatroStream stream = connector.localStreams.get(key);
                                                connector.publishStream(stream);
                                            }
                                        }
                                    });
                                }
                                JSONArray streams = roomData.getJSONArray("streams");
                                if (streams != null && streams.length() > 0) {
                                    // Keep only the newest stream of each remote user
                                    Map<String, MilatroStream> latestStreams = new HashMap<>();
                                    for (int i = 0; i < streams.length(); i++) {
                                        JSONObject streamData = streams.getJSONObject(i);
                                        MilatroStream stream = new MilatroStream(connector.context);
                                        stream.updateFromJson(streamData);
                                        String userId = stream.getUserId();
                                        // Streams from this client's own user are skipped.
                                        if (!userId.equals(connector.client.getUserId())) {
                                            long timestamp = stream.timestamp;
                                            MilatroStream previous = latestStreams.get(userId);
                                            if (previous == null) {
                                                latestStreams.put(userId, stream);
                                            } else if (timestamp >= previous.timestamp) {
                                                latestStreams.put(userId, stream);
                                            }
                                        }
                                    }
                                    // Each kept stream is tracked by id and passed to
                                    // onStreamReceived, which either announces it or replaces the
                                    // user's current subscription.
                                    for (String userId : latestStreams.keySet()) {
                                        MilatroStream stream = latestStreams.get(userId);
                                        connector.remoteStreams.put(stream.getId(), stream);
                                        connector.onStreamReceived(stream);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            });
        }
    }
}
