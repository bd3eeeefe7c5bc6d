/*
 * Handles the server's notice that a call has ended. The work runs on the client's executor. It
 * finds the call by "callId", marks it with status 487 and reports ENDED to the call's listener,
 * then hangs the call up. A notice for an unknown callId does nothing.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.SignalingState;
import com.milatro.call.MilatroCall.MilatroCallListener;
import com.milatro.core.net.message.ApiRequest;

import java.util.concurrent.Executor;

import org.json.JSONException;

public final class CallEndedHandler extends CommandHandler {

    @Override
    public final void handle(final MilatroClient milatroClient, final ApiRequest resp) {
        // With no client there is no call table to search, so the notice is dropped.
        if (milatroClient == null) {
            return;
        }
        
        // The request is parsed on the caller's thread, before the task that reads its fields is
        // queued.
        resp.parse();
        Executor exec = milatroClient.executor;
        exec.execute(new Runnable() {
            @Override
            public void run() {
                String callId = null;
                try {
                    callId = resp.getString("callId");
                    MilatroCall milatroCall = milatroClient.calls.get(callId);
                    if (milatroCall != null) {
                        // 487 is set before the listener runs. MakeCallResponseHandler checks for
                        // 487 and stops a call whose make-call reply arrives after it has ended.
                        milatroCall.callStatus = 487;
                        MilatroCallListener callListener = milatroCall.callListener;
                        if (callListener != null) {
                            // Both branches pass SIP code -1. Only app-to-phone calls get the
                            // reason "Bye"; other calls get an empty reason.
                            if (milatroCall.isAppToPhoneCall()) {
                                callListener.onSignalingStateChange(milatroCall, SignalingState.ENDED, "Ended", -1, "Bye");
                            } else {
                                callListener.onSignalingStateChange(milatroCall, SignalingState.ENDED, "Ended", -1, "");
                            }
                        }

                        // Hangup runs after the listener has been told, so the listener still sees
                        // the call before it is torn down.
                        milatroCall.hangup();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
