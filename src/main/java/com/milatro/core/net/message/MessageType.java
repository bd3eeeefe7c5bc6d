/*
 * Maps each signaling command to the code written into a frame. A client request and its
 * server-sent counterpart have neighbouring codes, e.g. CALL_START is 10 and
 * CALL_START_FROM_SERVER is 11.
 */
package com.milatro.core.net.message;

/**
 * Commands of the signaling protocol, each with its own code.
 */
public enum MessageType {
    PING(1),
    AUTHEN(2),
    CALL_START(10),
    CALL_START_FROM_SERVER(11),
    CALL_SDP_CANDIDATE(12),
    CALL_SDP_CANDIDATE_FROM_SERVER(13),
    CALL_STATE(14),
    CALL_STATE_FROM_SERVER(15),
    CALL_STOP(16),
    CALL_STOP_FROM_SERVER(17),
    CALL_DTMF(18),
    CALL_INFO(19),
    CALL_INFO_FROM_SERVER(20),
    TRANSFER_CALL(21),
    MSG_FROM_OTHER_DEVICE(22),
    CUSTOM_MESSAGE(30),
    CUSTOM_MESSAGE_FROM_SERVER(31),
    PUSH_DEVICE_TOKEN_REGISTER(40),
    PUSH_DEVICE_TOKEN_UNREGISTER(41),
    VIDEO_CONFERENCE_MAKE_ROOM(50),
    VIDEO_CONFERENCE_JOIN_ROOM(51),
    VIDEO_CONFERENCE_STREAM_ADDED(52),
    VIDEO_CONFERENCE_STREAM_REMOVED(53);

    public final short code;

    MessageType(int code) {
        // Narrowed to short to match ApiRequest's command field; every listed code fits.
        this.code = (short) code;
    }
}
