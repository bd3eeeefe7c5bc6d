/*
 * Handles the answer to a join-room request for a room already in `client.rooms`, keyed by room
 * id. On success it stores the room token and reuses the room's `RoomConnector`, or creates one
 * and starts its video thread. It then connects the room. On failure the room's listener gets
 * error code 4. Replies for rooms this client does not hold are dropped.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.conference.RoomConnector;
import com.milatro.conference.MilatroRoom;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONException;

public final class VideoJoinRoomHandler extends CommandHandler {
    @Override
    public final void handle(MilatroClient client, ApiRequest request) {
        request.parse();

        try {
            int r = request.getInt("r");
            // A reply without `roomId` looks up room 0.
            int roomId = request.optInt("roomId", 0);

            MilatroRoom milatroRoom = client.rooms.get(roomId);

            if (r == 0) {
                if (milatroRoom != null) {
                    // An absent token becomes null here, whereas the make-room handler stores an
                    // empty string.
                    milatroRoom.roomToken = request.optString("roomToken", null);
                    RoomConnector conferenceManager = milatroRoom.conferenceManager;
                    // A connector is created, and its thread started, only once per room; a
                    // repeated join reuses the existing one.
                    if (conferenceManager == null) {
                        conferenceManager = new RoomConnector(client);
                        conferenceManager.startVideoThread();
                        milatroRoom.conferenceManager = conferenceManager;
                    }

                    conferenceManager.connect(milatroRoom);
                }
            } else if (milatroRoom != null) {
                MilatroRoomListener listener = milatroRoom.roomListener;
                if (listener != null) {
                    listener.onRoomError(milatroRoom, new MilatroError(4, "Join room failed."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
