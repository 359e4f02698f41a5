/*
 * File data block body: a file id, a flag, an offset, a block size and a chunk of bytes whose
 * declared dataLength sets the body size.
 */
package com.galnevel.transport.protocol.message.file;

import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.BaseMessage;

public class FileDataMessage extends BaseMessage {
    private int fileId;
    /**
     * Boxed Byte; it starts as null until set.
     */
    private Byte flag;
    private int offset;
    private int blockSize;
    private short dataLength;
    private byte[] data;



    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public Byte getFlag() {
        return flag;
    }

    public void setFlag(Byte flag) {
        this.flag = flag;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public short getDataLength() {
        return dataLength;
    }

    public void setDataLength(short dataLength) {
        this.dataLength = dataLength;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * 15 fixed bytes (4+1+4+4+2) plus dataLength; e.g. dataLength 1024 gives 1039. It reads the
     * field, not data.length.
     */
    @Override
    public int length() {
        return 4 + 1 + 4 + 4 + 2 + dataLength;
    }

    /**
     * Static, so the 15-byte fixed part is available without an instance; length() minus this is
     * the data size.
     */
    public static int getFixedLength() {
        return 4 + 1 + 4 + 4 + 2;
    }

    @Override
    public String getMsgType() {
        return MessageType.FILE_DATA.getCode();
    }
}
