package com.milatro.processor;

import com.milatro.MilatroClient;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.core.net.message.MessageType;

/**
 * Answers a server ping with a ping of its own.
 */
public final class PingHandler extends CommandHandler {
	
	/**
	 * The reply is sent only while a connection exists; with none, the ping is silently dropped.
	 */
	@Override
	public final void handle(MilatroClient client, ApiRequest request) {
		ApiRequest pong = new ApiRequest(MessageType.PING);
		if(client.connection != null)
			client.connection.send(pong);
	}
}
