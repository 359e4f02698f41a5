package com.galnevel.md.source;

import com.galnevel.transport.protocol.message.Packet;

/**
 * Writes the market-data files of a market-data task. Each packet a processor queue takes is handed to it on a worker thread.
 */
public interface MdSource {

    void onPacket(Packet packet);
}
