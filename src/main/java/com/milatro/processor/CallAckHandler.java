/*
 * Parses the server's acknowledgement of a call and reads its "r" and "callId" fields. If either
 * field is missing or has the wrong type, the JSONException is printed.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.core.net.message.ApiRequest;

import org.json.JSONException;

public final class CallAckHandler extends CommandHandler {

    @Override
    public final void handle(MilatroClient milatroClient, final ApiRequest resp) {
        resp.parse();
        try {
            resp.getInt("r").intValue();
            resp.getString("callId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
