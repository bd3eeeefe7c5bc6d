/*
 * Completes a DTMF request by finding the StatusListener registered under the reply's "requestId".
 * Result 0 calls onSuccess; any other result calls onError with that code.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class DtmfResponseHandler extends CommandHandler {

    @Override
    public final void handle(MilatroClient milatroClient, final ApiRequest resp) {
        if (milatroClient == null) {
            return;
        }
        resp.parse();
        try {
            int requestId = resp.getInt("requestId");
            int r = resp.getInt("r");
            StatusListener listener = milatroClient.statusListeners.get(requestId);
            // A reply whose request id has no listener is ignored.
            if (listener != null) {

                if (r == 0) {
                    listener.onSuccess();
                } else {
                    listener.onError(new MilatroError(r, "Failed to send a DTMF"));
                }

                // The listener is removed after its single callback, so a duplicate reply finds
                // nothing and does nothing.
                milatroClient.statusListeners.remove(requestId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
