package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.conference.RoomConnector;
import com.milatro.conference.MilatroRoom;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONException;

/**
 * Handles the server's answer to a make-room request, matched to the waiting room by "requestId".
 */
public final class VideoMakeRoomHandler extends CommandHandler {
    @Override
    public final void handle(MilatroClient client, ApiRequest request) {
        request.parse();

        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            int roomReceiverId = request.optInt("roomId", 0);
            if (client != null) {
                // room waiting for the answer to its make-room request
                MilatroRoom milatroRoom1 = (MilatroRoom) MilatroClient.getPendingRoomRequests().get(requestId);
                if (milatroRoom1 != null) {
                    if (r == 0) {
                        String roomToken = request.optString("roomToken", "");
                        // The room learns its id only here, so it is registered under that id
                        // before connecting.
                        milatroRoom1.roomId = roomReceiverId;
                        milatroRoom1.roomToken = roomToken;

                        // Every successful make-room answer gets a fresh connector and video
                        // thread, unlike a join, which reuses one.
                        RoomConnector conferenceManager = new RoomConnector(client);
                        conferenceManager.startVideoThread();
                        milatroRoom1.conferenceManager = conferenceManager;
                        client.rooms.put(roomReceiverId, milatroRoom1);
                        conferenceManager.connect(milatroRoom1);
                    } else {
                        MilatroRoomListener listener1 = milatroRoom1.roomListener;
                        if (listener1 != null) {
                            listener1.onRoomError(milatroRoom1, new MilatroError(1, "Make room failed."));
                        }
                    }
                }

                // The pending entry is dropped on success, on failure and when no room matched, so
                // each requestId is answered once.
                MilatroClient.getPendingRoomRequests().remove(Integer.valueOf(requestId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
