/*
 * Wraps one server WebSocket with values captured at connect time: the remote address string and a
 * formatted creation timestamp. A thread-safe lost-connection counter is bumped with
 * getAndIncrement and reset with set. The socket and counter are transient, so a serializer that
 * skips transient fields shows only the address and creation time.
 */
package com.galnevel.vertx;

import com.galnevel.compress.CommonUtils;

import io.vertx.core.http.ServerWebSocket;

import java.util.concurrent.atomic.AtomicInteger;

public class WebSocketConnector {
    private static final String DEFAULT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final String wsAddress;
    private final String createTime;
    private transient AtomicInteger lossConnectCount;
    private final transient ServerWebSocket webSocket;

    public WebSocketConnector(ServerWebSocket webSocket) {
        this.wsAddress = webSocket.remoteAddress().toString();

        this.createTime = CommonUtils.formatNow(DEFAULT_TIME_FORMAT);
        this.lossConnectCount = new AtomicInteger(0);
        this.webSocket = webSocket;
    }

    public String getWsAddress() {
        return wsAddress;
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * Returns the count before incrementing, so the first call returns 0.
     */
    public int getAndIncrementLossConnectCount() {
        return lossConnectCount.getAndIncrement();
    }

    public void setLossConnectCount(int count) {
        lossConnectCount.set(count);
    }

    public ServerWebSocket getWebSocket() {
        return this.webSocket;
    }

    @Override
    public String toString() {
        return this.wsAddress;
    }
}
