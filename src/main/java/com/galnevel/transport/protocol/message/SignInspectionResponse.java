/*
 * Signature-inspection response body with a code, a text, a result flag and a variable-length data
 * block whose declared size drives length().
 */
package com.galnevel.transport.protocol.message;

import com.galnevel.transport.protocol.MessageType;

public class SignInspectionResponse extends BaseMessage {

    private short responseCode;
    private String responseText;
    private byte resultFlag;
    /**
     * A short, so it can describe at most 32767 bytes of data.
     */
    private short dataLength;
    private byte[] data;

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

    public byte getResultFlag() {
        return resultFlag;
    }

    public void setResultFlag(byte resultFlag) {
        this.resultFlag = resultFlag;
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
     * Fixed 261 bytes plus dataLength; e.g. dataLength 20 gives 281. It reads the dataLength
     * field, not data.length, so setDataLength has to match the array.
     */
    @Override
    public int length() {
        return 261 + dataLength;
    }

    @Override
    public String getMsgType() {
        return MessageType.SIGN_INSPECTION_RESP.getCode();
    }
}
