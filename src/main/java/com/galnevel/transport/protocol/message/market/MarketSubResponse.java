/*
 * Market subscription response body with a short response code and a response text.
 */
package com.galnevel.transport.protocol.message.market;

import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.BaseMessage;

public class MarketSubResponse extends BaseMessage {
    private short responseCode;
    private String responseText;

    @Override
    public String getMsgType() {
        return MessageType.MARKET_SUB_RSP.getCode();
    }

    /**
     * Constant 2 + 256 = 258 bytes, the same whatever responseText holds or if it is null.
     */
    @Override
    public int length() {
        return 2 + 256;
    }

    public short getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(short responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }
}
