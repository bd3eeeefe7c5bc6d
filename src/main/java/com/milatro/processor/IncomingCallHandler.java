/*
 * Builds a MilatroCall from an incoming-call message on the client's executor and fills in its
 * direction, kind, video flag, aliases and the server's custom data. It stores the raw message and
 * the call under "callId", then tells the connection listener through onIncomingCall. The fields
 * callId, fromNumber, toNumber and fromInternal are required; a missing one prints the exception
 * and no call is created.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.core.net.message.ApiRequest;

import java.util.concurrent.Executor;

import org.json.JSONException;

public final class IncomingCallHandler extends CommandHandler {

    @Override
    public final void handle(MilatroClient milatroClient, final ApiRequest resp) {
        resp.parse();
        Executor exec = milatroClient.executor;
        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String callId = resp.getString("callId");
                    String from = resp.getString("fromNumber");
                    String to = resp.getString("toNumber");
                    boolean fromInternal = resp.getBoolean("fromInternal");
                    // Video is read straight from the body with optBoolean, so a null body or a
                    // missing "video" key gives false.
                    boolean videoCall = resp.body != null ? resp.body.optBoolean("video") : false;
                    // Aliases and custom data default to empty strings when absent.
                    String fromAlias = resp.optString("fromAlias", "");
                    String toAlias = resp.optString("toAlias", "");
                    String customData = resp.optString("customDataFromYourServer", "");
                    // A call that is not from an internal user is treated as phone-to-app.
                    final boolean phoneToAppCall = !fromInternal;
                    MilatroCall milatroCall = new MilatroCall(milatroClient, callId, from, to);
                    milatroCall.phoneToAppCall = phoneToAppCall;
                    milatroCall.setVideoCall(videoCall);
                    milatroCall.fromAlias = fromAlias;
                    milatroCall.toAlias = toAlias;
                    // Arriving calls are stored with outgoing false. CallMessageHandler branches
                    // on this flag.
                    milatroCall.outgoing = false;
                    milatroCall.customDataFromServer = customData;

                    // The raw message is kept alongside the call, under the same callId.
                    milatroClient.incomingCallPackets.put(callId, resp);
                    milatroClient.calls.put(callId, milatroCall);

                    /**** onIncomingCall ****/
                    if (milatroClient.connectionListener != null) {
                        // The listener is called only after both maps hold the call, so handlers
                        // running later can find it by callId.
                        milatroClient.connectionListener.onIncomingCall(milatroCall);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
