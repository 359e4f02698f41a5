/*
 * Acts as the outbound encoder and also owns the session's sequence counters. Other handlers find
 * it in the pipeline under getHandlerName and use it to take or set outbound and inbound sequence
 * numbers. In write, market status and snapshot bodies get a header with the next outbound number
 * and a trailer. Any other StrBuilderWrapper is already a complete message and is forwarded as is.
 * Either path may hex-dump the text to the log.
 */
package com.galnevel.h.a.a.step;

import com.galnevel.LogLevels;
import com.galnevel.ProtocolEnums.EncodingMode;
import com.galnevel.ProtocolEnums.FixMsgType;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.compress.TimingStats;
import com.galnevel.config.AppConfig;
import com.galnevel.handler.message.StrBuilderWrapper;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 编码器 header，trailer
 * 计算 OutSeqNum
 */
public class SessionState extends ChannelOutboundHandlerAdapter {
    private static final Logger logger = LogManager.getLogger(SessionState.class);
    /**
     * The next number to put on an outbound message. It starts at 1 and is rewritten by
     * LoginHandler on logon.
     */
    private long outSeqNum = 1;
    /**
     * The next inbound number expected. HeartbeatHandler advances it and LoginHandler sets it on
     * logon.
     */
    private long inSeqNum = 1;

    private final String taskName;
    public SessionState(String taskName){
        this.taskName=taskName;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (!(msg instanceof StrBuilderWrapper)) {
            logger.error("step encode clazz is wrong");
            return;
        }
        final StrBuilderWrapper wrapper = ((StrBuilderWrapper)msg);
        try {
            if (null == msg || null == wrapper.getBuilder() || null == wrapper.getMsgType()) {
                logger.error("invalid null encode argument {}. {}", msg, ctx.channel().remoteAddress());
                throw new IllegalArgumentException("");
            }
            // 行情状态和快照在此拼接header和trailer，其他消息已完整编码
            if (FixMsgType.MARKET_STATUS.getMsgType().equals(wrapper.getMsgType())
                    || FixMsgType.MARKET_SNAPSHOT.getMsgType().equals(wrapper.getMsgType())) {
                final StringBuilder out = new StringBuilder();
                StringBuilder body = wrapper.getBuilder();
                byte[] bodyText = body.toString().getBytes(AppConfig.getMarketCharset());
                String vssCompId = ChannelAttrs.get(ctx.channel(), AttrKey.compIdKey());
                // Post-increment: the message gets the current value and the counter moves on,
                // just as nextOutSeqNum does, so both paths draw from one sequence.
                out.append(FixMessageUtil.buildHeader(wrapper.getMsgType(), bodyText.length, outSeqNum++, vssCompId))
                        .append(body);
                out.append(FixMessageUtil.buildTrailer(out.toString()));
                ctx.write(out,promise);
                final String logType = EncodingMode.STEP.getText();
                if (logger.isEnabled(LogLevels.getOutVssLevel())) {
                    logger.log(LogLevels.getOutVssLevel(), "type={},task={},vssAdd={},dump={}",
                            logType, taskName,
                            ctx.channel().remoteAddress(), ByteBufUtil.hexDump(out.toString().getBytes(AppConfig.getMarketCharset())));
                }
            } else {
                final String logType = EncodingMode.STEP.getText();
                if (logger.isEnabled(LogLevels.getOutVssLevel()) && !FixMsgType.HEART_BEAT.getMsgType().equals(wrapper.getMsgType())) {
                    logger.log(LogLevels.getOutVssLevel(), "type={},task={},vssAdd={},dump={}",
                            logType, taskName, ctx.channel().remoteAddress(),
                            ByteBufUtil.hexDump(wrapper.getBuilder().toString().getBytes(AppConfig.getMarketCharset())));

                }
                ctx.write(wrapper.getBuilder(), promise);
            }
        } catch (Throwable cause) {
            logger.error("Encode error,{}" ,wrapper.toString(), cause);
        } finally {
            // Placed in finally so the snapshot's send time is recorded under its tag even when
            // encoding threw.
            if (AppConfig.isEnableTs() && FixMsgType.MARKET_SNAPSHOT.getMsgType().equals(wrapper.getMsgType())) {
                final TimingStats timingStats = TimingStats.getInstance();
                timingStats.record(wrapper.getTag(), System.nanoTime());
            }
        }
    }


    /**
     * Returns the current number and then increments it; at 5 it returns 5 and leaves 6.
     */
    public long nextOutSeqNum() {
        return outSeqNum++;
    }
    public long currentOutSeqNum() {
        return outSeqNum;
    }
    /**
     * Returns the value that was replaced.
     */
    public long setOutSeqNum(long outSeq){
        long current=outSeqNum;
        outSeqNum=outSeq;
        return current;
    }

    public long nextInSeqNum(){
        return inSeqNum++;
    }
    public long currentInSeqNum(){
        return inSeqNum;
    }
    public long setInSeqNum(long inSeq){
        long current=inSeqNum;
        inSeqNum=inSeq;
        return current;
    }



    /**
     * 本handler在pipeline中的名称。
     */
    public static String getHandlerName() {
        return "MdStepHeadTailEncoder";
    }

}
