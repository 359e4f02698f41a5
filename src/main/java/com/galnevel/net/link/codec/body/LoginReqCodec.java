/*
 * Encodes and decodes the login request body as a fixed 98-byte layout. The fields are account id
 * (32 bytes), password (32), device id (8), token (8), a 2-byte version, client IP (8) and client
 * MAC (8). Text fields are fixed-width strings padded or cut by ByteWriter, and decodeBody must
 * read them in the same order encode writes them.
 */
package com.galnevel.net.link.codec.body;

import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.LoginRequest;

import io.netty.buffer.ByteBuf;

/**
 * description: LoginReqCodec
 */
class LoginReqCodec implements BodyCodec {
    private static final LoginReqCodec instance = new LoginReqCodec();
    private static final int ACCOUNT_ID_LENGTH = 32;
    private static final int PASSWORD_LENGTH = 32;
    private static final int DEVICE_ID_LENGTH = 8;
    private static final int TOKEN_LENGTH = 8;
    private static final int CLIENT_IP_LENGTH = 8;
    private static final int CLIENT_MAC_LENGTH = 8;

    /**
     * Shared stateless singletons, cached so each field read or write avoids a getInstance call.
     */
    private static final ByteWriter writer = ByteWriter.getInstance();
    private static final ByteReader reader = ByteReader.getInstance();

    private LoginReqCodec() {

    }

    public static LoginReqCodec getInstance() {
        return instance;
    }

    @Override
    public void encode(BaseMessage body, ByteBuf byteBuf) throws Exception {
        if (null == body || !(body instanceof LoginRequest)) {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
        LoginRequest message = (LoginRequest) body;
        // A null string field makes writeFixedString throw NullPointerException, and any fields
        // before it remain written in the buffer.
        writer.writeFixedString(message.getAccountId(), byteBuf, ACCOUNT_ID_LENGTH);
        writer.writeFixedString(message.getPassword(), byteBuf, PASSWORD_LENGTH);
        writer.writeFixedString(message.getDeviceId(), byteBuf, DEVICE_ID_LENGTH);
        writer.writeFixedString(message.getToken(), byteBuf, TOKEN_LENGTH);
        writer.writeShort(message.getVersion(), byteBuf);
        writer.writeFixedString(message.getClientIp(), byteBuf, CLIENT_IP_LENGTH);
        writer.writeFixedString(message.getClientMac(), byteBuf, CLIENT_MAC_LENGTH);

    }

    public LoginRequest decodeBody(ByteBuf byteBuf) throws Exception {
        // Strings keep their padding. For example, an account id written as 5 bytes comes back as
        // those 5 characters followed by the 27 pad bytes decoded as text.
        String accountId = reader.readString(byteBuf, ACCOUNT_ID_LENGTH);
        String password = reader.readString(byteBuf, PASSWORD_LENGTH);
        String deviceId = reader.readString(byteBuf, DEVICE_ID_LENGTH);
        String token = reader.readString(byteBuf, TOKEN_LENGTH);
        // The version sits between the token and the client IP as 2 big-endian bytes, so moving it
        // would shift every later field.
        short version = reader.readShort(byteBuf);
        String clientIp = reader.readString(byteBuf, CLIENT_IP_LENGTH);
        String clientMac = reader.readString(byteBuf, CLIENT_MAC_LENGTH);

        LoginRequest message = new LoginRequest();
        message.setAccountId(accountId);
        message.setPassword(password);
        message.setDeviceId(deviceId);
        message.setToken(token);
        message.setVersion(version);
        message.setClientIp(clientIp);
        message.setClientMac(clientMac);

        return message;
    }

    @Override
    public Object decode(ByteBuf byteBuf) throws Exception {
        return decodeBody(byteBuf);
    }
}
