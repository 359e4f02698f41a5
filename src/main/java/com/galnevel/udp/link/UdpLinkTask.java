/*
 * Controls one task's UDP link, cycling through the configured addresses until one binds. start
 * and switchToNextLink pick an address and call tryLink, which binds on a new thread through
 * UdpConnector on a single-threaded event loop group. A failed bind schedules switchToNextLink
 * after a random backoff and a successful one stores the channel; handleLinkOrder schedules the
 * same switch when the current order asks for it. Once switches exceed the address count times the
 * configured loop number the task is stopped; markRunning resets the count, and stop sets the STOP
 * order so later link attempts are skipped.
 */
package com.galnevel.udp.link;

import com.galnevel.TaskManager;
import com.galnevel.TaskState;
import com.galnevel.compress.CommonUtils;
import com.galnevel.compress.NamedThreadFactory;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.entity.UdpSateEzeiAddress;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.net.link.ConnectionState;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.vertx.push.TaskMsgBoardNotifier;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UdpLinkTask implements LinkCtrl {

    private static final Logger logger = LogManager.getLogger(UdpLinkTask.class);

    private static final NamedThreadFactory loopGroupFactory = new NamedThreadFactory("UdpSateLoopGroup", false);

    private final String taskId;

    /**
     * 卫星地址配置信息
     */
    private final UdpSateEzeiAddress addressConfig;

    /**
     * udp-satellite-ezei 卫星连接上下文的自定义状态信息
     */
    private final ConnectionState state;

    /**
     * EventLoopGroup 服务于此task的所有连接
     */
    private final EventLoopGroup eventLoopGroup = new NioEventLoopGroup(1, loopGroupFactory);

    private final UdpConnector udpConnector;

    /**
     * 连接断开时, 轮询的最大次数
     */
    private final int maxSwitchCount;

    /**
     * Volatile because the bind listener writes it on the event loop while stop and bindLink read
     * it on other threads.
     */
    private volatile Channel channel = null;

    /**
     * 当前链路的控制策略
     */
    private volatile LinkAction linkOrder = LinkAction.idle();

    /**
     * Switches since the last start or markRunning; atomic because markRunning resets it outside
     * the lock.
     */
    private final AtomicInteger switchAttempts = new AtomicInteger(0);

    public UdpLinkTask(String taskId, UdpSateEzeiAddress config, ConnectionState state) {
        this.taskId = taskId;
        this.addressConfig = config;
        this.state = state;
        // Example: 3 addresses with a loop number of 2 allow 6 switches; the seventh call to
        // switchToNextLink stops the task.
        this.maxSwitchCount = config.getAddressCount() * AppConfig.getLinkSwitchLoopNum();
        this.udpConnector = new UdpConnector();
    }

    /**
     * 发起连接当前行情机地址IP
     */
    @Override
    public synchronized boolean start() {
        this.linkOrder = LinkAction.begin();
        final UdpSateEzeiAddress.UdpSateAddressEntry current = addressConfig.currentAddress();
        switchAttempts.set(0);
        tryLink(current);
        return true;
    }

    @Override
    public synchronized boolean stop() {
        // Once the group is shutting down the task counts as already stopped.
        if (null == eventLoopGroup || eventLoopGroup.isShutdown() || eventLoopGroup.isShuttingDown()) {
            return true;
        }
        try {
            // Set first so any bind or switch already scheduled returns in tryLink without
            // linking.
            this.linkOrder = LinkAction.STOP;
            if (null != channel && channel.isActive()) {
                // The link-control attribute is removed before closing, so handlers reached during
                // the close find no link control on the channel.
                ChannelAttrs.remove(channel, AttrKey.linkCtrlKey());
                ChannelFuture future = channel.close().syncUninterruptibly();
                logger.info("task {} stopped udp channel {}", taskId, future.isSuccess());
                return future.isSuccess();
            }
            return true;
        } finally {
            // Runs on every path through the try, including both returns, so the event loop group
            // is shut down either way.
            if (null != eventLoopGroup) {
                eventLoopGroup.shutdownGracefully();
            }
        }
    }

    @Override
    public void handleLinkOrder(ChannelHandlerContext ctx) {
        // The switch runs on the channel's event loop after a random backoff rather than at once.
        if (LinkAction.SWITCH_NEW_LINK == linkOrder || LinkAction.RECONNECT_LINK == linkOrder) {
            int backoffMillis = CommonUtils.randomBackoff();
            ctx.channel().eventLoop().schedule(this::switchToNextLink, backoffMillis, TimeUnit.MILLISECONDS);
            logger.info("task {} switch other ezei link after {} millis.", taskId, backoffMillis);
        } else if (LinkAction.STOP == linkOrder) {
            logger.info("task {} stopping task.", taskId);
            TaskManager.getInstance().stopTask(taskId);
        } else {
            logger.error("task {} unknown LinkOperationOrder, stop", taskId);
            TaskManager.getInstance().stopTask(taskId);
        }
    }

    /**
     * udp不支持此方法
     * @param suggest LinkOperationOrder
     */
    @Override
    public void rejectLinkOrder(LinkAction suggest) {
        throw new UnsupportedOperationException("udp unsupported.");
    }

    /**
     * 设置此通道为有效状态
     */
    @Override
    public void markRunning() {
        switchAttempts.set(0);
        TaskState taskState = QuotaStatsRegistry.getInstance().getTaskState(taskId);
        // Only a transition into RUNNING updates the stats address and posts a notice; repeat
        // calls just reset the counter.
        if (null == taskState || taskState != TaskState.RUNNING) {
            QuotaStatsRegistry.getInstance().setTaskStateAndEzeiAddress(taskId, TaskState.RUNNING, addressConfig.currentAddress());
            TaskMsgBoardNotifier.INSTANCE.info("task " + taskId + " is running", taskId);
        }
    }

    /**
     * 切换连接
     */
    private synchronized void switchToNextLink() {
        // getAndIncrement checks the count before this switch, so exactly maxSwitchCount switches
        // run before the task is stopped.
        if (switchAttempts.getAndIncrement() >= maxSwitchCount) {
            logger.error("all link can not connect, close task {}, {}", taskId, addressConfig);
            TaskManager.getInstance().stopTask(taskId);
            return;
        }
        final UdpSateEzeiAddress.UdpSateAddressEntry nextEzeiAddress = addressConfig.nextAddress();
        TaskMsgBoardNotifier.INSTANCE.info("switching link " + nextEzeiAddress, taskId);
        // The connection state is reset before binding so the new link starts from a fresh
        // ConnectionState.
        state.reset();
        tryLink(nextEzeiAddress);
    }

    private void tryLink(UdpSateEzeiAddress.UdpSateAddressEntry ezeiAddress) {
        if (LinkAction.STOP == linkOrder) {
            logger.warn("task {} link stop. not switch {}", taskId, ezeiAddress);
            return;
        }
        // Binding runs on a new thread so the caller, which may be the event loop itself, is not
        // blocked; any throwable there is only logged.
        new Thread(() -> {
            try {
                logger.info("task {} try link {}", taskId, ezeiAddress);
                this.bindLink(ezeiAddress);
            } catch (Throwable t) {
                logger.warn("task {} exception when bind ", taskId, t);
            }
        }).start();
    }

    private void bindLink(UdpSateEzeiAddress.UdpSateAddressEntry ezeiAddress) {
        // Any previous channel is closed before rebinding; only the new channel is kept after
        // success.
        if (null != channel) {
            channel.close();
        }

        final String destAddr = ezeiAddress.getUdpSateIp();
        final int destPort = ezeiAddress.getUdpSatePort();
        final String localAddr = ezeiAddress.getUdpLocalIp();

        try {
            ChannelFuture future = udpConnector.connect(eventLoopGroup, localAddr, destAddr, destPort, state, null);
            future.addListener((ChannelFutureListener) bindFuture -> {
                if(bindFuture.isSuccess()) {
                    logger.info("task {} udp bind {}:{} succeed", taskId, destAddr, destPort);
                    this.channel = future.channel();
                }else {
                    int backoffMillis = CommonUtils.randomBackoff();
                    logger.error("task {} udp bind {}:{} fail, switch link after {} millis.", taskId, destAddr, destPort, backoffMillis, bindFuture.cause());
                    TaskMsgBoardNotifier.INSTANCE.warn("bind " + destAddr + ":" + destPort +" fail, switch link after " + backoffMillis + "ms", taskId);
                    bindFuture.channel().eventLoop().schedule(this::switchToNextLink, backoffMillis, TimeUnit.MILLISECONDS);
                }
            });
        } catch (SocketException e) {
            // Errors thrown by connect itself trigger an immediate switch on this thread, without
            // backoff.
            logger.error("", e);
            switchToNextLink();
        } catch (UnknownHostException e) {
            logger.error("", e);
            switchToNextLink();
        }
    }

    @Override
    public String getTaskId() {
        return taskId;
    }
}
