/*
 * Fixed 30-byte frame header holding the message length, a 4-byte type code, send time, sequence
 * number, retry count and version. Its static offset methods give where each field starts, so raw
 * bytes can be read in place. The type code is checked on set to encode to exactly 4 bytes in the
 * configured market charset.
 */
package com.galnevel.transport.protocol.message;

import com.galnevel.config.AppConfig;

/**
 * 消息头
 *
 */
public class MessageHeader implements Sizable {
    private int msgLength;
    /**
     * 消息类型 {@link com.galnevel.transport.protocol.MessageType}
     */
    private String msgType;

    private long sendTime;
    private long sequence;
    private int retryCount;

    private short version;

    public static final int HEADER_LENGTH = 4;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        // Byte count is measured in AppConfig's market charset, not in characters; e.g. a 4-letter
        // ASCII code passes in an ASCII-compatible charset, while a 3-letter one throws. A null
        // msgType fails inside getBytes.
        if (HEADER_LENGTH != msgType.getBytes(AppConfig.getMarketCharset()).length) {
            throw new IllegalArgumentException("msgType is error. msgType:" + msgType);
        }
        this.msgType = msgType;
    }

    public int getMsgLength() {
        return msgLength;
    }

    public void setMsgLength(int msgLength) {
        this.msgLength = msgLength;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public short getVersion() {
        return version;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    /**
     * 4+8+4+2+12 = 30, which equals versionOffset() 28 plus 2 bytes for the short version.
     */
    @Override
    public int length() {
        return HEADER_LENGTH + 8 + 4 + 2+12;
    }

    /**
     * msgType starts at 4, leaving 4 bytes at offset 0 ahead of it.
     */
    public static int msgTypeOffset() {
        return HEADER_LENGTH;
    }

    /**
     * sendTime occupies bytes 8 to 15, so sequence starts at 16, even though sendTimeOffset is
     * declared after this method.
     */
    public static int sequenceOffset() {
        return HEADER_LENGTH + 8 + 4;
    }

    public static int sendTimeOffset() {
        return HEADER_LENGTH + 4;
    }
    /**
     * The 8-byte sequence ends at 24, where the retry count begins; version follows at 28 after
     * its 4 bytes.
     */
    public static int retryOffset() {
        return HEADER_LENGTH + 8 + 4 + 8;
    }
    public static int versionOffset() {
        return HEADER_LENGTH + 8 + 4+12;
    }
}
