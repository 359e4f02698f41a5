/*
 * Thin static wrappers over Channel.attr that read, write and clear attributes by AttributeKey.
 */
package com.galnevel.transport.link;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * Reads and writes channel attributes; a missing attribute reads as null.
 */
public final class ChannelAttrs {

    private ChannelAttrs() {
    }

    public static <T> void set(Channel channel, AttributeKey<T> key, T value) {
        channel.attr(key).set(value);
    }

    public static <T> T get(Channel channel, AttributeKey<T> key) {
        return channel.attr(key).get();
    }

    /**
     * Any attribute type reads as its toString text, so a Short or Integer attribute reads as
     * decimal digits.
     */
    public static String getString(Channel channel, AttributeKey<?> key) {
        Object value = channel.attr(key).get();
        return null == value ? null : value.toString();
    }

    /**
     * Returns the previous value and leaves the slot null; UdpLinkCtrl.stop uses it to detach the
     * controller before closing.
     */
    public static <T> T remove(Channel channel, AttributeKey<T> key) {
        return channel.attr(key).getAndSet(null);
    }
}
