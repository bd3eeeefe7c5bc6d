/*
 * Runnable that stops publishing one stream. It disposes the stream's peer connection, resets the
 * stream, asks the server to unpublish it by id and removes it from localStreams. The room
 * listener learns the outcome from the ack, on success or on failure, whereas closeStream reports
 * only success.
 */
package com.milatro.conference;

import com.asyncnet.core.http.socket.SocketAckListener;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;

final class StreamUnpublishTask implements Runnable {

    final RoomConnector connector;
    final MilatroStream stream;

    StreamUnpublishTask(RoomConnector connector, MilatroStream stream) {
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
                                roomListener.onStreamUnPublished(stream);
                            } else {
                                roomListener.onStreamUnPublishError(stream, new MilatroError("Unpublish stream failed"));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // With no socket connected, the request is dropped and no listener call follows, yet the
        // stream is still removed below.
        connector.sendRequest("unpublish", stream.getId(), listener);

        connector.localStreams.remove(stream.getId());
    }
}
