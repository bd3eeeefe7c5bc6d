/*
 * Runnable that ends the subscription to one remote stream. It disposes the stream's peer
 * connection, resets the stream, asks the server to unsubscribe it by id and removes it from
 * remoteStreams and from its user's slot. The room listener hears from the ack whether the server
 * agreed, through either the unsubscribed callback or the unsubscribe error.
 */
package com.milatro.conference;

import com.asyncnet.core.http.socket.SocketAckListener;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;

final class StreamUnsubscribeTask implements Runnable {

    final RoomConnector connector;
    final MilatroStream stream;

    StreamUnsubscribeTask(RoomConnector connector, MilatroStream stream) {
        this.connector = connector;
        this.stream = stream;
    }

    @Override
    public void run() {
        if (stream.peerConnection != null) {
            stream.peerConnection.dispose();
            stream.peerConnection = null;
        }

        stream.reset();

        SocketAckListener listener = new SocketAckListener() {
            @Override
            public void onAck(JSONArray array) {
                try {
                    // A missing or non-boolean first element throws and is only printed, so the
                    // listener hears nothing.
                    boolean success = array.getBoolean(0);
                    if (connector.room != null) {
                        MilatroRoomListener roomListener = connector.room.roomListener;
                        if (roomListener != null) {
                            if (success) {
                                roomListener.onStreamUnSubscribed(stream);
                            } else {
                                roomListener.onStreamUnSubscribeError(stream, new MilatroError("Unsubscribe stream failed."));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // With no socket connected, the request is dropped and no listener call follows, but the
        // maps are still cleared below.
        connector.sendRequest("unsubscribe", stream.getId(), listener);

        connector.remoteStreams.remove(stream.getId());
        // Clearing the user's slot, if it still holds this stream, sends a later stream from them
        // through onStreamAdded again.
        connector.userStreams.remove(stream.getUserId(), stream);
    }
}
