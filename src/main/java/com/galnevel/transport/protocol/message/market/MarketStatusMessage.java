/*
 * Market status body with a security type byte, a trading-session mode byte, a trading session id
 * and a count of related symbols, reported as a fixed 14 bytes under the market-status type code.
 */
package com.galnevel.transport.protocol.message.market;

import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.BaseMessage;

/**
 * 行情状态消息
 *
 */
public class MarketStatusMessage extends BaseMessage {

    /**
     * securityType and tradeSesMode are raw bytes; their values are not validated here.
     */
    private byte securityType;
    private byte tradeSesMode;
    private String tradingSessionId;

    /**
     * Stored as given, with no range check.
     */
    private int totNoRelatedSym;

    @Override
    public String getMsgType() {
        return MessageType.MARKET_STATUS.getCode();
    }

    @Override
    public int length() {
        // Fixed 1+1+4+8 = 14 bytes, independent of tradingSessionId's actual length.
        return 1 + 1 + 4 + 8;
    }

    public byte getSecurityType() {
        return securityType;
    }

    public void setSecurityType(byte securityType) {
        this.securityType = securityType;
    }

    public byte getTradeSesMode() {
        return tradeSesMode;
    }

    public void setTradeSesMode(byte tradeSesMode) {
        this.tradeSesMode = tradeSesMode;
    }

    public String getTradingSessionId() {
        return tradingSessionId;
    }

    public void setTradingSessionId(String tradingSessionId) {
        this.tradingSessionId = tradingSessionId;
    }

    public int getTotNoRelatedSym() {
        return totNoRelatedSym;
    }

    public void setTotNoRelatedSym(int totNoRelatedSym) {
        this.totNoRelatedSym = totNoRelatedSym;
    }
}
