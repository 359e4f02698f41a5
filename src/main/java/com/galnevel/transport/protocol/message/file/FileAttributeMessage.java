/*
 * File attribute body describing one file: instrument and exchange codes, file name, attribute
 * count, a flag, type and status bytes, and create and modify times. It reports a fixed 95 bytes
 * under the file-attribute type code, whatever the string contents.
 */
package com.galnevel.transport.protocol.message.file;

import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.BaseMessage;

/**
 * 文件属性消息
 *
 */
public class FileAttributeMessage extends BaseMessage {
    private String instrumentId;
    private String exchangeCode;
    private String fileName;
    private int attributeCount;
    /**
     * Boxed Byte, so unlike fileType and fileStatus it starts as null and getFlag can return null;
     * unboxing that to a byte throws NullPointerException.
     */
    private Byte flag;
    private byte fileType;
    private byte fileStatus;
    /**
     * Times are stored as 32-bit ints; their unit and epoch are not defined here.
     */
    private int createTime;
    private int modifyTime;

    public String getInstrumentId() {
        return instrumentId;
    }

    public void setInstrumentId(String instrumentId) {
        this.instrumentId = instrumentId;
    }

    public String getExchangeCode() {
        return exchangeCode;
    }

    public void setExchangeCode(String exchangeCode) {
        this.exchangeCode = exchangeCode;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getAttributeCount() {
        return attributeCount;
    }

    public void setAttributeCount(int attributeCount) {
        this.attributeCount = attributeCount;
    }

    public Byte getFlag() {
        return flag;
    }

    public void setFlag(Byte flag) {
        this.flag = flag;
    }

    public byte getFileType() {
        return fileType;
    }

    public void setFileType(byte fileType) {
        this.fileType = fileType;
    }

    public byte getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(byte fileStatus) {
        this.fileStatus = fileStatus;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public int getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(int modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Constant 95; none of the three strings changes the reported size, even when null.
     */
    @Override
    public int length() {
        return 95;
    }

    @Override
    public String getMsgType() {
        return MessageType.FILE_ATTRIBUTE.getCode();
    }
}
