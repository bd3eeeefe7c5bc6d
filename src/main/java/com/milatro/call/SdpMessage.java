package com.milatro.call;

/**
 * A session description as it travels in signaling messages; type is one of SdpType.
 */
public final class SdpMessage {
    /**
     * Holds an SdpType constant; nothing here checks its range.
     */
    public final int type;
    public final String description;

    public SdpMessage(int type, String description) {
        this.type = type;
        this.description = description;
    }

    /**
     * Plain int constants, 0 to 2.
     */
    public static final class SdpType {
        public static final int OFFER = 0;
        public static final int PRANSWER = 1;
        public static final int ANSWER = 2;
    }
}
