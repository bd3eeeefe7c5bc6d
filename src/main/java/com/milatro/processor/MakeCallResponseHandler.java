/*
 * Handles the server's reply to a make-call request on the client's executor, using "requestId" to
 * find the call waiting in pendingCalls. On success it reads the ICE servers and registers the
 * call under its new callId. It then builds a CallMediaManager whose callbacks send local SDP and
 * candidates back through the send queue and report media state, starts it, counts the live call
 * and reports CALLING. On failure it maps the result code to a message and reports onError. After
 * either branch the pending entry is removed.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.call.CallMediaManager;
import com.milatro.call.IceCandidateMessage;
import com.milatro.call.IceServer;
import com.milatro.call.SdpMessage;
import com.milatro.call.SdpMessage.SdpType;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.MediaState;
import com.milatro.call.MilatroCall.SignalingState;
import com.milatro.call.MilatroCall.MilatroCallListener;
import com.milatro.common.CallRequests;
import com.milatro.common.RequestState;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.core.net.message.MessageType;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

public final class MakeCallResponseHandler extends CommandHandler {

    @Override
    public final void handle(MilatroClient milatroClient, final ApiRequest resp) {
        resp.parse();
        Executor exec = milatroClient.executor;
        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int r = resp.getInt("r");
                    int requestId = resp.getInt("requestId");
                    String customData = resp.optString("customDataFromYourServer", "");
                    // The pending call may be null. The success fields are still read and parsed,
                    // but no call state is changed.
                    MilatroCall milatroCall = milatroClient.pendingCalls.get(requestId);
                    if (r == 0) {
                        final String callId = resp.getString("callId");
                        // A call already at 487 (ended by CallEndedHandler) is stopped on the
                        // server instead of set up. This return skips the pendingCalls removal at
                        // the end.
                        if (milatroCall != null && milatroCall.getCallStatus() == 487) {
                            CallRequests.stopCall(milatroClient, callId);
                            return;
                        }
                        String strToType = resp.getString("toType");
                        // A "toType" of "external", in any case, marks the call as app-to-phone;
                        // any other value does not.
                        final boolean sipToPhoneCall = strToType.equalsIgnoreCase("external");
                        // "iceServers" must be a JSON array, or the cast fails.
                        JSONArray iceServers = (JSONArray) resp.get("iceServers");
                        LinkedList<IceServer> iceList = new LinkedList<>();
                        for (int i = 0; i < iceServers.length(); ++i) {
                            JSONObject iceServer = iceServers.getJSONObject(i);
                            // Each ICE server must have "urls"; a STUN server may have no
                            // "username" or "credential". A missing "urls" throws and abandons the
                            // whole reply, so the pending entry is not removed.
                            IceServer server = new IceServer(iceServer.getString("urls"), iceServer.optString("username"), iceServer.optString("credential"));
                            iceList.add(server);
                        }

                        if (milatroCall != null) {
                            // The call receives its server-assigned id before being stored under
                            // it, so later messages keyed by callId find it.
                            milatroCall.callId = callId;
                            milatroCall.appToPhoneCall = sipToPhoneCall;
                            milatroCall.customDataFromServer = customData;
                            milatroClient.calls.put(callId, milatroCall);
                            milatroCall.peer = new CallMediaManager(milatroCall, iceList, new CallMediaManager.CallMediaListener() {

                                @Override
                                public void onStateChanged(int state) {
                                    // Reaching CONNECTED moves an answered call from 200 to 1000.
                                    // A call in any other status, such as 180, keeps that status.
                                    if (state == ConnectionState.CONNECTED) {
                                        if (milatroCall.getCallStatus() == 200) {
                                            milatroCall.callStatus = 1000;
                                        }
                                        MilatroCallListener callListener = milatroCall.callListener;
                                        if (callListener != null) {
                                            callListener.onMediaStateChange(milatroCall, MediaState.CONNECTED);
                                        }
                                    }

                                    if (state == ConnectionState.DISCONNECTED) {
                                        MilatroCallListener callListener = milatroCall.callListener;
                                        if (callListener != null) {
                                            callListener.onMediaStateChange(milatroCall, MediaState.DISCONNECTED);
                                        }
                                    }
                                }

                                @Override
                                public void onIceCandidate(IceCandidateMessage candidate) {
                                    try {
                                        // Each local candidate is sent as a CALL_SDP_CANDIDATE
                                        // message with type "candidate" and its own request id.
                                        // The server tells it apart from SDP by the "type" field.
                                        JSONObject canObj = new JSONObject();
                                        canObj.put("sdpMid", candidate.sdpMid);
                                        canObj.put("sdpMLineIndex", candidate.sdpMLineIndex);
                                        canObj.put("candidate", candidate.candidate);
                                        ApiRequest request = new ApiRequest(MessageType.CALL_SDP_CANDIDATE);
                                        request.put("callId", callId);
                                        synchronized (RequestState.lock) {
                                            request.put("requestId", ++RequestState.requestIdSeq);
                                        }
                                        request.put("type", "candidate");
                                        request.put("data", canObj);
                                        milatroClient.sendQueue.enqueue(request);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onSessionDescription(SdpMessage sdp) {
                                    try {
                                        JSONObject data = new JSONObject();
                                        data.put("sdp", sdp.description);
                                        // Offer, answer and pranswer are sent as lowercase
                                        // strings. Any other SdpType leaves "type" out of the
                                        // data.
                                        if (sdp.type == SdpType.OFFER) {
                                            data.put("type", "offer");
                                        } else if (sdp.type == SdpType.ANSWER) {
                                            data.put("type", "answer");
                                        } else if (sdp.type == SdpType.PRANSWER) {
                                            data.put("type", "pranswer");
                                        }
                                        ApiRequest request = new ApiRequest(MessageType.CALL_SDP_CANDIDATE);
                                        request.put("callId", callId);
                                        request.put("data", data);
                                        synchronized (RequestState.lock) {
                                            request.put("requestId", ++RequestState.requestIdSeq);
                                        }
                                        request.put("type", "sdp");
                                        milatroClient.sendQueue.enqueue(request);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onRemoteStream(MediaStream stream) {
                                    // The stream is stored on the call before the listener is
                                    // told, so the listener can read it.
                                    milatroCall.remoteStream = stream;
                                    MilatroCallListener callListener = milatroCall.callListener;
                                    if (callListener != null) {
                                        callListener.onRemoteStream(milatroCall);
                                    }
                                    milatroCall.peer.setLocalAudioEnabled(milatroCall.isMute());
                                }

                            });
                            milatroCall.peer.start(true);
                            // The live-call count goes up once per call whose media manager has
                            // started.
                            RequestState.liveCalls++;

                            /**** Call listener ****/
                            MilatroCallListener callListener = milatroCall.callListener;
                            if (callListener != null) {
                                // Only phone-to-app calls report SIP 100 "Trying". All other calls
                                // report -1 with an empty reason.
                                int sipCode = -1;
                                String sipReason = "";
                                if (milatroCall.isPhoneToAppCall()) {
                                    sipCode = 100;
                                    sipReason = "Trying";
                                }
                                callListener.onSignalingStateChange(milatroCall, SignalingState.CALLING, "Calling", sipCode, sipReason);
                            }
                        }

                    } else {
                        String message = "Can not make a call.";
                        // Codes 1 to 11 have their own messages; any other nonzero code keeps "Can
                        // not make a call." Unlike CallErrorHandler, r is passed to onError
                        // unchanged.
                        switch (r) {
                            case 1:
                                message = "answer_url is empty.";
                                break;
                            case 2:
                                message = "answer_url SCCO format is incorrect.";
                                break;
                            case 3:
                                message = "To type is not internal or external.";
                                break;
                            case 4:
                                message = "From number not found.";
                                break;
                            case 5:
                                message = "From number is not your account's answer.";
                                break;
                            case 6:
                                message = "Sip trunk not found.";
                                break;
                            case 7:
                                message = "Sip trunk is not linked to your account.";
                                break;
                            case 8:
                                message = "Your balance is not enough to make a call.";
                                break;
                            case 9:
                                message = "Can not connect to charging server.";
                                break;
                            case 10:
                                message = "Pricing table is not configured.";
                                break;
                            case 11:
                                message = "This call is blocked.";
                                break;
                        }
                        if (milatroCall != null) {
                            milatroCall.customDataFromServer = customData;
                            MilatroCallListener callListener = milatroCall.callListener;
                            if (callListener != null) {
                                callListener.onError(milatroCall, r, message);
                            }
                        }
                    }
                    // The entry is removed for both success and failure replies. A JSONException
                    // skips this line and leaves it in place.
                    milatroClient.pendingCalls.remove(requestId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
