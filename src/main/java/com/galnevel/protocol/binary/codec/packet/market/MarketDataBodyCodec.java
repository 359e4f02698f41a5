/*
 * Encodes and decodes a MarketSnapshot: a 19-byte snapshot head, then entryCount items, each with
 * fixed fields followed by a count-prefixed list of sub-groups. encode writes every item in the
 * snapshot, and every index or detail sub-item within it. decode reads entryCount items, picks
 * each item's sub-group layout from its mdStreamId through MessageConstant, and then passes the
 * item's declared length to CommonUtils.skipUnreadBody. The private helpers must run in the order
 * shown, because each one consumes bytes the next expects.
 */
package com.galnevel.protocol.binary.codec.packet.market;

import com.galnevel.config.MessageConstant;
import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.net.link.codec.body.BodyCodec;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.compress.CommonUtils;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Snapshot layout: market state(1), trade state(1), snapshot time(8), trade date(4), update type(3),
 * entry count(2), then the entries, each with its own sub-group list.
 */
public class MarketDataBodyCodec implements BodyCodec {
    private static final Logger logger = LogManager.getLogger(MarketDataBodyCodec.class);

    /**
     * Widths in bytes of the fixed string fields. encode and decode share them, so changing one
     * shifts every field after it on both sides.
     */
    private static final int UPDATE_TYPE_LENGTH = 3;
    private static final int MD_STREAM_ID_LENGTH = 5;
    private static final int SECURITY_ID_LENGTH = 8;
    private static final int SYMBOL_LENGTH = 8;
    private static final int TRADING_PHASE_CODE_LENGTH = 8;
    private static final int MD_ENTRY_TYPE_LENGTH = 2;

    /**
     * Shared helpers fetched once. The codec itself keeps no per-call state, so the singleton can
     * serve any caller.
     */
    private static final ByteReader reader = ByteReader.getInstance();
    private static final ByteWriter writer = ByteWriter.getInstance();

    private static final MarketDataBodyCodec instance = new MarketDataBodyCodec();

    private MarketDataBodyCodec() {
    }

    public static MarketDataBodyCodec getInstance() {
        return instance;
    }

    /**
     * 编码
     */
    @Override
    public void encode(BaseMessage body, ByteBuf buffer) throws Exception {
        // Null or any other message type is rejected before a byte is written.
        if (null == body || !(body instanceof MarketSnapshot)) {
            throw new IllegalArgumentException("[reject]- body is null or body class error.");
        }

        MarketSnapshot snapshot = (MarketSnapshot) body;
        
        writer.writeByte(snapshot.getMarketState(), buffer);
        writer.writeByte(snapshot.getTradeState(), buffer);
        writer.writeLong(snapshot.getSnapshotTime(), buffer);
        writer.writeInt(snapshot.getTradeDate(), buffer);
        writer.writeFixedString(snapshot.getUpdateType(), buffer, UPDATE_TYPE_LENGTH);
        // Narrowed to a short here and read back with readUnsignedShort, so counts from 32768 to
        // 65535 still decode as positive. The value comes from getEntryCount, not from the size of
        // the items list.
        writer.writeShort((short) snapshot.getEntryCount(), buffer);

        encodeEntries(buffer, snapshot);
    }

    /**
     * 编码Entries
     */
    private void encodeEntries(ByteBuf buffer, MarketSnapshot snapshot) {
        // Every item in the list is written, and decode reads exactly the count written just
        // before. The list size and getEntryCount must therefore agree. itemLength is taken as
        // stored on each item; nothing here computes it from the bytes written.
        List<MarketSnapshot.SnapshotItem> entries = snapshot.getItems();

        for (MarketSnapshot.SnapshotItem item : entries) {
            // The item length is written as a short and read back as unsigned, so 40000
            // round-trips as 40000.
            writer.writeShort((short) item.getItemLength(), buffer);
            // The fixed part of an item is 67 bytes: the 2-byte length, 5 + 8 + 8 bytes of
            // strings, four longs, the 8-byte phase code and an int.
            writer.writeFixedString(item.getMdStreamId(), buffer, MD_STREAM_ID_LENGTH);
            writer.writeFixedString(item.getSecurityId(), buffer, SECURITY_ID_LENGTH);
            writer.writeFixedString(item.getSymbol(), buffer, SYMBOL_LENGTH);
            writer.writeLong(item.getPreClosePx(), buffer);
            writer.writeLong(item.getTotalVolumeTraded(), buffer);
            writer.writeLong(item.getNumTrades(), buffer);
            writer.writeLong(item.getTotalValueTraded(), buffer);
            // The trading phase code is an 8-byte fixed field after the four 8-byte values.
            writer.writeFixedString(item.getTradingPhaseCode(), buffer, TRADING_PHASE_CODE_LENGTH);
            writer.writeInt(item.getLastUpdateTime(), buffer);
            // The groups follow the fixed fields directly, which is where decodeGroups expects to
            // find their count.
            encodeGroups(item, buffer);
        }
    }

    /**
     * The count written is that of the index and detail bodies; other sub-item types write no
     * bytes and are not counted.
     */
    private void encodeGroups(MarketSnapshot.SnapshotItem item, ByteBuf buffer) {
        List<MarketSnapshot.SnapshotBody> subItems = item.getSubItems();
        // Counts only the sub-items that the loop below writes bytes for, so the count on the wire
        // matches the groups that follow it.
        writer.writeShort((short) subItems.stream().filter(subItem -> subItem instanceof MarketSnapshot.IndexSnapshotBody
                || subItem instanceof MarketSnapshot.DetailSnapshotBody).count(), buffer);

        for (MarketSnapshot.SnapshotBody subItem : subItems) {
            // An index group takes 10 bytes (entry type and price). A detail group takes 19 bytes
            // (entry type, price, size and a position byte).
            if (subItem instanceof MarketSnapshot.IndexSnapshotBody) {
                MarketSnapshot.IndexSnapshotBody indexItem = (MarketSnapshot.IndexSnapshotBody) subItem;
                writer.writeFixedString(indexItem.getMdEntryType(), buffer, MD_ENTRY_TYPE_LENGTH);
                writer.writeLong(indexItem.getPx(), buffer);
            } else if (subItem instanceof MarketSnapshot.DetailSnapshotBody) {
                MarketSnapshot.DetailSnapshotBody detailItem = (MarketSnapshot.DetailSnapshotBody) subItem;
                writer.writeFixedString(detailItem.getMdEntryType(), buffer, MD_ENTRY_TYPE_LENGTH);
                writer.writeLong(detailItem.getPx(), buffer);
                writer.writeLong(detailItem.getSize(), buffer);
                writer.writeByte(detailItem.getPositionNo(), buffer);
            } else {
                // Any other sub-item type writes nothing. It was also left out of the count, so
                // the stream stays aligned.
                logger.warn("unknown mdStreamId");
            }
        }
    }

    /**
     * 解码
     */
    public MarketSnapshot decodeBody(ByteBuf buffer) throws Exception {
        // Read order mirrors encode: state, trade state, time, trade date, update type, count.
        byte marketState = reader.readByte(buffer);
        byte tradeState = reader.readByte(buffer);
        long snapshotTime = reader.readLong(buffer);
        int tradeDate = reader.readInt(buffer);
        String updateType = reader.readString(buffer, UPDATE_TYPE_LENGTH);
        // Read unsigned, so the count is never negative and the loop in decodeEntries runs from 0
        // up to at most 65535 items.
        int entryCount = reader.readUnsignedShort(buffer);

        List<MarketSnapshot.SnapshotItem> items = decodeEntries(buffer, entryCount);

        MarketSnapshot snapshot = new MarketSnapshot();
        
        snapshot.setMarketState(marketState);
        snapshot.setTradeState(tradeState);
        snapshot.setSnapshotTime(snapshotTime);
        snapshot.setTradeDate(tradeDate);
        snapshot.setUpdateType(updateType);
        snapshot.setEntryCount(entryCount);
        snapshot.setItems(items);

        return snapshot;
    }

    /**
     * 解码Entries
     */
    private List<MarketSnapshot.SnapshotItem> decodeEntries(ByteBuf buffer, int entryCount) {
        // Items are only appended and then handed over whole, so a linked list is enough here.
        List<MarketSnapshot.SnapshotItem> items = new LinkedList<>();

        for (int i = 0; i < entryCount; i++) {
            MarketSnapshot.SnapshotItem item = new MarketSnapshot.SnapshotItem();
            // Also read unsigned, giving a declared item length between 0 and 65535.
            item.setItemLength(reader.readUnsignedShort(buffer));
            item.setMdStreamId(reader.readString(buffer, MD_STREAM_ID_LENGTH));
            item.setSecurityId(reader.readString(buffer, SECURITY_ID_LENGTH));
            item.setSymbol(reader.readString(buffer, SYMBOL_LENGTH));
            item.setPreClosePx(reader.readLong(buffer));
            item.setTotalVolumeTraded(reader.readLong(buffer));
            item.setNumTrades(reader.readLong(buffer));
            item.setTotalValueTraded(reader.readLong(buffer));
            item.setTradingPhaseCode(reader.readString(buffer, TRADING_PHASE_CODE_LENGTH));
            item.setLastUpdateTime(reader.readInt(buffer));

            // The sub-group layout is chosen by the mdStreamId just read, so it must be decoded
            // first.
            decodeGroups(buffer, item);

            // Runs after the fixed fields and groups have been read, with the item's declared
            // length. For example, an index item with two groups consumes 67 + 2 + 20 = 89 bytes
            // in the reads above.
            CommonUtils.skipUnreadBody(buffer, item, item.getItemLength());

            items.add(item);
        }

        return items;
    }

    private void decodeGroups(ByteBuf buffer, MarketSnapshot.SnapshotItem item) {
        // 根据 mdStreamId 判断数据来源，采用分段解析逻辑
        if (MessageConstant.isSuccessCode(item.getMdStreamId())) {
            decodeIndexGroups(buffer, item);
        } else if (MessageConstant.isFailureCode(item.getMdStreamId())) {
            decodeDetailGroups(buffer, item);
        } else {
            // Any other mdStreamId reads only the group count and leaves the groups for the skip
            // step.
            skipUnknownGroups(buffer, item);
        }
        // 未知的mdStreamId丢弃body
    }

    private void decodeIndexGroups(ByteBuf buffer, MarketSnapshot.SnapshotItem item) {
        // Unsigned count. Three index groups read 3 × 10 = 30 bytes after it.
        int noMdEntries = reader.readUnsignedShort(buffer);
        List<MarketSnapshot.SnapshotBody> items = new ArrayList<>();
        for (int j = 0; j < noMdEntries; j++) {
            MarketSnapshot.IndexSnapshotBody indexItem = new MarketSnapshot.IndexSnapshotBody();
            indexItem.setMdEntryType(reader.readString(buffer, MD_ENTRY_TYPE_LENGTH));
            indexItem.setPx(reader.readLong(buffer));
            items.add(indexItem);
        }
        // Both the count and the list are set from what was read, so noMdEntries equals the list
        // size.
        item.setNoMdEntries(noMdEntries);
        item.setSubItems(items);
    }

    private void decodeDetailGroups(ByteBuf buffer, MarketSnapshot.SnapshotItem item) {
        // Unsigned count. Two detail groups read 2 × 19 = 38 bytes after it.
        int noMdEntries = reader.readUnsignedShort(buffer);
        List<MarketSnapshot.SnapshotBody> items = new ArrayList<>();
        for (int j = 0; j < noMdEntries; j++) {
            MarketSnapshot.DetailSnapshotBody detailItem = new MarketSnapshot.DetailSnapshotBody();
            detailItem.setMdEntryType(reader.readString(buffer, MD_ENTRY_TYPE_LENGTH));
            detailItem.setPx(reader.readLong(buffer));
            detailItem.setSize(reader.readLong(buffer));
            detailItem.setPositionNo(reader.readByte(buffer));
            items.add(detailItem);
        }
        item.setNoMdEntries(noMdEntries);
        item.setSubItems(items);
    }

    private void skipUnknownGroups(ByteBuf buffer, MarketSnapshot.SnapshotItem item) {
        // Only the 2-byte count is consumed here. The group bytes themselves stay in the buffer.
        int noMdEntries = reader.readUnsignedShort(buffer);
        logger.warn("Unknown mdStreamId {}, maybe need upgrade mdgw app. noMdEntires {}"
                , item.getMdStreamId(), noMdEntries);
        // The item reports zero groups and an empty list rather than the count on the wire, so
        // consumers see no sub-items for this stream.
        item.setNoMdEntries(0);
        item.setSubItems(new ArrayList<>());  // 跳过未知模板的数据
    }

    /**
     * The Object-returning form for BodyCodec. decodeBody gives the typed MarketSnapshot.
     */
    @Override
    public Object decode(ByteBuf buffer) throws Exception {
        return decodeBody(buffer);
    }

}
