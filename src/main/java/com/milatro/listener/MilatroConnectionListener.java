/*
 * Callbacks an implementer supplies to hear of connection changes, incoming calls, JSON messages,
 * connection errors and requests for a new token.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

/**
 * All six methods are abstract, so every implementation must define each one.
 */
public interface MilatroConnectionListener {
    void onConnectionConnected(MilatroClient client, boolean isReconnect);

    void onConnectionDisconnected(MilatroClient client, boolean isReconnecting);

    void onIncomingCall(MilatroCall milatroCall);

    void onCustomMessage(String from, JSONObject jsonObject);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);
}
