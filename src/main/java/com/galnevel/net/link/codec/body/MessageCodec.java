/*
 * Frames a whole Packet on one buffer as header, then body, then tail. On encode, the header's
 * msgType selects the body codec from BodyCodecRegistry, and the tail is written last because its
 * checksum is taken from the bytes already in the buffer. Decode follows the same order, then
 * compares the bytes the body consumed against the header's message length before it reads the
 * tail.
 */
package com.galnevel.net.link.codec.body;

import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.MessageHeader;
import com.galnevel.transport.protocol.message.MessageTail;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.compress.CommonUtils;

import io.netty.buffer.ByteBuf;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageCodec {
    private static final Logger logger = LogManager.getLogger(MessageCodec.class);

    /**
     * The class is static-only. The constructor throws, so not even reflection can create an
     * instance.
     */
    private MessageCodec() {
        throw new IllegalAccessError("static class, can't use constructor.");
    }

    /**
     * 编码
     */
    public static void encode(Packet packet, ByteBuf buffer) throws Exception {
        // A null packet or null header is rejected before anything is written. A null tail is only
        // caught by TailCodec, after the header and body are already in the buffer.
        if (null != packet && null != packet.getHeader()) {
            MessageHeader header = packet.getHeader();
            
            // 先完成header部分
            HeaderCodec.encode(packet.getHeader(), buffer);
            // 然后通过不同的msgType,去找不同的BodyCodec子类，完成body部分
            BaseMessage body = packet.getBody();
            // The body codec is chosen from the header's msgType. The type string and the body
            // object must therefore belong together, or the codec rejects the body.
            getBodyCodec(header.getMsgType()).encode(body, buffer);
            // 编码完Body后再编码Tail
            TailCodec.encode(packet.getTail(), buffer);

        } else {
            throw new NullPointerException("[reject]- msg is null");
        }
    }


    /**
     * 解码
     */
    public static Packet decode(ByteBuf buffer) throws Exception {
        // 先完成header部分
        MessageHeader header = HeaderCodec.decode(buffer);
        // 然后通过不同的msgType,去找不同的BodyCodec子类，完成body部分
        String msgType = header.getMsgType();

        // The codec's decode returns Object. The cast relies on the registry mapping each msgType
        // to a codec that produces a BaseMessage.
        BaseMessage body = (BaseMessage) getBodyCodec(msgType).decode(buffer);

        // Checks the bytes consumed by the body against the message length before the tail is
        // read.
        CommonUtils.checkLengthForMessage(buffer, body, header.getMsgLength(), msgType);

        // 解码完Body后再解码Tail
        MessageTail tail = TailCodec.decode(buffer);

        return Packet.create(header, body, tail);
    }

    /**
     * This is the single lookup for both directions, so encode and decode always resolve a given
     * msgType to the same codec.
     */
    private static BodyCodec<? extends BaseMessage> getBodyCodec(String msgType) {
        return BodyCodecRegistry.getCodec(msgType);
    }

}
