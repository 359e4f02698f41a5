package com.galnevel.md.source;

import com.galnevel.transport.protocol.message.Packet;

/**
 * Writes the received files of a file task. Each packet a processor queue takes is handed to it on a worker thread.
 */
public interface FileSource {

    void onPacket(Packet packet);
}
