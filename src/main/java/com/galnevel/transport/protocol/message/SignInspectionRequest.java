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
     * length() reads signatureLength and certLength, not the array sizes, so each must be set to
     * match its array.
     */
    private short signatureLength;
    private byte[] signature;
    private short certLength;
    private byte[] cert;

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

    public short getSignatureLength() {
        return signatureLength;
    }

    public void setSignatureLength(short signatureLength) {
        this.signatureLength = signatureLength;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public short getCertLength() {
        return certLength;
    }

    public void setCertLength(short certLength) {
        this.certLength = certLength;
    }

    public byte[] getCert() {
        return cert;
    }

    public void setCert(byte[] cert) {
        this.cert = cert;
    }

    @Override
    public int length() {
        // 4 fixed bytes, the signature, 2 more fixed bytes, then the certificate; e.g.
        // signatureLength 32 and certLength 64 give 4+32+2+64 = 102.
        return 4 + signatureLength + 2 + certLength;
    }

    @Override
    public String getMsgType() {
        return MessageType.SIGN_INSPECTION_REQ.getCode();
    }
}
