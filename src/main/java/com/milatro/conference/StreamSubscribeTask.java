/*
 * Lets a subscription run as a task: running it calls subscribeStream for the stream.
 */
package com.milatro.conference;

final class StreamSubscribeTask implements Runnable {

    final RoomConnector connector;
    final MilatroStream stream;

    StreamSubscribeTask(RoomConnector connector, MilatroStream stream) {
        this.connector = connector;
        this.stream = stream;
    }

    @Override
    public void run() {
        connector.subscribeStream(stream);
    }
}
