/*
 * Encodes and decodes the certificate message body, which is a fixed-width block of raw
 * certificate bytes with no length prefix.
 */
package com.galnevel.net.link.codec.body;

import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.CertMessage;

import io.netty.buffer.ByteBuf;

/**
 * description: CertCodec
 *
 */
public class CertCodec implements BodyCodec {
    private static final CertCodec instance = new CertCodec();


    private CertCodec() {

    }

    public static CertCodec getInstance() {
        return instance;
    }

    @Override
    public void encode(BaseMessage body, ByteBuf byteBuf) throws Exception {
        // Null and any other message type are rejected with IllegalArgumentException before the
        // cast.
        if (null == body || !(body instanceof CertMessage)) {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
        CertMessage message = (CertMessage) body;
        // Certificate data longer than CERT_LENGTH is cut with a warning, and shorter data is
        // padded with the space byte. Null data fails with NullPointerException.
        ByteWriter.getInstance().writeFixedBytes(message.getCertData(), byteBuf, CertMessage.CERT_LENGTH);
    }

    public CertMessage decodeBody(ByteBuf byteBuf) throws Exception {
        // The certificate message is fixed at CERT_LENGTH bytes both ways: encode pads or cuts the
        // data to that length.
        byte[] certData = new byte[CertMessage.CERT_LENGTH];
        ByteReader.getInstance().readBytes(byteBuf, certData);
        CertMessage message = new CertMessage();
        message.setCertData(certData);
        return message;
    }

    @Override
    public Object decode(ByteBuf byteBuf) throws Exception {
        return decodeBody(byteBuf);
    }
}
