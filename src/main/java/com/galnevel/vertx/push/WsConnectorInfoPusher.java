/*
 * Reports the current WebSocket connection details to the connected clients through the registry.
 */
package com.galnevel.vertx.push;

import com.galnevel.vertx.WebSocketRegistry;
import com.galnevel.vertx.WsMsg;

import java.util.Map;

public class WsConnectorInfoPusher {
	public final static WsConnectorInfoPusher INSTANCE = new WsConnectorInfoPusher();
	private final MsgType type = MsgType.WS_CONNECTOR_INFO;

	private WsConnectorInfoPusher() {
	}

	/**
	 * 推送链接信息
	 */
	public void pushConnectorInfo() {
		// Reads the registry's connection map and sends only its values, not its keys, as one
		// WS_CONNECTOR_INFO payload.
		Map<?, ?> map = WebSocketRegistry.getInstance()
				.getConnections();
		WebSocketRegistry.getInstance().broadcast(new WsMsg(type, map.values(), true));
	}

}
