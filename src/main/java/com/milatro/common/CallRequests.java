/*
 * Builds signaling requests for calls, video rooms and push-token registration and sends them over
 * the client's connection. The call and room requests draw their requestId from the shared
 * RequestState counter under its lock, while push-token requests take the requestId the caller
 * passes in. Each method drops the request without notice when the client has no connection.
 */
package com.milatro.common;

import com.milatro.MilatroClient;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.core.net.message.MessageType;

public final class CallRequests {

    public static void joinVideoRoom(MilatroClient client, int roomId, String roomPassword) {
        ApiRequest request = new ApiRequest(MessageType.VIDEO_CONFERENCE_JOIN_ROOM);

        // Incrementing under the shared lock gives each concurrent caller a distinct id, and the
        // pre-increment makes the first id one above the seeded value.
        synchronized (RequestState.lock) {
            request.put("requestId", ++RequestState.requestIdSeq);
        }
        request.put("roomId", roomId);
        // roomPassword must be non-null, and an empty password leaves the field out of the
        // request.
        if (roomPassword.length() > 0) request.put("roomPassword", roomPassword);

        // With a null connection the request is built but never sent, and the caller gets no
        // error.
        if (client.connection != null) client.connection.send(request);
    }

    public static void stopCall(MilatroClient client, String callId) {
        ApiRequest request = new ApiRequest(MessageType.CALL_STOP);

        synchronized (RequestState.lock) {
            request.put("requestId", ++RequestState.requestIdSeq);
        }
        request.put("callId", callId);

        if (client.connection != null) client.connection.send(request);
    }

    public static void sendCallState(MilatroClient client, String callId, int code) {
        ApiRequest request = new ApiRequest(MessageType.CALL_STATE);

        synchronized (RequestState.lock) {
            request.put("requestId", ++RequestState.requestIdSeq);
        }
        request.put("callId", callId);
        request.put("code", code);

        if (client.connection != null) client.connection.send(request);
    }

    public static void registerPushToken(final MilatroClient client, String pushToken, String appPackage, int requestId) {
        ApiRequest request = new ApiRequest(MessageType.PUSH_DEVICE_TOKEN_REGISTER);

        // This id comes from the caller, so it does not advance the shared counter.
        request.put("requestId", requestId);
        request.put("deviceType", 2);
        request.put("production", Boolean.TRUE);
        request.put("voip", Boolean.TRUE);
        request.put("packageName", appPackage);
        request.put("deviceToken", pushToken);

        if (client.connection != null) client.connection.send(request);
    }

    /**
     * Unlike registration, this request adds projectId and userId and leaves out the production
     * and voip flags.
     */
    public static void unregisterPushToken(final MilatroClient client, String pushToken, String appPackage, String userId, int projectId, int requestId) {
        ApiRequest request = new ApiRequest(MessageType.PUSH_DEVICE_TOKEN_UNREGISTER);

        request.put("requestId", requestId);
        request.put("deviceType", 2);
        request.put("packageName", appPackage);
        request.put("deviceToken", pushToken);
        request.put("projectId", projectId);
        request.put("userId", userId);

        if (client.connection != null) client.connection.send(request);
    }

}
