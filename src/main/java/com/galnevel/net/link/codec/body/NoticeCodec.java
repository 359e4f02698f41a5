/*
 * Encodes and decodes the notice body, which is a single 256-byte text field in the market
 * charset.
 */
package com.galnevel.net.link.codec.body;

import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.NoticeMessage;

import io.netty.buffer.ByteBuf;

/**
 * description: NoticeCodec
 *
 */
public class NoticeCodec implements BodyCodec {
    private static final NoticeCodec instance = new NoticeCodec();
    private static final int NOTICE_TEXT_LENGTH = 256;

    private NoticeCodec() {

    }

    public static NoticeCodec getInstance() {
        return instance;
    }

    @Override
    public void encode(BaseMessage body, ByteBuf byteBuf) throws Exception {
        if (null == body || !(body instanceof NoticeMessage)) {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
        NoticeMessage message = (NoticeMessage) body;
        // The text is padded or cut to exactly 256 bytes. For example, a 300-byte notice loses its
        // last 44 bytes and a warning is logged.
        ByteWriter.getInstance().writeFixedString(message.getNoticeText(), byteBuf, NOTICE_TEXT_LENGTH);
    }

    public NoticeMessage decodeBody(ByteBuf byteBuf) throws Exception {
        // This consumes exactly 256 bytes and keeps any padding in the returned text. If fewer
        // bytes are readable, it throws IndexOutOfBoundsException.
        String noticeText = ByteReader.getInstance().readString(byteBuf, NOTICE_TEXT_LENGTH);
        NoticeMessage message = new NoticeMessage();
        message.setNoticeText(noticeText);
        return message;
    }

    @Override
    public Object decode(ByteBuf byteBuf) throws Exception {
        return decodeBody(byteBuf);
    }
}
