package com.milatro.call;

/**
 * An ICE candidate as it travels in signaling messages.
 */
public final class IceCandidateMessage {
    /**
     * sdpMid and sdpMLineIndex name the media section the candidate belongs to.
     */
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String candidate;

    public IceCandidateMessage(String sdpMid, int sdpMLineIndex, String candidate) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }
}
