/*
 * Runs UdpEvent user events that travel the pipeline and ends the channel on any exception that
 * reaches it. Other user events are passed along unchanged.
 */
package com.galnevel.link.handler;

import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.transport.link.UdpEvent;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.vertx.push.TaskMsgBoardNotifier;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserEventTriggerHandler extends ChannelInboundHandlerAdapter implements SendableHandler {

    private static final Logger LOG = LogManager.getLogger(UserEventTriggerHandler.class);

    private String taskName;

    public UserEventTriggerHandler(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // A UdpEvent acts on itself, given this context and this handler's fixed name. Any other
        // event goes to the next handler.
        if (evt instanceof UdpEvent) {
            UdpEvent event = (UdpEvent) evt;
            LOG.info("task {} trigger CustomUserEventEnum {}", this.taskName, event);
            event.fire(ctx, getHandlerName());
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // After logging, the cause's message is posted to the task message board under the task
        // description from the channel attribute, and then the channel is closed.
        LOG.error("task {} channel {} exception caught ", this.taskName, ctx.channel().remoteAddress(), cause);
        ConfigTask task = ChannelAttrs.get(ctx.channel(), AttrKey.configTaskKey());
        TaskMsgBoardNotifier.INSTANCE.warn(cause.getMessage(), task.getDescription());
        ctx.close();
    }

    public static String getHandlerName() {
        return "UserEventTriggerHandler";
    }
}
