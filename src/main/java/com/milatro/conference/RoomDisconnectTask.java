/*
 * Runnable that tears down a room connection but keeps the shared local media. It closes each
 * subscribed stream, detaches the local stream from each published peer connection and disposes
 * it, forgets all tracked streams, closes the socket and returns state to STARTED so that connect
 * can run again.
 */
package com.milatro.conference;

final class RoomDisconnectTask implements Runnable {

    final RoomConnector connector;

    RoomDisconnectTask(RoomConnector connector) {
        this.connector = connector;
    }

    @Override
    public void run() {
        connector.state = RoomConnector.RoomState.DISCONNECTED;

        connector.remoteStreams.clear();

        for (String key : connector.userStreams.keySet()) {
            MilatroStream stream = connector.userStreams.get(key);
            if (stream != null) {
                connector.closeStream(stream);
            }
        }

        connector.userStreams.clear();

        for (String key : connector.localStreams.keySet()) {
            MilatroStream stream = connector.localStreams.get(key);
            if (stream.peerConnection != null) {
                stream.peerConnection.removeStream(RoomConnector.localStream);
                stream.peerConnection.dispose();
                stream.peerConnection = null;
            }
        }

        // Unlike disconnect(true), localStreams is emptied, so a later token ack has nothing to
        // publish again.
        connector.localStreams.clear();

        if (connector.socketClient != null) {
            connector.socketClient.disconnect();
            connector.socketClient = null;
        }

        connector.state = RoomConnector.RoomState.STARTED;
    }
}
