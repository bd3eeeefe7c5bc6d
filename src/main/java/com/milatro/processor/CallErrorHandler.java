/*
 * Turns a server call-error reply into an onError callback on the call named by "callId". Only
 * result codes 1 and 2 are reported, each with a fixed message. A missing field ends in a printed
 * JSONException.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.MilatroCallListener;
import com.milatro.core.net.message.ApiRequest;

import org.json.JSONException;

public final class CallErrorHandler extends CommandHandler {

    @Override
    public final void handle(MilatroClient milatroClient, final ApiRequest resp) {
        resp.parse();
        try {
            int r = resp.getInt("r");
            final String callId = resp.getString("callId");
            // Any other value of r, including 0, is ignored without a callback.
            if (r == 2 || r == 1) {
                MilatroCall milatroCall = milatroClient.calls.get(callId);
                if (milatroCall != null) {
                    String message = "";
                    if (r == 1) {
                        message = "This call does not exist on Milatro server.";
                    } else if (r == 2) {
                        message = "This call is answered from another device.";
                    }
                    MilatroCallListener callListener = milatroCall.callListener;
                    if (callListener != null) {
                        // The code is passed negated, so r = 2 reaches the listener as -2 with the
                        // "answered from another device" message.
                        callListener.onError(milatroCall, -r, message);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
