/*
 * Keeps a logged-on STEP session alive and checks inbound heartbeats. An IdleStateHandler placed
 * ahead of it by LoginHandler raises idle events. On writer idle it sends a Heartbeat; repeated
 * reader idle ends the session with a heartbeat-timeout Logout. Every inbound field map resets the
 * idle count. Heartbeats are checked against the inbound sequence held in SessionState and advance
 * it, while all other messages are passed on unchanged.
 */
package com.galnevel.h.a.a.step;

import com.galnevel.ProtocolEnums.FixMsgType;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.config.AppConfig;
import com.galnevel.config.MessageConstant;
import com.galnevel.session.status.SessionStatus;
import com.galnevel.handler.message.StrBuilderWrapper;
import com.galnevel.message.fix.FixHeader;
import com.galnevel.message.fix.FixTestRequest;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * STEP Heartbeat处理。
 */
public class HeartbeatHandler extends ChannelInboundHandlerAdapter {
    private static final Logger logger = LogManager.getLogger(HeartbeatHandler.class);
    /**
     * Consecutive reader-idle events since the last inbound message. It is held per instance, and
     * LoginHandler creates one instance for each logon.
     */
    private int idleCount = 0;

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            if (e.state() == IdleState.READER_IDLE) {
                idleCount++;
                // For example, with a max retry of 3 and a 10-second heartbeat interval, about 30
                // seconds with no inbound message closes the session.
                if (idleCount >= MessageConstant.getMaxRetry()) {
                    logger.error("tcp heartbeat read timeout, close channel {}", ctx.channel().remoteAddress());
                    FixMessageUtil.closeWithStatus(ctx, SessionStatus.HEARTBEAT_TIMEOUT);
                } else {
                    logger.debug("tcp read idle count {}. {}", idleCount, ctx.channel().remoteAddress());
                }
            } else if (e.state() == IdleState.WRITER_IDLE) {
                logger.info("heartbeat write idle, heartbeat sent. {}", ctx.channel().remoteAddress());
                SessionState sessionState = (SessionState) ctx.pipeline().get(SessionState.getHandlerName());
                StringBuilder out = new StringBuilder();
                // Sent under the Heartbeat MsgType. It takes the next outbound sequence number, so
                // each idle-triggered send advances the session's outbound sequence.
                FixTestRequest heartbeat = FixTestRequest.create();
                StringBuilder body = heartbeat.encode();
                byte[] bodyText = body.toString().getBytes(AppConfig.getMarketCharset());
                String vssCompId = ChannelAttrs.get(ctx.channel(), AttrKey.compIdKey());
                out.append(FixMessageUtil.buildHeader(FixMsgType.HEART_BEAT.getMsgType(), bodyText.length, sessionState.nextOutSeqNum(), vssCompId))
                        .append(body);
                out.append(FixMessageUtil.buildTrailer(out.toString()));
                ctx.writeAndFlush(new StrBuilderWrapper(FixMsgType.HEART_BEAT.getMsgType(), out));
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof Map)) {
            logger.error("step msg receive need transform to Map");
            return;
        }
        // Reset before the type check, so any inbound message, not only a Heartbeat, counts as a
        // sign of life.
        idleCount = 0;
        Map<String, String> fields = (Map<String, String>)msg;
        FixHeader fixHeader = FixHeader.of(fields);

        String msgType = fixHeader.getMsgType();
        if (FixMsgType.HEART_BEAT.getMsgType().equals(msgType)) {
            String seqStringNum = fixHeader.getMsgSeqNum();
            // A duplicated Heartbeat becomes a gap fill and skips the sequence check below.
            if (FixMessageUtil.handlePossDupFlag(ctx, fixHeader, fields)) {
                return;
            }
            logger.debug("receive step heartbeat. {}", ctx.channel().remoteAddress());
            final SessionState sessionState = (SessionState) ctx.pipeline().get(SessionState.getHandlerName());
            // The number must equal the expected inbound number exactly. With 7 expected, 34=7 is
            // accepted and the expected number becomes 8, while 34=6 or 34=9 closes the session.
            if (!isHeartbeatSeqValid(seqStringNum, sessionState.currentInSeqNum())) {
                logger.error("HeartBeat data wrong. msgSeqNum {}, nxtIn {} . {}", seqStringNum, sessionState.currentInSeqNum(), ctx.channel().remoteAddress());
                FixMessageUtil.closeWithStatus(ctx, SessionStatus.STEP_HEARTBEAT_DATA_WRONG);
            } else {
                sessionState.nextInSeqNum();
            }
            return;
        } 
        // 其他消息
        ctx.fireChannelRead(fields);
    }

    /**
     * Returns false for a non-numeric or absent number as well as for a mismatch, because
     * Long.parseLong throws NumberFormatException on null.
     */
    private boolean isHeartbeatSeqValid(String stringSeqNum, long nxtIn) {
        long seqNum = 0;
        try {
            seqNum = Long.parseLong(stringSeqNum);
            if(seqNum == nxtIn){
                return true;
            }
        } catch (NumberFormatException e) {
            logger.error("data wrong. msgSeqNum {}", stringSeqNum, e);
        }
        return false;
    }

}
