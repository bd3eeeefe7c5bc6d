/*
 * Fetches the peer connection's stats report on the executor and reports how many bytes the audio
 * transport has received. Only the entry keyed "RTCTransport_audio_1" is read; when the report
 * lacks it, the listener is never called.
 */
package com.milatro.call;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

final class CallStatsTask implements Runnable {
    final CallMediaManager manager;
    final MilatroCall.CallStatsListener listener;

    CallStatsTask(CallMediaManager manager, MilatroCall.CallStatsListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Needs start to have created peerConnection; it is read when the task runs, not when it
        // is built.
        manager.peerConnection.getStats(new RTCStatsCollectorCallback() {
            @Override
            public final void onStatsDelivered(RTCStatsReport report) {
                Map<String, RTCStats> statsMap = report.getStatsMap();
                if (statsMap != null) {
                    RTCStats stats = statsMap.get("RTCTransport_audio_1");
                    if (stats != null) {
                        final Map<String, Object> audioMap = stats.getMembers();
                        MilatroCall.MilatroCallStats callStats = new MilatroCall.MilatroCallStats();
                        // The count comes as a BigInteger. intValue keeps its low 32 bits, so past
                        // 2,147,483,647 bytes the value wraps. timeStamp records when the report
                        // was handled.
                        callStats.callBytesReceived = ((BigInteger) audioMap.get("bytesReceived")).intValue();
                        callStats.timeStamp = System.currentTimeMillis();
                        listener.onCallStats(callStats);
                    }
                }
            }
        });
    }
}
