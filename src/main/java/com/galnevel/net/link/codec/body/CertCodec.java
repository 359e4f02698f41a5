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
        if (null == body || !(body instanceof CertMessage)) {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
        CertMessage message = (CertMessage) body;
        ByteWriter.getInstance().writeBytes(message.getCertData(), byteBuf);
    }

    public CertMessage decodeBody(ByteBuf byteBuf) throws Exception {
        // Decode always reads exactly 8 bytes. Encode writes the whole array with no length
        // prefix, so the decoder only reads it back correctly if the array is 8 bytes long.
        byte[] certData = new byte[8];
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
