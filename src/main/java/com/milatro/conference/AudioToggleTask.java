/*
 * Runnable that sets the enabled flag of the shared static local video track to the given value,
 * and does nothing when no video track exists.
 */
package com.milatro.conference;

final class AudioToggleTask implements Runnable {

    final RoomConnector connector;
    final boolean enabled;

    AudioToggleTask(RoomConnector connector, boolean enabled) {
        this.connector = connector;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        if (RoomConnector.localVideoTrack != null) {
            RoomConnector.localVideoTrack.setEnabled(enabled);
        }
    }
}
