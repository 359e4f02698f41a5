package com.galnevel.udp.link;

/**
 * Result of a task's sign inspection: the cipher type and the mask that unmasks market data.
 * Written on the certificate link and read on the data link.
 */
public class ChannelCtx {

    private volatile byte cipherType;

    /**
     * Volatile so a write from the certificate link is seen on the data link. It is null after a
     * switch until the next sign-in.
     */
    private volatile byte[] mask;

    public void setCipherType(byte cipherType) {
        this.cipherType = cipherType;
    }

    public byte[] getMask() {
        return mask;
    }

    public void setMask(byte[] mask) {
        this.mask = mask;
    }
}
