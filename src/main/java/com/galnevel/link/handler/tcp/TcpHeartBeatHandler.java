/*
 * Keeps the TCP link's heartbeat going from Netty idle events. On writer idle it sends a
 * heartbeat. On reader idle it counts misses, and at MessageConstant's max retry it sets
 * RECONNECT_LINK, warns, and closes. Every received packet resets the count. Heartbeat packets are
 * consumed here, and the first one marks the task RUNNING in the stats registry with the address
 * in use.
 */
package com.galnevel.link.handler.tcp;

import com.galnevel.TaskState;
import com.galnevel.config.MessageConstant;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.config.task.entity.TcpEzeiAddress;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.HeartbeatMessage;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.link.handler.SendableHandler;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.udp.link.LinkAction;
import com.galnevel.udp.link.LinkCtrl;
import com.galnevel.vertx.push.TaskMsgBoardNotifier;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpHeartBeatHandler extends ChannelInboundHandlerAdapter implements SendableHandler {

    private static final Logger LOG = LogManager.getLogger(TcpHeartBeatHandler.class);

    /**
     * This is reset by any incoming packet, not only heartbeats. With a max retry of 3, the third
     * consecutive reader-idle event closes the channel.
     */
    private int missedHeartbeats = 0; // 当前尝试重新心跳数
    /**
     * The first heartbeat triggers the one-time RUNNING update.
     */
    private boolean firstHeartbeat = true;

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {

        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            if (e.state() == IdleState.READER_IDLE) {
                this.missedHeartbeats += 1;
                // The count is compared after the increment, so the channel closes on the event
                // that brings it to the max retry value.
                if (missedHeartbeats < MessageConstant.getMaxRetry()) { // 未达到最大读超时次数，仅记录
                    LOG.info("tcp read idle count: {}", this.missedHeartbeats);
                } else { // 达到最大读超时次数，关闭通道并触发通道inactive
                    LOG.error("tcp heartbeat read timeout, close channel");
                    LinkCtrl linkCtrl = ChannelAttrs.get(ctx.channel(), AttrKey.linkCtrlKey());
                    // The action is set before closing, so the link control sees RECONNECT_LINK
                    // when the channel goes inactive.
                    linkCtrl.setAction(LinkAction.RECONNECT_LINK);
                    TaskMsgBoardNotifier.INSTANCE.warn("heartbeat timeout", linkCtrl.getTaskId());
                    ctx.close();
                }
            } else if (e.state() == IdleState.WRITER_IDLE) {
                ctx.writeAndFlush(buildHeartbeatRequest());
                LOG.debug("write idle, heartbeat sent");
            } else {
                // All-idle events, and any other idle state, are passed to the next handler.
                super.userEventTriggered(ctx, evt);
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        String msgType = ((Packet) msg).getHeader().getMsgType();
        this.missedHeartbeats = 0;

        if (MessageType.HEARTBEAT_REQRESP.getCode().equals(msgType)) {
            if (this.firstHeartbeat) {
                ConfigTask task = ChannelAttrs.get(ctx.channel(), AttrKey.configTaskKey());
                String taskName = task.getDescription();
                TaskState taskState = QuotaStatsRegistry.getInstance().getTaskState(taskName);
                // The task state and notice are updated only when the registry does not already
                // show RUNNING, which avoids repeating the running message on a reconnect.
                if (null == taskState || taskState != TaskState.RUNNING) {
                    // update task status
                    QuotaStatsRegistry.getInstance().setTaskStateAndEzeiAddress(taskName,
                            TaskState.RUNNING,
                            ((TcpEzeiAddress) task.getAddress()).currentAddress());
                    TaskMsgBoardNotifier.INSTANCE.info("task " + taskName + " is running", taskName);
                }
                this.firstHeartbeat = false;
            }
            LOG.debug("heartbeat received");
            // Heartbeats are not forwarded, so the message is released here.
            ReferenceCountUtil.release(msg);
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    private Packet buildHeartbeatRequest() {
        return Packet.create(new HeartbeatMessage());
    }

    public static String getHandlerName() {
        return "TcpHeartBtHandler";
    }
}
