/*
 * Stateless singleton that pulls fields off a Netty ByteBuf for the body codecs, and each call
 * advances the reader index by the field's width. Numbers use ByteBuf's default big-endian order,
 * and strings are decoded with the configured market charset.
 */
package com.galnevel.net.link.codec;

import com.galnevel.config.AppConfig;

import io.netty.buffer.ByteBuf;

/**
 * description: ByteReader
 *
 */
public final class ByteReader {

    private static final ByteReader instance = new ByteReader();

    public static ByteReader getInstance() {
        return instance;
    }

    private ByteReader() {

    }

    /**
     * 读字符串.
     */
    public String readString(ByteBuf byteBuf, int fixedLen) {
        // A length of 0 gives an empty string, and a negative length is rejected before any
        // allocation. If fewer bytes are readable than fixedLen, readBytes throws
        // IndexOutOfBoundsException.
        if (fixedLen < 0) {
            throw new IllegalArgumentException("[String]- decode Exception, fixedLength:" + fixedLen);
        }

        byte[] byteArray = new byte[fixedLen];
        byteBuf.readBytes(byteArray);
        // Padding written by ByteWriter is not stripped, so the result keeps any trailing pad
        // characters.
        return new String(byteArray, AppConfig.getMarketCharset());
    }

    public int readInt(ByteBuf byteBuf) {
        return byteBuf.readInt();
    }

    public long readLong(ByteBuf byteBuf) {
        return byteBuf.readLong();
    }

    public boolean readBoolean(ByteBuf byteBuf) {
        return byteBuf.readBoolean();
    }

    public void readBytes(ByteBuf byteBuf, byte[] bytes) {
        byteBuf.readBytes(bytes);
    }

    public byte readByte(ByteBuf byteBuf) {
        return byteBuf.readByte();
    }

    public short readShort(ByteBuf buffer) {
        return buffer.readShort();
    }

    public int readUnsignedShort(ByteBuf buffer) {
        return buffer.readUnsignedShort();
    }
}
