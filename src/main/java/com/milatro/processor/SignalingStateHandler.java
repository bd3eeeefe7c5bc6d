/*
 * Applies a SIP-style status code from the server to a known call. It stores the code as the
 * call's status, maps it to a SignalingState with display text, reports it to the call listener,
 * and hangs up for codes of 400 and above. On 200 it records the answering device. It moves the
 * call to 1000 if the media manager is already ready. For outgoing calls it drains the SDP and
 * candidates parked under callId + deviceId on the executor.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.call.CallMediaManager;
import com.milatro.call.PendingSignal;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.SignalingState;
import com.milatro.call.MilatroCall.MilatroCallListener;
import com.milatro.core.net.message.ApiRequest;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignalingStateHandler extends CommandHandler {

    @Override
    public final void handle(final MilatroClient milatroClient, final ApiRequest resp) {
        resp.parse();
        try {
            final String callId = resp.getString("callId");
            // "code" is required. "deviceId" defaults to an empty string, which makes the drain
            // key the callId alone.
            int code = resp.getInt("code");
            final String deviceId = resp.optString("deviceId", "");
            SignalingState signalingState = SignalingState.CALLING;
            int sipCode = -1;
            String str = "";
            String sipReason = "";
            final MilatroCall milatroCall = milatroClient.calls.get(callId);
            if (milatroCall != null) {
                // The raw code is passed as the SIP code only for app-to-phone calls. Other calls
                // report -1.
                if (milatroCall.isAppToPhoneCall()) {
                    sipCode = code;
                }
                // The status is stored before the switch, so unlisted codes update it too. On 200
                // it may then be raised to 1000.
                milatroCall.callStatus = code;
                switch (code) {
                    case 100:
                        signalingState = SignalingState.CALLING;
                        sipReason = "Trying";
                        str = "Calling";
                        break;
                    case 180:
                        signalingState = SignalingState.RINGING;
                        sipReason = "Ringing";
                        str = "Ringing";
                        break;
                    case 183:
                        signalingState = SignalingState.RINGING;
                        sipReason = "Session Progress";
                        str = "Ringing";
                        break;
                    case 200:
                        signalingState = SignalingState.ANSWERED;
                        // CallMessageHandler accepts signals for outgoing calls at once only from
                        // the device recorded here.
                        milatroCall.keySuffix = deviceId;
                        sipReason = "OK";
                        str = "Starting";
                        final CallMediaManager mediaManager = milatroCall.peer;
                        // If the media manager is not yet ready, the status stays 200 until its
                        // CONNECTED callback raises it to 1000.
                        if (mediaManager.ready) {
                            milatroCall.callStatus = 1000;
                        }
                        if (milatroCall.outgoing) {
                            milatroClient.executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    /**** Handle SDP ****/
                                    String key = callId + deviceId;
                                    // The parked SDP is applied first. This matters because
                                    // candidates below are drained only when remoteDescriptionSet
                                    // is true.
                                    PendingSignal pendingSignal = milatroClient.pendingSdps.get(key);
                                    if (pendingSignal != null) {
                                        try {
                                            JSONObject payload = new JSONObject(pendingSignal.payload);
                                            mediaManager.applyRemoteSdp(milatroCall, payload);
                                            // The SDP entry is removed only after it has been
                                            // applied. A payload that fails to parse leaves it in
                                            // the map.
                                            milatroClient.pendingSdps.remove(key);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    /**** Handle candidates ****/
                                    if (milatroCall.remoteDescriptionSet) {
                                        // No candidate queue exists for this key when none was
                                        // parked.
                                        LinkedBlockingQueue<PendingSignal> candidates = milatroClient.pendingCandidates.get(key);
                                        // Candidates are drained only if the remote description is
                                        // already set when this check runs. Otherwise they stay
                                        // queued.
                                        while (candidates != null && !candidates.isEmpty()) {
                                            // Each candidate is removed from the queue before
                                            // parsing, so a malformed one is dropped rather than
                                            // retried.
                                            PendingSignal candidate = candidates.poll();
                                            try {
                                                JSONObject payload = new JSONObject(candidate.payload);
                                                mediaManager.addRemoteIceCandidate(payload);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                        break;
                    case 486:
                    case 603:
                        signalingState = SignalingState.BUSY;
                        sipReason = "Busy Here";
                        str = "Busy Here";
                        break;
                    // Codes of 400 and above other than 486 and 603 map to ENDED. An unlisted code
                    // below 400, such as 181, keeps CALLING with empty text and an empty reason.
                    default:
                        if (code >= 400) {
                            signalingState = SignalingState.ENDED;
                            sipReason = "";
                            str = "Ended";
                        }
                        break;
                }
                MilatroCallListener callListener = milatroCall.callListener;
                if (callListener != null) {
                    if (!milatroCall.isAppToPhoneCall()) {
                        // SIP reasons reach the listener only for app-to-phone calls. Other calls
                        // get an empty reason.
                        sipReason = "";
                    }
                    callListener.onSignalingStateChange(milatroCall, signalingState, str, sipCode, sipReason);
                }
                // Every code of 400 or above hangs the call up, after the listener call. For
                // example, 486 first reports BUSY and then hangs up.
                if (code == 486 || code == 603 || code >= 400) {
                    milatroCall.hangup();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
