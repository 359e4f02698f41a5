/*
 * Drives one TCP task's upstream connection. start connects to the current address, and each close
 * of the channel becomes, after a random backoff, a retry at the same or the next address, or else
 * a stop of the task, depending on the order the handlers last recorded. Connects and scheduled
 * retries run on a private one-thread event loop. Retries are counted against a budget that
 * markRunning resets once a link works, and stop sets a flag that each later step checks.
 */
package com.galnevel.transport.link.ctrl;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.galnevel.TaskManager;
import com.galnevel.TaskState;
import com.galnevel.compress.CommonUtils;
import com.galnevel.compress.NamedThreadFactory;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.entity.BaseEzeiAddress;
import com.galnevel.config.task.entity.TcpEzeiAddress;
import com.galnevel.net.link.ConnectionState;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.udp.link.ChannelCtx;
import com.galnevel.udp.link.LinkAction;
import com.galnevel.udp.link.LinkCtrl;
import com.galnevel.vertx.push.TaskMsgBoardNotifier;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

/**
 * Link controller of a TCP task. It connects to the task's current address and, when the channel
 * closes, carries out the order the handlers gave: switch to the next address, reconnect, or stop.
 * After address count x link.switch.loop.num failed tries in a row the task is stopped.
 */
public class TcpLinkCtrl implements LinkCtrl {

    private static final Logger logger = LogManager.getLogger(TcpLinkCtrl.class);

    private static final NamedThreadFactory loopGroupFactory = new NamedThreadFactory("TcpLoopGroup", false);

    private final String taskId;
    private final TcpEzeiAddress addressConfig;
    private final ConnectionState state;
    private final ChannelCtx channelCtx = new ChannelCtx();
    /**
     * A one-thread group, so connects and retries scheduled on it run one at a time.
     */
    private final EventLoopGroup eventLoopGroup = new NioEventLoopGroup(1, loopGroupFactory);
    private final TcpConnector connector = new TcpConnector();
    private final int maxSwitchCount;
    /**
     * Retries since the last working link; retry counts against it, and start and markRunning
     * reset it.
     */
    private final AtomicInteger switchAttempts = new AtomicInteger(0);

    private volatile Channel channel = null;
    /**
     * Order for the next close, written by handlers through setAction and rejectLinkOrder; it is
     * IDLE until start.
     */
    private volatile LinkAction linkOrder = LinkAction.idle();
    /** Set by stop, so the close it causes is not taken for a dropped link. */
    private volatile boolean stopping = false;

    public TcpLinkCtrl(String taskId, TcpEzeiAddress config, ConnectionState state) {
        this.taskId = taskId;
        this.addressConfig = config;
        this.state = state;
        // Total tries before giving up: for example, 3 addresses x a loop number of 2 = 6.
        this.maxSwitchCount = config.getAddressCount() * AppConfig.getLinkSwitchLoopNum();
    }

    @Override
    public boolean start() {
        this.linkOrder = LinkAction.begin();
        switchAttempts.set(0);
        tryLink(addressConfig.currentAddress());
        return true;
    }

    @Override
    public synchronized boolean stop() {
        // The flag is set before closing so that the onClosed call caused by this close returns at
        // once instead of scheduling a retry. The group is shut down even if the close throws.
        stopping = true;
        this.linkOrder = LinkAction.STOP;
        try {
            if (null != channel && channel.isOpen()) {
                channel.close().syncUninterruptibly();
            }
            return true;
        } finally {
            eventLoopGroup.shutdownGracefully();
        }
    }

    @Override
    public void handleLinkOrder(ChannelHandlerContext ctx) {
        onClosed(ctx.channel());
    }

    /**
     * A switch or a reconnect runs after a random backoff; any other order stops the task.
     */
    private void onClosed(Channel closed) {
        if (stopping) {
            return;
        }
        // Read once so that the test and the retry flag below agree even if a handler writes the
        // order meanwhile.
        LinkAction order = linkOrder;
        if (LinkAction.SWITCH_NEW_LINK == order || LinkAction.RECONNECT_LINK == order) {
            int backoffMillis = CommonUtils.randomBackoff();
            logger.info("task {} {} after {} millis.", taskId, order, backoffMillis);
            // SWITCH_NEW_LINK retries at the next address and RECONNECT_LINK at the current one.
            // The order is then reset to begin, so a later close with no new order switches.
            closed.eventLoop().schedule(() -> retry(LinkAction.SWITCH_NEW_LINK == order), backoffMillis,
                    TimeUnit.MILLISECONDS);
            this.linkOrder = LinkAction.begin();
        } else {
            logger.info("task {} stopping task on {}.", taskId, order);
            // Any other order, IDLE and STOP included, stops the task.
            TaskManager.getInstance().stopTask(taskId);
        }
    }

    @Override
    public void rejectLinkOrder(LinkAction suggest) {
        this.linkOrder = suggest;
    }

    @Override
    public void setAction(LinkAction action) {
        this.linkOrder = action;
    }

    @Override
    public void markRunning() {
        markRunning(taskId, switchAttempts, addressConfig.currentAddress());
    }

    /**
     * A working link restores the switch budget; the task is shown running on the change only.
     */
    static void markRunning(String taskId, AtomicInteger switchAttempts, BaseEzeiAddress.AddressEntry address) {
        // Resetting makes the budget count only consecutive failures.
        switchAttempts.set(0);
        TaskState taskState = QuotaStatsRegistry.getInstance().getTaskState(taskId);
        // The registry and the notice are updated only when the state is absent or not yet
        // RUNNING, so repeated calls on a live link stay silent.
        if (null == taskState || taskState != TaskState.RUNNING) {
            QuotaStatsRegistry.getInstance().setTaskStateAndEzeiAddress(taskId, TaskState.RUNNING, address);
            TaskMsgBoardNotifier.INSTANCE.info("task " + taskId + " is running", taskId);
        }
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    /**
     * Each retry counts against the switch budget; a spent budget stops the task.
     */
    private void retry(boolean nextAddress) {
        if (stopping) {
            return;
        }
        // getAndIncrement tests the count before this try: with a budget of 6, tries counted 0 to
        // 5 go ahead and the seventh call stops the task.
        if (switchAttempts.getAndIncrement() >= maxSwitchCount) {
            logger.error("all link can not connect, close task {}, {}", taskId, addressConfig);
            TaskMsgBoardNotifier.INSTANCE.warn("all link can not connect", taskId);
            TaskManager.getInstance().stopTask(taskId);
            return;
        }
        TcpEzeiAddress.TcpAddressEntry address = nextAddress ? addressConfig.nextAddress() : addressConfig.currentAddress();
        TaskMsgBoardNotifier.INSTANCE.info((nextAddress ? "switching link " : "reconnecting ") + address, taskId);
        // Connection state left from the last try is cleared before the new connect uses it.
        state.reset();
        tryLink(address);
    }

    private void tryLink(TcpEzeiAddress.TcpAddressEntry address) {
        if (stopping) {
            return;
        }
        logger.info("task {} try link {}", taskId, address);
        // Host and port go on the shared state before connecting, since the pipeline's handlers
        // are built with this state.
        state.setHost(address.getRemoteIp());
        state.setPort(address.getRemotePort());
        ChannelFuture future = connector.connect(eventLoopGroup, address.getLocalIp(), address.getRemoteIp(),
                address.getRemotePort(), state, channelCtx);
        // Kept as soon as the connect starts, so stop can close a connect that is still in
        // progress.
        this.channel = future.channel();
        future.addListener((ChannelFuture connectFuture) -> {
            if (connectFuture.isSuccess()) {
                // Only a connected channel gets the close listener, and its close runs onClosed.
                connectFuture.channel().closeFuture().addListener(closeFuture -> onClosed(connectFuture.channel()));
            } else {
                int backoffMillis = CommonUtils.randomBackoff();
                logger.error("task {} connect {} fail, switch link after {} millis.", taskId, address, backoffMillis,
                        connectFuture.cause());
                TaskMsgBoardNotifier.INSTANCE.warn("connect " + address.getRemoteIp() + ":" + address.getRemotePort()
                        + " fail, switch link after " + backoffMillis + "ms", taskId);
                // A failed connect always moves to the next address, whatever order was recorded.
                connectFuture.channel().eventLoop().schedule(() -> retry(true), backoffMillis, TimeUnit.MILLISECONDS);
            }
        });
    }
}
