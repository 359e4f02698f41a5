/*
 * Fallback codec for message types with no body layout: encoding writes nothing, and decoding
 * consumes no bytes and returns a new, empty BaseMessage.
 */
package com.galnevel.net.link.codec.body;

import com.galnevel.transport.protocol.message.BaseMessage;

import io.netty.buffer.ByteBuf;

/**
 * description: EmptyBodyCodec
 *
 */
class EmptyBodyCodec implements BodyCodec {
    private static final EmptyBodyCodec instance = new EmptyBodyCodec();

    private EmptyBodyCodec() {

    }

    public static EmptyBodyCodec getInstance() {
        return instance;
    }

    /**
     * The body is ignored, even when null, and the buffer is left unchanged.
     */
    @Override
    public void encode(BaseMessage body, ByteBuf byteBuf) throws Exception {

    }

    public BaseMessage decodeBody(ByteBuf byteBuf) throws Exception {
        return new BaseMessage();
    }

    @Override
    public Object decode(ByteBuf byteBuf) throws Exception {
        return decodeBody(byteBuf);
    }
}
