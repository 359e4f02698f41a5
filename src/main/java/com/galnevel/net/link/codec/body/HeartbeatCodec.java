/*
 * Codec for heartbeats, whose body is empty on the wire: encode writes no bytes and decode reads
 * none.
 */
package com.galnevel.net.link.codec.body;

import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.HeartbeatMessage;

import io.netty.buffer.ByteBuf;

/**
 * description: HeartbeatCodec
 */
public class HeartbeatCodec implements BodyCodec {
    private static final HeartbeatCodec instance = new HeartbeatCodec();

    private HeartbeatCodec() {

    }

    public static HeartbeatCodec getInstance() {
        return instance;
    }

    @Override
    public void encode(BaseMessage body, ByteBuf byteBuf) throws Exception {

    }

    /**
     * Returns a fresh HeartbeatMessage each time and leaves the reader index where it was.
     */
    public HeartbeatMessage decodeBody(ByteBuf byteBuf) throws Exception {
        return new HeartbeatMessage();
    }

    @Override
    public Object decode(ByteBuf byteBuf) throws Exception {
        return decodeBody(byteBuf);
    }

}
