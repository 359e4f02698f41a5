/*
 * Encodes and decodes the signature-inspection request body, which has two variable-length parts,
 * each preceded by its own 2-byte length. Unlike the fixed-width codecs, the body size depends on
 * the data. For example, with a 64-byte signature and a 512-byte certificate it is 1+1+2+64+2+512
 * = 582 bytes.
 */
package com.galnevel.net.link.codec.body;

import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.SignInspectionRequest;

import io.netty.buffer.ByteBuf;

/**
 * description: SignInspectionReqCodec
 *
 */
public class SignInspectionReqCodec implements BodyCodec {
    private static final SignInspectionReqCodec instance = new SignInspectionReqCodec();

    private SignInspectionReqCodec() {

    }

    public static SignInspectionReqCodec getInstance() {
        return instance;
    }


    @Override
    public void encode(BaseMessage body, ByteBuf byteBuf) throws Exception {
        if (null == body || !(body instanceof SignInspectionRequest)) {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
        SignInspectionRequest message = (SignInspectionRequest) body;
        ByteWriter.getInstance().writeByte(message.getType(), byteBuf);
        ByteWriter.getInstance().writeByte(message.getMode(), byteBuf);
        // The written lengths come from the message fields, not from the arrays. decodeBody reads
        // exactly that many bytes, so each length must equal its array's size for the later fields
        // to line up.
        ByteWriter.getInstance().writeShort(message.getSignatureLength(), byteBuf);
        // writeBytes rejects a null array with NullPointerException, after type, mode and length
        // are already in the buffer.
        ByteWriter.getInstance().writeBytes(message.getSignature(), byteBuf);
        ByteWriter.getInstance().writeShort(message.getCertLength(), byteBuf);
        ByteWriter.getInstance().writeBytes(message.getCert(), byteBuf);
    }

    /**
     * The layout is 1+1+2 bytes, then the signature of signatureLength bytes, then 2 bytes, then
     * the certificate of certLength bytes.
     */
    public SignInspectionRequest decodeBody(ByteBuf byteBuf) throws Exception {
        byte type = ByteReader.getInstance().readByte(byteBuf);
        byte mode = ByteReader.getInstance().readByte(byteBuf);
        short signatureLength = ByteReader.getInstance().readShort(byteBuf);
        // The length is a signed short, so a wire value above 32767 arrives negative and the
        // allocation throws NegativeArraySizeException. A length larger than the readable bytes
        // makes readBytes throw IndexOutOfBoundsException.
        byte[] signature = new byte[signatureLength];
        ByteReader.getInstance().readBytes(byteBuf, signature);
        short certLength = ByteReader.getInstance().readShort(byteBuf);
        byte[] cert = new byte[certLength];
        ByteReader.getInstance().readBytes(byteBuf, cert);

        SignInspectionRequest message = new SignInspectionRequest();
        message.setType(type);
        message.setMode(mode);
        message.setSignatureLength(signatureLength);
        message.setSignature(signature);
        message.setCertLength(certLength);
        message.setCert(cert);

        return message;
    }

    @Override
    public Object decode(ByteBuf byteBuf) throws Exception {
        return decodeBody(byteBuf);
    }
}
