/*
 * Encodes and decodes the login response body: a 2-byte response code, a 2-byte session timeout
 * and a 256-byte session id string, 260 bytes in total.
 */
package com.galnevel.net.link.codec.body;

import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.LoginResponse;

import io.netty.buffer.ByteBuf;

/**
 * description: LoginRespCodec
 */
public class LoginRespCodec implements BodyCodec {
    private static final LoginRespCodec instance = new LoginRespCodec();
    private static final int SESSION_ID_LENGTH = 256;

    private LoginRespCodec() {

    }

    public static LoginRespCodec getInstance() {
        return instance;
    }

    @Override
    public void encode(BaseMessage body, ByteBuf byteBuf) throws Exception {
        if (null == body || !(body instanceof LoginResponse)) {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
        LoginResponse message = (LoginResponse) body;
        // The field order here must match decodeBody. A null session id throws
        // NullPointerException after the two shorts have already been written.
        ByteWriter.getInstance().writeShort(message.getResponseCode(), byteBuf);
        ByteWriter.getInstance().writeShort(message.getSessionTimeout(), byteBuf);
        ByteWriter.getInstance().writeFixedString(message.getSessionId(), byteBuf, SESSION_ID_LENGTH);
    }

    public LoginResponse decodeBody(ByteBuf byteBuf) throws Exception {
        // readShort is signed, so a wire value above 32767 decodes as negative, matching how
        // writeShort stored the short.
        short responseCode = ByteReader.getInstance().readShort(byteBuf);
        short sessionTimeout = ByteReader.getInstance().readShort(byteBuf);
        // The session id keeps its padding. For example, a 40-byte id comes back followed by 216
        // pad bytes decoded as text.
        String sessionId = ByteReader.getInstance().readString(byteBuf, SESSION_ID_LENGTH);

        LoginResponse message = new LoginResponse();
        message.setResponseCode(responseCode);
        message.setSessionTimeout(sessionTimeout);
        message.setSessionId(sessionId);

        return message;
    }

    @Override
    public Object decode(ByteBuf byteBuf) throws Exception {
        return decodeBody(byteBuf);
    }
}
