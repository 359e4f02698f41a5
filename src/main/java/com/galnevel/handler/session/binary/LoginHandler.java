/*
 * Runs the binary login handshake for one task. On connect it gives the peer five seconds to log
 * in, then parses each frame's 24-byte header and handles login, heartbeat and logout. A login
 * whose target comp id matches configuration is answered, heartbeat handlers are installed and the
 * comp name is stored on the channel. The AtomicReference passed in admits at most one channel at
 * a time: a later login while it is held gets a logout, and the slot is cleared when the holding
 * channel goes inactive.
 */
package com.galnevel.handler.session.binary;

import com.galnevel.ProtocolEnums.SessionMsgType;
import com.galnevel.config.AppConfig;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.net.link.codec.ByteReader;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.handler.message.ByteBufWrapper;
import com.galnevel.session.status.SessionStatus;
import com.galnevel.stats.QuotaStatsRegistry;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LogManager.getLogger(LoginHandler.class);

    private static final int LOGIN_TIMEOUT_SECONDS = 5;

    private static final int MSG_TYPE_LENGTH = 4;
    private static final int FIELD_LENGTH = 32;
    private static final int COMP_ID_LENGTH = 32;
    private static final int TAG_LENGTH = 8;
    /**
     * Read once when the class loads, so later config changes are not seen.
     */
    private final static String targetCompId = AppConfig.getMdgwCompId();
    private final static String sessionKey = AppConfig.getVssApplVerId();

    private final String taskName;
    private final AtomicReference<Channel> activeChannel;

    private volatile boolean loggedIn = false;

    public LoginHandler(String taskName, AtomicReference<Channel> activeChannel) {
        this.taskName = taskName;
        this.activeChannel = activeChannel;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Clears the slot only if this channel holds it, so a rejected second channel closing does
        // not free the first one's claim.
        activeChannel.compareAndSet(ctx.channel(), null);
        super.channelInactive(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {

        // The timeout task runs on the channel's event loop; after five seconds it reads the flag
        // handleLogin sets and logs out if still false.
        loggedIn = false;
        // 登录超时
        ctx.channel().eventLoop().schedule(() -> {
            if(!loggedIn){
                logger.warn("login timeout in {}s. {}", LOGIN_TIMEOUT_SECONDS, ctx.channel().remoteAddress());
                SessionHelper.sendLogout(ctx, SessionStatus.LOGIN_TIMEOUT);
            }
        }, LOGIN_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        ctx.fireChannelActive();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        ByteBuf frame = (ByteBuf)msg;
        try {
            String msgType = parseHeader(frame);
            if(SessionMsgType.LOGIN.getMsgType().equals(msgType)) {
                handleLogin(ctx, frame);
            }else if(loggedIn && SessionMsgType.HEART_BEAT.getMsgType().equals(msgType))
            {
                logger.debug("receive heartbeat. {}", ctx.channel().remoteAddress());
            }
            else if(SessionMsgType.LOGOUT.getMsgType().equals(msgType)){
                logger.info("receive logout. {}", ctx.channel().remoteAddress());
                ctx.channel().close();
            }
            else {
                // Also reached by a heartbeat received before login, since the heartbeat branch
                // requires loggedIn.
                logger.error("unknown msgType {}", msgType);
            }
        } finally {
            // The frame is released in every branch, failed or not, so handlers after this one
            // never receive it.
            ReferenceCountUtil.release(msg);  // 释放引用
        }
    }

    private String parseHeader(ByteBuf frame){
        // Consumes the 24 header bytes via the reader index, leaving it at the body for
        // handleLogin.
        String msgType = ByteReader.getInstance().readString(frame, MSG_TYPE_LENGTH);
        long sendTime = ByteReader.getInstance().readLong(frame);
        long msgSeqNum = ByteReader.getInstance().readLong(frame);
        int bodyLength = ByteReader.getInstance().readInt(frame);
        logger.debug("Header[msgType={}, sendTime={}, msgSeqNum={}, bodyLength={}]", msgType, sendTime, msgSeqNum, bodyLength);
        return msgType;
    }

    private void handleLogin(ChannelHandlerContext ctx, ByteBuf frame)
    {
        // Login body: vssCompName(32) + targetCompId(32) + heartBeatInterval(2) + an 8-byte field,
        // 74 bytes.
        String vssCompName = ByteReader.getInstance().readString(frame, FIELD_LENGTH);
        String targetCompId = ByteReader.getInstance().readString(frame, FIELD_LENGTH);
        int heartBeatInterval = ByteReader.getInstance().readUnsignedShort(frame);
        // 跳过末尾 8 字节字段
        ByteReader.getInstance().readString(frame, TAG_LENGTH);

        logger.debug("task {} receive binary {} login. {}", taskName, vssCompName, ctx.channel().remoteAddress());

        // trim drops leading and trailing characters at or below space that fill the fixed 32-byte
        // field.
        if(LoginHandler.targetCompId.equals(targetCompId.trim()))
        {
            loggedIn = true;

            // Clamps to 5..60 seconds: 0 becomes 5, 30 stays 30, 120 becomes 60.
            int interval = Math.max(5, Math.min(60, heartBeatInterval));
            logger.info("heartBeat interval set {}", ctx.channel().remoteAddress());

            ByteBuf body = ctx.alloc().directBuffer();  // 分配堆外字节缓冲区
            ByteWriter.getInstance().writeFixedString(LoginHandler.targetCompId, body, COMP_ID_LENGTH);
            ByteWriter.getInstance().writeFixedString(vssCompName, body, COMP_ID_LENGTH);
            ByteWriter.getInstance().writeShort((short)interval, body);
            ByteWriter.getInstance().writeFixedString(LoginHandler.sessionKey, body, TAG_LENGTH);

            // The response goes out before the single-channel check, so a rejected second login
            // receives it and then a logout.
            ctx.writeAndFlush(new ByteBufWrapper(SessionMsgType.LOGIN, Arrays.asList(body)));
            // The interval is used for both read and write idle times; the pipeline must hold this
            // handler under getHandlerName().
            SessionHelper.addHeartbeatHandlers(ctx, getHandlerName(), interval);

            // TaskSessionHandler reads this attribute on inactive to remove the component from the
            // stats.
            ChannelAttrs.set(ctx.channel(), AttrKey.compIdKey(), vssCompName);

            // vss 成功登录
            if(activeChannel.compareAndSet(null, ctx.channel()))
            {
                QuotaStatsRegistry.getInstance().addVssComp(taskName, vssCompName, ctx.channel().remoteAddress().toString());
                logger.info("task {} accept vss {} success. {}", taskName, vssCompName, ctx.channel().remoteAddress().toString());
            }
            else
            {
                Channel holder = activeChannel.get();
                // The holder let go between the failed compareAndSet and this get, so the peer is
                // told it can retry.
                if(null == holder) {
                    logger.error("task {} already login, try again", taskName);
                    SessionHelper.sendLogout(ctx, SessionStatus.ALREADY_LOGIN_COULDTRY);
                }
                else{
                    logger.error("task {} already login by {}", taskName, holder.remoteAddress());
                    SessionHelper.sendLogout(ctx, SessionStatus.ALREADY_LOGIN);
                }
            }
        }
        else
        {
            logger.error("targetCompId {} wrong. {}", targetCompId, ctx.channel().remoteAddress());
            SessionHelper.sendLogout(ctx, SessionStatus.COMPID_WRONG);
        }
    }

    public static String getHandlerName() {
        // Name this handler must be registered under, since SessionHelper inserts the heartbeat
        // handlers before it.
        return "BinaryInteractionHandler";
    }
}
