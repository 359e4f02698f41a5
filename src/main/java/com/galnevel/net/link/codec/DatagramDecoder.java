/*
 * Unwraps each inbound UDP DatagramPacket into its payload ByteBuf and passes that buffer down the
 * pipeline.
 */
package com.galnevel.net.link.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class DatagramDecoder extends MessageToMessageDecoder<DatagramPacket> {

    protected void decodePacket(ChannelHandlerContext ctx, DatagramPacket packet, List<Object> list)
        throws Exception {
        ByteBuf byteBuf = packet.content();
        try {
            if (null == byteBuf) {
                return;
            }
            // MessageToMessageDecoder releases the packet after decode, which would also free its
            // content. The extra retain keeps the payload alive, and the next handler becomes
            // responsible for releasing it.
            byteBuf.retain();
            list.add(byteBuf);
        } catch (Exception e) {
            log.error("Decode error.", e);
        }
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, DatagramPacket msg, List<Object> out) throws Exception {
        decodePacket(ctx, msg, out);
    }
}
