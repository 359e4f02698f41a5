/*
 * Encodes a MarketSubMessage as a 2-byte subscription count followed by one byte per ChannelType,
 * and decodes it back through ChannelType.fromCode. The codec is a stateless singleton, and decode
 * delegates to the typed decodeBody.
 */
package com.galnevel.protocol.binary.codec.packet.market;

import com.galnevel.ChannelType;
import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.net.link.codec.body.BodyCodec;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.market.MarketSubMessage;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

public class GroupBodyCodec implements BodyCodec {

    private static final GroupBodyCodec instance = new GroupBodyCodec();

    private GroupBodyCodec() {
    }

    public static GroupBodyCodec getInstance() {
        return instance;
    }

    /**
     * 编码
     */
    @Override
    public void encode(BaseMessage body, ByteBuf buffer) throws Exception {
        // Any other message type, or null, is rejected before writing.
        if (null != body && body instanceof MarketSubMessage) {
            MarketSubMessage msg = (MarketSubMessage) body;

            // The count comes from getSubCount, separately from the list iterated below. decode
            // reads exactly that many bytes, so the two must agree.
            ByteWriter.getInstance().writeShort(msg.getSubCount(), buffer);
            for (ChannelType securityType : msg.getSecurityTypes()) {
                ByteWriter.getInstance().writeByte(securityType.getType(), buffer);
            }
        } else {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }
    }

    /**
     * 解码
     */
    public MarketSubMessage decodeBody(ByteBuf buffer) throws Exception {
        short subCount = ByteReader.getInstance().readShort(buffer);
        // Read as a signed short. A negative count makes the ArrayList constructor throw
        // IllegalArgumentException. A count of 2 reads two more bytes, a 4-byte body in all.
        List<ChannelType> securityTypes = new ArrayList<>(subCount);
        for (short i = 0; i < subCount; i++) {
            securityTypes.add(ChannelType.fromCode(ByteReader.getInstance().readByte(buffer)));
        }
        MarketSubMessage msg = new MarketSubMessage();
        // The count stored is the one from the wire, so it matches the size of the decoded list.
        msg.setSubCount(subCount);
        msg.setSecurityTypes(securityTypes);
        return msg;
    }

    /**
     * The Object-returning form for BodyCodec. decodeBody gives the typed MarketSubMessage.
     */
    @Override
    public Object decode(ByteBuf buffer) throws Exception {
        return decodeBody(buffer);
    }
}
