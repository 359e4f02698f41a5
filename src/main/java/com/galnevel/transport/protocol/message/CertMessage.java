/*
 * Certificate message body with a fixed 8-byte length under its own type code.
 */
package com.galnevel.transport.protocol.message;

import com.galnevel.transport.protocol.MessageType;

/**
 * 证书消息
 *
 */
public class CertMessage extends BaseMessage {

    /**
     * 证书消息定长长度
     */
    public static final int CERT_LENGTH = 8;
    /**
     * length() returns CERT_LENGTH whatever this array holds, so the reported size matches the
     * array only when it has exactly 8 bytes.
     */
    private byte[] certData;

    public byte[] getCertData() {
        return certData;
    }

    public void setCertData(byte[] certData) {
        this.certData = certData;
    }

    @Override
    public int length() {
        return CERT_LENGTH;
    }

    @Override
    public String getMsgType() {
        return MessageType.CERT.getCode();
    }
}
