package com.galnevel.net.link.ctrl.handler.udp;

import com.galnevel.TaskTypes;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.net.link.ConnectionState;
import com.galnevel.udp.link.ChannelCtx;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import lombok.extern.log4j.Log4j2;

/**
 * Runs when the handler joins a pipeline and stores the connection's task, host and port as
 * channel attributes for later handlers. The task's transport type decides whether the channel
 * context is stored too.
 */
@Log4j2
public class ChannelInitHandler extends ChannelInboundHandlerAdapter {

    private final ConnectionState state;

    private final ChannelCtx channelCtx;

    public ChannelInitHandler(ConnectionState state, ChannelCtx channelCtx) {
        this.state = state;
        this.channelCtx = channelCtx;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        ConfigTask task = state.getTask();
        if (TaskTypes.isSecondTransport(task)) {
            initAttrsWithChannelCtx(ctx);
        } else if (TaskTypes.isThirdTransport(task)) {
            initAttrs(ctx);
        } else {
            // An unrecognised task type is logged and then thrown, so the channel never gets
            // attributes it cannot be served with.
            log.error("task {} unaccept type. serviceType {}, transportType {}", task.getDescription(), task.getServiceType(),
                      task.getTransportType());
            throw new Exception("store channel attributeMap error. " + task.getDescription());
        }
    }

    public void initAttrs(ChannelHandlerContext ctx) {
        ChannelAttrs.set(ctx.channel(), AttrKey.configTaskKey(), state.getTask());
        ChannelAttrs.set(ctx.channel(), AttrKey.getHostKey(), state.getHost());
        ChannelAttrs.set(ctx.channel(), AttrKey.getPortKey(), state.getPort());
    }

    public void initAttrsWithChannelCtx(ChannelHandlerContext ctx) {
        ChannelAttrs.set(ctx.channel(), AttrKey.configTaskKey(), state.getTask());
        ChannelAttrs.set(ctx.channel(), AttrKey.getHostKey(), state.getHost());
        ChannelAttrs.set(ctx.channel(), AttrKey.getPortKey(), state.getPort());

        // Only the second transport type carries the channel context. Code reading its key on a
        // third-transport channel finds no value stored by this handler.
        ChannelAttrs.set(ctx.channel(), AttrKey.channelCtxKey(), channelCtx);
    }
}
