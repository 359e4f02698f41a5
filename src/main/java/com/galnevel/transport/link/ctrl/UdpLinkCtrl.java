/*
 * Runs one UDP ground task's two links per address: a TCP certificate link whose sign-in stores
 * the mask in the shared ChannelCtx, then a multicast data link bound once that sign-in succeeds.
 * A failed connect, a failed sign-in, a failed bind, or a data link closed under a switch or
 * reconnect order each lead, after a random backoff, to the next address and a new sign-in, within
 * the same retry budget as TCP. Each step checks for the STOP order that stop sets and returns
 * when it finds it.
 */
package com.galnevel.transport.link.ctrl;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.galnevel.TaskManager;
import com.galnevel.compress.CommonUtils;
import com.galnevel.compress.NamedThreadFactory;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.entity.UdpGroundEzeiAddress;
import com.galnevel.net.link.ConnectionState;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.udp.link.ChannelCtx;
import com.galnevel.udp.link.LinkAction;
import com.galnevel.udp.link.LinkCtrl;
import com.galnevel.udp.link.UdpConnector;
import com.galnevel.vertx.push.TaskMsgBoardNotifier;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

/**
 * Link controller of a UDP ground task. For each address it signs in over a TCP certificate link,
 * which leaves the mask in the task's ChannelCtx, then joins the multicast data link that the
 * mask unmasks. A failed sign-in or a dropped data link switches to the next address and signs in
 * again; after address count x link.switch.loop.num failed tries the task is stopped.
 */
public class UdpLinkCtrl implements LinkCtrl {

    private static final Logger logger = LogManager.getLogger(UdpLinkCtrl.class);

    private static final NamedThreadFactory loopGroupFactory = new NamedThreadFactory("UdpGroundLoopGroup", false);

    private final String taskId;
    private final UdpGroundEzeiAddress addressConfig;
    private final ConnectionState state;
    /**
     * Shared by both connectors: the certificate pipeline fills it and the data pipeline reads the
     * mask from it.
     */
    private final ChannelCtx channelCtx = new ChannelCtx();
    private final EventLoopGroup eventLoopGroup = new NioEventLoopGroup(1, loopGroupFactory);
    private final TcpConnector tcpConnector = new TcpConnector();
    private final UdpConnector udpConnector = new UdpConnector();
    private final int maxSwitchCount;
    private final AtomicInteger switchAttempts = new AtomicInteger(0);

    /**
     * Channels of the current address, kept so that stop can close them.
     */
    private volatile Channel certChannel = null;
    private volatile Channel dataChannel = null;
    /**
     * STOP in this field is the only stop signal; there is no separate flag as in TcpLinkCtrl.
     */
    private volatile LinkAction linkOrder = LinkAction.idle();

    public UdpLinkCtrl(String taskId, UdpGroundEzeiAddress config, ConnectionState state) {
        this.taskId = taskId;
        this.addressConfig = config;
        this.state = state;
        this.maxSwitchCount = config.getAddressCount() * AppConfig.getLinkSwitchLoopNum();
    }

    @Override
    public boolean start() {
        this.linkOrder = LinkAction.begin();
        switchAttempts.set(0);
        certify(addressConfig.currentAddress());
        return true;
    }

    @Override
    public synchronized boolean stop() {
        this.linkOrder = LinkAction.STOP;
        try {
            // Both channels are copied into an array and null ones are skipped. The controller
            // attribute is removed before each close, so handlers running during the close no
            // longer find it.
            for (Channel channel : new Channel[] {certChannel, dataChannel}) {
                if (null != channel) {
                    ChannelAttrs.remove(channel, AttrKey.linkCtrlKey());
                    if (channel.isOpen()) {
                        channel.close().syncUninterruptibly();
                    }
                }
            }
            return true;
        } finally {
            eventLoopGroup.shutdownGracefully();
        }
    }

    /**
     * The data link closed: a switch or a reconnect signs in again at the next address.
     */
    @Override
    public void handleLinkOrder(ChannelHandlerContext ctx) {
        // Both orders go to the next address, so a reconnect here does not retry the same one.
        if (LinkAction.SWITCH_NEW_LINK == linkOrder || LinkAction.RECONNECT_LINK == linkOrder) {
            switchAfterBackoff(ctx.channel());
        } else if (LinkAction.STOP == linkOrder) {
            logger.info("task {} stopping task.", taskId);
            TaskManager.getInstance().stopTask(taskId);
        } else {
            // IDLE or any unexpected order stops the task with an error log.
            logger.error("task {} unknown link order {}, stop", taskId, linkOrder);
            TaskManager.getInstance().stopTask(taskId);
        }
    }

    /**
     * The certificate link closed; closed before its sign-in ended, the sign-in has failed.
     */
    @Override
    public void onTcpInactive(ChannelHandlerContext ctx) {
        ChannelPromise signed = ChannelAttrs.get(ctx.channel(), AttrKey.signResultKey());
        if (null != signed) {
            // tryFailure does nothing once the promise is done, so a close after a successful
            // sign-in leaves it alone. A close before sign-in ends fails the promise, and
            // certify's listener then switches.
            signed.tryFailure(new IllegalStateException("certificate link closed before sign-in"));
        }
    }

    @Override
    public void rejectLinkOrder(LinkAction suggest) {
        // Handlers must not suggest orders on UDP tasks; this call always throws.
        throw new UnsupportedOperationException("udp unsupported.");
    }

    @Override
    public void markRunning() {
        // Shares TcpLinkCtrl's logic, so the running notice and the budget reset behave the same
        // for both kinds of task.
        TcpLinkCtrl.markRunning(taskId, switchAttempts, addressConfig.currentAddress());
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    private void switchAfterBackoff(Channel channel) {
        if (LinkAction.STOP == linkOrder) {
            return;
        }
        int backoffMillis = CommonUtils.randomBackoff();
        logger.info("task {} switch other ezei link after {} millis.", taskId, backoffMillis);
        // The switch runs on the loop of the channel that failed, which belongs to this
        // controller's one-thread group.
        channel.eventLoop().schedule(this::switchToNextLink, backoffMillis, TimeUnit.MILLISECONDS);
    }

    private void switchToNextLink() {
        if (LinkAction.STOP == linkOrder) {
            return;
        }
        // Same budget test as TcpLinkCtrl.retry: with 6 allowed, the seventh call stops the task.
        if (switchAttempts.getAndIncrement() >= maxSwitchCount) {
            logger.error("all link can not connect, close task {}, {}", taskId, addressConfig);
            TaskMsgBoardNotifier.INSTANCE.warn("all link can not connect", taskId);
            TaskManager.getInstance().stopTask(taskId);
            return;
        }
        UdpGroundEzeiAddress.UdpGroundAddressEntry next = addressConfig.nextAddress();
        TaskMsgBoardNotifier.INSTANCE.info("switching link " + next, taskId);
        state.reset();
        // The old address's mask is dropped so it is not carried over to the next address's
        // sign-in.
        channelCtx.setMask(null);
        certify(next);
    }

    private void certify(UdpGroundEzeiAddress.UdpGroundAddressEntry address) {
        if (LinkAction.STOP == linkOrder) {
            return;
        }
        logger.info("task {} sign in at {}:{}", taskId, address.getTcpCertIp(), address.getTcpCertPort());
        ChannelFuture connected = tcpConnector.connect(eventLoopGroup, address.getTcpCertLocalIp(),
                address.getTcpCertIp(), address.getTcpCertPort(), state, channelCtx);
        this.certChannel = connected.channel();
        // The controller is attached as soon as the channel exists, before the connect completes,
        // so the certificate handlers can find it.
        ChannelAttrs.set(connected.channel(), AttrKey.linkCtrlKey(), this);
        connected.addListener((ChannelFuture future) -> {
            if (!future.isSuccess()) {
                logger.error("task {} certificate link {} fail", taskId, address.getTcpCertIp(), future.cause());
                TaskMsgBoardNotifier.INSTANCE.warn("connect " + address.getTcpCertIp() + ":" + address.getTcpCertPort() + " fail", taskId);
                switchAfterBackoff(future.channel());
                return;
            }
            // By the time the connect succeeds, the channel must hold the sign promise; its
            // outcome decides between joining the data link and switching.
            ChannelAttrs.get(future.channel(), AttrKey.signResultKey()).addListener((ChannelFuture signed) -> {
                if (signed.isSuccess()) {
                    join(address, signed.channel());
                } else {
                    logger.error("task {} sign in fail at {}", taskId, address.getTcpCertIp(), signed.cause());
                    // The failed certificate link is closed before the switch opens a new one.
                    signed.channel().close();
                    switchAfterBackoff(signed.channel());
                }
            });
        });
    }

    private void join(UdpGroundEzeiAddress.UdpGroundAddressEntry address, Channel certLink) {
        if (LinkAction.STOP == linkOrder) {
            return;
        }
        // The connector can throw for an unresolvable local address before any channel exists.
        // That case and a later bind failure both switch, scheduled on the certificate link's
        // loop.
        try {
            ChannelFuture bound = udpConnector.connect(eventLoopGroup, address.getUdpGroundLocalIp(),
                    address.getUdpGroundIp(), address.getUdpGroundPort(), state, channelCtx);
            // Recorded before the bind completes, so stop can close a bind that is still in
            // progress.
            this.dataChannel = bound.channel();
            bound.addListener((ChannelFuture future) -> {
                if (future.isSuccess()) {
                    logger.info("task {} udp bind {}:{} succeed", taskId, address.getUdpGroundIp(), address.getUdpGroundPort());
                } else {
                    logger.error("task {} udp bind {}:{} fail", taskId, address.getUdpGroundIp(), address.getUdpGroundPort(), future.cause());
                    switchAfterBackoff(certLink);
                }
            });
        } catch (Exception e) {
            logger.error("task {} udp bind {} fail", taskId, address, e);
            switchAfterBackoff(certLink);
        }
    }
}
