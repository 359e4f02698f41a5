/*
 * Serves the binary stream: each accepted connection gets a pipeline that cuts incoming bytes into
 * length-delimited frames, validates them, handles login and then the session. publish and
 * publishSnapshot wrap outgoing buffers in a ByteBufWrapper and write them on the client channel's
 * own event loop. When no active client is present, they release the buffers themselves, so the
 * caller hands over ownership of the buffers on every call.
 */
package com.galnevel.server.binary;

import com.galnevel.ProtocolEnums;
import com.galnevel.compress.CommonUtils;
import com.galnevel.handler.message.ByteBufWrapper;
import com.galnevel.handler.session.TaskSessionHandler;
import com.galnevel.handler.session.binary.BinaryEncoder;
import com.galnevel.handler.session.binary.BinaryFrameValidator;
import com.galnevel.handler.session.binary.LoginHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.util.Arrays;
import java.util.List;

/**
 *
 *  vss binary server
 *
 */
public class BinaryStreamServer extends BaseServer<ByteBuf> {

    /**
     * Frames longer than 8192 bytes in total are rejected by the decoder.
     */
    private static final int MAX_FRAME_LENGTH = 8192;
    /**
     * The length field is the 4 bytes at offset 20. The decoder sizes a frame as 20 + 4 + field
     * value + 4; for a field value of 100 it waits for 128 bytes and passes all of them on.
     */
    private static final int lengthFieldOffset = 20;
    private static final int lengthFieldLength = 4;
    private static final int lengthAdjustment = 4;
    /**
     * Nothing is stripped, so the handlers after the decoder see the whole frame, with the header
     * and the length field included.
     */
    private static final int bytesToStrip = 0;


    public BinaryStreamServer(String taskName, String host, int port, int workerThreads) {
        super(taskName, host, port, workerThreads);
    }

    @Override
    protected void configure(ServerBootstrap bootstrap) {
        // TCP_NODELAY turns off Nagle's algorithm, so small messages go out at once instead of
        // waiting to be batched.
        bootstrap.childOption(ChannelOption.TCP_NODELAY, true);
        bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
            // Runs once per accepted connection. Inbound frames pass the handlers in the order
            // they were added: the frame decoder, the validator, login, then the session handler.
            // The login handler is registered under its own name and gets the same clientChannel
            // reference that publish reads.
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                // Decoder
                ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(
                        MAX_FRAME_LENGTH,
                        lengthFieldOffset,
                        lengthFieldLength,
                        lengthAdjustment,
                        bytesToStrip
                ));

                // Encoder
                ch.pipeline().addLast(new BinaryEncoder(taskName));
                // validate
                ch.pipeline().addLast(new BinaryFrameValidator(taskName));
                // login
                ch.pipeline().addLast(LoginHandler.getHandlerName(),
                        new LoginHandler(taskName, clientChannel));
                // session
                ch.pipeline().addLast(new TaskSessionHandler(taskName));
            }
        });

    }

    @Override
    public void publish(ByteBuf msg) {
        // A null message has nothing to release and is ignored.
        if (null == msg) {
            return;
        }
        Channel channel = clientChannel.get();
        if (null != channel && channel.isActive()) {
            // The write runs on the thread that owns the channel. The void promise avoids
            // allocating a future, so write failures are not reported back to the caller.
            channel.eventLoop().execute(() ->
                    channel.writeAndFlush(
                            new ByteBufWrapper(ProtocolEnums.SessionMsgType.MD_STATUS, Arrays.asList(msg)),
                            channel.voidPromise())
            );
        } else {
            // No client will take the buffer, so it is released here; the caller must not release
            // it again.
            msg.release();
        }
    }

    @Override
    public void publishSnapshot(List<ByteBuf> msg, String tag) {
        // An empty list returns at once, with nothing to release.
        if (CommonUtils.isEmptyList(msg)) {
            return;
        }
        Channel channel = clientChannel.get();
        if (null != channel && channel.isActive()) {
            // The list is wrapped as is, together with the tag, so the caller must not change or
            // reuse it after this call.
            channel.eventLoop().execute(() ->
                    channel.writeAndFlush(
                            new ByteBufWrapper(ProtocolEnums.SessionMsgType.MD_SNAPSHOT, msg, tag),
                            channel.voidPromise())
            );
        } else {
            // Each buffer is released one by one, since none of them will reach a client.
            for (ByteBuf buf : msg) {
                buf.release();
            }
        }
    }

}
