package com.galnevel;

import java.util.ArrayList;
import java.util.List;

import com.galnevel.net.link.codec.PacketDecoder;
import com.galnevel.net.link.codec.PacketEncoder;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.transport.protocol.message.market.MarketStatusMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

/**
 * Upstream messages for tests, passed through the program's own encoder and decoder as a link
 * hands them on.
 */
public final class Wire {

    private Wire() {
    }

    public static Packet wire(BaseMessage body) {
        EmbeddedChannel out = new EmbeddedChannel(new PacketEncoder("test"));
        out.writeOutbound(Packet.create(body));
        ByteBuf frame = out.readOutbound();
        EmbeddedChannel in = new EmbeddedChannel(new PacketDecoder("test"));
        in.writeInbound(frame);
        return in.readInbound();
    }

    public static MarketStatusMessage status(ChannelType type, String session, int products) {
        MarketStatusMessage status = new MarketStatusMessage();
        status.setSecurityType(type.getType());
        status.setTradeSesMode((byte) 1);
        status.setTradingSessionId(session);
        status.setTotNoRelatedSym(products);
        return status;
    }

    /** A snapshot of stock items (MD002, no groups) with the end flag set. */
    public static MarketSnapshot snapshot(ChannelType type, int tradeDate, String... securityIds) {
        List<MarketSnapshot.SnapshotItem> items = new ArrayList<>();
        for (String securityId : securityIds) {
            MarketSnapshot.SnapshotItem item = new MarketSnapshot.SnapshotItem();
            item.setMdStreamId("MD002");
            item.setSecurityId(securityId);
            item.setSymbol("S" + securityId);
            item.setPreClosePx(10_0000L);
            item.setTotalVolumeTraded(100L);
            item.setNumTrades(3L);
            item.setTotalValueTraded(1_000_000L);
            item.setTradingPhaseCode("T111");
            item.setLastUpdateTime(93000000);
            item.setSubItems(new ArrayList<>());
            item.setItemLength(item.length());
            items.add(item);
        }
        MarketSnapshot snapshot = new MarketSnapshot();
        snapshot.setMarketState(type.getType());
        snapshot.setTradeState((byte) 1);
        snapshot.setSnapshotTime(System.currentTimeMillis());
        snapshot.setTradeDate(tradeDate);
        snapshot.setUpdateType("001");
        snapshot.setItems(items);
        snapshot.setEntryCount(items.size());
        return snapshot;
    }
}
