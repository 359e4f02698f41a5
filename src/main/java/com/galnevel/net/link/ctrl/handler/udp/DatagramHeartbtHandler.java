/*
 * Keeps a UDP link alive by watching reader-idle events and heartbeat packets. Each READER_IDLE
 * event raises a counter, and once the counter reaches the configured maximum the channel is
 * closed; any packet that is read resets the counter. The first heartbeat marks the task RUNNING
 * in the registry if it is not already. Heartbeats are consumed here, and every other packet is
 * forwarded.
 */
package com.galnevel.net.link.ctrl.handler.udp;

import com.galnevel.TaskState;
import com.galnevel.TaskTypes;
import com.galnevel.config.MessageConstant;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.config.task.entity.UdpGroundEzeiAddress;
import com.galnevel.config.task.entity.UdpSateEzeiAddress;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.link.handler.SendableHandler;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.vertx.push.TaskMsgBoardNotifier;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatagramHeartbtHandler extends ChannelInboundHandlerAdapter implements SendableHandler {

    private static final Logger logger = LogManager.getLogger(DatagramHeartbtHandler.class);

    // 连续读空闲次数
    private int idleCount;

    /**
     * True until the first heartbeat, so the registry lookup and the RUNNING update happen once
     * per handler.
     */
    private boolean firstHeartbeat;

    private String taskName;


    public DatagramHeartbtHandler(String taskName) {
        this.idleCount = 0;
        this.firstHeartbeat = true;
        this.taskName = taskName;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent es = (IdleStateEvent) evt;
            if (es.state() == IdleState.READER_IDLE) {
                idleCount++;
                // With a maximum of 3, the first two idle events are only logged and the third
                // closes the channel, unless a packet in between resets the count to 0.
                if (idleCount < MessageConstant.getMaxRetry()) {
                    logger.info("task {} heartbeat read idle count: {}", taskName, idleCount);
                } else {
                    logger.error("task {} heartbeat read timeout, close channel {}.", taskName, ctx.channel().remoteAddress());
                    ctx.close();
                }
            } else {
                // Other idle states and other events pass to the next handler unchanged.
                super.userEventTriggered(ctx, evt);
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        Packet packetMsg = (Packet) msg;
        String mt = packetMsg.getHeader().getMsgType();
        // Reset on every packet, not only heartbeats, so any traffic counts as the link being
        // alive.
        idleCount = 0;

        if (MessageType.HEARTBEAT_REQRESP.getCode().equals(mt)) {

            if (firstHeartbeat) {
                ConfigTask task = ChannelAttrs.get(ctx.channel(), AttrKey.configTaskKey());
                String desc = task.getDescription();
                TaskState taskState = QuotaStatsRegistry.getInstance().getTaskState(desc);

                // Skips the update and the notice when the registry already shows RUNNING. Tasks
                // of neither the second nor third transport type still get the notice but no state
                // change.
                if (null == taskState || taskState != TaskState.RUNNING) {
                    if (TaskTypes.isSecondTransport(task)) {
                        UdpGroundEzeiAddress address = (UdpGroundEzeiAddress) task.getAddress();
                        QuotaStatsRegistry.getInstance().setTaskStateAndEzeiAddress(desc, TaskState.RUNNING, address.currentAddress());

                    } else if (TaskTypes.isThirdTransport(task)) {
                        UdpSateEzeiAddress address = (UdpSateEzeiAddress) task.getAddress();
                        QuotaStatsRegistry.getInstance().setTaskStateAndEzeiAddress(desc, TaskState.RUNNING, address.currentAddress());
                    }
                    TaskMsgBoardNotifier.INSTANCE.info("task " + desc + " is running", desc);
                }
                firstHeartbeat = false;
            }

            logger.debug("task {} heartbeat received", taskName);
            // The heartbeat ends here, so this handler releases it; forwarded packets are left for
            // later handlers.
            ReferenceCountUtil.release(msg);

        } else {
            ctx.fireChannelRead(msg);
        }
    }

    public static String handlerName() {
        return "DatagramHeartbtHandler";
    }
}
