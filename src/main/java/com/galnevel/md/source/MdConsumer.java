package com.galnevel.md.source;

import com.galnevel.transport.protocol.message.Packet;

/**
 * Republishes the market data of a market-data task downstream.
 */
public class MdConsumer {

    public void onPacket(Packet packet) {
    }

    public void stop() {
    }
}
