/*
 * Runs a Netty TCP server on one host and port and tracks a single client connection to broadcast
 * to. The constructor builds the boss and worker groups, choosing epoll or NIO from TransportEnv,
 * and hands the bootstrap to the subclass's configure to set up the pipeline. start then binds,
 * and stop closes the listening channel, the client channel and the groups. The subclasses
 * implement publish and publishSnapshot by reading clientChannel, which their login handlers also
 * receive.
 */
package com.galnevel.server.binary;

import com.galnevel.compress.NamedThreadFactory;
import com.galnevel.compress.TransportEnv;
import com.galnevel.vertx.push.TaskMsgBoardNotifier;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.ServerSocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * vss server 抽象类
 *
 */
public abstract class BaseServer<T> implements Broadcaster<T> {

    private static final Logger logger = LogManager.getLogger(BaseServer.class);

    protected final String taskName;

	private final String host;

	private int port;

    /**
     * Created only in the constructor and shut down by stop, so after a stop no live groups remain
     * for another start.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
	private Channel serverChannel = null;

    // init server
	protected abstract void configure(ServerBootstrap bootstrap);

    private ServerBootstrap bootstrap;

    /**
     * Holds the one client connection that publishes go to. The reference object itself is handed
     * to the subclass pipelines, so it must stay the same instance; only its value changes.
     */
    protected AtomicReference<Channel> clientChannel = new AtomicReference<>(null);

    // Thread factory
    private final static NamedThreadFactory bossThreadFactory = new NamedThreadFactory("VssBossLoopGroup", false);
    private final static NamedThreadFactory workerThreadFactory = new NamedThreadFactory("VssWorkerLoopGroup", false);


    public BaseServer(String taskName, String host, int port, int workerThreads) {
        this.taskName = taskName;
        this.host = host;
	    this.port = port;
        // One boss thread suffices because the server binds a single port. The groups follow the
        // same environment setting as the channel class.
        bossGroup = TransportEnv.isEpollEnabled() ? new EpollEventLoopGroup(1, bossThreadFactory)
                : new NioEventLoopGroup(1, bossThreadFactory);
        // A count of 0 makes Netty pick its default thread count. Each accepted connection is
        // registered with one of these worker threads.
        workerGroup = TransportEnv.isEpollEnabled() ? new EpollEventLoopGroup(workerThreads, workerThreadFactory)
                : new NioEventLoopGroup(workerThreads, workerThreadFactory);

        bootstrap = new ServerBootstrap();
        // SO_REUSEADDR lets the port be bound again right after an earlier server on it closed,
        // while old connections still linger.
        bootstrap.group(bossGroup, workerGroup)
                .channel(channelClass())
                .option(ChannelOption.SO_REUSEADDR, true);
        // configure runs inside this constructor, before any subclass constructor body, so
        // subclass fields are still unset at this point. StringServer reads its delimiterBuf only
        // inside initChannel, which runs per accepted connection after construction.
        configure(bootstrap);

    }

    // bind
	private boolean bind(String host, int port) throws InterruptedException {
        ChannelFuture f = bootstrap.bind(host, port);
        // sync blocks until the bind completes and rethrows its failure, so the log lines and the
        // serverChannel assignment run only on success; start turns that exception into a false
        // return.
        f.sync();
        logger.info("***********************************************");
        logger.info("Server started at {}: {}", host, port);
        logger.info("***********************************************");
        this.serverChannel = f.channel();
        return f.isSuccess();
	}

    private void shutdownGroups() {
        // The isShuttingDown checks keep a repeated stop from requesting shutdown a second time.
        // shutdownGracefully returns without waiting for the threads to end.
        if(null != bossGroup && !bossGroup.isShuttingDown()) {
            bossGroup.shutdownGracefully();
        }
        if(null != workerGroup && !workerGroup.isShuttingDown()) {
            workerGroup.shutdownGracefully();
        }
    }

    @Override
    public boolean start() {
        try {
            logger.info("starting vss server.taskName:{}", taskName);
            return bind(host, port);
        } catch (Throwable cause) {
            logger.error("vssServer start error. port {}. taskName {}", port, taskName, cause);
            TaskMsgBoardNotifier.INSTANCE.warn("vssServer bind " + host + ":" + port + " fail", taskName);
            return false;
        }
    }

    @Override
    public boolean stop() {
        boolean result = true;
        try {
            // The listening channel is closed first, so no new client can be accepted while the
            // current client is being closed.
            if (null != serverChannel && serverChannel.isActive()) {
                result = serverChannel.close().syncUninterruptibly().isSuccess();
                logger.info("try stop vss boss channel. result:{}, taskName:{}", result, taskName);
            }
            Channel channel = clientChannel.get();
            if (null != channel && channel.isActive()) {
                result = channel.close().syncUninterruptibly().isSuccess();
                logger.info("try stop vss channel. result:{}, taskName:{}", result, taskName);
            }
            return result;
        } finally {
            // Runs even when a close throws, so the groups are still shut down.
            shutdownGroups();
            logger.error("task {} stopped vss server.", taskName);
        }
    }

    @Override
    public boolean isRunning() {
        // serverChannel is set only after a successful bind, so this is false before start, after
        // a failed start and once the channel has closed.
        return null != serverChannel && serverChannel.isActive();
    }

    public Class<? extends ServerSocketChannel> channelClass() {
        // The server channel follows the environment setting, as the event loop groups do.
        return TransportEnv.isEpollEnabled() ? EpollServerSocketChannel.class : NioServerSocketChannel.class;
    }
}
