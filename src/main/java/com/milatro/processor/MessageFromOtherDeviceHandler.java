/*
 * Reacts when another device of the same user handles a call that this client also holds. The
 * message is parsed on the calling thread, and the work then runs on `client.executor`. Only
 * `CALL_END` and `CALL_STATE` messages are acted on, for calls found in `client.calls` that have a
 * listener. `CALL_END` and codes 486 and 200 flag the call as handled elsewhere, notify the
 * listener and clean the call up. Codes 183 and 180 only report ringing. Any other type or code is
 * ignored.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.core.net.message.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageFromOtherDeviceHandler extends CommandHandler {
    @Override
    public final void handle(MilatroClient client, ApiRequest request) {
        // Parsing happens here, before handing off to the executor, so the queued task reads
        // fields that are already parsed.
        request.parse();
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    String type = request.getString("type");

                    if (type.equals("CALL_STATE") || type.equals("CALL_END")) {
                        JSONObject data = (JSONObject) request.get("data");

                        String callId = data.getString("callId");
                        MilatroCall call = client.calls.get(callId);
                        // A call id this client does not know, for example one already removed, is
                        // silently skipped.
                        if (call != null) {
                            MilatroCall.MilatroCallListener listener = call.callListener;
                            // Without a listener nothing happens at all: the call is neither
                            // flagged nor cleaned up.
                            if (listener != null) {
                                if (type.equals("CALL_END")) {

                                    MilatroCall.SignalingState state = MilatroCall.SignalingState.ENDED;
                                    String reason = "This call is ended from another device.";
                                    // The flag is set before the listener runs, so the listener
                                    // already sees `handledElsewhere` as true.
                                    call.handledElsewhere = true;
                                    listener.onHandledOnAnotherDevice(call, state, reason);
                                    // An ended call is cleaned up with `true`, while an answered
                                    // call (code 200 below) uses `false`.
                                    call.cleanup(true);

                                } else if (type.equals("CALL_STATE")) {
                                    int code = data.getInt("code");
                                    // Example: code 486 from the other device maps to `BUSY` and
                                    // ends the call here with `cleanup(true)`.
                                    if (code == 486) {

                                        MilatroCall.SignalingState state = MilatroCall.SignalingState.BUSY;
                                        String reason = "This call is rejected from another device.";
                                        call.handledElsewhere = true;
                                        listener.onHandledOnAnotherDevice(call, state, reason);
                                        call.cleanup(true);

                                    } else if (code == 200) {

                                        MilatroCall.SignalingState state = MilatroCall.SignalingState.ANSWERED;
                                        String reason = "This call is answered from another device.";
                                        call.handledElsewhere = true;
                                        listener.onHandledOnAnotherDevice(call, state, reason);
                                        call.cleanup(false);

                                    } else if (code == 183) {

                                        // Ringing codes leave the call live, with no flag and no
                                        // cleanup, so a later `CALL_STATE` or `CALL_END` for the
                                        // same call is still handled.
                                        MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
                                        String reason = "This call is ringing from another device.";
                                        listener.onHandledOnAnotherDevice(call, state, reason);

                                    } else if (code == 180) {

                                        MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
                                        String reason = "This call is ringing from another device.";
                                        listener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A missing `type`, `data`, `callId` or `code` ends the task with only a stack
                    // trace.
                    e.printStackTrace();
                }
            }
        });
    }
}
