/*
 * Finishes a pending custom-message send. It reads the result code `r` and `requestId` from the
 * reply, then finds the `StatusListener` stored under that id on the client. It calls `onSuccess`
 * when `r` is 0 and `onError` carrying `r` otherwise, then drops the listener.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class CustomMessageResponseHandler extends CommandHandler {
    @Override
    public final void handle(MilatroClient client, ApiRequest request) {
        request.parse();

        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");

            StatusListener statusListener = client.statusListeners.get(requestId);
            if (statusListener != null) {
                if (r == 0) {
                    statusListener.onSuccess();
                } else {
                    statusListener.onError(new MilatroError(r, "Failed to send a custom message."));
                }

                // The listener is removed only after its callback, so a second reply with the same
                // `requestId` finds nothing and is ignored.
                client.statusListeners.remove(requestId);
            }
        } catch (JSONException e) {
            // If `r` or `requestId` is missing, the exception is thrown before the lookup, so the
            // listener stays registered.
            e.printStackTrace();
        }
    }
}
