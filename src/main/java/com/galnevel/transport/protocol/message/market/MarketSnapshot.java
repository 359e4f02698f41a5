/*
 * Market snapshot body: a fixed 19-byte part with market and trade state, sequence number, entry
 * count, snapshot time, trade date, update type and body flags, followed by a list of snapshot
 * items. Each item has 69 fixed bytes plus repeated sub-entries of one SnapshotBody kind: index
 * entries of 10 bytes, detail entries of 19 bytes, or empty entries of 0 bytes. The body's length
 * sums each item's stored itemLength field, while an item's own length() computes noMdEntries
 * times the first sub-entry's size, so the two agree only when itemLength is set to match.
 */
package com.galnevel.transport.protocol.message.market;

import com.galnevel.compress.CommonUtils;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.Sizable;

import java.util.List;

/**
 * 行情快照消息
 *
 */
public class MarketSnapshot extends BaseMessage {

    private byte marketState; // 市场状态

    private byte tradeState; // 交易状态

    private long sequenceNo; // 行情序列号

    private int entryCount; // 行情条目总数

    private long snapshotTime; // 快照行情时间

    private int tradeDate; // 交易日期

    /**
     * Nothing here checks that the string actually encodes to 3 bytes.
     */
    private String updateType; // 更新类型 (3 bytes)

    private int bodyFlags; // 快照行情主体标志

    /**
     * Package-private, so code in this package can read or replace the list directly, bypassing
     * setItems. length() iterates it, so it has to be non-null before length() is called.
     */
    List<SnapshotItem> items; // 快照行情主体

    public static final int BODY_TYPE = 10;

    public byte getMarketState() {
        return marketState;
    }

    public void setMarketState(byte marketState) {
        this.marketState = marketState;
    }

    public byte getTradeState() {
        return tradeState;
    }

    public void setTradeState(byte tradeState) {
        this.tradeState = tradeState;
    }

    public long getSequenceNo() {
        return sequenceNo;
    }

    public void setSequenceNo(long sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    public long getSnapshotTime() {
        return snapshotTime;
    }

    public void setSnapshotTime(long snapshotTime) {
        this.snapshotTime = snapshotTime;
    }

    public int getTradeDate() {
        return tradeDate;
    }

    public void setTradeDate(int tradeDate) {
        this.tradeDate = tradeDate;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public int getBodyFlags() {
        return bodyFlags;
    }

    public void setBodyFlags(int bodyFlags) {
        this.bodyFlags = bodyFlags;
    }

    public List<SnapshotItem> getItems() {
        return items;
    }

    public void setItems(List<SnapshotItem> items) {
        this.items = items;
    }

    @Override
    public String getMsgType() {
        return MessageType.MARKET_SNAPSHOT.getCode();
    }

    /**
     * 19 fixed bytes plus the items; e.g. two items with itemLength 119 and 88 give 19+207 = 226.
     */
    @Override
    public int length() {
        return 19 + itemsLength();
    }

    /**
     * Sums the stored itemLength of each item instead of calling item.length(); a null items list
     * throws NullPointerException and an empty one gives 0.
     */
    private int itemsLength() {
        int len = 0;
        for (SnapshotItem item : items) {
            len += item.itemLength;
        }
        return len;
    }


    /**
     * 快照行情条目
     *
     */
    public static class SnapshotItem implements Sizable {

        /**
         * length() does not update this value; itemsLength() uses it as the item's size. It is the
         * item's first wire field.
         */
        private int itemLength; // 快照行情条目长度

        private String mdStreamId; // 行情类别

        private String securityId; // 证券代码

        private String symbol; // 证券简称

        private long preClosePx; // 昨收价

        private long totalVolumeTraded; // 成交数量

        private long numTrades; // 成交笔数

        private long totalValueTraded; // 成交金额

        private String tradingPhaseCode; // 产品实时阶段

        private int lastUpdateTime; // 最后更新时间

        /**
         * Count of sub-entries; getSubItemsLength multiplies it by the first sub-entry's size
         * rather than reading subItems.size().
         */
        private int noMdEntries; // 子条目数量

        /**
         * Only the first element's length() is read, so mixing body kinds of different sizes
         * misreports the item size.
         */
        private List<SnapshotBody> subItems; // 子条目

        public int getItemLength() {
            return itemLength;
        }

        public void setItemLength(int itemLength) {
            this.itemLength = itemLength;
        }

        public String getMdStreamId() {
            return mdStreamId;
        }

        public void setMdStreamId(String mdStreamId) {
            this.mdStreamId = mdStreamId;
        }

        public String getSecurityId() {
            return securityId;
        }

        public void setSecurityId(String securityId) {
            this.securityId = securityId;
        }

        public String getSymbol() {
            return symbol;
        }

        public void setSymbol(String symbol) {
            this.symbol = symbol;
        }

        public long getPreClosePx() {
            return preClosePx;
        }

        public void setPreClosePx(long preClosePx) {
            this.preClosePx = preClosePx;
        }

        public long getTotalVolumeTraded() {
            return totalVolumeTraded;
        }

        public void setTotalVolumeTraded(long totalVolumeTraded) {
            this.totalVolumeTraded = totalVolumeTraded;
        }

        public long getNumTrades() {
            return numTrades;
        }

        public void setNumTrades(long numTrades) {
            this.numTrades = numTrades;
        }

        public long getTotalValueTraded() {
            return totalValueTraded;
        }

        public void setTotalValueTraded(long totalValueTraded) {
            this.totalValueTraded = totalValueTraded;
        }

        public String getTradingPhaseCode() {
            return tradingPhaseCode;
        }

        public void setTradingPhaseCode(String tradingPhaseCode) {
            this.tradingPhaseCode = tradingPhaseCode;
        }

        public int getLastUpdateTime() {
            return lastUpdateTime;
        }

        public void setLastUpdateTime(int lastUpdateTime) {
            this.lastUpdateTime = lastUpdateTime;
        }

        public int getNoMdEntries() {
            return noMdEntries;
        }

        public void setNoMdEntries(int noMdEntries) {
            this.noMdEntries = noMdEntries;
        }

        public List<SnapshotBody> getSubItems() {
            return subItems;
        }

        public void setSubItems(List<SnapshotBody> subItems) {
            this.subItems = subItems;
        }

        /**
         * 69 fixed bytes plus the sub-entries; e.g. 5 detail entries give 69+5*19 = 164, and 5
         * index entries give 69+50 = 119.
         */
        @Override
        public int length() {
            return 69 + getSubItemsLength();
        }

        /**
         * Zero when noMdEntries is 0 or CommonUtils.isEmptyList reports subItems empty, e.g.
         * noMdEntries 3 with an empty list gives 0; otherwise noMdEntries times the first
         * sub-entry's size.
         */
        private int getSubItemsLength() {
            return noMdEntries == 0 || CommonUtils.isEmptyList(subItems) ? 0 : noMdEntries * subItems.get(0).length();
        }
    }

    /**
     * Common parent for sub-entry kinds; each subclass reports the fixed size of one entry through
     * length().
     */
    public static abstract class SnapshotBody implements Sizable {
    }

    /**
     * Sub-entry of an entry type code and one long value, sized at 10 bytes.
     */
    public static class IndexSnapshotBody extends MarketSnapshot.SnapshotBody {
        private String mdEntryType; // 指数代码

        private long px; // 指数值

        public String getMdEntryType() {
            return mdEntryType;
        }

        public void setMdEntryType(String mdEntryType) {
            this.mdEntryType = mdEntryType;
        }

        public long getPx() {
            return px;
        }

        public void setPx(long px) {
            this.px = px;
        }

        @Override
        public int length() {
            return 10;
        }
    }

    /**
     * Sub-entry carrying an entry type code, price, size and a one-byte position, sized at 19
     * bytes.
     */
    public static class DetailSnapshotBody extends MarketSnapshot.SnapshotBody {
        private String mdEntryType; // 明细代码

        private long px; // 快照价格

        private long size; // 快照数量

        private byte positionNo; // 标志

        public String getMdEntryType() {
            return mdEntryType;
        }

        public void setMdEntryType(String mdEntryType) {
            this.mdEntryType = mdEntryType;
        }

        public long getPx() {
            return px;
        }

        public void setPx(long px) {
            this.px = px;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public byte getPositionNo() {
            return positionNo;
        }

        public void setPositionNo(byte positionNo) {
            this.positionNo = positionNo;
        }

        @Override
        public int length() {
            return 19;
        }
    }

    /**
     * Zero-size sub-entry; when it is the first element, an item's length() is 69 regardless of
     * noMdEntries.
     */
    public static class EmptySnapshotBody extends MarketSnapshot.SnapshotBody {

        @Override
        public int length() {
            return 0;
        }
    }
}
