/*
 * Creates the multicast data link of a UDP ground task. It records the group address and port on
 * the connection state, finds the network interface that owns the local address, and binds a
 * datagram channel on the group port. Each channel carries the link controller and the processor
 * as attributes. Its pipeline decodes datagrams into messages and ends in the same final stage as
 * the TCP link, with UdpJoinGroupHandler in the pipeline to join the group.
 */
package com.galnevel.udp.link;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import com.galnevel.TaskTypes;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.link.handler.DataValidatorHandler;
import com.galnevel.link.handler.FileFilterHandler;
import com.galnevel.link.handler.MessageValidatorHandler;
import com.galnevel.link.handler.SnapshotTimestampHandler;
import com.galnevel.link.handler.TradeDateHandler;
import com.galnevel.link.handler.UserEventTriggerHandler;
import com.galnevel.net.link.ConnectionState;
import com.galnevel.net.link.codec.DatagramDecoder;
import com.galnevel.net.link.codec.PacketDecoder;
import com.galnevel.net.link.ctrl.handler.udp.ChannelInitHandler;
import com.galnevel.net.link.ctrl.handler.udp.DatagramHeartbtHandler;
import com.galnevel.net.link.ctrl.handler.udp.UdpJoinGroupHandler;
import com.galnevel.net.link.ctrl.handler.udp.VersionNoticeHandler;
import com.galnevel.transport.link.AttrKey;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * Binds a task's multicast data link on the local address's interface and joins the group. The
 * link controller and the processor are stored on the channel for the datagram handlers.
 */
public class UdpConnector {

    public ChannelFuture connect(EventLoopGroup group, String localAddr, String destAddr, int destPort,
            ConnectionState state, ChannelCtx channelCtx) throws SocketException, UnknownHostException {
        // The state records the group address as host, in the same fields that TcpLinkCtrl fills
        // with the server address.
        state.setHost(destAddr);
        state.setPort(destPort);
        // The lookup throws UnknownHostException for an unresolvable name, before any channel is
        // created. The same interface is used both as the multicast interface and for the join.
        NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(localAddr));
        ConfigTask task = state.getTask();
        String taskName = task.getDescription();
        // SO_REUSEADDR lets several sockets bind the same group port. Each read uses a fixed
        // buffer of receiveBufLimit bytes, apart from the SO_RCVBUF socket buffer size. Attributes
        // given to the Bootstrap are on the channel before its handlers run. Binding the wildcard
        // address at destPort receives datagrams for that port on every local interface.
        return new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.IP_MULTICAST_IF, networkInterface)
                .option(ChannelOption.SO_RCVBUF, AppConfig.getReceiveBufSize())
                .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(AppConfig.getReceiveBufLimit()))
                .attr(AttrKey.linkCtrlKey(), state.getLinkCtrl())
                .attr(AttrKey.processor(), state.getProcessor())
                .handler(new ChannelInitializer<NioDatagramChannel>() {
                    // The idle handler times only reads: no datagram within udpHeartbtReadTimeout
                    // seconds raises a reader-idle event for the handlers behind it. Unlike the
                    // TCP pipeline there is no encoder, but the last handler is registered under
                    // the same shared name.
                    @Override
                    protected void initChannel(NioDatagramChannel ch) {
                        // The idle handler goes before the join handler, which keeps channelActive to
                        // itself, so that it is started by the channel's activation.
                        ch.pipeline().addLast(new ChannelInitHandler(state, channelCtx))
                                .addLast(new IdleStateHandler(AppConfig.getUdpHeartbtReadTimeout(), 0, 0, TimeUnit.SECONDS))
                                .addLast(new UdpJoinGroupHandler(destAddr, destPort, networkInterface))
                                .addLast(new DatagramDecoder())
                                .addLast(new SnapshotTimestampHandler())
                                .addLast(new DataValidatorHandler())
                                .addLast(new MessageValidatorHandler())
                                .addLast(new PacketDecoder(taskName))
                                .addLast(new DatagramHeartbtHandler(taskName))
                                .addLast(new VersionNoticeHandler())
                                .addLast(TaskTypes.isFirstService(task) ? new FileFilterHandler() : new TradeDateHandler())
                                .addLast(UserEventTriggerHandler.getHandlerName(), new UserEventTriggerHandler(taskName));
                    }
                })
                .bind(new InetSocketAddress(destPort));
    }
}
