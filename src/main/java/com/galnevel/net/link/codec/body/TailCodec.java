/*
 * Writes and reads the trailing checksum int. On encode, the value is computed from the buffer as
 * it stands, so it covers whatever was written before it, and it is also stored on the caller's
 * MessageTail. decode only reads the int and wraps it in a new MessageTail.
 */
package com.galnevel.net.link.codec.body;

import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.transport.protocol.message.MessageTail;
import com.galnevel.compress.CommonUtils;

import io.netty.buffer.ByteBuf;

/**
 * 校验码编解码
 */
public class TailCodec {

    /**
     * 编码
     */
    public static void encode(MessageTail tail, ByteBuf buffer) throws Exception {
        if (null == tail) {
            throw new NullPointerException("[reject]- tail is null");
        }
        // This must run after the header and body are written. Called any earlier, the checksum
        // would cover fewer bytes than the receiver expects.
        tail.setValue(CommonUtils.checksumBuffer(buffer));
        ByteWriter.getInstance().writeInt(tail.getValue(), buffer);

    }

    /**
     * 解码
     */
    public static MessageTail decode(ByteBuf buffer) throws Exception {
        // Only the stored value is read here. Any comparison with a recomputed checksum happens
        // elsewhere.
        int tailValue = ByteReader.getInstance().readInt(buffer);
        MessageTail tail = new MessageTail();
        tail.setValue(tailValue);
        return tail;
    }
}
