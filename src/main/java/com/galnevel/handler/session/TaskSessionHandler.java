/*
 * Cleans up a task's session state when a channel ends: on inactive it removes that channel's VSS
 * component from the task's quota statistics, and it logs exceptions on the channel.
 */
package com.galnevel.handler.session;

import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.galnevel.stats.QuotaStatsRegistry;

public class TaskSessionHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LogManager.getLogger(TaskSessionHandler.class);

    private final String taskName;

    public TaskSessionHandler(String taskName) {
        this.taskName = taskName;
    }

    /**
     * 连接失效，从统计中移除 vss
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The component name is the channel attribute LoginHandler sets on a successful login;
        // removal is keyed by task, name and remote address.
        String vssCompName = ChannelAttrs.get(ctx.channel(), AttrKey.compIdKey());
        QuotaStatsRegistry.getInstance().removeVssComp(taskName, vssCompName, ctx.channel().remoteAddress().toString());

        logger.error("task {}, channel {} inactive.", taskName, ctx.channel().remoteAddress());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error("channel {} exception caught ", ctx.channel().remoteAddress(), cause);
    }
}
