/* Replacement for the com.asyncnet Socket.IO-style client, which no registry serves: the members the SDK calls, handing the work on to io.socket:socket.io-client; named in the README. */
package com.asyncnet.core.http;

/** The process-wide owner of socket engines. */
public class SocketManager {
    private static final SocketManager INSTANCE = new SocketManager();

    public static SocketManager getInstance() {
        return INSTANCE;
    }
}
