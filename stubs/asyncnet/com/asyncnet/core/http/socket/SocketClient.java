/* Replacement for the com.asyncnet Socket.IO-style client, which no registry serves: the members the SDK calls, handing the work on to io.socket:socket.io-client; named in the README. */
package com.asyncnet.core.http.socket;

import org.json.JSONArray;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

/** Emits events with their arguments and acks, and hands server events to listeners. */
public class SocketClient {
    final SocketEngine engine;
    final String namespace;
    final SocketConnectTask connectTask;

    public SocketClient(SocketEngine engine, String namespace, SocketConnectTask connectTask) {
        this.engine = engine;
        this.namespace = namespace;
        this.connectTask = connectTask;
    }

    private static JSONArray toArray(Object... args) {
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        return array;
    }

    public void emit(String event, JSONArray args, final SocketAckListener ack) {
        Object[] values = new Object[args.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = args.opt(i);
        }
        if (ack == null) {
            engine.socket.emit(event, values);
        } else {
            engine.socket.emit(event, values, new Ack() {
                @Override
                public void call(Object... result) {
                    ack.onAck(toArray(result));
                }
            });
        }
    }

    public void on(String event, final SocketEventListener listener) {
        engine.socket.on(event, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                listener.onEvent(toArray(args));
            }
        });
    }

    public void disconnect() {
        engine.socket.disconnect();
    }
}
