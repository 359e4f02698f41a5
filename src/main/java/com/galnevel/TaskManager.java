/*
 * Keeps one TaskDescriptor per task name and drives each task's start, stop and settings update. A
 * start builds, in order, the downstream server (market-data tasks only), the packet processor, a
 * ConnectionState holding that processor, and a link controller bound to that state, then starts
 * the link. A stop reverses it: link stop, processor drain, server stop. Settings change only on a
 * stopped task, and a transport switch needs every task idle. The map lock covers only lookups and
 * snapshots.
 */
package com.galnevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.galnevel.compress.NamedThreadFactory;
import com.galnevel.config.AppConfig;
import com.galnevel.config.MessageConstant;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.config.task.TaskConfigManager;
import com.galnevel.config.task.TaskConfigWrapper;
import com.galnevel.config.task.entity.CommonTaskConfig;
import com.galnevel.config.task.entity.SecondaryTaskConfig;
import com.galnevel.config.task.entity.TcpEzeiAddress;
import com.galnevel.config.task.entity.UdpGroundEzeiAddress;
import com.galnevel.config.task.entity.UdpSateEzeiAddress;
import com.galnevel.core.task.TaskDescriptor;
import com.galnevel.md.processor.AbstractMdProcessor;
import com.galnevel.md.processor.CompositeMdProcessor;
import com.galnevel.md.processor.FileMdProcessor;
import com.galnevel.md.source.FileSource;
import com.galnevel.md.source.MdConsumer;
import com.galnevel.md.source.MdSource;
import com.galnevel.net.link.ConnectionState;
import com.galnevel.server.binary.BaseServer;
import com.galnevel.server.binary.BinaryStreamServer;
import com.galnevel.server.binary.StringServer;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.transport.link.ctrl.TcpLinkCtrl;
import com.galnevel.transport.link.ctrl.UdpLinkCtrl;
import com.galnevel.udp.link.UdpLinkTask;
import com.galnevel.udp.link.LinkCtrl;
import com.galnevel.vertx.Result;
import com.galnevel.vertx.push.TaskMsgBoardNotifier;

/**
 * The tasks of the active transport, by name in load order: their settings, and their start and
 * stop. The map lock is held only to look a task up; a start or stop locks its own task.
 */
public final class TaskManager {

    private static final Logger LOG = LogManager.getLogger(TaskManager.class);

    private static final TaskManager INSTANCE = new TaskManager();

    /**
     * LinkedHashMap keeps load order for listings and stopAll; putting an existing name again
     * keeps its original position.
     */
    private final Map<String, TaskDescriptor> tasks = new LinkedHashMap<>();

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * An incomplete config is still stored, only logged; startTask refuses it until updateTask
     * supplies a complete one. A second call with the same name replaces the earlier descriptor.
     */
    public void createTask(String name, ConfigTask task) {
        if (!task.checkIntegrity()) {
            LOG.error("task {} is not integrity, it can not start until it is updated.", name);
        }
        synchronized (tasks) {
            tasks.put(name, new TaskDescriptor(name, task));
        }
        // Quota stats exist from creation, before the task is ever started.
        QuotaStatsRegistry.getInstance().register(name);
    }

    public boolean hasTask(String name) {
        return null != find(name);
    }

    public Result<String> startTask(String name) {
        TaskDescriptor descriptor = find(name);
        if (null == descriptor) {
            return new Result<>("not find task " + name, false);
        }
        // Locking the descriptor serializes start, stop and update of this one task while other
        // tasks proceed.
        synchronized (descriptor) {
            if (descriptor.isRunning()) {
                return new Result<>("task " + name + " is running", false);
            }
            if (!descriptor.getConfigTask().checkIntegrity()) {
                return new Result<>("task " + name + " config is not integrity", false);
            }
            ConfigTask task = descriptor.getConfigTask();
            BaseServer<?> server = null;
            // Only market-data tasks get a downstream server, bound before the processor is built
            // so the processor can be given it. On a bind failure, stop releases whatever start
            // opened and the descriptor stays not running.
            if (TaskTypes.isSecondService(task)) {
                server = createServer(name, task.getEntity());
                if (!server.start()) {
                    server.stop();
                    return new Result<>("task " + name + " downstream server bind fail", false);
                }
            }
            QuotaStatsRegistry.getInstance().register(name);
            // The state is built around the processor first because the link controller needs the
            // state; the controller is then attached with a setter.
            ConnectionState state = new ConnectionState(task, createProcessor(name, task, server));
            state.setLinkCtrl(createLinkCtrl(name, task, state));
            // The descriptor is filled and marked running before the link starts, so a stopTask
            // that gets the lock afterwards finds the state and server it must close.
            descriptor.setState(state);
            descriptor.setServer(server);
            descriptor.setRunning(true);
            state.getLinkCtrl().start();
        }
        LOG.info("task {} started", name);
        TaskMsgBoardNotifier.INSTANCE.info("task start", name);
        return new Result<>("start task success", true);
    }

    /**
     * Stopping a task that is already stopped returns success, so stopAll and repeated stops are
     * harmless.
     */
    public Result<String> stopTask(String name) {
        TaskDescriptor descriptor = find(name);
        if (null == descriptor) {
            return new Result<>("not find task " + name, false);
        }
        ConnectionState state;
        BaseServer<?> server;
        synchronized (descriptor) {
            if (!descriptor.isRunning()) {
                return new Result<>("task " + name + " is stopped", true);
            }
            // Under the lock the descriptor is marked stopped and cleared, with state and server
            // kept in locals; the teardown below works only on those locals.
            descriptor.setRunning(false);
            state = descriptor.getState();
            server = descriptor.getServer();
            descriptor.setState(null);
            descriptor.setServer(null);
        }
        // No lock is held while the link stops: a link controller may call this from its own
        // event loop while holding its own lock.
        state.getLinkCtrl().stop();
        // The processor drains after the link stops, so no new packets arrive while the queue
        // empties. The server stops last, so packets handled during the drain can still be
        // republished.
        drain(name, state.getProcessor());
        if (null != server) {
            server.stop();
        }
        QuotaStatsRegistry.getInstance().setTaskState(name, TaskState.STOPPED);
        LOG.info("task {} stopped", name);
        TaskMsgBoardNotifier.INSTANCE.info("task stop", name);
        return new Result<>("stop task success", true);
    }

    /**
     * A stopped task of the active transport takes the new settings, which are saved; a masked
     * password keeps the stored one.
     */
    public Result<String> updateTask(String name, ConfigTask task) {
        TaskDescriptor descriptor = find(name);
        if (null == descriptor) {
            return new Result<>("not find task " + name, false);
        }
        // A task whose transport differs from the active configuration is refused before the
        // descriptor is locked.
        if (task.getTransportType() != TaskConfigManager.getActiveConfig().getTransportType()) {
            return new Result<>("task " + name + " is not of the active transport", false);
        }
        synchronized (descriptor) {
            if (descriptor.isRunning()) {
                return new Result<>("stop task " + name + " first", false);
            }
            Object address = task.getAddress();
            Object stored = descriptor.getConfigTask().getAddress();
            // The stored password is copied in only when both the old and new addresses are TCP;
            // for other address types the mask text stays as sent. This happens before the
            // integrity check, so the restored password counts.
            if (address instanceof TcpEzeiAddress && stored instanceof TcpEzeiAddress
                    && MessageConstant.getMask().equals(((TcpEzeiAddress) address).getPassword())) {
                ((TcpEzeiAddress) address).setPassword(((TcpEzeiAddress) stored).getPassword());
            }
            if (!task.checkIntegrity()) {
                return new Result<>("task " + name + " config is not integrity", false);
            }
            // The in-memory settings change before saving, so a failed save below leaves the new
            // settings in use but not on disk.
            descriptor.setConfigTask(task);
        }
        // Every task's settings are saved together from a fresh snapshot, outside any lock.
        if (!TaskConfigManager.saveTasks(descriptors())) {
            return new Result<>("save task " + name + " fail", false);
        }
        return new Result<>("update success", true);
    }

    public Result<?> getTaskInfo(String name) {
        TaskDescriptor descriptor = find(name);
        if (null == descriptor) {
            return new Result<>("not find task " + name, false);
        }
        return new Result<TaskConfigWrapper<?, ?>>(descriptor.getConfigTask().createWrapper(true), true);
    }

    public List<TaskConfigWrapper<?, ?>> getAllTaskConfigs() {
        List<TaskConfigWrapper<?, ?>> configs = new ArrayList<>();
        for (TaskDescriptor descriptor : descriptors()) {
            configs.add(descriptor.getConfigTask().createWrapper(true));
        }
        return configs;
    }

    /**
     * Only while every task is idle: the tasks of the other transport are loaded and that
     * transport is saved as the active one.
     */
    public synchronized Result<String> switchTransportType(int transportType) {
        // The method is synchronized on the manager, so two switches cannot interleave. Asking for
        // the active transport succeeds without changing anything.
        int active = TaskConfigManager.getActiveConfig().getTransportType();
        if (transportType == active) {
            return new Result<>("transport " + transportType + " is active", true);
        }
        for (TaskDescriptor descriptor : descriptors()) {
            if (descriptor.isRunning()) {
                return new Result<>("stop all tasks first", false);
            }
        }
        // Besides the running flags, QuotaStatsRegistry must also report every task idle.
        if (!QuotaStatsRegistry.getInstance().isAllTasksIdle()) {
            return new Result<>("stop all tasks first", false);
        }
        // The descriptors and all quota stats are dropped before the other transport is activated.
        // If activation fails, the map is cleared again and the previous transport is reactivated;
        // that second result is not checked.
        clear();
        if (!TaskConfigManager.activateTransport(transportType)) {
            clear();
            TaskConfigManager.activateTransport(active);
            return new Result<>("switch transport " + transportType + " fail", false);
        }
        // The new transport is stored as active only after its tasks loaded successfully.
        TaskConfigManager.setTransportType(transportType);
        LOG.info("transport switched from {} to {}", active, transportType);
        return new Result<>("switch transport success", true);
    }

    /**
     * Stops every task, as the program ends.
     */
    public void stopAll() {
        // stopTask runs over a snapshot, so no map lock is held while links stop.
        for (TaskDescriptor descriptor : descriptors()) {
            stopTask(descriptor.getName());
        }
    }

    /**
     * The processor that a task's link hands its packets to: the received-file writer for a file
     * task; for a market-data task the market-data file writer and the republisher to its server.
     */
    public static AbstractMdProcessor createProcessor(String name, ConfigTask task, BaseServer<?> server) {
        NamedThreadFactory threadFactory = new NamedThreadFactory(name + "-processor", true);
        // A file-service task gets the file writer; any other service code is built as market
        // data.
        if (TaskTypes.isFirstService(task)) {
            CommonTaskConfig config = task.getEntity();
            return new FileMdProcessor(name, threadFactory).withFileProcessor(new FileSource(name, config));
        }
        SecondaryTaskConfig config = task.getEntity();
        // For example, with multi-thread templates enabled and a count of 4, the republisher runs
        // 4 consumer threads; when disabled it runs 1.
        int svrThreads = AppConfig.isEnableMultiThreadTemplate() ? AppConfig.getMultiThreadTemplateNum() : 1;
        return new CompositeMdProcessor(name, threadFactory).withMdProcessor(new MdSource(name, config))
                .withMdThreads(MdConsumer.create(name, server), svrThreads);
    }

    /**
     * A new link controller for each start, of the task's transport.
     */
    private static LinkCtrl createLinkCtrl(String name, ConfigTask task, ConnectionState state) {
        // Transport 2 gives the UDP ground controller and 3 the UDP satellite one; any other code
        // falls through to TCP. The address cast must match the transport, or a ClassCastException
        // is thrown.
        if (TaskTypes.isSecondTransport(task)) {
            return new UdpLinkCtrl(name, (UdpGroundEzeiAddress) task.getAddress(), state);
        }
        if (TaskTypes.isThirdTransport(task)) {
            return new UdpLinkTask(name, (UdpSateEzeiAddress) task.getAddress(), state);
        }
        return new TcpLinkCtrl(name, (TcpEzeiAddress) task.getAddress(), state);
    }

    /**
     * The downstream server of a market-data task, in the encoding its vssDataFlowPattern names.
     */
    public static BaseServer<?> createServer(String name, SecondaryTaskConfig config) {
        // STEP selects the text server; any other value, including null, gives the binary server.
        if (ProtocolEnums.EncodingMode.STEP == config.getVssDataFlowPattern()) {
            return new StringServer(name, config.getVssIp(), config.getVssPort(), AppConfig.getVssWorkerThreadNum());
        }
        return new BinaryStreamServer(name, config.getVssIp(), config.getVssPort(), AppConfig.getVssWorkerThreadNum());
    }

    /**
     * Waits up to RETRY_TIMEOUT for the queued packets to be handled, then shuts the processor down.
     */
    private static void drain(String name, AbstractMdProcessor processor) {
        // The wait polls every RETRY_INTERVAL until the deadline. For example, with a 5000 ms
        // timeout and a 100 ms interval it checks about 50 times. An interrupt restores the flag
        // and ends the wait, but the processor is still shut down.
        long deadline = System.currentTimeMillis() + AppConfig.RETRY_TIMEOUT;
        while (!processor.isDrained() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(AppConfig.RETRY_INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!processor.isDrained()) {
            LOG.warn("task {} processor not drained, queued packets dropped", name);
        }
        processor.shutdown();
    }

    /**
     * The descriptors and every quota stat are removed together, so the registry never keeps names
     * of an inactive transport.
     */
    private void clear() {
        synchronized (tasks) {
            tasks.clear();
        }
        QuotaStatsRegistry.getInstance().clearAll();
    }

    private TaskDescriptor find(String name) {
        synchronized (tasks) {
            return tasks.get(name);
        }
    }

    /**
     * A copy is returned so callers can iterate, start and stop tasks without holding the map
     * lock.
     */
    private List<TaskDescriptor> descriptors() {
        synchronized (tasks) {
            return new ArrayList<>(tasks.values());
        }
    }
}
