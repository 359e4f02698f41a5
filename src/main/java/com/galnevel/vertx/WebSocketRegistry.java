/*
 * Singleton registry of live WebSocket connections keyed by caller-supplied id, capped at 16
 * entries. register is synchronized so its size check and put cannot interleave, while deregister
 * and lookups go straight to the ConcurrentHashMap. broadcast serializes the message and writes it
 * as a final text frame to each registered socket, logging and skipping any socket whose write
 * throws, so one failed client doesn't stop delivery to the others.
 */
package com.galnevel.vertx;

import com.galnevel.compress.CommonUtils;

import io.vertx.core.http.ServerWebSocket;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebSocketRegistry {
    private static final Logger LOGGER = LogManager.getLogger(WebSocketRegistry.class);
    private static final int MAX_CONNECTIONS = 16;
    // singleton
    private static WebSocketRegistry INSTANCE = new WebSocketRegistry();

    private final Map<String, WebSocketConnector> connections;

    private WebSocketRegistry() {
        this.connections = new ConcurrentHashMap<>();
    }

    public static WebSocketRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * broadcast message to all client.
     */
    public void broadcast(WsMsg msg) {
        // Null messages and messages without an interaction code are logged and dropped before any
        // socket is touched.
        if (null == msg) {
            LOGGER.error("wsMsg is null.");
            return;
        }

        if (null == msg.getInteractionCode()) {
            LOGGER.error("wsMsg interactionCode null. content {}", msg.getData());
            return;
        }

        for (Map.Entry<String, WebSocketConnector> entry : this.connections.entrySet()) {
            try {
                LOGGER.debug("write to webSocket. interactionCode {}.", msg.getInteractionCode());
                String json = CommonUtils.toJson(msg);
                // Iterating a ConcurrentHashMap never throws on concurrent changes, so sockets
                // registered or removed during the loop may or may not receive this message.
                entry.getValue().getWebSocket().writeFinalTextFrame(json);
            } catch (Throwable e) {
                LOGGER.error("socket id {}.", entry.getKey(), e);
            }
        }
    }

    public Map<String, WebSocketConnector> getConnections() {
        // A read-only view backed by the live map, not a snapshot, so it reflects later
        // registrations and removals.
        return Collections.unmodifiableMap(this.connections);
    }

    public synchronized boolean register(String id, ServerWebSocket socket) {
        // The cap is checked before put, so with 16 entries even an id already present is refused;
        // below the cap a duplicate id replaces the old connector without raising the size.
        if (this.connections.size() >= MAX_CONNECTIONS) {
            LOGGER.warn("websocket connect exceed max num {}. {}", MAX_CONNECTIONS, socket.remoteAddress());
            return false;
        }

        this.connections.put(id, new WebSocketConnector(socket));
        LOGGER.info("register websocket address {}. size {}", socket.remoteAddress(), this.connections.size());
        return true;
    }

    /**
     * Not synchronized: remove on the concurrent map is atomic, and a removal can only lower the
     * size that register checks.
     */
    public void deregister(String id, ServerWebSocket socket) {
        this.connections.remove(id);
        LOGGER.info("de-register websocket address {}. size {}", socket.remoteAddress(), this.connections.size());
    }

    public boolean isRegistered(String id) {
        return this.connections.containsKey(id);
    }

    public WebSocketConnector getConnector(String id) {
        return this.connections.get(id);
    }
}
