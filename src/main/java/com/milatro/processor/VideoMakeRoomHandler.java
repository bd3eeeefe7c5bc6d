/*
 * Handles the answer to a make-room request. The waiting room is found by `requestId` in
 * `MilatroClient.getPendingRoomRequests()`, which is reached statically rather than through
 * `client`. On success the room gets its id and token and a new `RoomConnector` with a started
 * video thread. It is then registered in `client.rooms` and connected. On failure the room's
 * listener gets error code 1. The pending entry is then dropped.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.conference.RoomConnector;
import com.milatro.conference.MilatroRoom;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONException;

public final class VideoMakeRoomHandler extends CommandHandler {
    @Override
    public final void handle(MilatroClient client, ApiRequest request) {
        request.parse();

        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            // A reply without `roomId` registers the room under 0.
            int roomId = request.optInt("roomId", 0);
            // With a null client, nothing is done, not even removing the pending entry.
            if (client != null) {
                // room waiting for the answer to its make-room request
                MilatroRoom milatroRoom = MilatroClient.getPendingRoomRequests().get(requestId);
                if (milatroRoom != null) {
                    if (r == 0) {
                        // An absent token is stored as an empty string.
                        String roomToken = request.optString("roomToken", "");
                        milatroRoom.roomId = roomId;
                        milatroRoom.roomToken = roomToken;

                        RoomConnector conferenceManager = new RoomConnector(client);
                        conferenceManager.startVideoThread();
                        milatroRoom.conferenceManager = conferenceManager;
                        // The room goes into `client.rooms` before `connect`, so later join
                        // replies, which look rooms up by this id, can find it.
                        client.rooms.put(roomId, milatroRoom);
                        conferenceManager.connect(milatroRoom);
                    } else {
                        MilatroRoomListener listener = milatroRoom.roomListener;
                        if (listener != null) {
                            listener.onRoomError(milatroRoom, new MilatroError(1, "Make room failed."));
                        }
                    }
                }

                // Removed on success, on failure and when no room was waiting; if `r` or
                // `requestId` is missing, the exception skips this and the entry stays.
                MilatroClient.getPendingRoomRequests().remove(requestId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
