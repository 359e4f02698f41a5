package com.galnevel.udp.link;

import io.netty.channel.ChannelHandlerContext;

/**
 * Controller of one task's upstream link. Handlers record the next order with setAction
 * or rejectLinkOrder; the controller carries it out when the channel goes inactive.
 */
public interface LinkCtrl {

    boolean start();

    boolean stop();

    /**
     * Called when a channel goes inactive; it carries out the recorded order.
     */
    void handleLinkOrder(ChannelHandlerContext ctx);

    /**
     * Only TcpLinkCtrl takes it; UdpLinkCtrl throws.
     */
    void rejectLinkOrder(LinkAction suggest);

    void markRunning();

    String getTaskId();

    /**
     * Called when the TCP certificate link of a UDP ground task closes.
     */
    default void onTcpInactive(ChannelHandlerContext ctx) {
    }

    /**
     * A controller whose order is fixed at start keeps it.
     */
    default void setAction(LinkAction action) {
    }
}
