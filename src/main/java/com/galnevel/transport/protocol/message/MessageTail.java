/*
 * Fixed 4-byte frame trailer that carries one int value set by the caller.
 */
package com.galnevel.transport.protocol.message;

/**
 * 消息尾
 *
 */
public final class MessageTail implements Sizable {

    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public int length() {
        return 4;
    }
}
