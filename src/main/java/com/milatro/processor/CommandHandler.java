/*
 * Routes each message received from the server to the one handler registered for its type code.
 * The static map is filled once, when the class loads, and holds a single instance per code. That
 * instance is shared by every client, so `handle` gets the client and the message as arguments
 * instead of keeping them in fields. If two `MessageType` constants shared a code, the later `put`
 * would replace the earlier handler.
 */
package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.core.net.message.MessageType;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class of the handlers for messages received from the server.
 */
public abstract class CommandHandler {
	
	/** Handlers keyed by message type code. */
	public static final Map<Short, CommandHandler> handlers = new HashMap<Short, CommandHandler>();
	
	static {
		// Codes with no entry here have no handler in the map.
		handlers.put(MessageType.PING.code, new PingHandler());
		handlers.put(MessageType.AUTHEN.code, new ConnectResponseHandler());
		handlers.put(MessageType.CALL_START.code, new MakeCallResponseHandler());
		handlers.put(MessageType.CALL_STATE_FROM_SERVER.code, new SignalingStateHandler());
		handlers.put(MessageType.CALL_SDP_CANDIDATE_FROM_SERVER.code, new CallMessageHandler());
		handlers.put(MessageType.CALL_STOP.code, new CallAckHandler());
		handlers.put(MessageType.CALL_STOP_FROM_SERVER.code, new CallEndedHandler());
		handlers.put(MessageType.CALL_START_FROM_SERVER.code, new IncomingCallHandler());
		handlers.put(MessageType.CALL_DTMF.code, new DtmfResponseHandler());
		handlers.put(MessageType.CALL_INFO_FROM_SERVER.code, new CallInfoHandler());
		handlers.put(MessageType.MSG_FROM_OTHER_DEVICE.code, new MessageFromOtherDeviceHandler());
		handlers.put(MessageType.PUSH_DEVICE_TOKEN_REGISTER.code, new PushDeviceTokenRegisterHandler());
		handlers.put(MessageType.PUSH_DEVICE_TOKEN_UNREGISTER.code, new PushDeviceTokenUnregisterHandler());
		handlers.put(MessageType.CALL_STATE.code, new CallErrorHandler());
		handlers.put(MessageType.CUSTOM_MESSAGE.code, new CustomMessageResponseHandler());
		handlers.put(MessageType.CUSTOM_MESSAGE_FROM_SERVER.code, new CustomMessageHandler());
		handlers.put(MessageType.TRANSFER_CALL.code, new TransferCallHandler());
		handlers.put(MessageType.VIDEO_CONFERENCE_MAKE_ROOM.code, new VideoMakeRoomHandler());
		handlers.put(MessageType.VIDEO_CONFERENCE_JOIN_ROOM.code, new VideoJoinRoomHandler());
	}
	
	/**
	 * Processes a message received for the given client.
	 *
	 * @param client the receiving client
	 * @param request the received message
	 */
	public abstract void handle(MilatroClient client, ApiRequest request);
}
