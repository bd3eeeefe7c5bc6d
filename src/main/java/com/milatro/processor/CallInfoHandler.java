/*
 * Forwards the "info" object of a call-info message to the listener of the call it names. Calls
 * that are not in the client's call table, and calls with no listener, are skipped.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.MilatroCallListener;
import com.milatro.core.net.message.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallInfoHandler extends CommandHandler {

    @Override
    public final void handle(MilatroClient milatroClient, final ApiRequest resp) {
        resp.parse();
        try {
            String callId = resp.getString("callId");
            // The value must be a JSON object. Any other type fails the cast with a
            // ClassCastException, which the JSONException handler below does not catch.
            JSONObject info = (JSONObject) resp.get("info");
            MilatroCall milatroCall = milatroClient.calls.get(callId);
            if (milatroCall != null) {
                MilatroCallListener callListener = milatroCall.callListener;
                if (callListener != null) {
                    callListener.onCallInfo(milatroCall, info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
