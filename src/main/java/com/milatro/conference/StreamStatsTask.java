/*
 * Runnable that collects a byte count for one stream and gives it to a stats listener, stamped
 * with the current time. With a live peer connection the count arrives asynchronously from the
 * WebRTC stats report; without one, a zero count is delivered at once. A null stream or listener
 * makes the task do nothing.
 */
package com.milatro.conference;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

final class StreamStatsTask implements Runnable {

    final RoomConnector connector;
    final MilatroStream stream;
    final MilatroStream.MilatroStreamStatsListener listener;

    StreamStatsTask(RoomConnector connector, MilatroStream stream, MilatroStream.MilatroStreamStatsListener listener) {
        this.connector = connector;
        this.stream = stream;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (stream == null || listener == null) {
            return;
        }
        if (stream.peerConnection != null) {
            stream.peerConnection.getStats(new RTCStatsCollectorCallback() {
                @Override
                public void onStatsDelivered(RTCStatsReport rtcStatsReport) {

                    // Reads only the "RTCTransport_audio_1" entry. If the report lacks it, zero
                    // bytes are reported.
                    RTCStats statsReport = rtcStatsReport.getStatsMap().get("RTCTransport_audio_1");

                    MilatroStream.MilatroStreamStats stats = new MilatroStream.MilatroStreamStats();
                    if (statsReport != null) {
                        Map<String, Object> connectionStats = statsReport.getMembers();
                        // The member is cast to BigInteger, and intValue keeps only the low 32
                        // bits, so 4294967301 (2^32 + 5) is reported as 5.
                        stats.bytesReceived = ((BigInteger) connectionStats.get("bytesReceived")).intValue();
                    }
                    stats.timeStamp = System.currentTimeMillis();

                    listener.onCallStats(stats);
                }
            });
        } else {
            MilatroStream.MilatroStreamStats stats = new MilatroStream.MilatroStreamStats();
            stats.bytesReceived = 0;
            stats.timeStamp = System.currentTimeMillis();
            listener.onCallStats(stats);
        }
    }
}
