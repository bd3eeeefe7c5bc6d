/*
 * Checks that MessageParser hands over each complete frame and leaves a partial frame in the
 * buffer until its remaining bytes arrive. The anonymous subclass only records the messages it
 * receives. frame() builds a frame from ApiRequest.HEADER, a two-byte body length, a two-byte type
 * code and the body. The test feeds one and a half frames, then the rest, and compacts the buffer
 * between parses.
 */
package com.milatro.net;

import static org.junit.Assert.assertEquals;

import com.milatro.core.net.message.ApiRequest;
import com.milatro.core.net.message.MessageType;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {

    private final List<ApiRequest> received = new ArrayList<>();
    private final MessageParser parser = new MessageParser() {
        @Override
        protected void onConnected() {
        }

        @Override
        protected void onMessage(ApiRequest incoming, SocketConnection connection) {
            received.add(incoming);
        }

        @Override
        protected void onDisconnected(SocketConnection connection) {
        }
    };

    private static byte[] frame(MessageType type, String body) {
        byte[] bytes = body.getBytes();
        // The allocation fits a two-byte HEADER; with an empty body, as for the ping, the frame is
        // 6 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(6 + bytes.length);
        buffer.put(ApiRequest.HEADER).putShort((short) bytes.length).putShort(type.code).put(bytes);
        return buffer.array();
    }

    @Test
    public void frameSplitAcrossReadsWaitsForItsBody() throws Exception {
        byte[] ping = frame(MessageType.PING, "");
        byte[] custom = frame(MessageType.CUSTOM_MESSAGE_FROM_SERVER, "{\"fromUser\":\"a\",\"message\":{}}");
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        // A whole ping plus the first 10 bytes of the custom frame, so the second frame's body is
        // incomplete.
        buffer.put(ping).put(custom, 0, 10);
        ((Buffer) buffer).flip();
        parser.parseMessages(null, buffer);
        // compact moves the unread partial frame to the front, so the next put appends its
        // remaining bytes after it.
        buffer.compact();
        // Only the ping may be delivered from the first read.
        assertEquals(1, received.size());
        assertEquals(MessageType.PING.code, received.get(0).command);

        buffer.put(custom, 10, custom.length - 10);
        ((Buffer) buffer).flip();
        parser.parseMessages(null, buffer);
        assertEquals(2, received.size());
        // parse must run on the message before its fields can be read with getString.
        received.get(1).parse();
        assertEquals("a", received.get(1).getString("fromUser"));
    }
}
