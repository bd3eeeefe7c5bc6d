/* Part of the server stand-ins (named in the README): SDP that the stand-in phone and room server answer with. */
package com.milatro.stub;

public final class Sdp {

    private Sdp() {
    }

    private static String media(String kind, String direction, int index) {
        return "m=" + kind + " 9 UDP/TLS/RTP/SAVPF " + (kind.equals("audio") ? "111" : "96") + "\r\n"
                + "c=IN IP4 127.0.0.1\r\na=mid:" + kind + "\r\na=" + direction + "\r\n"
                + (kind.equals("audio") ? "a=rtpmap:111 opus/48000/2" : "a=rtpmap:96 VP8/90000") + "\r\n"
                + "a=candidate:" + (index + 1) + " 1 udp 2122260223 127.0.0.1 " + (40000 + index) + " typ host\r\n";
    }

    private static String head(String bundle) {
        return "v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE" + bundle + "\r\n";
    }

    /** The answer to an offer: each m-line of the offer with the direction seen from this side, and a candidate. */
    public static String answer(String offer) {
        StringBuilder bundle = new StringBuilder();
        StringBuilder body = new StringBuilder();
        String kind = null;
        String direction = "sendrecv";
        int index = 0;
        for (String line : (offer + "\r\nm=end x").split("\r\n")) {
            if (line.startsWith("m=")) {
                if (kind != null) {
                    bundle.append(' ').append(kind);
                    body.append(media(kind, direction, index++));
                }
                kind = line.substring(2, line.indexOf(' '));
                direction = "sendrecv";
            } else if (line.equals("a=sendonly")) {
                direction = "recvonly";
            } else if (line.equals("a=recvonly")) {
                direction = "sendonly";
            } else if (line.equals("a=inactive")) {
                direction = "inactive";
            }
        }
        return head(bundle.toString()) + body;
    }

    /** An offer that sends audio, and video when asked. */
    public static String offer(boolean video) {
        return head(video ? " audio video" : " audio") + media("audio", "sendrecv", 0) + (video ? media("video", "sendrecv", 1) : "");
    }
}
