/*
 * Base for every message body; it reports the default type code and a zero-byte length until a
 * subclass overrides both.
 */
package com.galnevel.transport.protocol.message;

import com.galnevel.transport.protocol.MessageType;

/**
 * 所有报文消息基类
 *
 */
public class BaseMessage implements Sizable {

    public String getMsgType() {
        return MessageType.DEFAULT_TYPE.getCode();
    }

    @Override
    public int length() {
        return 0;
    }
}
