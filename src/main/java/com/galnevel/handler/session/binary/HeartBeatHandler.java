/*
 * Tracks heartbeat activity on a logged-in channel from IdleStateHandler events: read silence is
 * counted until a limit triggers a heartbeat-timeout logout, and write silence sends a heartbeat.
 * Any inbound read resets the count. SessionHelper inserts it right after IdleStateHandler and
 * ahead of the login handler, so it sees idle events and reads first.
 */
package com.galnevel.handler.session.binary;

import com.galnevel.ProtocolEnums.SessionMsgType;
import com.galnevel.config.MessageConstant;
import com.galnevel.handler.message.ByteBufWrapper;
import com.galnevel.session.status.SessionStatus;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * 二进制心跳处理器
 * </p>
 */
public class HeartBeatHandler extends ChannelInboundHandlerAdapter {
    private static final Logger logger = LogManager.getLogger(HeartBeatHandler.class);

    /**
     * Consecutive read-idle events; per instance, and SessionHelper creates a new instance on each
     * call.
     */
    private int idleCount = 0;

    /**
     * 心跳事件处理逻辑
     *
     * @param ctx 通道上下文
     * @param evt 心跳事件
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent idleStateEvent = (IdleStateEvent) evt;
            if (idleStateEvent.state() == IdleState.READER_IDLE) {
                idleCount++;
                // With getMaxRetry() of 3 and a 10s interval, the first two events only log and
                // the third, about 30s of silence, logs out.
                if (idleCount < MessageConstant.getMaxRetry()) {
                    logger.debug("read idle count {}. {}", idleCount, ctx.channel().remoteAddress());
                } else {
                    logger.error("heartbeat read timeout, close channel. {}", ctx.channel().remoteAddress());
                    SessionHelper.sendLogout(ctx, SessionStatus.HEARTBEAT_TIMEOUT);
                }
            } else if (idleStateEvent.state() == IdleState.WRITER_IDLE) {
                // The body is empty; the encoder still adds the 24-byte header and a 4-byte
                // checksum.
                logger.info("heartbeat write idle, heartbeat sent.{}", ctx.channel().remoteAddress());
                // 二进制心跳包只有 header
                ctx.writeAndFlush(new ByteBufWrapper(SessionMsgType.HEART_BEAT,
                        Arrays.asList(ctx.alloc().directBuffer())));
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    /**
     * 刷新活跃连接
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        this.idleCount = 0;
        ctx.fireChannelRead(msg);
    }
}
