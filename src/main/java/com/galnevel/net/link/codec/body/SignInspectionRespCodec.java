/*
 * Encodes and decodes the signature-inspection response body: a 2-byte response code, a 256-byte
 * response text, a 1-byte result flag, a 2-byte data length and then that many data bytes. The
 * size is 261 bytes plus the data, so 10 bytes of data give 271 bytes.
 */
package com.galnevel.net.link.codec.body;

import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.SignInspectionResponse;

import io.netty.buffer.ByteBuf;

/**
 * description: SignInspectionRespCodec
 */
class SignInspectionRespCodec implements BodyCodec {
    private static final SignInspectionRespCodec instance = new SignInspectionRespCodec();
    private static final int REASON_LENGTH = 256;

    private SignInspectionRespCodec() {

    }

    public static SignInspectionRespCodec getInstance() {
        return instance;
    }


    @Override
    public void encode(BaseMessage body, ByteBuf byteBuf) throws Exception {
        if (null == body || !(body instanceof SignInspectionResponse)) {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
        SignInspectionResponse message = (SignInspectionResponse) body;
        ByteWriter.getInstance().writeShort(message.getResponseCode(), byteBuf);
        ByteWriter.getInstance().writeFixedString(message.getResponseText(), byteBuf, REASON_LENGTH);
        ByteWriter.getInstance().writeByte(message.getResultFlag(), byteBuf);
        // The data length is taken from the field, not from the array, so it must match the size
        // of data or decodeBody reads a misaligned body.
        ByteWriter.getInstance().writeShort(message.getDataLength(), byteBuf);
        ByteWriter.getInstance().writeBytes(message.getData(), byteBuf);
    }

    public SignInspectionResponse decodeBody(ByteBuf byteBuf) throws Exception {
        short statusCode = ByteReader.getInstance().readShort(byteBuf);
        String reason = ByteReader.getInstance().readString(byteBuf, REASON_LENGTH);
        // The local names differ from the setters: statusCode fills responseCode, reason fills
        // responseText and flag fills resultFlag.
        byte flag = ByteReader.getInstance().readByte(byteBuf);
        short dataLength = ByteReader.getInstance().readShort(byteBuf);
        // A negative dataLength, which comes from a wire value above 32767, makes this allocation
        // throw NegativeArraySizeException.
        byte[] data = new byte[dataLength];
        ByteReader.getInstance().readBytes(byteBuf, data);

        SignInspectionResponse message = new SignInspectionResponse();
        message.setResponseCode(statusCode);
        message.setResponseText(reason);
        message.setResultFlag(flag);
        message.setDataLength(dataLength);
        message.setData(data);

        return message;
    }

    @Override
    public Object decode(ByteBuf byteBuf) throws Exception {
        return decodeBody(byteBuf);
    }
}
