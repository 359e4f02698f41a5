/*
 * Encodes a MarketSubResponse as a short response code followed by a 256-byte fixed text field,
 * 258 bytes per body, and decodes the same layout back. It is a stateless singleton whose decode
 * delegates to the typed decodeBody.
 */
package com.galnevel.protocol.binary.codec.packet.market;

import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.net.link.codec.body.BodyCodec;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.market.MarketSubResponse;

import io.netty.buffer.ByteBuf;

public class TextBodyCodec implements BodyCodec {

    /**
     * Width of the text field. It is shared by both directions, so the body size does not vary
     * with the text.
     */
    private static final int RESPONSE_TEXT_LENGTH = 256;

    private static final TextBodyCodec instance = new TextBodyCodec();

    private TextBodyCodec() {
    }

    public static TextBodyCodec getInstance() {
        return instance;
    }

    /**
     * 编码
     */
    @Override
    public void encode(BaseMessage body, ByteBuf buffer) throws Exception {
        // Any other message type, or null, is rejected before writing.
        if (null != body && body instanceof MarketSubResponse) {
            MarketSubResponse msg = (MarketSubResponse) body;

            // The code goes first, then the text field. decode relies on this order.
            ByteWriter.getInstance().writeShort(msg.getResponseCode(), buffer);
            ByteWriter.getInstance().writeFixedString(msg.getResponseText(), buffer, RESPONSE_TEXT_LENGTH);
        } else {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
    }

    /**
     * 解码
     */
    public MarketSubResponse decodeBody(ByteBuf buffer) throws Exception {
        short responseCode = ByteReader.getInstance().readShort(buffer);
        // Always consumes the full 256-byte field, leaving the buffer positioned at the end of the
        // body.
        String responseText = ByteReader.getInstance().readString(buffer, RESPONSE_TEXT_LENGTH);

        MarketSubResponse msg = new MarketSubResponse();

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
