/*
 * Handles the server's reply to the connection and authentication request. On result 0 it marks
 * the client connected and stores the user identity. It then requeues pending sends and resends
 * push-token registration and unregistration requests recorded in PrefsStore. Finally it reports
 * either a first connection (and starts the heartbeat) or a reconnection (and rejoins every room).
 * On any other result it turns off reconnection, closes the socket and reports a mapped error.
 * After either branch, connecting is cleared.
 */
package com.milatro.processor;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.common.CallRequests;
import com.milatro.common.PrefsStore;
import com.milatro.common.RequestState;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.net.HeartbeatThread;
import com.milatro.net.SocketConnection;
import com.milatro.net.SocketMessageHandler;
import com.milatro.core.net.message.ApiRequest;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectResponseHandler extends CommandHandler {

    @Override
    public final void handle(MilatroClient milatroClient, ApiRequest resp) {
        // With no client there is nowhere to store the session or listener, so the reply is
        // dropped.
        if (milatroClient == null) {
            return;
        }

        resp.parse();
        MilatroConnectionListener connectionListener = milatroClient.connectionListener;
        try {
            resp.parse();
            int r = resp.getInt("r");
            if (r == 0) {
                milatroClient.connected = true;
                JSONObject user = new JSONObject();
                // userId and connectionId are required. projectId defaults to 0 when absent.
                String userId = resp.getString("userId");
                int projectId = resp.optInt("projectId", 0);
                int connectionId = resp.getInt("connectionId");
                // The stored userInfo object holds only the userId and connectionId.
                user.put("userId", userId);
                user.put("connectionId", connectionId);
                milatroClient.userId = userId;
                milatroClient.projectId = projectId;
                milatroClient.userInfo = user;
                if (milatroClient.sendQueue != null) {
                    milatroClient.sendQueue.requeuePending();
                }
                Context context = milatroClient.context;
                String packageName = context.getPackageName();

                // The key includes the app's package name, for example
                // "push_register_com.example.app", so the stored entry is per app.
                String pushRegisterKey = "push_register_" + String.valueOf(packageName);
                // getInstance is called with the context before each static read; its return value
                // is not kept.
                PrefsStore.getInstance(context);
                String pushRegisterStr = PrefsStore.getString(pushRegisterKey);
                // The stored JSON must hold "status" and "token". The token is sent again unless
                // status is exactly "registered". A missing field throws, and the exception is
                // printed here without affecting the rest of the connect handling.
                if (pushRegisterStr != null) {
                    JSONObject pushRegisterObj = null;
                    try {
                        pushRegisterObj = new JSONObject(pushRegisterStr);
                        String status = pushRegisterObj.getString("status");
                        if (status == null || !status.equals("registered")) {
                            String pushToken = pushRegisterObj.getString("token");
                            int requestId;
                            // Request ids come from a shared counter incremented under
                            // RequestState.lock, so concurrent senders never reuse an id.
                            synchronized (RequestState.lock) {
                                requestId = ++RequestState.requestIdSeq;
                            }
                            CallRequests.registerPushToken(milatroClient, pushToken, packageName, requestId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                PrefsStore.getInstance(context);
                // The stored value is a JSON array of objects with "token", "user_id" and
                // "project_id", each sent as a separate unregister request with its own id.
                String pushUnregisterArrStr = PrefsStore.getString("push_unregister");
                if (pushUnregisterArrStr != null) {
                    try {
                        JSONArray pushUnregisterArr = new JSONArray(pushUnregisterArrStr);
                        for (int i = 0; i < pushUnregisterArr.length(); i++) {
                            // Because the catch sits outside the loop, one malformed entry stops
                            // the entries after it from being sent.
                            JSONObject pushUnregisterObj = pushUnregisterArr.getJSONObject(i);
                            String pushUnregisterToken = pushUnregisterObj.getString("token");
                            String pushUnregiterUserId = pushUnregisterObj.getString("user_id");
                            int pushUnregiterProjectId = pushUnregisterObj.getInt("project_id");
                            int requestIdUnregisterPush;
                            synchronized (RequestState.lock) {
                                requestIdUnregisterPush = ++RequestState.requestIdSeq;
                            }
                            CallRequests.unregisterPushToken(milatroClient, pushUnregisterToken, packageName, pushUnregiterUserId, pushUnregiterProjectId, requestIdUnregisterPush);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // connectedBefore separates the first successful connect, which is reported with
                // false, from later ones, which are reported with true.
                if (!milatroClient.connectedBefore) {
                    milatroClient.connectedBefore = true;
                    if (connectionListener != null) {
                        connectionListener.onConnectionConnected(milatroClient, false);
                    }

                    HeartbeatThread heartbeat = milatroClient.heartbeat;
                    // The heartbeat is started only if it is not already running.
                    if (!heartbeat.running) {
                        heartbeat.start();
                    }
                } else {
                    if (connectionListener != null) {
                        connectionListener.onConnectionConnected(milatroClient, true);
                    }
                    // After a reconnection, each room with a positive id is joined again with an
                    // empty third argument. Rooms with id 0 or less are skipped.
                    ConcurrentHashMap<Integer, MilatroRoom> rooms = milatroClient.rooms;
                    for (Integer id : rooms.keySet()) {
                        MilatroRoom room = rooms.get(id);
                        int roomId = room.getId();
                        if (roomId > 0) {
                            CallRequests.joinVideoRoom(milatroClient, roomId, "");
                        }
                    }
                }
            } else {
                SocketConnection socket = milatroClient.connection;
                if (null != socket) {
                    // The cast requires the socket's handler to be a SocketMessageHandler.
                    SocketMessageHandler smh = (SocketMessageHandler) socket.handler;
                    if (null != smh) {
                        // The handler is told not to reconnect before close(), so it does not treat
                        // this close as a live connection dropping.
                        smh.reconnect = false;
                    }
                    socket.close();
                }
                if (connectionListener != null) {
                    // Codes 1 to 12 have their own messages. Case 9 shares the default, so an
                    // unlisted code such as 42 gets "Authentication failed."
                    switch (r) {
                        case 1:
                            connectionListener.onConnectionError(milatroClient, new MilatroError(r, "Access token is missing."));
                            break;
                        case 2:
                            connectionListener.onConnectionError(milatroClient, new MilatroError(r, "Access token can not be decoded."));
                            break;
                        case 3:
                            connectionListener.onConnectionError(milatroClient, new MilatroError(r, "Access token format is invalid."));
                            break;
                        case 4:
                            connectionListener.onConnectionError(milatroClient, new MilatroError(r, "HS256 must be used to generate the access token."));
                            break;
                        case 5:
                            connectionListener.onConnectionError(milatroClient, new MilatroError(r, "API key is not found."));
                            break;
                        case 6:
                            connectionListener.onConnectionError(milatroClient, new MilatroError(r, "Access token is expired or invalid."));
                            // Only code 6 also asks the listener for a new token, after the error
                            // has been reported.
                            connectionListener.onRequestNewToken(milatroClient);
                            break;
                        case 7:
                            connectionListener.onConnectionError(milatroClient, new MilatroError(r, "Access token payload is incorrect."));
                            break;
                        case 8:
                            connectionListener.onConnectionError(milatroClient, new MilatroError(r, "Project is not found."));
                            break;
                        case 9:
                        default:
                            connectionListener.onConnectionError(milatroClient, new MilatroError(r, "Authentication failed."));
                            break;
                        case 10:
                            connectionListener.onConnectionError(milatroClient, new MilatroError(r, "Invalid signature."));
                            break;
                        case 11:
                            connectionListener.onConnectionError(milatroClient, new MilatroError(r, "Account expired."));
                            break;
                        case 12:
                            connectionListener.onConnectionError(milatroClient, new MilatroError(r, "Account deactivated."));
                            break;
                    }
                }
            }
            // Cleared on both success and failure. An exception thrown earlier skips this line.
            milatroClient.connecting = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
