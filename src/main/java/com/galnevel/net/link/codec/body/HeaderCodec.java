/*
 * Writes and reads the fixed header that MessageCodec places before every body. The fields go in
 * this order: message length, a 4-byte message type, send time, sequence, retry count and version.
 * encode and decode mirror each other, so a change to the order or to a width must be made in
 * both. decode assumes the buffer is positioned at the start of a header and does no checks of its
 * own.
 */
package com.galnevel.net.link.codec.body;

import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.transport.protocol.message.MessageHeader;

import io.netty.buffer.ByteBuf;

/**
 * 协议头编解码器
 */
public class HeaderCodec {
    /**
     * 常量：字符串长度
     */
    private static final int stringLength = 4;

    /**
     * 编码
     */
    public static void encode(MessageHeader header, ByteBuf buffer) throws Exception {
        // A null header is refused before any byte is written, so the buffer is left as it was.
        if (null == header) {
            throw new NullPointerException("[reject]- header is null");
        }
        // 编码MessageHeader各字段的值
        ByteWriter.getInstance().writeInt(header.getMsgLength(), buffer);
        // The type comes right after the length. MessageCodec later reads this string back to
        // choose the body codec, so its width and position matter beyond the header.
        ByteWriter.getInstance().writeFixedString(header.getMsgType(), buffer, stringLength);
        ByteWriter.getInstance().writeLong(header.getSendTime(), buffer);
        ByteWriter.getInstance().writeLong(header.getSequence(), buffer);
        ByteWriter.getInstance().writeInt(header.getRetryCount(), buffer);
        ByteWriter.getInstance().writeShort(header.getVersion(), buffer);
    }

    /**
     * 解码
     */
    public static MessageHeader decode(ByteBuf buffer) throws Exception {
        // 解码MessageHeader各字段的值
        int msgLength = ByteReader.getInstance().readInt(buffer);
        // Read in exactly the order encode writes. The setters below may run in any order because
        // the values are already out of the buffer.
        String msgType = ByteReader.getInstance().readString(buffer, stringLength);
        long sendTime = ByteReader.getInstance().readLong(buffer);
        long sequence = ByteReader.getInstance().readLong(buffer);
        int retryCount = ByteReader.getInstance().readInt(buffer);
        short version = ByteReader.getInstance().readShort(buffer);

        // 构建并返回MessageHeader对象
        MessageHeader header = new MessageHeader();
        header.setMsgType(msgType);
        header.setMsgLength(msgLength);
        header.setSendTime(sendTime);
        header.setSequence(sequence);
        header.setRetryCount(retryCount);
        header.setVersion(version);

        return header;
    }
}
