/*
 * Joins the UDP channel to a multicast group once the channel is active, then starts the task's
 * service. When the join succeeds, the listener records the task as BOUND with its current address
 * and posts a notice. It then fires a file or market-data user event down the pipeline, chosen by
 * the service type. A failed join, or a service type that matches neither event, closes the
 * channel. When the channel goes inactive, handleLinkOrder is called on the link controller stored
 * on the channel.
 */
package com.galnevel.net.link.ctrl.handler.udp;

import com.galnevel.TaskState;
import com.galnevel.TaskTypes;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.config.task.entity.UdpGroundEzeiAddress;
import com.galnevel.config.task.entity.UdpSateEzeiAddress;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.transport.link.UdpEvent;
import com.galnevel.udp.link.LinkCtrl;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.vertx.push.TaskMsgBoardNotifier;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.net.NetworkInterface;

import javax.naming.ConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UdpJoinGroupHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LogManager.getLogger(UdpJoinGroupHandler.class);

    private final String group;
    private final int port;
    /**
     * Interface on which the group is joined, passed straight to joinGroup.
     */
    private final NetworkInterface networkInterface;

    public UdpJoinGroupHandler(String group, int port, NetworkInterface networkInterface) {
        this.group = group;
        this.port = port;
        this.networkInterface = networkInterface;
    }

    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {

        logger.info("active to datagram udp link.");

        InetSocketAddress multicast = new InetSocketAddress(group, port);
        // The cast expects the channel to be an NioDatagramChannel. joinGroup returns at once, and
        // the outcome arrives later in the listener.
        ChannelFuture future = ((NioDatagramChannel) ctx.channel()).joinGroup(multicast, networkInterface);
        future.addListener(new ChannelFutureListener() {

            public void onJoinComplete(ChannelFuture future) {
                if (future.isSuccess()) {
                    // ctx is captured by the listener, which may run after channelActive has
                    // returned.
                    ConfigTask task = ChannelAttrs.get(ctx.channel(), AttrKey.configTaskKey());
                    String desc = task.getDescription();
                    logger.info("task {} join {}:{} succeed.", desc, group, port);

                    // 更新所在通道的状态以及连接地址
                    if (TaskTypes.isSecondTransport(task)) {
                        UdpGroundEzeiAddress address = (UdpGroundEzeiAddress) task.getAddress();
                        // Tasks of neither the second nor third transport type skip this update
                        // but still get the notice and the service event.
                        QuotaStatsRegistry.getInstance().setTaskStateAndEzeiAddress(desc, TaskState.BOUND, address.currentAddress());
                    } else if (TaskTypes.isThirdTransport(task)) {
                        UdpSateEzeiAddress address = (UdpSateEzeiAddress) task.getAddress();
                        QuotaStatsRegistry.getInstance().setTaskStateAndEzeiAddress(desc, TaskState.BOUND, address.currentAddress());
                    }

                    // 前端通知
                    TaskMsgBoardNotifier.INSTANCE.info("join group " + group + ":" + port + " success", desc);

                    try {
                        // 启动所在服务的后续事件
                        fireServiceEvent(ctx, task);
                    } catch (ConfigurationException e) {
                        logger.warn("service config error while join {}:{}", group, port, e);
                        // A service type with no matching event closes the channel even though the
                        // group was joined.
                        future.channel().close();
                    }

                } else {
                    ConfigTask task = ChannelAttrs.get(ctx.channel(), AttrKey.configTaskKey());
                    TaskMsgBoardNotifier.INSTANCE.warn("join group " + group + ":" + port + " fail", task.getDescription());
                    logger.error("task {} join {}:{} fail.", task.getDescription(), group, port, future.cause());
                    // Closing here leads to channelInactive below, which hands the link to its
                    // controller.
                    future.channel().close();
                }
            }

            // Netty calls only operationComplete, which hands the future on to onJoinComplete.
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                onJoinComplete(future);
            }
        });
    }

    /**
     * Turns the service type into the user event sent to the handlers after this one: the file
     * event for the first service, the market-data event for the second.
     */
    private void fireServiceEvent(ChannelHandlerContext ctx, ConfigTask task) throws ConfigurationException {
        if (TaskTypes.isFirstService(task)) {
            ctx.fireUserEventTriggered(UdpEvent.UDP_FILE_EVENT);
        } else if (TaskTypes.isSecondService(task)) {
            ctx.fireUserEventTriggered(UdpEvent.UDP_MD_EVENT);
        } else {
            throw new ConfigurationException("config error : " + task.getServiceType() + ", " + task.getTransportType());
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // super forwards the inactive event first, so later handlers see it before the link
        // controller is told.
        super.channelInactive(ctx);

        LinkCtrl linkCtrl = ChannelAttrs.get(ctx.channel(), AttrKey.linkCtrlKey());
        // A channel without a link controller attribute is only logged.
        if (null != linkCtrl) {
            // 业务层状态通知
            linkCtrl.handleLinkOrder(ctx);
            logger.error("task {} udp channel inactive.", linkCtrl.getTaskId());
        } else {
            logger.info("linkCtrl is null. close udp channel:{}", ctx.channel().remoteAddress());
        }

    }
}
