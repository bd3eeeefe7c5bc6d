/* Replacement for the com.asyncnet Socket.IO-style client, which no registry serves: the members the SDK calls, handing the work on to io.socket:socket.io-client; named in the README. */
package com.asyncnet.core.future;

/** Holds the outcome of an asynchronous step once it is known. */
public class ResultHolder<T> {
    private volatile T result;

    public void set(T result) {
        this.result = result;
    }

    public T get() {
        return result;
    }
}
