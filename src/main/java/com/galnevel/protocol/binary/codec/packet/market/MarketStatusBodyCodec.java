/*
 * Writes and reads a MarketStatusMessage as a fixed layout with no length prefix. Each field sits
 * at a set offset, so encode and decode must keep the same order and widths. The codec is a
 * stateless singleton: encode rejects any message that is not a MarketStatusMessage, and decode
 * returns decodeBody's typed result as Object.
 */
package com.galnevel.protocol.binary.codec.packet.market;

import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.net.link.codec.body.BodyCodec;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.market.MarketStatusMessage;

import io.netty.buffer.ByteBuf;

/**
 * Layout: securityType(1), tradeSesMode(1), tradingSessionId(8), totNoRelatedSym(4), 14 bytes in
 * all.
 */
public class MarketStatusBodyCodec implements BodyCodec {

    /**
     * Width of the session id field. It is shared by both directions, so changing it moves
     * totNoRelatedSym for both.
     */
    private static final int TRADING_SESSION_ID_LENGTH = 8;

    private static final MarketStatusBodyCodec instance = new MarketStatusBodyCodec();

    private MarketStatusBodyCodec() {
    }

    public static MarketStatusBodyCodec getInstance() {
        return instance;
    }

    /**
     * 编码
     */
    @Override
    public void encode(BaseMessage body, ByteBuf buffer) throws Exception {
        // Null or any other message type is rejected before writing.
        if (null != body && body instanceof MarketStatusMessage) {
            MarketStatusMessage msg = (MarketStatusMessage) body;

            // securityType at offset 0 and tradeSesMode at offset 1, one byte each.
            ByteWriter.getInstance().writeByte(msg.getSecurityType(), buffer);
            ByteWriter.getInstance().writeByte(msg.getTradeSesMode(), buffer);
            // The session id is always padded or cut to 8 bytes, keeping totNoRelatedSym at offset
            // 10.
            ByteWriter.getInstance().writeFixedString(msg.getTradingSessionId(), buffer, TRADING_SESSION_ID_LENGTH);
            ByteWriter.getInstance().writeInt(msg.getTotNoRelatedSym(), buffer);

        } else {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
    }

    /**
     * 解码
     */
    public MarketStatusMessage decodeBody(ByteBuf buffer) throws Exception {
        // Read in the same order as encode, one byte each, before the session id at offset 2.
        byte securityType = ByteReader.getInstance().readByte(buffer);
        byte tradeSesMode = ByteReader.getInstance().readByte(buffer);
        // Reads the same 8-byte width that encode wrote, so totNoRelatedSym lines up.
        String tradingSessionId = ByteReader.getInstance().readString(buffer, TRADING_SESSION_ID_LENGTH);
        // The final 4 bytes of the body, at offsets 10 to 13.
        int totNoRelatedSym = ByteReader.getInstance().readInt(buffer);

        MarketStatusMessage msg = new MarketStatusMessage();

        msg.setSecurityType(securityType);
        msg.setTradeSesMode(tradeSesMode);
        msg.setTradingSessionId(tradingSessionId);
        msg.setTotNoRelatedSym(totNoRelatedSym);

        return msg;
    }

    /**
     * The Object-returning form for BodyCodec. decodeBody gives the typed message.
     */
    @Override
    public Object decode(ByteBuf buffer) throws Exception {
        return decodeBody(buffer);
    }
}
