/*
 * Market subscription body listing the channel types a client subscribes to, under the
 * market-subscription type code.
 */
package com.galnevel.transport.protocol.message.market;

import com.galnevel.ChannelType;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.BaseMessage;

import java.util.List;

public class MarketSubMessage extends BaseMessage {
    private short subCount;
    private List<ChannelType> securityTypes;

    @Override
    public String getMsgType() {
        return MessageType.MARKET_SUB.getCode();
    }

    /**
     * 2 bytes plus subCount; e.g. subCount 4 gives 6. securityTypes.size() is not used, so
     * subCount has to match the list.
     */
    @Override
    public int length() {
        return 2 + subCount;
    }

    /**
     * Prints both fields; a null list shows as "null" through string concatenation.
     */
    @Override
    public String toString() {
        return "MarketSubMessage [subCount=" + subCount + ", securityTypes=" + securityTypes + "]";
    }

    public short getSubCount() {
        return subCount;
    }

    public void setSubCount(short subCount) {
        this.subCount = subCount;
    }

    public List<ChannelType> getSecurityTypes() {
        return securityTypes;
    }

    public void setSecurityTypes(List<ChannelType> securityTypes) {
        this.securityTypes = securityTypes;
    }
}
