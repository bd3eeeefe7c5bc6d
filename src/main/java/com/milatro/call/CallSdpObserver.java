package com.milatro.call;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Receives the result of applying a session description. The local flag selects which branch
 * runs after a successful set, and createAnswer only matters when local is false.
 */
public final class CallSdpObserver implements SdpObserver {

    private boolean local;
    private boolean createAnswer;
    private MilatroCall call;

    public CallSdpObserver(boolean local, boolean createAnswer, MilatroCall call) {
        this.local = local;
        this.createAnswer = createAnswer;
        this.call = call;
    }

    @Override
    public final void onCreateSuccess(final SessionDescription description) {
        // Do nothing
    }

    @Override
    public final void onSetSuccess() {
        final MilatroClient client = call.client;
        // All follow-up work runs on the client's executor instead of the WebRTC callback thread.
        // The peer is read again inside the task because it may be null by the time the task runs.
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                CallMediaManager mediaManager = call.peer;
                if (mediaManager != null) {
                    if (local) {
                        final SessionDescription sdp = mediaManager.localDescription;
                        if (mediaManager.listener != null) {
                            // OFFER is the fallback, so a description type not matched below is
                            // sent as an offer.
                            int type = SdpMessage.SdpType.OFFER;
                            if (sdp.type == SessionDescription.Type.OFFER) {
                                type = SdpMessage.SdpType.OFFER;
                            } else if (sdp.type == SessionDescription.Type.PRANSWER) {
                                type = SdpMessage.SdpType.PRANSWER;
                            } else if (sdp.type == SessionDescription.Type.ANSWER) {
                                type = SdpMessage.SdpType.ANSWER;
                            }

                            final SdpMessage message = new SdpMessage(type, sdp.description);
                            mediaManager.listener.onSessionDescription(message);
                        }

                        // This flag is set even when no listener is attached and nothing was sent.
                        call.localDescriptionSet = true;
                        // Replay signals that arrived before the description was set
                        if (!call.outgoing && (call.getCallStatus() == 200 || call.getCallStatus() == 1000)) {
                            // The queue key is the call id with the suffix appended, so an id of
                            // "abc" and a suffix of "1" look up "abc1".
                            final String key = call.getCallId() + call.keySuffix;
                            LinkedBlockingQueue<PendingSignal> queue = client.pendingCandidates.get(key);
                            if (queue != null) {
                                while (!queue.isEmpty()) {
                                    PendingSignal signal = queue.poll();
                                    try {
                                        // A payload that fails to parse is logged and dropped. The
                                        // loop continues with the next signal, so one bad entry
                                        // does not block the rest.
                                        mediaManager.addRemoteIceCandidate(new JSONObject(signal.payload));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else {
                        // This is the mirror of the branch above: remoteDescriptionSet is set first, then
                        // queued candidates are drained only for outgoing calls with status 200 or
                        // 1000.
                        call.remoteDescriptionSet = true;
                        if (call.outgoing && (call.getCallStatus() == 200 || call.getCallStatus() == 1000)) {
                            final String key = call.getCallId() + call.keySuffix;
                            LinkedBlockingQueue<PendingSignal> queue = client.pendingCandidates.get(key);
                            if (queue != null) {
                                while (!queue.isEmpty()) {
                                    PendingSignal signal = queue.poll();
                                    try {
                                        mediaManager.addRemoteIceCandidate(new JSONObject(signal.payload));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // Only the remote observer built with createAnswer set, that is after a
                    // remote offer, goes on to create the answer. Audio is always requested, and
                    // video only when the call is a video call.
                    if (!local && createAnswer) {
                        MediaConstraints constraints = new MediaConstraints();
                        constraints.mandatory.add(
                                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                        if (call.isVideoCall()) {
                            constraints.mandatory.add(
                                    new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                        } else {
                            constraints.mandatory.add(
                                    new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
                        }

                        LocalSdpObserver observer = new LocalSdpObserver(false, call);
                        // Answer creation is posted to the media manager's own executor, not to the
                        // client executor that this task runs on.
                        CallMediaManager.executor.execute(new CreateAnswerTask(mediaManager, observer, constraints));
                    }
                }
            }
        });
    }

    @Override
    public final void onCreateFailure(String error) {
        // Do nothing
    }

    @Override
    public final void onSetFailure(String error) {
        if (local) {

        }
    }

}
