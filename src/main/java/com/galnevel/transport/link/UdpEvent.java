/*
 * Lists the handshake steps of an upstream link, each building the handler for its step. fire
 * inserts that handler into the pipeline ahead of a named handler and, when the handler implements
 * SendableHandler, lets it send its first message at once. The heartbeat step also adds an idle
 * timer in front of its handler.
 */
package com.galnevel.transport.link;

import java.util.concurrent.TimeUnit;

import com.galnevel.link.handler.CertHandler;
import com.galnevel.link.handler.SendableHandler;
import com.galnevel.link.handler.SignInspectionHandler;
import com.galnevel.link.handler.tcp.LoginHandler;
import com.galnevel.link.handler.tcp.TcpFileHandler;
import com.galnevel.link.handler.tcp.TcpHeartBeatHandler;
import com.galnevel.link.handler.tcp.TcpMarketDataHandler;
import com.galnevel.net.link.ctrl.handler.udp.DatagramFileHandler;
import com.galnevel.net.link.ctrl.handler.udp.DatagramMdHandler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * Steps of the upstream handshake. Each event inserts the handler of its step just before the
 * last-stage handler and lets it speak first.
 */
public enum UdpEvent {

    CERT_EVENT {
        @Override
        ChannelHandler create(ChannelHandlerContext ctx) {
            return new CertHandler();
        }
    },
    SIGN_INSPECTION_EVENT {
        @Override
        ChannelHandler create(ChannelHandlerContext ctx) {
            return new SignInspectionHandler();
        }
    },
    TCP_LOGIN_EVENT {
        @Override
        ChannelHandler create(ChannelHandlerContext ctx) {
            return new LoginHandler(ctx.channel());
        }
    },
    TCP_HEARTBEAT_EVENT {
        @Override
        ChannelHandler create(ChannelHandlerContext ctx) {
            return new TcpHeartBeatHandler();
        }

        @Override
        public void fire(ChannelHandlerContext ctx, String handlerName) throws Exception {
            Short interval = ChannelAttrs.get(ctx.channel(), AttrKey.heartbeatIntervalKey());
            // The idle handler goes in first, so super.fire then places the heartbeat handler
            // between it and handlerName, and that handler receives its idle events. Reader and
            // writer idle both use the interval, and all-idle is off.
            ctx.pipeline().addBefore(handlerName, "TcpIdleStateHandler",
                    new IdleStateHandler(interval, interval, 0, TimeUnit.SECONDS));
            super.fire(ctx, handlerName);
        }
    },
    TCP_FILE_EVENT {
        @Override
        ChannelHandler create(ChannelHandlerContext ctx) {
            return new TcpFileHandler(ctx.channel());
        }
    },
    TCP_MD_EVENT {
        @Override
        ChannelHandler create(ChannelHandlerContext ctx) {
            return new TcpMarketDataHandler(ctx.channel());
        }
    },
    UDP_FILE_EVENT {
        @Override
        ChannelHandler create(ChannelHandlerContext ctx) {
            return new DatagramFileHandler(ctx.channel());
        }
    },
    UDP_MD_EVENT {
        @Override
        ChannelHandler create(ChannelHandlerContext ctx) {
            return new DatagramMdHandler(ctx.channel());
        }
    };

    /**
     * Builds a fresh handler for each firing; some steps hand it the channel it will write to.
     */
    abstract ChannelHandler create(ChannelHandlerContext ctx);

    public void fire(ChannelHandlerContext ctx, String handlerName) throws Exception {
        ChannelHandler handler = create(ctx);
        ChannelPipeline pipeline = ctx.pipeline();
        // The handler is registered under its simple class name, which must not already be in the
        // pipeline, so firing one step twice on a channel makes addBefore throw.
        pipeline.addBefore(handlerName, handler.getClass().getSimpleName(), handler);
        // The context is fetched after insertion, since pipeline.context returns null for a
        // handler not yet in the pipeline; sending through it starts from the new handler's
        // position.
        if (handler instanceof SendableHandler) {
            ((SendableHandler) handler).sendOnActive(pipeline.context(handler));
        }
    }
}
