/*
 * Contract for one message body type: encode appends the body's fields to a buffer, and decode
 * reads them back in the same order.
 */
package com.galnevel.net.link.codec.body;

import com.galnevel.transport.protocol.message.BaseMessage;

import io.netty.buffer.ByteBuf;

/**
 * description: BodyCodec
 */
public interface BodyCodec<T> {

    void encode(BaseMessage body, ByteBuf byteBuf) throws Exception;

    T decode(ByteBuf byteBuf) throws Exception;

}
