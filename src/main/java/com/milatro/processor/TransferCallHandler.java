/*
 * Finishes a pending call-transfer request. It looks up the `StatusListener` stored under the
 * reply's `requestId` and reports success when `r` is 0. Otherwise it reports an error whose text
 * depends on `r`. The listener is removed after its callback, and a reply for an unknown id is
 * ignored.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class TransferCallHandler extends CommandHandler {
    @Override
    public final void handle(MilatroClient client, ApiRequest request) {
        request.parse();

        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");

            StatusListener callback = client.statusListeners.get(requestId);
            if (callback != null) {
                if (r == 0) {
                    callback.onSuccess();
                } else {
                    // Codes outside 1 to 6, for example 7, keep this generic message; the code
                    // itself is still passed in the error.
                    String msg = "Failed to transfer the call.";
                    if (r == 1) {
                        msg = "Call not found.";
                    } else if (r == 2) {
                        msg = "User is null.";
                    } else if (r == 3) {
                        msg = "User not in call.";
                    } else if (r == 4) {
                        msg = "Json error";
                    } else if (r == 5) {
                        msg = "User id is null";
                    } else if (r == 6) {
                        msg = "This is not a call.";
                    }

                    callback.onError(new MilatroError(r, msg));
                }

                // Removed only when a listener was found, after it has run, so a repeated reply
                // finds nothing.
                client.statusListeners.remove(requestId);
            }
        } catch (JSONException e) {
            // A missing `r` or `requestId` stops before the lookup and leaves the listener
            // registered.
            e.printStackTrace();
        }
    }
}
