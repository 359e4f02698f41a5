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

    public byte getSecurityType() {
        return marketCode;
    }

    public void setSecurityType(byte securityType) {
        this.marketCode = securityType;
    }

    public byte getTradeSesMode() {
        return statusCode;
    }

    public void setTradeSesMode(byte tradeSesMode) {
        this.statusCode = tradeSesMode;
    }

    public String getTradingSessionId() {
        return statusText;
    }

    public void setTradingSessionId(String tradingSessionId) {
        this.statusText = tradingSessionId;
    }

    public int getTotNoRelatedSym() {
        return statusSeq;
    }

    public void setTotNoRelatedSym(int totNoRelatedSym) {
        this.statusSeq = totNoRelatedSym;
    }
}
