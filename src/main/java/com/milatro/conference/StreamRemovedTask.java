/*
 * Runnable that finishes a stream removal from the server: it closes the stream and drops it from
 * remoteStreams, and only if it is still its user's current subscribed stream frees that slot and
 * tells the room listener.
 */
package com.milatro.conference;

import com.milatro.listener.MilatroRoomListener;

final class StreamRemovedTask implements Runnable {

    final RoomConnector connector;
    final MilatroStream stream;

    StreamRemovedTask(RoomConnector connector, MilatroStream stream) {
        this.connector = connector;
        this.stream = stream;
    }

    @Override
    public void run() {
        connector.closeStream(stream);
        connector.remoteStreams.remove(stream.getId());
        MilatroStream current = connector.userStreams.get(stream.getUserId());
        // When a newer stream from the same user has already taken the slot, the id check leaves
        // that stream in place.
        if (current != null && current.getId().equals(stream.getId())) {
            connector.userStreams.remove(stream.getUserId());
            if (connector.room != null) {
                MilatroRoomListener roomListener = connector.room.roomListener;
                if (roomListener != null) {
                    roomListener.onStreamRemoved(current);
                }
            }
        }
    }
}
