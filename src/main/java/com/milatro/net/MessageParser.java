/*
 * Splits the bytes in a read buffer into ApiRequest frames and hands each one to the subclass
 * through onMessage. A frame is 2 header bytes, which are not checked, then a 2-byte body length,
 * a 2-byte command and the body. An incomplete frame is left unread so the caller can keep it for
 * the next read. SocketConnection calls onConnected, parseMessages and onDisconnected in that
 * order.
 */
package com.milatro.net;

import com.milatro.core.net.message.ApiRequest;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class MessageParser {

    protected final void parseMessages(SocketConnection connection, ByteBuffer in) {

        ApiRequest request;
        while (in.remaining() > 0) {
            // With fewer than 6 bytes not even the length and command can be read, so the bytes
            // are left for the next read.
            if (in.remaining() < 6) {
                break;
            }
            ((Buffer) in).mark();
            //get header
            byte[] headerBytes = new byte[2];
            in.get(headerBytes);

            //get body length
            short bodyLength = in.getShort();
            //get command

            short command = in.getShort();
            request = new ApiRequest(command);
            // A body length of zero or below gives a request with no body.
            if (bodyLength > 0) {
                //check remaining

                if (in.remaining() < bodyLength) {
                    ((Buffer) in).reset();
                    // Resetting to the mark makes the whole frame, header included, unread again.
                    // For example, a frame announcing 10 body bytes with only 4 present waits
                    // until more data arrives.
                    break;
                }

                byte[] bodyBytes = new byte[bodyLength];
                if (bodyLength > 0) {
                    in.get(bodyBytes);
                }
                request.setBody(bodyBytes);
            }

            onMessage(request, connection);
        }
    }

    protected abstract void onConnected();

    protected abstract void onMessage(ApiRequest incomming, final SocketConnection connection);

    protected abstract void onDisconnected(final SocketConnection connection);
}
