/* Replacement for the com.asyncnet Socket.IO-style client, which no registry serves: the members the SDK calls, handing the work on to io.socket:socket.io-client; named in the README. */
package com.asyncnet.core.http.socket;

import com.asyncnet.core.future.ResultHolder;
import com.asyncnet.core.http.SocketManager;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;

/** One connection to a Socket.IO server, shared by its clients. */
public class SocketEngine {
    public final List<SocketClient> clients = new CopyOnWriteArrayList<>();
    final Socket socket;

    public SocketEngine(SocketManager manager, ServerAddress address) {
        // WebSocket from the start: a switch from polling could lose a packet or an ack on the way.
        IO.Options options = IO.Options.builder().setForceNew(true).setReconnection(false)
                .setTransports(new String[]{WebSocket.NAME}).build();
        socket = IO.socket(URI.create(address.url), options);
    }

    public void connect(ResultHolder result) {
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                for (SocketClient client : clients) {
                    client.connectTask.complete(null, client);
                }
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Exception error = args.length > 0 && args[0] instanceof Exception ? (Exception) args[0] : new Exception("Connect failed");
                for (SocketClient client : clients) {
                    client.connectTask.complete(error, client);
                }
            }
        });
        socket.connect();
    }
}
