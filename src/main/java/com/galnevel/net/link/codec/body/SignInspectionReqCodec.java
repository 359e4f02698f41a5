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
        // The length fields are written as given and are not checked against the array sizes.
        // Decode relies on them to know how many bytes to read.
        ByteWriter.getInstance().writeShort(message.getDataLength(), byteBuf);
        ByteWriter.getInstance().writeBytes(message.getData(), byteBuf);
        ByteWriter.getInstance().writeShort(message.getSignLength(), byteBuf);
        ByteWriter.getInstance().writeBytes(message.getSign(), byteBuf);
    }

    /**
     * The layout is 1+1+2 bytes, then data of dataLength bytes, then 2 bytes, then extra of
     * extraLength bytes.
     */
    public SignInspectionRequest decodeBody(ByteBuf byteBuf) throws Exception {
        byte flagOne = ByteReader.getInstance().readByte(byteBuf);
        byte flagTwo = ByteReader.getInstance().readByte(byteBuf);
        // The length is read as a signed short. A value of 0 gives an empty array, and a negative
        // value makes the array allocation throw.
        short dataLength = ByteReader.getInstance().readShort(byteBuf);
        byte[] data = new byte[dataLength];
        ByteReader.getInstance().readBytes(byteBuf, data);
        short extraLength = ByteReader.getInstance().readShort(byteBuf);
        byte[] extra = new byte[extraLength];
        ByteReader.getInstance().readBytes(byteBuf, extra);

        SignInspectionRequest message = new SignInspectionRequest();
        message.setType(flagOne);
        message.setMode(flagTwo);
        message.setDataLength(dataLength);
        message.setData(data);
        message.setSignLength(extraLength);
        message.setSign(extra);

        return message;
    }

    @Override
    public Object decode(ByteBuf byteBuf) throws Exception {
        return decodeBody(byteBuf);
    }
}
