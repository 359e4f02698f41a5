/*
 * Encodes a FileAttributeMessage as a body of fixed size: three fixed-width strings (64, 8 and 8
 * bytes), an int attribute count, three single bytes, and two ints for create and modify time, 95
 * bytes in all. No field's width depends on the data, so decode reads the same sequence back
 * without any length prefix. The codec is a stateless singleton and keeps the shared ByteWriter
 * and ByteReader in static fields rather than fetching them on each call.
 */
package com.galnevel.protocol.binary.codec.packet.file;

import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.net.link.codec.body.BodyCodec;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.file.FileAttributeMessage;

import io.netty.buffer.ByteBuf;

public class LoginBodyCodec implements BodyCodec {

    private static final LoginBodyCodec instance = new LoginBodyCodec();
    /**
     * Widths in bytes of the three string fields. Each is used by both encode and decode, so
     * changing one changes the wire layout for both sides.
     */
    private static final int INSTRUMENT_ID_LENGTH = 64;
    private static final int EXCHANGE_CODE_LENGTH = 8;
    private static final int FILE_NAME_LENGTH = 8;

    /**
     * Cached once so the encode and decode paths do not call getInstance for every field.
     */
    private static final ByteWriter writer = ByteWriter.getInstance();
    private static final ByteReader reader = ByteReader.getInstance();


    private LoginBodyCodec() {
    }

    public static LoginBodyCodec getInstance() {
        return instance;
    }

    /**
     * 编码
     */
    @Override
    public void encode(BaseMessage body, ByteBuf buffer) throws Exception {
        // Any other message type, or null, is rejected before anything is written.
        if (null != body && body instanceof FileAttributeMessage) {
            FileAttributeMessage msg = (FileAttributeMessage) body;
            writer.writeFixedString(msg.getInstrumentId(), buffer, INSTRUMENT_ID_LENGTH);
            writer.writeFixedString(msg.getExchangeCode(), buffer, EXCHANGE_CODE_LENGTH);
            writer.writeFixedString(msg.getFileName(), buffer, FILE_NAME_LENGTH);
            // Written as a plain int with nothing following per attribute, so here it is only a
            // value, not a count of further items.
            writer.writeInt(msg.getAttributeCount(), buffer);

            // The three one-byte fields come before the two ints. decode reads them in the same
            // order.
            writer.writeByte(msg.getFlag(), buffer);
            writer.writeByte(msg.getFileType(), buffer);
            writer.writeByte(msg.getFileStatus(), buffer);

            writer.writeInt(msg.getCreateTime(), buffer);
            writer.writeInt(msg.getModifyTime(), buffer);
        } else {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
    }

    /**
     * 解码
     */
    public FileAttributeMessage decodeBody(ByteBuf buffer) throws Exception {

        // Byte offsets: instrumentId 0 to 63, exchangeCode 64 to 71, fileName 72 to 79, and
        // attributeCount starts at 80.
        String instrumentId = reader.readString(buffer, INSTRUMENT_ID_LENGTH);
        String exchangeCode = reader.readString(buffer, EXCHANGE_CODE_LENGTH);
        String fileName = reader.readString(buffer, FILE_NAME_LENGTH);

        int attributeCount = reader.readInt(buffer);


        // The flag at offset 84 is boxed into a Byte, while the next two bytes stay primitive. All
        // three are then passed to their setters as read.
        Byte flag = reader.readByte(buffer);
        byte fileType = reader.readByte(buffer);
        byte fileStatus = reader.readByte(buffer);

        // The two ints sit at offsets 87 and 91 and end the body at byte 95.
        int createTime = reader.readInt(buffer);
        int modifyTime = reader.readInt(buffer);

        FileAttributeMessage msg = new FileAttributeMessage();

        msg.setInstrumentId(instrumentId);
        msg.setExchangeCode(exchangeCode);
        msg.setFileName(fileName);
        msg.setAttributeCount(attributeCount);

        msg.setFlag(flag);
        msg.setFileType(fileType);
        msg.setFileStatus(fileStatus);

        msg.setCreateTime(createTime);
        msg.setModifyTime(modifyTime);

        return msg;
    }

    @Override
    public Object decode(ByteBuf buffer) throws Exception {
        return decodeBody(buffer);
    }
}
