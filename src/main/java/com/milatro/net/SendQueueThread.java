/*
 * A single consumer thread that sends queued ApiRequests over the current SocketConnection in the
 * order they were queued. Until the client reports itself connected, only the AUTHEN request is
 * sent, and only once the socket is ready. Every other request is parked in pendingQueue, and
 * requeuePending moves the parked requests back to the main queue. SocketMessageHandler replaces
 * the connection field whenever it reconnects.
 */
package com.milatro.net;

import com.milatro.MilatroClient;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.core.net.message.MessageType;

import java.util.concurrent.LinkedBlockingQueue;

public final class SendQueueThread extends Thread {

    private final LinkedBlockingQueue<ApiRequest> queue = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<ApiRequest> pendingQueue = new LinkedBlockingQueue<>();
    public SocketConnection connection;
    public volatile boolean running = false;

    private MilatroClient client;

    public SendQueueThread(MilatroClient client) {
        this.client = client;
    }

    public final void enqueue(ApiRequest request) {
        try {
            queue.put(request);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parked requests keep their order. If the client is still not connected when they are taken
     * again, run parks them once more.
     */
    public final void requeuePending() {
        while (!pendingQueue.isEmpty()) {
            try {
                queue.put(pendingQueue.take());
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public final void run() {
        // The running check makes a second call to run on the same object return at once instead
        // of starting a second consumer.
        if (!running) {
            running = true;
            while (running) {
                try {
                    ApiRequest request = queue.take();
                    if (connection != null && client.isConnected()) {
                        connection.send(request);
                    } else {
                        //only the authen message may be sent before the client is connected; others wait
                        if (request.command == MessageType.AUTHEN.code) {
                            if (connection != null && connection.isReady()) {
                                connection.send(request);
                            } else {
                                pendingQueue.put(request);
                            }
                        } else {
                            pendingQueue.put(request);
                        }
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
