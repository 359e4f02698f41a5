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

    private String snapshotTime; // 快照行情时间

    private int bodyFlags; // 快照行情主体标志

    /**
     * Package-visible rather than private; length() reads it and throws NullPointerException if it
     * is null.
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

    public String getSnapshotTime() {
        return snapshotTime;
    }

    public void setSnapshotTime(String snapshotTime) {
        this.snapshotTime = snapshotTime;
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
        return MessageType.MARKET_SNAPSHOT.getValue();
    }

    @Override
    public int length() {
        // 19 fixed bytes plus the total of the stored item lengths.
        return 19 + itemsLength();
    }

    /**
     * Adds each item's itemLength field rather than calling length(), so itemLength must hold the
     * real encoded size.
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
         * length() does not update this value; itemsLength() uses it as the item's size.
         */
        private int itemLength; // 快照行情条目长度

        private String itemCode; // 快照条目编码

        private String itemName; // 快照条目名称

        private String itemValue; // 快照条目值

        private long bidPrice;

        private long askPrice;

        private long lastPrice;

        private long volume;

        private String remark; // 说明

        private int statusFlags; // 标志

        private int subItemCount; // 子条目数量

        private List<? extends SnapshotBody> subItems; // 子条目

        public int getItemLength() {
            return itemLength;
        }

        public void setItemLength(int itemLength) {
            this.itemLength = itemLength;
        }

        public String getItemCode() {
            return itemCode;
        }

        public void setItemCode(String itemCode) {
            this.itemCode = itemCode;
        }

        public String getItemName() {
            return itemName;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public String getItemValue() {
            return itemValue;
        }

        public void setItemValue(String itemValue) {
            this.itemValue = itemValue;
        }

        public long getBidPrice() {
            return bidPrice;
        }

        public void setBidPrice(long bidPrice) {
            this.bidPrice = bidPrice;
        }

        public long getAskPrice() {
            return askPrice;
        }

        public void setAskPrice(long askPrice) {
            this.askPrice = askPrice;
        }

        public long getLastPrice() {
            return lastPrice;
        }

        public void setLastPrice(long lastPrice) {
            this.lastPrice = lastPrice;
        }

        public long getVolume() {
            return volume;
        }

        public void setVolume(long volume) {
            this.volume = volume;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public int getStatusFlags() {
            return statusFlags;
        }

        public void setStatusFlags(int statusFlags) {
            this.statusFlags = statusFlags;
        }

        public int getSubItemCount() {
            return subItemCount;
        }

        public void setSubItemCount(int subItemCount) {
            this.subItemCount = subItemCount;
        }

        public List<? extends SnapshotBody> getSubItems() {
            return subItems;
        }

        public void setSubItems(List<? extends SnapshotBody> subItems) {
            this.subItems = subItems;
        }

        @Override
        public int length() {
            // 69 fixed bytes per item plus its sub-items.
            return 69 + getSubItemsLength();
        }

        private int getSubItemsLength() {
            // Sizes every sub-item by the first one, so all entries must have one length; an empty
            // or null list, or a count of 0, adds nothing. E.g. 3 DetailSnapshotBody entries give
            // 3*19 = 57.
            return subItemCount == 0 || CommonUtils.isEmptyList(subItems) ? 0 : subItemCount * subItems.get(0).length();
        }
    }

    /**
     * Sub-item types each report a fixed size.
     */
    public static abstract class SnapshotBody implements Sizable {
    }

    public static class IndexSnapshotBody extends MarketSnapshot.SnapshotBody {
        private String indexCode; // 指数代码

        private long indexValue; // 指数值

        public String getIndexCode() {
            return indexCode;
        }

        public void setIndexCode(String indexCode) {
            this.indexCode = indexCode;
        }

        public long getIndexValue() {
            return indexValue;
        }

        public void setIndexValue(long indexValue) {
            this.indexValue = indexValue;
        }

        @Override
        public int length() {
            // Fixed 10 bytes per index entry.
            return 10;
        }
    }

    public static class DetailSnapshotBody extends MarketSnapshot.SnapshotBody {
        private String detailCode; // 明细代码

        private long detailPrice; // 快照价格

        private long detailVolume; // 快照数量

        private byte detailFlag; // 标志

        public String getDetailCode() {
            return detailCode;
        }

        public void setDetailCode(String detailCode) {
            this.detailCode = detailCode;
        }

        public long getDetailPrice() {
            return detailPrice;
        }

        public void setDetailPrice(long detailPrice) {
            this.detailPrice = detailPrice;
        }

        public long getDetailVolume() {
            return detailVolume;
        }

        public void setDetailVolume(long detailVolume) {
            this.detailVolume = detailVolume;
        }

        public byte getDetailFlag() {
            return detailFlag;
        }

        public void setDetailFlag(byte detailFlag) {
            this.detailFlag = detailFlag;
        }

        @Override
        public int length() {
            // Fixed 19 bytes per detail entry.
            return 19;
        }
    }

    /**
     * Placeholder sub-item that adds no bytes.
     */
    public static class EmptySnapshotBody extends MarketSnapshot.SnapshotBody {

        @Override
        public int length() {
            return 0;
        }
    }
}
