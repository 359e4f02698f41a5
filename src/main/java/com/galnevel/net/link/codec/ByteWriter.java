/*
 * Stateless singleton that appends fields to a Netty ByteBuf for the body codecs, as the
 * write-side counterpart of ByteReader. Strings go out in the market charset as fixed-width
 * fields, padded with the configured space byte or cut to length. Each field therefore fills its
 * declared width, and decoders can read it back by position.
 */
package com.galnevel.net.link.codec;

import com.galnevel.config.AppConfig;
import com.galnevel.config.MessageConstant;

import io.netty.buffer.ByteBuf;

import lombok.extern.log4j.Log4j2;

/**
 * description: ByteWriter
 */
@Log4j2
public final class ByteWriter {
    private static final ByteWriter instance = new ByteWriter();

    public static ByteWriter getInstance() {
        return instance;
    }

    private ByteWriter() {

    }

    /**
     * 写固定长度字符串.
     */
    public void writeFixedString(String encodeValue, ByteBuf byteBuf, int fixedLen) throws NullPointerException {
        if (null == encodeValue) {
            throw new NullPointerException("encodeValue is null.");
        }
        byte[] bytes = encodeValue.getBytes(AppConfig.getMarketCharset());
        writeFixedBytes(bytes, byteBuf, fixedLen);
    }

    /**
     * For a non-negative fixedLen, this writes exactly fixedLen bytes. For example, 3 bytes with
     * fixedLen 8 are written followed by 5 pad bytes. With 10 bytes and fixedLen 8, a warning is
     * logged and only the first 8 bytes are written.
     */
    public void writeFixedBytes(byte[] bytes, ByteBuf byteBuf, int fixedLen) {
        if (bytes.length <= fixedLen) {
            byteBuf.writeBytes(bytes);
            int i = fixedLen - bytes.length;
            while (i-- > 0) {
                // 以空格补齐.
                byteBuf.writeByte(MessageConstant.getSpaceCode());
            }
        } else {
            log.warn("encode value exceed length. fixedLen:{}, length:{}, value:{}",
                    fixedLen, bytes.length, bytes);
            byteBuf.writeBytes(bytes, 0, fixedLen);
        }
    }

    public void writeInt(int value, ByteBuf byteBuf) {
        byteBuf.writeInt(value);
    }

    public void writeLong(long value, ByteBuf byteBuf) {
        byteBuf.writeLong(value);
    }

    public void writeBoolean(boolean value, ByteBuf byteBuf) {
        byteBuf.writeBoolean(value);
    }

    public void writeByte(byte value, ByteBuf byteBuf) {
        byteBuf.writeByte(value);
    }

    public void writeBytes(byte[] bytes, ByteBuf byteBuf) {
        if (null == bytes) {
            throw new NullPointerException("bytes is null.");
        }
        byteBuf.writeBytes(bytes, 0, bytes.length);
    }

    public void writeShort(short value, ByteBuf byteBuf) {
        byteBuf.writeShort(value);
    }
}
