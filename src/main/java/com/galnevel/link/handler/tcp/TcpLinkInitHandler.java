/*
 * Prepares each channel of a connection task. When the handler is added, it copies the task's
 * objects into channel attributes. When the channel becomes active, it records the task as
 * CONNECTED with its current address and posts a message-board note. Which attributes are stored
 * and which address type is read both depend on whether the task is the first or second transport
 * type; any other type fails when the handler is added. Handlers built later read these attributes
 * back from the channel, so this handler must be added before them.
 */
package com.galnevel.link.handler.tcp;

import com.galnevel.TaskState;
import com.galnevel.TaskTypes;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.config.task.entity.TcpEzeiAddress;
import com.galnevel.config.task.entity.UdpGroundEzeiAddress;
import com.galnevel.net.link.ConnectionState;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.udp.link.ChannelCtx;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.vertx.push.TaskMsgBoardNotifier;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpLinkInitHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LogManager.getLogger(TcpLinkInitHandler.class);

    /**
     * Source of the task, link controller and processor that are copied onto the channel.
     */
    private final ConnectionState taskCtx;
    private final ChannelCtx channelCtx;

    public TcpLinkInitHandler(ConnectionState taskCtx, ChannelCtx channelCtx) {
        this.taskCtx = taskCtx;
        this.channelCtx = channelCtx;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        ConfigTask task = taskCtx.getTask();
        if (TaskTypes.isFirstTransport(task)) {
            storeAttributes(ctx);
        } else if (TaskTypes.isSecondTransport(task)) {
            storeUdpAttributes(ctx);
        } else {
            logger.error("task {} unaccept type. serviceType {}, transportType {}", task.getDescription(),
                    task.getServiceType(), task.getTransportType());
            // Throwing leaves no attributes set, so a task of an unsupported type cannot go on as
            // if it had been prepared.
            throw new Exception("store channel attributeMap error. " + task.getDescription());
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        ConfigTask task = taskCtx.getTask();

        String desc = task.getDescription();
        if (TaskTypes.isFirstTransport(task)) {
            TcpEzeiAddress address = (TcpEzeiAddress) task.getAddress();
            // The notice text uses the remote IP here, but getTcpCertIp on the second-transport
            // branch.
            String remote = address.currentAddress().getRemoteIp();
            QuotaStatsRegistry.getInstance().setTaskStateAndEzeiAddress(desc, TaskState.CONNECTED,
                    address.currentAddress());
            logger.info("task {} connect {} success", desc, address.currentAddress());
            TaskMsgBoardNotifier.INSTANCE.info(remote + " connected", desc);

        } else if (TaskTypes.isSecondTransport(task)) {
            UdpGroundEzeiAddress address = (UdpGroundEzeiAddress) task.getAddress();
            String remote = address.currentAddress().getTcpCertIp();
            QuotaStatsRegistry.getInstance().setTaskStateAndEzeiAddress(desc, TaskState.CONNECTED,
                    address.currentAddress());
            logger.info("task {} connect {} success", desc, address.currentAddress());
            TaskMsgBoardNotifier.INSTANCE.info(remote + " connected", desc);
        }
        // Forwarding lets later handlers also see the channel become active. Tasks of neither
        // transport type skip the bookkeeping but are still forwarded.
        ctx.fireChannelActive();
    }

    public void storeAttributes(ChannelHandlerContext ctx) {
        // The link controller and processor stored here are what TcpMarketDataHandler's
        // constructor and sendOnActive read back.
        ChannelAttrs.set(ctx.channel(), AttrKey.configTaskKey(), taskCtx.getTask());
        ChannelAttrs.set(ctx.channel(), AttrKey.linkCtrlKey(), taskCtx.getLinkCtrl());
        ChannelAttrs.set(ctx.channel(), AttrKey.processor(), taskCtx.getProcessor());
        ChannelAttrs.set(ctx.channel(), AttrKey.channelCtxKey(), channelCtx);
    }

    public void storeUdpAttributes(ChannelHandlerContext ctx) {
        ChannelAttrs.set(ctx.channel(), AttrKey.configTaskKey(), taskCtx.getTask());
        // The second-transport set stores no link controller or processor; instead it keeps a
        // fresh, not yet completed promise from the channel under signResultKey.
        ChannelAttrs.set(ctx.channel(), AttrKey.signResultKey(), ctx.channel().newPromise());
        ChannelAttrs.set(ctx.channel(), AttrKey.channelCtxKey(), channelCtx);
    }
}
