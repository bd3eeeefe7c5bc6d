/*
 * Every 15 seconds, this loop closes the shared SocketConnection if it is ready but has received
 * nothing for longer than RequestState.timeoutMs plus one interval. Closing the socket makes the
 * connection's blocked read fail, which ends its read loop and starts the disconnect path.
 */
package com.milatro.net;

import com.milatro.common.RequestState;

public final class HeartbeatThread extends Thread {

    public SocketConnection connection;
    private static final int HEARTBEAT_INTERVAL = 15*1000;
    public volatile boolean running = false;

    @Override
    public final void run() {
        running = true;
        while (running) {
            if (connection != null && connection.isReady()) {
                long elapsed = System.currentTimeMillis() - connection.lastActivity;
                // nothing received for too long: drop the connection
                if (elapsed > RequestState.timeoutMs + HEARTBEAT_INTERVAL) {
                    connection.close();
                }
            }

            try {
                // An interrupt only cuts one sleep short and is printed. The loop stops only when
                // running is cleared, and that is checked after the sleep.
                Thread.sleep(HEARTBEAT_INTERVAL);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
