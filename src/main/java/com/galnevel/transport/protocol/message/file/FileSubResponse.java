/*
 * File subscription response body with a short response code and a response text, reported as a
 * fixed 258 bytes under the file-subscription-response type code.
 */
package com.galnevel.transport.protocol.message.file;

import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.BaseMessage;

public class FileSubResponse extends BaseMessage {
    private short responseCode;
    private String responseText;

    public short getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(short responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    /**
     * Stays 258 whatever the text length, or if the text is null.
     */
    @Override
    public int length() {
        return 258;
    }

    @Override
    public String getMsgType() {
        return MessageType.FILE_SUB_RESP.getCode();
    }
}
