/*
 * Carries a session message type and its buffers into the channel pipeline. BinaryStreamServer
 * builds one with MD_STATUS around a single buffer in publish, and one with MD_SNAPSHOT around the
 * whole list plus a tag in publishSnapshot. The list is kept as given, not copied, and toString
 * prints only the type.
 */
package com.galnevel.handler.message;

import com.galnevel.ProtocolEnums;

import io.netty.buffer.ByteBuf;

import java.util.List;

/**
 *  二进制消息包装
 *
 */
public class ByteBufWrapper {

    private final ProtocolEnums.SessionMsgType type;
    private final List<ByteBuf> buffers;
    private String tag;

    public ByteBufWrapper(ProtocolEnums.SessionMsgType type, List<ByteBuf> buffers) {
        this.type = type;
        this.buffers = buffers;
    }

    /**
     * The tag carries the timing key of a snapshot; with the two-argument constructor it stays
     * null.
     */
    public ByteBufWrapper(ProtocolEnums.SessionMsgType type, List<ByteBuf> buffers, String tag) {
        this.type = type;
        this.buffers = buffers;
        this.tag = tag;
    }

    public ProtocolEnums.SessionMsgType getType() {
        return type;
    }

    public List<ByteBuf> getBuffers() {
        return buffers;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return "ByteBufMdWrapper{" +
                "type='" + type + '\'' +
                '}';
    }
}
