/*
 * Lets a handler send its opening message when the channel becomes active; the default sends
 * nothing.
 */
package com.galnevel.link.handler;

import io.netty.channel.ChannelHandlerContext;

public interface SendableHandler {

    default void sendOnActive(ChannelHandlerContext ctx) throws Exception { }
}
