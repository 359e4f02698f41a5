/*
 * Serializes a FileDataMessage as a fixed 15-byte prefix followed by the data bytes. encode
 * accepts any BaseMessage but rejects other types. decode delegates to decodeBody, which returns
 * the typed message. The codec holds no state and is reached through getInstance.
 */
package com.galnevel.protocol.binary.codec.packet.file;

import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.net.link.codec.body.BodyCodec;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.file.FileDataMessage;

import io.netty.buffer.ByteBuf;

/**
 * Layout: fileId(4), flag(1), offset(4), blockSize(4), dataLength(2), then dataLength bytes of
 * data.
 */
public class AckBodyCodec implements BodyCodec {

    /**
     * Eager singleton with no fields of its own, so one instance can serve every caller.
     */
    private static final AckBodyCodec instance = new AckBodyCodec();

    private AckBodyCodec() {
    }

    public static AckBodyCodec getInstance() {
        return instance;
    }

    /**
     * 编码
     */
    @Override
    public void encode(BaseMessage body, ByteBuf buffer) throws Exception {
        // Any other message type, or null, is rejected before a byte is written.
        if (null != body && body instanceof FileDataMessage) {
            FileDataMessage msg = (FileDataMessage) body;

            ByteWriter.getInstance().writeInt(msg.getFileId(), buffer);
            ByteWriter.getInstance().writeByte(msg.getFlag(), buffer);
            ByteWriter.getInstance().writeInt(msg.getOffset(), buffer);
            // After blockSize come the 2-byte dataLength and the data itself, taken from separate
            // getters. decode allocates exactly dataLength bytes, so the two must agree or
            // everything after the body is read out of place.
            ByteWriter.getInstance().writeInt(msg.getBlockSize(), buffer);
            // data字段变长度字节
            ByteWriter.getInstance().writeShort(msg.getDataLength(), buffer);
            // data字段byte数组
            ByteWriter.getInstance().writeBytes(msg.getData(), buffer);
        } else {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
    }

    /**
     * 解码
     */
    public FileDataMessage decodeBody(ByteBuf buffer) throws Exception {
        // Reads in encode's order: fileId, flag, offset and blockSize take the first 13 bytes.
        int fileId = ByteReader.getInstance().readInt(buffer);
        Byte flag = ByteReader.getInstance().readByte(buffer);
        int offset = ByteReader.getInstance().readInt(buffer);
        // The block size is carried as its own field, apart from dataLength, which sizes the data
        // array below.
        int blockSize = ByteReader.getInstance().readInt(buffer);
        // data字段变长度字节
        short dataLength = ByteReader.getInstance().readShort(buffer);
        // data字段byte数组
        byte[] data = new byte[dataLength];
        // Fills the whole array, so exactly dataLength bytes are consumed. Zero gives an empty
        // array and reads nothing. A value above 32767 reads back as a negative short, and the
        // allocation above then throws NegativeArraySizeException.
        ByteReader.getInstance().readBytes(buffer, data);

        FileDataMessage msg = new FileDataMessage();
        msg.setFileId(fileId);
        msg.setFlag(flag);
        msg.setOffset(offset);
        msg.setBlockSize(blockSize);
        msg.setDataLength(dataLength);
        msg.setData(data);

        return msg;
    }

    /**
     * Satisfies the interface's Object-returning decode. Callers that need the concrete type can
     * call decodeBody directly.
     */
    @Override
    public Object decode(ByteBuf buffer) throws Exception{
        return decodeBody(buffer);
    }
}
