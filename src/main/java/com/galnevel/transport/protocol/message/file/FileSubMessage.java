/*
 * File subscription body listing the file types a client subscribes to, under the
 * file-subscription type code.
 */
package com.galnevel.transport.protocol.message.file;

import com.galnevel.FileType;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.BaseMessage;

import java.util.List;

public class FileSubMessage extends BaseMessage {
    private short subCount;
    private List<FileType> fileTypes;

    public short getSubCount() {
        return subCount;
    }

    public void setSubCount(short subCount) {
        this.subCount = subCount;
    }

    public List<FileType> getFileTypes() {
        return fileTypes;
    }

    public void setFileTypes(List<FileType> fileTypes) {
        this.fileTypes = fileTypes;
    }

    /**
     * 2 bytes plus subCount; e.g. subCount 3 gives 5. The list's size is not consulted, so
     * subCount has to agree with it.
     */
    @Override
    public int length() {
        return 2 + subCount;
    }

    @Override
    public String getMsgType() {
        return MessageType.FILE_SUB.getCode();
    }
}
