package com.galnevel.md.source;

import com.galnevel.transport.protocol.message.Packet;

/**
 * Republishes the market data of a market-data task downstream. Each packet a processor queue takes is handed to it on a worker thread.
 */
public interface MdConsumer {

    void onPacket(Packet packet);
}
