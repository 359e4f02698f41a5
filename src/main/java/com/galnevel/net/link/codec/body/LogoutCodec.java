/*
 * Encodes and decodes the logout body: a 2-byte result code followed by a 256-byte reason string,
 * 258 bytes in total.
 */
package com.galnevel.net.link.codec.body;

import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.LogoutRequest;

import io.netty.buffer.ByteBuf;

/**
 * description: LogoutCodec
 *
 */
class LogoutCodec implements BodyCodec {
    private static final LogoutCodec instance = new LogoutCodec();
    private static final int LOGOUT_REASON_LENGTH = 256;

    private LogoutCodec() {

    }

    public static LogoutCodec getInstance() {
        return instance;
    }

    @Override
    public void encode(BaseMessage body, ByteBuf byteBuf) throws Exception {
        // A null body or one that is not a LogoutRequest is rejected before anything is written,
        // so the buffer is left untouched.
        if (null == body || !(body instanceof LogoutRequest)) {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
        LogoutRequest message = (LogoutRequest) body;
        ByteWriter.getInstance().writeShort(message.getResultCode(), byteBuf);
        // A longer reason is cut to 256 bytes with a warning, and a shorter one is padded. A null
        // reason throws after the result code has already been written.
        ByteWriter.getInstance().writeFixedString(message.getLogoutReason(), byteBuf, LOGOUT_REASON_LENGTH);
    }

    public LogoutRequest decodeBody(ByteBuf byteBuf) throws Exception {
        short resultCode = ByteReader.getInstance().readShort(byteBuf);
        // The reason comes back with its padding included.
        String logoutReason = ByteReader.getInstance().readString(byteBuf, LOGOUT_REASON_LENGTH);

        LogoutRequest message = new LogoutRequest();
        message.setResultCode(resultCode);
        message.setLogoutReason(logoutReason);

        return message;
    }

    @Override
    public Object decode(ByteBuf byteBuf) throws Exception {
        return decodeBody(byteBuf);
    }
}
