package com.galnevel.protocol.binary.codec.packet.market;

import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.net.link.codec.body.BodyCodec;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.market.MarketStatusMessage;

import io.netty.buffer.ByteBuf;

/**
 * Layout: market code(1), status code(1), status text(8), status sequence(4), 14 bytes in all.
 */
public class MarketStatusBodyCodec implements BodyCodec {

    private static final int STATUS_TEXT_LENGTH = 8;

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
        // Any body that is not a MarketStatusMessage is rejected before anything is written.
        if (null != body && body instanceof MarketStatusMessage) {
            MarketStatusMessage msg = (MarketStatusMessage) body;

            ByteWriter.getInstance().writeByte(msg.getSecurityType(), buffer);
            ByteWriter.getInstance().writeByte(msg.getTradeSesMode(), buffer);
            // The status text is always padded or cut to 8 bytes, keeping the sequence at offset
            // 10.
            ByteWriter.getInstance().writeFixedString(msg.getTradingSessionId(), buffer, STATUS_TEXT_LENGTH);
            ByteWriter.getInstance().writeInt(msg.getTotNoRelatedSym(), buffer);

        } else {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
    }

    /**
     * 解码
     */
    public MarketStatusMessage decodeBody(ByteBuf buffer) throws Exception {
        byte marketCode = ByteReader.getInstance().readByte(buffer);
        byte statusCode = ByteReader.getInstance().readByte(buffer);
        // Reads the same 8-byte width that encode wrote, so the status sequence lines up.
        String statusText = ByteReader.getInstance().readString(buffer, STATUS_TEXT_LENGTH);
        int statusSeq = ByteReader.getInstance().readInt(buffer);

        MarketStatusMessage msg = new MarketStatusMessage();

        msg.setSecurityType(marketCode);
        msg.setTradeSesMode(statusCode);
        msg.setTradingSessionId(statusText);
        msg.setTotNoRelatedSym(statusSeq);

        return msg;
    }

    @Override
    public Object decode(ByteBuf buffer) throws Exception {
        return decodeBody(buffer);
    }
}
