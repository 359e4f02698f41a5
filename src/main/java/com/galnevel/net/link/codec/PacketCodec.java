/*
 * Static entry point for whole frames. On encode it stamps the header from the body, the tail and
 * the caller's sequence, then MessageCodec serialises the frame. On decode it delegates straight
 * to MessageCodec. Encode failures are printed and rethrown unchanged, so the caller still sees
 * them.
 */
package com.galnevel.net.link.codec;

import com.galnevel.compress.CommonUtils;
import com.galnevel.net.link.codec.body.MessageCodec;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.MessageHeader;
import com.galnevel.transport.protocol.message.MessageTail;
import com.galnevel.transport.protocol.message.Packet;

import io.netty.buffer.ByteBuf;

/**
 * description: PacketCodec
 */
public class PacketCodec {

    private PacketCodec() {
        throw new IllegalAccessError("static class, can't use constructor.");
    }

    public static void encodePacket(Packet packet, long sequence, ByteBuf buffer) throws Exception {
        try {
            if (null == packet || null == packet.getHeader()) {
                throw new NullPointerException("[reject]- msg is null");
            }
            fillHeader(packet.getHeader(), packet.getBody(), packet.getTail(), sequence);
            MessageCodec.encode(packet, buffer);
        } catch (Exception error) {
            error.printStackTrace();
            throw error;
        }
    }

    /**
     * This must run before MessageCodec.encode so the written header carries the final length,
     * type and sequence. A null body or tail fails here with NullPointerException. Each send
     * resets the retry count to 0 and sets the same fixed version.
     */
    private static void fillHeader(MessageHeader header, BaseMessage body, MessageTail tail, long sequence) {
        // The message length is the whole frame, header plus body plus tail.
        header.setMsgLength(header.length() + body.length() + tail.length());
        header.setMsgType(body.getMsgType());
        header.setSendTime(CommonUtils.currentTimestamp());
        header.setSequence(sequence);
        header.setRetryCount(0);
        header.setVersion((short) 3);
    }

    public static Packet decodePacket(ByteBuf byteBuf) throws Exception {
        return MessageCodec.decode(byteBuf);
    }
}
