/* Replacement for the com.asyncnet Socket.IO-style client, which no registry serves: the members the SDK calls, handing the work on to io.socket:socket.io-client; named in the README. */
package com.asyncnet.core.http.socket;

import com.asyncnet.core.future.ResultHolder;

/** Reports the result of one connection attempt to its listener, once. */
public class SocketConnectTask {
    final ServerAddress address;
    final SocketConnectListener listener;
    final ResultHolder<SocketClient> result;
    final SocketEngine engine;
    private boolean done;

    public SocketConnectTask(ServerAddress address, SocketConnectListener listener, ResultHolder<SocketClient> result, SocketEngine engine) {
        this.address = address;
        this.listener = listener;
        this.result = result;
        this.engine = engine;
    }

    synchronized void complete(Exception error, SocketClient client) {
        if (done) {
            return;
        }
        done = true;
        result.set(error == null ? client : null);
        listener.onConnect(error, client);
    }
}
