/* Replacement for the com.asyncnet Socket.IO-style client, which no registry serves: the members the SDK calls, handing the work on to io.socket:socket.io-client; named in the README. */
package com.asyncnet.core.http.socket;

import org.json.JSONArray;

public interface SocketAckListener {
    void onAck(JSONArray result);
}
