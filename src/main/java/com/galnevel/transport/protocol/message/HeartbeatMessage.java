/*
 * Heartbeat body that carries only its type code; it inherits the zero length from BaseMessage, so
 * it adds no body bytes.
 */
package com.galnevel.transport.protocol.message;

import com.galnevel.transport.protocol.MessageType;

/**
 * 心跳消息
 *
 */
public class HeartbeatMessage extends BaseMessage {

    @Override
    public String getMsgType() {
        return MessageType.HEARTBEAT_REQRESP.getCode();
    }

}
