package com.galnevel.transport.protocol.message;

import com.galnevel.transport.protocol.MessageType;

/**
 * 签名鉴权请求消息
 *
 */
public class SignInspectionRequest extends BaseMessage {

    /*
     * 鉴权类型
     */
    private byte type;
    //鉴权方式
    private byte mode;
    /**
     * length() reads dataLength and signLength, not the array sizes, so each must be set to match
     * its array.
     */
    private short dataLength;
    private byte[] data;
    private short signLength;
    private byte[] sign;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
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

    public short getSignLength() {
        return signLength;
    }

    public void setSignLength(short signLength) {
        this.signLength = signLength;
    }

    public byte[] getSign() {
        return sign;
    }

    public void setSign(byte[] sign) {
        this.sign = sign;
    }

    @Override
    public int length() {
        // 4 fixed bytes, the data, 2 more fixed bytes, then the signature; e.g. dataLength 32 and
        // signLength 64 give 4+32+2+64 = 102.
        return 4 + dataLength + 2 + signLength;
    }

    @Override
    public String getMsgType() {
        return MessageType.SIGN_INSPECTION_REQ.getCode();
    }
}
