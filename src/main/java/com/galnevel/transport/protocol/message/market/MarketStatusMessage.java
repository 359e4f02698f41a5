package com.galnevel.transport.protocol.message.market;

import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.BaseMessage;

/**
 * 行情状态消息
 *
 */
public class MarketStatusMessage extends BaseMessage {

    private byte marketCode;
    private byte statusCode;
    private String statusText;

    private int statusSeq;

    @Override
    public String getMsgType() {
        return MessageType.MARKET_STATUS.getCode();
    }

    @Override
    public int length() {
        // Fixed 1+1+4+8 = 14 bytes, independent of statusText's actual length.
        return 1 + 1 + 4 + 8;
    }

    public byte getMarketCode() {
        return marketCode;
    }

    public void setMarketCode(byte marketCode) {
        this.marketCode = marketCode;
    }

    public byte getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(byte statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public byte getSecurityType() {
        return marketCode;
    }

    public byte getTradeSesMode() {
        return statusCode;
    }

    public String getTradingSessionId() {
        return statusText;
    }

    public int getTotNoRelatedSym() {
        return statusSeq;
    }

    public int getStatusSeq() {
        return statusSeq;
    }

    public void setStatusSeq(int statusSeq) {
        this.statusSeq = statusSeq;
    }
}
