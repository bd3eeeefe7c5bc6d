/*
 * Pairs a tag with a raw signalling payload; start parses the payload as SDP JSON.
 */
package com.milatro.call;

public final class PendingSignal {
    public String payload;
    public String tag;

    public PendingSignal(String tag, String payload) {
        this.payload = payload;
        this.tag = tag;
    }
}
