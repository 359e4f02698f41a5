/*
 * Groups a header, a body and a tail into one frame; instances come only from the two create
 * factories, since the constructor is private.
 */
package com.galnevel.transport.protocol.message;

/**
 * 数据包抽象
 *
 */
public class Packet {
    private MessageHeader header;
    private BaseMessage body;
    private MessageTail tail;

    /**
     * Starts with a blank header whose msgType is still null and a tail whose value is 0; callers
     * fill the header afterwards.
     */
    public static Packet create(BaseMessage body) {
        return new Packet(new MessageHeader(), body, new MessageTail());
    }

    public static Packet create(MessageHeader header, BaseMessage body, MessageTail tail) {
        return new Packet(header, body, tail);
    }

    private Packet(MessageHeader header, BaseMessage body, MessageTail tail) {
        this.header = header;
        this.body = body;
        this.tail = tail;
    }

    public MessageHeader getHeader() {
        return header;
    }

    public void setHeader(MessageHeader header) {
        this.header = header;
    }

    public BaseMessage getBody() {
        return body;
    }

    public void setBody(BaseMessage body) {
        this.body = body;
    }

    /**
     * The tail has no setter here, so it stays the instance given at creation.
     */
    public MessageTail getTail() {
        return tail;
    }
}
