/*
 * Encodes a FileSubResponse as a short response code followed by a 256-byte fixed text field, 258
 * bytes per body, and decodes the same layout. Like the other body codecs, it is a stateless
 * singleton whose decode delegates to the typed decodeBody.
 */
package com.galnevel.protocol.binary.codec.packet.file;

import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.net.link.codec.body.BodyCodec;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.file.FileSubResponse;

import io.netty.buffer.ByteBuf;

public class QueryBodyCodec implements BodyCodec {

    private static final QueryBodyCodec instance = new QueryBodyCodec();
    /**
     * Width of the text field. It is shared by both directions, so the body size does not depend
     * on the text's content.
     */
    private static final int RESPONSE_TEXT_LENGTH = 256;

    private QueryBodyCodec() {
    }

    public static QueryBodyCodec getInstance() {
        return instance;
    }

    /**
     * 编码
     */
    @Override
    public void encode(BaseMessage body, ByteBuf buffer) throws Exception {
        // Any other message type, or null, is rejected before writing.
        if (null != body && body instanceof FileSubResponse) {
            FileSubResponse msg = (FileSubResponse) body;

            ByteWriter.getInstance().writeShort(msg.getResponseCode(), buffer);
            ByteWriter.getInstance().writeFixedString(msg.getResponseText(), buffer, RESPONSE_TEXT_LENGTH);
        } else {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
    }

    /**
     * 解码
     */
    public FileSubResponse decodeBody(ByteBuf buffer) throws Exception {
        short responseCode = ByteReader.getInstance().readShort(buffer);
        // Always reads the full 256-byte field, which leaves the buffer at the end of the body
        // whatever the text holds.
        String responseText = ByteReader.getInstance().readString(buffer, RESPONSE_TEXT_LENGTH);

        FileSubResponse msg = new FileSubResponse();
        msg.setResponseCode(responseCode);
        msg.setResponseText(responseText);

        return msg;
    }

    /**
     * The Object-returning form for BodyCodec. decodeBody gives the typed response.
     */
    @Override
    public Object decode(ByteBuf buffer) throws Exception {
        return decodeBody(buffer);
    }
}
