package com.galnevel;

/**
 * Market-data channels (security types); the byte code travels in subscriptions and snapshots.
 */
public enum ChannelType {

    MTP((byte) 0x01),

    DTP((byte) 0x02),

    ATP((byte) 0x03),

    UNKNOWN((byte) 0x00);

    private final byte type;

    ChannelType(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    /**
     * An unknown code gives UNKNOWN.
     */
    public static ChannelType fromCode(byte code) {
        // A linear scan over the four constants. UNKNOWN itself answers code 0x00, so a zero code
        // and an unmatched code give the same result.
        for (ChannelType channelType : values()) {
            if (channelType.type == code) {
                return channelType;
            }
        }
        return UNKNOWN;
    }
}
