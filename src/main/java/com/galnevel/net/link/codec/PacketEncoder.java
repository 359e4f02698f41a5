/*
 * Netty outbound encoder that serialises Packet objects through PacketCodec and gives each frame
 * the next value of a per-encoder sequence counter. Outbound frames other than heartbeats are
 * hex-dumped at the configured outbound log level.
 */
package com.galnevel.net.link.codec;

import com.galnevel.LogLevels;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.EncoderException;
import io.netty.handler.codec.MessageToByteEncoder;

import lombok.extern.log4j.Log4j2;

/**
 * description: PacketEncoder
 */
@Log4j2
public final class PacketEncoder extends MessageToByteEncoder<Packet> {
    /**
     * The counter is pre-incremented for each packet, so the first frame carries 1. A packet whose
     * encoding fails after the increment still uses up its number.
     */
    private long sequence = 0L;
    private final String taskName;

    public PacketEncoder(String taskName) {
        this.taskName = taskName;
    }

    protected void encodeMessage(ChannelHandlerContext ctx, Packet msg, ByteBuf out) throws Exception {
        try {
            // This check runs before the increment, so a null packet or header does not consume a
            // sequence number.
            if (null == msg || null == msg.getHeader()) {
                throw new NullPointerException("[reject]- msg is null");
            }
            PacketCodec.encodePacket(msg, ++sequence, out);
            if (log.isEnabled(LogLevels.getOutEzeiLevel())) {
                // PacketCodec has already set the header type from the body, so this test sees the
                // real message type.
                if (!MessageType.HEARTBEAT_REQRESP.getCode().equals(msg.getHeader().getMsgType())) {
                    log.log(LogLevels.getOutEzeiLevel(), "taskName={},dump={}", taskName, ByteBufUtil.hexDump(out));
                }
            }
        } catch (Throwable error) {
            log.error("task {} Encode error. {}", taskName, ctx.channel().remoteAddress(), error);
            // rethrown, so the write fails and the partly written frame is released
            throw new EncoderException(error);
        }
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Packet msg, ByteBuf out) throws Exception {
        encodeMessage(ctx, msg, out);
    }

}
