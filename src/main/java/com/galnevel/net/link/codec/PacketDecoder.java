/*
 * Netty inbound decoder that turns received bytes into Packet objects through PacketCodec and tags
 * its logs with a task name. Before decoding, it peeks at the message type to decide how much of
 * the frame to hex-dump, and it skips heartbeats. A frame that fails to decode is logged and all
 * remaining readable bytes are dropped.
 */
package com.galnevel.net.link.codec;

import com.galnevel.LogLevels;
import com.galnevel.config.AppConfig;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.file.FileDataMessage;
import com.galnevel.transport.protocol.message.MessageHeader;
import com.galnevel.transport.protocol.message.MessageTail;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import lombok.extern.log4j.Log4j2;

/**
 * description: PacketDecoder
 */
@Log4j2
public final class PacketDecoder extends ByteToMessageDecoder {
    /**
     * These sizes are computed once from fresh header and tail instances, and the dump ranges
     * below rely on them.
     */
    private static final int headerLength = new MessageHeader().length();
    private static final int msgTypeOffset = MessageHeader.msgTypeOffset();
    private static final int msgTypeLength = 4;
    private static final int tailLength = new MessageTail().length();

    private final String taskName;

    public PacketDecoder(String taskName) {
        this.taskName = taskName;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        byte[] msgType = new byte[msgTypeLength];
        // getBytes reads at an absolute index and leaves readerIndex unchanged, so decodePacket
        // still sees every readable byte.
        msg.getBytes(msgTypeOffset, msgType);
        String msgTypeCode = new String(msgType, AppConfig.getMarketCharset());

        if (log.isEnabled(LogLevels.getInEzeiLevel())) {
            if (!MessageType.HEARTBEAT_REQRESP.getCode().equals(msgTypeCode)) {
                // For file-data frames, only the header with the fixed part of the file message
                // and the tail are dumped, and the bytes between them are left out.
                if (MessageType.FILE_DATA.getCode().equals(msgTypeCode)) {
                    log.log(LogLevels.getInEzeiLevel(),
                            "task={},dump={}{}", taskName, ByteBufUtil.hexDump(msg, msg.readerIndex(),
                                    (headerLength + FileDataMessage.getFixedLength())),
                            ByteBufUtil.hexDump(msg, msg.readableBytes() - tailLength, tailLength));
                } else {
                    log.log(LogLevels.getInEzeiLevel(),
                            "task={},dump={}", taskName, ByteBufUtil.hexDump(msg));
                }
            }
        }

        try {
            out.add(PacketCodec.decodePacket(msg));
        } catch (Throwable error) {
            log.error("task {} Decode error.", taskName, error);
            // Moving to writerIndex consumes the bad bytes. Otherwise ByteToMessageDecoder would
            // see no progress, keep the bytes in its cumulation buffer and retry them on the next
            // read.
            msg.readerIndex(msg.writerIndex());
        }
    }
}
