/*
 * Encodes a FileSubMessage as a 2-byte count followed by one byte per FileType. Decoding reads the
 * count, then maps each byte back through FileType.fromCode. The codec is a stateless singleton,
 * and decode delegates to the typed decodeBody.
 */
package com.galnevel.protocol.binary.codec.packet.file;

import com.galnevel.FileType;
import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.net.link.codec.body.BodyCodec;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.file.FileSubMessage;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

public class ListBodyCodec implements BodyCodec {

    private static final ListBodyCodec instance = new ListBodyCodec();

    private ListBodyCodec() {
    }

    public static ListBodyCodec getInstance() {
        return instance;
    }

    /**
     * 编码
     */
    @Override
    public void encode(BaseMessage body, ByteBuf buffer) throws Exception {
        if (null != body && body instanceof FileSubMessage) {
            FileSubMessage msg = (FileSubMessage) body;
            // The count comes from getSubCount(), not from the list size; decode reads exactly count
            // bytes, so the two must agree.
            ByteWriter.getInstance().writeShort(msg.getSubCount(), buffer);
            // Each file type contributes exactly one byte. For example, three types give a 5-byte
            // body including the count.
            for (FileType item : msg.getFileTypes()) {
                ByteWriter.getInstance().writeByte(item.getFileType(), buffer);
            }
        } else {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
    }

    /**
     * 解码
     */
    public FileSubMessage decodeBody(ByteBuf buffer) throws Exception {
        // Read as a signed short. A count written above 32767 comes back negative, and the
        // ArrayList constructor then throws IllegalArgumentException.
        short count = ByteReader.getInstance().readShort(buffer);
        List<FileType> fileTypes = new ArrayList<>(count);
        // A count of zero yields an empty list and consumes no further bytes.
        for (short i = 0; i < count; i++) {
            fileTypes.add(FileType.fromCode(ByteReader.getInstance().readByte(buffer)));
        }
        FileSubMessage msg = new FileSubMessage();
        // The stored count is the one read from the wire, so it matches the size of the decoded
        // list.
        msg.setSubCount(count);
        msg.setFileTypes(fileTypes);
        return msg;
    }

    /**
     * The Object-returning form required by BodyCodec. decodeBody gives the typed FileSubMessage.
     */
    @Override
    public Object decode(ByteBuf buffer) throws Exception {
        return decodeBody(buffer);
    }
}
