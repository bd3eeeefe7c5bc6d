/*
 * Routes one signaling message, either an SDP or an ICE candidate, for a known call. The work runs
 * on the client's executor. Depending on the call's direction, its kind, its status (200 or 1000)
 * and whether the local or remote description is set, the payload is applied to the call's media
 * manager at once or parked with addPendingSignal under the key callId + deviceId. For outgoing
 * calls, SignalingStateHandler later drains parked entries under the same key once the call is
 * answered. Messages for calls marked handledElsewhere are dropped.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.call.PendingSignal;
import com.milatro.call.MilatroCall;
import com.milatro.core.net.message.ApiRequest;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallMessageHandler extends CommandHandler {

    @Override
    public final void handle(final MilatroClient milatroClient, final ApiRequest resp) {
        resp.parse();
        Executor exec = milatroClient.executor;
        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String callId = resp.getString("callId");
                    MilatroCall milatroCall = milatroClient.calls.get(callId);
                    if (milatroCall != null) {
                        // A call answered on another device ignores all further signaling on this
                        // one.
                        if (milatroCall.handledElsewhere) {
                            return;
                        }
                        // When "deviceId" is absent the suffix is empty, so parked signals are
                        // keyed by the callId alone.
                        String keySuffix = resp.optString("deviceId", "");
                        String type = resp.getString("type");
                        String data = resp.getString("data");
                        // The message "type" becomes the tag and the raw "data" string becomes the
                        // payload. Later branches test the tag only for "sdp", so any other tag is
                        // treated as a candidate.
                        PendingSignal pendingSignal = new PendingSignal(type, data);
                        // For calls with outgoing false (the flag IncomingCallHandler sets on
                        // arriving calls), this keeps the device id the signal came from.
                        if (!milatroCall.outgoing) {
                            milatroCall.keySuffix = keySuffix;
                        }
                        // Only a call in status 1000 that is not yet marked as video has an
                        // incoming SDP scanned for video. A call already marked as video is never
                        // switched back.
                        if (milatroCall.getCallStatus() == 1000 && !milatroCall.isVideoCall() && type.equals("sdp")) {
                            // The data must be a JSON object holding an "sdp" string. Otherwise
                            // the JSONException abandons the whole message and is printed by the
                            // outer handler.
                            JSONObject sdpObject = new JSONObject(data);
                            String sdp = sdpObject.getString("sdp");
                            // SDP lines end in CRLF. Only the first line containing
                            // "a=group:BUNDLE" is checked: "a=group:BUNDLE 0 1 video" marks the
                            // call as video, while "a=group:BUNDLE audio" leaves it as it is and
                            // stops the scan.
                            String[] lines = sdp.split("\r\n");
                            for (int i = 0; i < lines.length; i++) {
                                String line = lines[i];
                                if (line != null && line.contains("a=group:BUNDLE")) {
                                    if (line.contains("video")) {
                                        milatroCall.setVideoCall(true);
                                    }
                                    break;
                                }
                            }
                        }
                        if (milatroCall.outgoing) {
                            // Outgoing app-to-phone calls apply every signal at once, whatever the
                            // call status or the device it came from.
                            if (milatroCall.isAppToPhoneCall()) {
                                JSONObject payload = new JSONObject(pendingSignal.payload);
                                if (pendingSignal.tag.equalsIgnoreCase("sdp")) {
                                    milatroCall.peer.applyRemoteSdp(milatroCall, payload);
                                } else {
                                    milatroCall.peer.addRemoteIceCandidate(payload);
                                }
                            } else {
                                int callStatus = milatroCall.getCallStatus();
                                // Other outgoing calls accept a signal at once only after answer
                                // (status 200 or 1000) and only from the answering device recorded
                                // in keySuffix. For example, if device "A" answered, a signal from
                                // "B" is parked under callId + "B".
                                if ((callStatus == 200 || callStatus == 1000) && milatroCall.keySuffix != null && milatroCall.keySuffix.equals(keySuffix)) {
                                    JSONObject payload = new JSONObject(pendingSignal.payload);
                                    if (pendingSignal.tag.equalsIgnoreCase("sdp")) {
                                        milatroCall.peer.applyRemoteSdp(milatroCall, payload);
                                    } else {
                                        // Candidates that arrive before the remote
                                        // description is set are queued rather than added.
                                        if (milatroCall.remoteDescriptionSet) {
                                            milatroCall.peer.addRemoteIceCandidate(payload);
                                        } else {
                                            MilatroClient callClient = milatroCall.client;
                                            if (callClient != null) {
                                                // The parking key is callId + keySuffix, matching
                                                // the key SignalingStateHandler builds from callId +
                                                // deviceId.
                                                callClient.addPendingSignal(milatroCall.getCallId() + keySuffix, pendingSignal);
                                            }
                                        }
                                    }
                                } else {
                                    MilatroClient callClient = milatroCall.client;
                                    if (callClient != null) {
                                        // Signals that arrive before the answer, or from a device
                                        // other than the answering one, are parked instead of
                                        // applied.
                                        callClient.addPendingSignal(milatroCall.getCallId() + keySuffix, pendingSignal);
                                    }
                                }
                            }
                        } else {
                            // A call with a peer that is not phone-to-app applies SDP at once.
                            // Candidates are added only when the call is in status 200 or 1000 and
                            // localDescriptionSet is set; otherwise they are parked.
                            if (milatroCall.peerCreated && !milatroCall.isPhoneToAppCall()) {
                                // This inner try prints a bad payload here, so the outer handler
                                // is not reached for it.
                                try {
                                    JSONObject payload = new JSONObject(pendingSignal.payload);
                                    if (pendingSignal.tag.equalsIgnoreCase("sdp")) {
                                        milatroCall.peer.applyRemoteSdp(milatroCall, payload);
                                    } else {
                                        if ((milatroCall.getCallStatus() == 200 || milatroCall.getCallStatus() == 1000) && milatroCall.localDescriptionSet) {
                                            milatroCall.peer.addRemoteIceCandidate(payload);
                                        } else {
                                            String key = milatroCall.getCallId() + keySuffix;
                                            milatroClient.addPendingSignal(key, pendingSignal);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Signals are parked when no peer has been created yet, or for
                                // phone-to-app calls.
                                String key = milatroCall.getCallId() + keySuffix;
                                milatroClient.addPendingSignal(key, pendingSignal);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
