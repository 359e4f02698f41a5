/*
 * Serves FIX text sessions. Each accepted connection gets a pipeline that splits incoming bytes at
 * the field separator and turns frames into strings in the market charset. It then passes them
 * through session state, message decoding, login, test request, resend, reject and sequence reset
 * handlers before the session handler. publish and publishSnapshot wrap StringBuilder bodies in a
 * StrBuilderWrapper with a FIX message type and write them on the client channel's event loop;
 * with no active client the message is dropped.
 */
package com.galnevel.server.binary;

import com.galnevel.ProtocolEnums;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.AppConfig;
import com.galnevel.config.MessageConstant;
import com.galnevel.handler.message.StrBuilderWrapper;
import com.galnevel.handler.session.TaskSessionHandler;
import com.galnevel.h.a.a.step.ResendRequestHandler;
import com.galnevel.h.a.a.step.SequenceResetHandler;
import com.galnevel.h.a.a.step.SessionRejectHandler;
import com.galnevel.h.a.a.step.SessionState;
import com.galnevel.h.a.a.step.StepMessageDecoder;
import com.galnevel.h.a.a.step.LoginHandler;
import com.galnevel.h.a.a.step.TestRequestHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.util.List;

/**
 *
 * FIX 协议服务器
 *
 */
public class StringServer extends BaseServer<StringBuilder> {

    /**
     * A frame, which is the text up to the next separator, may be at most 1024 bytes; a longer run
     * without a separator is rejected by the decoder.
     */
    private static final int MAX_FRAME_LENGTH = 1024;

    /**
     * This is the same separator that FixFieldMessage.encode appends after every tag=value pair,
     * so each decoded frame holds a single field.
     */
    private final static String DELIMITER = MessageConstant.getDecodedTag();

    private final ByteBuf delimiterBuf;


    public StringServer(String taskName, String host, int port, int workerThreads) {
        super(taskName, host, port, workerThreads);
        // This is assigned after the super constructor has already called configure. That works
        // because the buffer is read only in initChannel, which runs after construction.
        this.delimiterBuf = Unpooled.copiedBuffer(DELIMITER.getBytes());
    }

    @Override
    protected void configure(ServerBootstrap bootstrap) {
        bootstrap.childOption(ChannelOption.TCP_NODELAY, true);
        bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {

            // The frame decoder removes the separator by default, so the strings passed on carry
            // only tag=value text.
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                // Decoder
                ch.pipeline().addLast(new DelimiterBasedFrameDecoder(
                        MAX_FRAME_LENGTH,
                        delimiterBuf
                ));

                // The decoder and the encoder use the same market charset, so outgoing text is
                // written with the same byte mapping that incoming text is read with.
                ch.pipeline().addLast(new StringDecoder(AppConfig.getMarketCharset()));
                // Encoder
                ch.pipeline().addLast(new StringEncoder(AppConfig.getMarketCharset()));

                // Registered under its handler name, so the pipeline can be searched for it by
                // that name.
                ch.pipeline().addLast(SessionState.getHandlerName(), new SessionState(taskName));

                // validate
                ch.pipeline().addLast(new StepMessageDecoder(taskName));
                // login
                ch.pipeline().addLast(LoginHandler.getHandlerName(),
                        new LoginHandler(taskName, clientChannel));

                // test request
                ch.pipeline().addLast(new TestRequestHandler());

                // resend
                ch.pipeline().addLast(new ResendRequestHandler());

                // reject
                ch.pipeline().addLast(new SessionRejectHandler());

                // seq reset
                ch.pipeline().addLast(new SequenceResetHandler());

                // session
                ch.pipeline().addLast(new TaskSessionHandler(taskName));
            }
        });
    }

    @Override
    public void publish(StringBuilder msg) {

        // Null is ignored. A StringBuilder holds no reference-counted memory, so unlike in the
        // binary server nothing needs releasing when no client is active.
        if (null == msg) {
            return;
        }
        Channel channel = clientChannel.get();
        if (null != channel && channel.isActive()) {
            // Wrapped with the market status message type and no tag, then written and flushed in
            // one step on the channel's event loop.
            channel.eventLoop().execute(() ->
                    channel.writeAndFlush(
                            new StrBuilderWrapper(ProtocolEnums.FixMsgType.MARKET_STATUS.getMsgType(), msg),
                            channel.voidPromise())
            );
        }
    }

    @Override
    public void publishSnapshot(List<StringBuilder> msg, String tag) {
        if (CommonUtils.isEmptyList(msg)) {
            return;
        }
        Channel channel = clientChannel.get();
        if (null != channel && channel.isActive()) {
            // Every builder is written first and then flushed once, so the whole snapshot leaves
            // as one batch; each wrapper carries the same snapshot type and tag.
            channel.eventLoop().execute(() -> {
                for (StringBuilder builder : msg) {
                    channel.write(
                            new StrBuilderWrapper(ProtocolEnums.FixMsgType.MARKET_SNAPSHOT.getMsgType(), builder, tag),
                            channel.voidPromise()
                    );
                }
                // Without this flush, the writes above would stay queued in the channel's outbound
                // buffer.
                channel.flush();
            });
        }
    }
}
