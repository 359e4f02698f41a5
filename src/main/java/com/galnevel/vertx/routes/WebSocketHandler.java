/*
 * Attaches a WebSocket handler to the HTTP server that registers each connection in
 * WebSocketRegistry under its textHandlerID and only logs what the client sends. It keeps the link
 * alive with a periodic ping. The connector's loss counter is raised on each ping tick and reset
 * by any pong, and too many unanswered ticks close the socket. Registration and removal are each
 * followed by a pushConnectorInfo call.
 */
package com.galnevel.vertx.routes;

import com.galnevel.vertx.WebSocketConnector;
import com.galnevel.vertx.WebSocketRegistry;
import com.galnevel.vertx.push.WsConnectorInfoPusher;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.http.WebSocketFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Description: websocket router
 * 
 */
public class WebSocketHandler {
	private static final Logger logger = LogManager.getLogger(WebSocketHandler.class);
	private static final int PING_INTERVAL_MS = 10000;
	/**
	 * Pings every 10 s. With no pongs, ticks see counts 0 through 4 and ping; the sixth tick sees
	 * 5 and closes, about 60 s after connecting.
	 */
	private static final int MAX_PING_FAILURES = 5;
	public static final WebSocketHandler INSTANCE = new WebSocketHandler();

	private WebSocketHandler() {
	}

	public void bind(Vertx vertx, HttpServer httpServer) {
		httpServer.websocketHandler(ws -> {
			String webSocketHandlerID = ws.textHandlerID();
			// 新连接
			if (!WebSocketRegistry.getInstance().isRegistered(webSocketHandlerID)) {
				// If registration fails the socket is rejected and none of the handlers below are
				// installed.
				if (!WebSocketRegistry.getInstance().register(webSocketHandlerID, ws)) {
					logger.warn("register websocket fail. {}", ws.remoteAddress());
					ws.reject();
					return;
				}
				// Connector info is pushed only when a socket is newly registered.
				WsConnectorInfoPusher.INSTANCE.pushConnectorInfo();
			}

			// 业务处理
			ws.frameHandler(frameMessage -> {
				handleFrame(ws, frameMessage);
			});

			// 定时发送PING
			long timerID = vertx.setPeriodic(PING_INTERVAL_MS, event -> {

				// The connector is looked up on every tick; if it is gone (null), the socket is
				// closed at once.
				WebSocketConnector connector = WebSocketRegistry.getInstance().getConnector(webSocketHandlerID);
				if (null != connector && connector.getAndIncrementLossConnectCount() < MAX_PING_FAILURES) {
					ws.writePing(Buffer.factory.buffer("ping frame".getBytes()));
					return;
				}

				// PING-PONG连接失败
				logger.warn("ping-pong timeout. {}", ws.remoteAddress());
				// 1001 is the WebSocket going-away close code; the timer cancels itself, and the
				// remaining steps mirror the close handler.
				ws.close((short) 1001, "ping-pong timeout");
				vertx.cancelTimer(event);
				WebSocketRegistry.getInstance().deregister(webSocketHandlerID, ws);
				WsConnectorInfoPusher.INSTANCE.pushConnectorInfo();
			});

			// PONG logic
			ws.pongHandler(buffer -> {
				logger.debug("receive pong frame. {}", ws.remoteAddress());
				WebSocketConnector connector = WebSocketRegistry.getInstance().getConnector(webSocketHandlerID);
				if (null != connector) {
					// Resetting to zero means only an unbroken run of unanswered ticks closes the
					// socket.
					connector.setLossConnectCount(0);
				}
			});

			// 连接关闭
			ws.closeHandler(v -> {
				logger.debug("close websocket. {}", ws.remoteAddress());
				// The timer is cancelled by its id so pinging stops once the socket closes from
				// either side.
				vertx.cancelTimer(timerID);
				WebSocketRegistry.getInstance().deregister(webSocketHandlerID, ws);
				WsConnectorInfoPusher.INSTANCE.pushConnectorInfo();
			});

			ws.exceptionHandler(e -> {
				logger.error("{} unknown exception", ws.remoteAddress(), e.getCause());
			});
		});
	}
	
	private void handleFrame(ServerWebSocket ws, WebSocketFrame frameMessage) {
		// 不接收，只推送
		if (frameMessage.isClose()) {
			logger.debug("receive close frame, reason {} . {}. ", frameMessage.closeReason(), ws.remoteAddress());
		} else {
			logger.debug("refuse receive binary or text frame. {}", ws.remoteAddress());
		}
	}
}
