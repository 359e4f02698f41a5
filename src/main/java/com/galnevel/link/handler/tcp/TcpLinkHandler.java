/*
 * Watches the TCP link's lifecycle. When the channel becomes active it fires CERT_EVENT. When the
 * channel goes inactive, after passing the event on, it hands the context to the link control if
 * that control is a UdpLinkCtrl. It is marked sharable, and its only field is the task name set at
 * construction.
 */
package com.galnevel.link.handler.tcp;

import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.udp.link.LinkCtrl;
import com.galnevel.transport.link.ctrl.UdpLinkCtrl;
import com.galnevel.transport.link.UdpEvent;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ChannelHandler.Sharable
public class TcpLinkHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOG = LogManager.getLogger(TcpLinkHandler.class);

    private String taskName;

    public TcpLinkHandler(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LOG.info("task {} active to tcp Link.", this.taskName);
        // channelActive is not forwarded. Later handlers learn of the connection through the
        // CERT_EVENT user event instead.
        ctx.fireUserEventTriggered(UdpEvent.CERT_EVENT);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The inactive event is passed on first, so later handlers see it before the link control
        // reacts.
        super.channelInactive(ctx);
        LinkCtrl linkCtrl = ChannelAttrs.get(ctx.channel(), AttrKey.linkCtrlKey());
        // Only a UdpLinkCtrl gets onTcpInactive. A missing or other controller is just logged.
        if (null != linkCtrl && linkCtrl instanceof UdpLinkCtrl) {
            LOG.error("task {} tcp channel inactive. remote : {}", linkCtrl.getTaskId(), ctx.channel().remoteAddress());
            linkCtrl.onTcpInactive(ctx);
        } else {
            LOG.info("linkCtrl is null. close tcp channel:{}", ctx.channel().remoteAddress());
        }
    }
}
