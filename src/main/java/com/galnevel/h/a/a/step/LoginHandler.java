/*
 * Runs the STEP logon and logout for one channel and gates all other traffic on them. On connect
 * it starts a five-second timer that closes the channel unless a valid Logon arrives first. Each
 * inbound field map must name this gateway as TargetCompId, and after logon it must carry the same
 * SenderCompId as the Logon. A valid Logon sets both sequence counters in SessionState, stores the
 * client's CompID on the channel, installs idle detection and a HeartbeatHandler ahead of this
 * handler, claims the task's shared channel slot, and replies with a Logon. After that, a Logout
 * closes the session and other messages flow on.
 */
package com.galnevel.h.a.a.step;

import static com.galnevel.h.a.a.step.StepConstants.DEFAULT_APPL_VER_ID;
import static com.galnevel.h.a.a.step.StepConstants.ENCRYPT_METHOD_NONE;
import static com.galnevel.h.a.a.step.StepConstants.MDGW_COMP_ID;
import static com.galnevel.h.a.a.step.StepConstants.SESSION_NAME_PREFIX;
import static com.galnevel.h.a.a.step.StepConstants.SESSION_STATUS;
import static com.galnevel.h.a.a.step.StepConstants.YES;

import com.galnevel.ProtocolEnums.FixMsgType;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.config.AppConfig;
import com.galnevel.session.status.SessionStatus;
import com.galnevel.handler.message.StrBuilderWrapper;
import com.galnevel.message.fix.FixExtendedText;
import com.galnevel.message.fix.FixHeader;
import com.galnevel.message.fix.FixLogon;
import com.galnevel.stats.QuotaStatsRegistry;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * STEP Login处理。
 */
public class LoginHandler extends ChannelInboundHandlerAdapter {
    private static final Logger logger = LogManager.getLogger(LoginHandler.class);
    private static final int LOGIN_TIMEOUT_SECONDS = 5; // 超时 5秒，断开连接
    private static final int MAX_FIELD_LENGTH = 32; // 最大32
    /**
     * Set only after a Logon passes validation. It is read by the login timer and used to drop
     * non-Logon messages that arrive before logon.
     */
    private volatile boolean loggedIn = false;
    private static final String vssApplVerId = AppConfig.getVssApplVerId();

    private final String taskName;
    /**
     * Shared with other handlers of the same task so that one channel at a time holds the logon;
     * it holds the channel that won.
     */
    private final AtomicReference<Channel> channelRef;

    public LoginHandler(String taskName,AtomicReference<Channel> channelRef){
        this.taskName=taskName;
        this.channelRef =channelRef;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        loggedIn=false;
        // The check runs on the channel's own event loop after five seconds. If a valid Logon has
        // arrived by then, nothing happens.
        ctx.channel().eventLoop().schedule(() -> {
            if (!loggedIn) {
                logger.warn("login timeout in {}s. close channel {}", LOGIN_TIMEOUT_SECONDS, ctx.channel().remoteAddress());
                FixMessageUtil.closeWithStatus(ctx, SessionStatus.LOGIN_TIMEOUT);
            }
        }, LOGIN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        ctx.fireChannelActive();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Clears the slot only if it still holds this channel, so a closing connection cannot free
        // a slot owned by another live channel.
        channelRef.compareAndSet(ctx.channel(),null);
        super.channelInactive(ctx);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof Map)) {
            logger.error("step msg receive need transform to Map");
            return;
        }
        final Map<String, String> fields = (Map<String, String>)msg;
        final FixHeader fixHeader = FixHeader.of(fields);
        final String targetCompId = fixHeader.getTargetCompId();
        // Checked for every message, Logon included, before the message type is looked at.
        if (!MDGW_COMP_ID.equals(targetCompId)) {
            logger.error("invalid TargetCompId {}, need {}, {}", targetCompId, MDGW_COMP_ID, ctx.channel().remoteAddress());
            FixMessageUtil.closeWithStatus(ctx, SessionStatus.COMPID_WRONG);
            return;
        }
        final String senderCompId = fixHeader.getSenderCompId();
        final String vssCompId = ChannelAttrs.get(ctx.channel(), AttrKey.compIdKey());
        // SenderCompId is always required. The comparison with the stored CompID applies only
        // after logon, because the attribute is unset before then.
        if (null == senderCompId || null != vssCompId && !vssCompId.equals(senderCompId)) {
            logger.error("invalid SenderCompId {}, need {}, {}", senderCompId, vssCompId, ctx.channel().remoteAddress());
            FixMessageUtil.closeWithStatus(ctx, SessionStatus.COMPID_WRONG);
            return;
        }
        String msgType = fixHeader.getMsgType();
        if (FixMsgType.LOGIN.getMsgType().equals(msgType)) {
            // A possibly duplicated Logon is turned into a gap fill instead of being processed.
            if (FixMessageUtil.handlePossDupFlag(ctx, fixHeader, fields)) {
                return;
            }
            logger.info("receive step login. {}", ctx.channel().remoteAddress());
            final SessionState sessionState = (SessionState) ctx.pipeline().get(SessionState.getHandlerName());
            FixLogon saveLogon = FixLogon.of(fields);
            final String stringMsgSeqNum = fixHeader.getMsgSeqNum();
            // Current values rather than next, so validation does not use up sequence numbers.
            final long nxtIn = sessionState.currentInSeqNum();
            final long nxtOut = sessionState.currentOutSeqNum();
            if (!isLoginValid(stringMsgSeqNum, nxtIn, nxtOut, saveLogon)) {
                logger.error("invalid Login msg. msgSeqNum {}, nxtIn {}. {}", stringMsgSeqNum, nxtIn, nxtOut, ctx.channel().remoteAddress());
                FixMessageUtil.closeWithStatus(ctx, SessionStatus.STEP_LOGIN_DATA_WRONG);
                return;
            }
            /** 校验通过之后更新 OutSeq InSeq */
            final String reset = saveLogon.getResetSeqNumFlag();
            // With a reset, the Logon itself was number 1, so the next inbound number expected is
            // 2 and the reply starts at 1. Without a reset, 34=5 with 789=3 makes the outbound
            // counter 3 and the inbound counter 6.
            if (null != reset && reset.equals(YES)) {
                sessionState.setOutSeqNum(1L);
                sessionState.setInSeqNum(2L);
            } else {
                final String nextExpected = saveLogon.getNextExpectedMsgSeqNum();
                sessionState.setOutSeqNum(null != nextExpected ? Long.parseLong(nextExpected) : 1L);
                sessionState.setInSeqNum(Long.parseLong(stringMsgSeqNum) + 1L);
            }
            // Stored before the reply is built. It marks the channel as logged on for later
            // SenderCompId checks and becomes the TargetCompId of every outbound message.
            ChannelAttrs.set(ctx.channel(), AttrKey.compIdKey(), senderCompId);
            StringBuilder out = new StringBuilder();
            FixLogon logon = FixLogon.of(fields);
            StringBuilder logonOut = buildLogonResponse(ctx, logon, senderCompId);
            byte[] bodyText = logonOut.toString().getBytes(AppConfig.getMarketCharset());
            // nextOutSeqNum is called right after setOutSeqNum, so the reply carries the number
            // the client said it expects next.
            out.append(FixMessageUtil.buildHeader(FixMsgType.LOGIN.getMsgType(), bodyText.length, sessionState.nextOutSeqNum(), senderCompId))
                    .append(logonOut);
            out.append(FixMessageUtil.buildTrailer(out.toString()));
            loggedIn = true;
            ctx.writeAndFlush(new StrBuilderWrapper(FixMsgType.LOGIN.getMsgType(), out));
        } else {
            // Non-Logon messages before logon are dropped without closing the channel; the login
            // timer still closes it if no Logon follows.
            if (!loggedIn) {
                logger.warn("need login first. msgType {}", msgType);
                return;
            }
            if (FixMsgType.LOGOUT.getMsgType().equals(msgType)) {
                FixExtendedText fixLogout = FixExtendedText.of(fields);
                logger.info("receive step logout.status {}, text {} .{}", fixLogout.getExtendedId(), fixLogout.getText(),
                    ctx.channel().remoteAddress());
                FixMessageUtil.closeWithStatus(ctx, SessionStatus.NORMAL_LOGOUT);
                return;
            }
            // Heartbeats normally do not reach this point, because after logon the
            // HeartbeatHandler sits ahead of this handler and consumes them.
            ctx.fireChannelRead(msg); // 其他消息
        }

    }

    /**
     * An absent NextExpectedMsgSeqNum counts as 1. With reset Y, both numbers must be exactly 1.
     * Otherwise neither may go backwards: with 4 inbound expected, a Logon with 34=3 fails and one
     * with 34=4 or higher passes.
     */
    private boolean isLoginValid(String stringMsgSeqNum, long nxtIn, long nxtOut, FixLogon logon) {
        long msgSeqNum = 0;
        long nextExpectedMsgSeqNum = 1;
        try {
            msgSeqNum = Long.parseLong(stringMsgSeqNum);
            if (null != logon.getNextExpectedMsgSeqNum()) {
                nextExpectedMsgSeqNum = Long.parseLong(logon.getNextExpectedMsgSeqNum());
            }
        } catch (NumberFormatException | NullPointerException e) {
            logger.error("data wrong. msgSeqNum {}, nextExpectedMsgSeqNum {}.", stringMsgSeqNum, logon.getNextExpectedMsgSeqNum(), e);
            return false;
        }
        final String reset = logon.getResetSeqNumFlag();
        if (null != reset && reset.equals(YES)) {
            if (msgSeqNum != 1 || nextExpectedMsgSeqNum != 1) {
                logger.error("reset == Y, need msgSeqNum {} ==1 && nextExpectedMsgSeqNum {} == 1.", msgSeqNum, nextExpectedMsgSeqNum);
                return false;
            }
        } else {
            if (msgSeqNum < nxtIn || nextExpectedMsgSeqNum < nxtOut) {
                logger.error("reset not Y {}, need msgSeqNum {} >= nxtIn {} && nextExpectedMsgSeqNum {} >=  nxtOut {}", reset, msgSeqNum, nxtIn, nextExpectedMsgSeqNum, nxtOut);
                return false;
            }
        }
        return true;
    }


    /**
     * As side effects, installs idle detection and heartbeat handling and claims the task's
     * channel slot; it then returns the encoded Logon body.
     */
    private StringBuilder buildLogonResponse(ChannelHandlerContext ctx, FixLogon logon, String vssCompId) {
        String stringBeatInt = logon.getHeartBtInt();
        int heartbeatInt = 5; // 心跳数值正确使用，否则5s
        try {
            heartbeatInt = Integer.parseInt(stringBeatInt);
            // Clamped to 5 to 60 seconds: 2 becomes 5, 30 stays 30 and 120 becomes 60. A
            // non-numeric value leaves the default of 5.
            heartbeatInt = Math.max(5, Math.min(60, heartbeatInt));
            logger.info("heartBeat interval set {}. {}", heartbeatInt, ctx.channel().remoteAddress());
        } catch (NumberFormatException e) {
            logger.error("heartBeatInt {} is not number.", stringBeatInt, e);
        }
        // Both handlers are inserted directly before the handler named by getHandlerName, which
        // must be this handler's pipeline name. The second insert lands between the first and this
        // handler, so reads pass IdleStateHandler, then HeartbeatHandler, then this handler.
        // Reader and writer idle both use the agreed interval.
        ctx.pipeline().addBefore(getHandlerName(), "IdleStateHandler",
                new IdleStateHandler(heartbeatInt, heartbeatInt, 0, TimeUnit.SECONDS));
        ctx.pipeline().addBefore(getHandlerName(), "StepHeartBtHandler", new HeartbeatHandler());

        // 防止多连接
        if (channelRef.compareAndSet(null, ctx.channel())) {
            QuotaStatsRegistry.getInstance().addVssComp(taskName,vssCompId, ctx.channel().remoteAddress().toString());
            logger.info("task {} accept vss {} success. {}",taskName, vssCompId, ctx.channel().remoteAddress().toString());
        } else {
            final Channel c = channelRef.get();
            if (c == null) {
                logger.error("task {} already login, try again", taskName);
                FixMessageUtil.closeWithStatus(ctx, SessionStatus.ALREADY_LOGIN_COULDTRY);
            } else {
                logger.error("task {} already login by {}", taskName, c.remoteAddress());
                FixMessageUtil.closeWithStatus(ctx, SessionStatus.ALREADY_LOGIN);
            }
        }
        FixLogon out = FixLogon.create();
        out.setEncryptMethod(ENCRYPT_METHOD_NONE);
        out.setHeartBtInt(String.valueOf(heartbeatInt));
        out.setDefaultApplVerId(DEFAULT_APPL_VER_ID);
        out.setSessionStatus(SESSION_STATUS);
        // The session status id is a fixed prefix plus the configured application version id,
        // which is read once at class load.
        out.setSessionStatusId(SESSION_NAME_PREFIX + vssApplVerId);
        return out.encode();
    }

    public static String getHandlerName() {
        return "StepLoginHandler";
    }


}
