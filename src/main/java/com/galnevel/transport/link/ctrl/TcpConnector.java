/*
 * Opens a TCP connection from a chosen local IP to an upstream server and builds the pipeline each
 * such channel runs. Inbound bytes are cut into frames, checked, decoded into messages, then
 * passed through the link handler and a task-type filter to the final stage, while PacketEncoder
 * encodes what later handlers write. The returned future completes when the connect does.
 */
package com.galnevel.transport.link.ctrl;

import java.net.InetSocketAddress;

import com.galnevel.TaskTypes;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.link.handler.DataValidatorHandler;
import com.galnevel.link.handler.FileFilterHandler;
import com.galnevel.link.handler.MessageValidatorHandler;
import com.galnevel.link.handler.SnapshotTimestampHandler;
import com.galnevel.link.handler.TradeDateHandler;
import com.galnevel.link.handler.UserEventTriggerHandler;
import com.galnevel.link.handler.tcp.TcpLinkHandler;
import com.galnevel.link.handler.tcp.TcpLinkInitHandler;
import com.galnevel.net.link.ConnectionState;
import com.galnevel.net.link.codec.PacketDecoder;
import com.galnevel.net.link.codec.PacketEncoder;
import com.galnevel.udp.link.ChannelCtx;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * Connects a task's TCP link to the upstream server. The frames start with their whole length;
 * once the channel is active TcpLinkHandler starts the handshake, whose handlers the UdpEvents
 * insert before the last-stage handler.
 */
public class TcpConnector {

    public ChannelFuture connect(EventLoopGroup group, String localIp, String remoteIp, int remotePort,
            ConnectionState state, ChannelCtx channelCtx) {
        ConfigTask task = state.getTask();
        String taskName = task.getDescription();
        // The connect timeout comes from AppConfig, and TCP_NODELAY sends each small write at once
        // instead of waiting to coalesce it. The local side binds to localIp with port 0, so the
        // OS picks the port.
        return new Bootstrap().group(group).channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, AppConfig.getTcpConnTimeout())
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Frames are at most the receive buffer size. The 4-byte length at offset
                        // 0 counts the whole frame including itself (adjustment -4), and it is
                        // kept in the frame: a field of 20 yields a 20-byte frame whose last 16
                        // bytes follow the length. The final handler is registered under the
                        // shared handler name so UdpEvent.fire can insert steps before it.
                        // First-service tasks get FileFilterHandler and other tasks get
                        // TradeDateHandler.
                        ch.pipeline().addLast(new TcpLinkInitHandler(state, channelCtx))
                                .addLast(new LengthFieldBasedFrameDecoder(AppConfig.getReceiveBufSize(), 0, 4, -4, 0))
                                .addLast(new SnapshotTimestampHandler())
                                .addLast(new DataValidatorHandler())
                                .addLast(new MessageValidatorHandler())
                                .addLast(new PacketDecoder(taskName))
                                .addLast(new PacketEncoder(taskName))
                                .addLast(new TcpLinkHandler(taskName))
                                .addLast(TaskTypes.isFirstService(task) ? new FileFilterHandler() : new TradeDateHandler())
                                .addLast(UserEventTriggerHandler.getHandlerName(), new UserEventTriggerHandler(taskName));
                    }
                })
                .connect(new InetSocketAddress(remoteIp, remotePort), new InetSocketAddress(localIp, 0));
    }
}
