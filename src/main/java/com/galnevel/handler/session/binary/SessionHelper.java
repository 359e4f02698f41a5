/*
 * Shared helpers for the binary session handlers: installing idle detection and heartbeat handling
 * after login, and sending a logout that ends the session.
 */
package com.galnevel.handler.session.binary;

import com.galnevel.ProtocolEnums.SessionMsgType;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.handler.message.ByteBufWrapper;
import com.galnevel.session.status.SessionStatus;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class SessionHelper {

    private static final Logger logger = LogManager.getLogger(SessionHelper.class);
    private static final int LOGOUT_TEXT_LENGTH = 256;

    /**
     * Both handlers go before the named one, giving the order IdleStateHandler,
     * BinaryHeartBeatHandler, named handler; addBefore throws if that name is absent or a name is
     * already used, so a second call on one pipeline fails.
     */
    public static void addHeartbeatHandlers(ChannelHandlerContext ctx, String handlerName, int heartbeatInterval) {
        // idleStateListener
        ctx.pipeline().addBefore(handlerName, "IdleStateHandler",
        new IdleStateHandler(heartbeatInterval, heartbeatInterval, 0, TimeUnit.SECONDS));
        ctx.pipeline().addBefore(handlerName, "BinaryHeartBeatHandler", new HeartBeatHandler());
    }

    public static void sendLogout(ChannelHandlerContext ctx, SessionStatus status) {
        logger.info("logout {} sent. {}", status, ctx.channel().remoteAddress());
        ByteBuf body = ctx.alloc().directBuffer();
        // If writing the fields fails, the body is still sent with whatever was written, and the
        // channel is closed either way.
        try {
            writeLogoutFields(status.getStatus(), status.getDesc(), body);
        } catch (Exception ex) {
            logger.error("logout msg build error.status {}, text {}", status.getStatus(), status.getDesc(), ex);
        }
        ctx.writeAndFlush(new ByteBufWrapper(SessionMsgType.LOGOUT, Arrays.asList(body)));
        ctx.channel().close();
    }

    /**
     * Body: a 4-byte status followed by the text in a fixed 256-byte field, 260 bytes.
     */
    private static void writeLogoutFields(int status, String text, ByteBuf body) throws NullPointerException {
        ByteWriter.getInstance().writeInt(status, body);
        ByteWriter.getInstance().writeFixedString(text, body, LOGOUT_TEXT_LENGTH);
    }
}
