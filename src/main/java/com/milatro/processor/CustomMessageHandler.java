/*
 * Delivers an app-defined message from another user to the connection listener's onCustomMessage,
 * passing the sender id from "fromUser" and the "message" object. If no listener is set, the
 * message is dropped.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomMessageHandler extends CommandHandler {

    @Override
    public final void handle(MilatroClient milatroClient, final ApiRequest resp) {
        resp.parse();
        try {
            final String fromUserId = resp.getString("fromUser");
            // "message" must be a JSON object, or the cast throws a ClassCastException that this
            // handler does not catch.
            final JSONObject message = (JSONObject) resp.get("message");
            MilatroConnectionListener connectionListener = milatroClient.connectionListener;
            if (connectionListener != null) {
                connectionListener.onCustomMessage(fromUserId, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
