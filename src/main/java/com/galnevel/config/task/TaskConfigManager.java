/*
 * Loads, holds and saves the task configuration under ./cfg/task/. load() reads the user account
 * and the active configuration. It then calls activateTransport, which picks one of three task
 * files by transport code, builds a file task and a market-data task from it, and registers both
 * with TaskManager. Last, load() schedules the timed start/stop jobs that are enabled. The
 * synchronized mutators change the shared beans in memory and then rewrite the whole JSON file
 * through writeFile, and saveTasks writes the tasks back to the file of the currently active
 * transport.
 */
package com.galnevel.config.task;

import com.google.gson.reflect.TypeToken;
import com.galnevel.ChannelType;
import com.galnevel.FileType;
import com.galnevel.TaskManager;
import com.galnevel.TaskTypes;
import com.galnevel.core.task.TaskDescriptor;
import com.galnevel.compress.CommonUtils;
import com.galnevel.compress.FileDumper;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.entity.TcpEzeiAddress;
import com.galnevel.config.task.entity.UdpGroundEzeiAddress;
import com.galnevel.config.task.entity.UdpSateEzeiAddress;
import com.galnevel.scheduler.job.SchedulerService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TaskConfigManager {

    private static final Logger LOG = LogManager.getLogger(TaskConfigManager.class);

    /**
     * Scheduler names that getTimingBean, updateTiming, replaceTiming and isValidScheduler accept;
     * any other name is rejected.
     */
    private static final String FILE_SCHEDULER = "file";
    private static final String MARKET_DATA_SCHEDULER = "marketData";

    /**
     * Relative path, resolved against the process working directory.
     */
    private static final String TASK_DIR = "./cfg/task/";
    private static final String USER_FILE = "User.json";
    private static final String ACTIVE_FILE = "TasksActive.json";
    private static final String TCP_TASKS_FILE = "Tcp-Tasks.json";
    private static final String UDP_GROUND_TASKS_FILE = "UdpGround-Tasks.json";
    private static final String UDP_SATE_TASKS_FILE = "UdpSate-Tasks.json";

    /**
     * volatile makes the beans assigned by load() visible across threads; field edits happen under
     * the class lock in the synchronized methods.
     */
    private static volatile TaskActiveBean activeConfig;
    private static volatile UserBean userConfig;

    private TaskConfigManager() {
        throw new UnsupportedOperationException("static class. can not use constructor.");
    }

    public static boolean load() throws IOException {

        //加载用户账号信息
        userConfig = CommonUtils.loadJsonFile(TASK_DIR + USER_FILE, UserBean.class);
        //加载激活配置
        activeConfig = CommonUtils.loadJsonFile(TASK_DIR + ACTIVE_FILE, TaskActiveBean.class);
        // activeConfig has to be assigned first because its transportType picks the task file; on
        // failure this returns false before any job is scheduled, with both beans still loaded.
        if (!activateTransport(activeConfig.transportType)) {
            return false;
        }

        // A null block or timingEnable false skips scheduling, so the flag logged in this branch
        // is always false.
        if (null == activeConfig.quartz.file
                || !activeConfig.quartz.file.timingEnable) {
            LOG.info("file auto start. {}", null != activeConfig.quartz.file && activeConfig.quartz.file.timingEnable);
        } else {
            // Passes the block's taskName together with its start and stop hour and minute
            // strings, unchanged.
            SchedulerService.scheduleJob(
                    activeConfig.quartz.file.taskName,
                    activeConfig.quartz.file.startHour,
                    activeConfig.quartz.file.startMinute,
                    activeConfig.quartz.file.stopHour,
                    activeConfig.quartz.file.stopMinute);
        }

        if (null == activeConfig.quartz.marketData
                || !activeConfig.quartz.marketData.timingEnable) {
            LOG.info("market auto start. {}", null != activeConfig.quartz.marketData && activeConfig.quartz.marketData.timingEnable);
        } else {
            SchedulerService.scheduleJob(
                    activeConfig.quartz.marketData.taskName,
                    activeConfig.quartz.marketData.startHour,
                    activeConfig.quartz.marketData.startMinute,
                    activeConfig.quartz.marketData.stopHour,
                    activeConfig.quartz.marketData.stopMinute);
        }

        return true;
    }

    /**
     * Only records and persists the code; loading the tasks for it is activateTransport's job, and
     * from now on saveTasks writes to the new transport's file.
     */
    public static synchronized void setTransportType(final int transportType) {
        activeConfig.transportType = transportType;
        writeFile(ACTIVE_FILE, CommonUtils.toPrettyJson(activeConfig));
    }

    /**
     * Replaces both credentials in memory and rewrites User.json with them.
     */
    public static synchronized void setUser(final String userName, final String password) {
        userConfig.userName = userName;
        userConfig.password = password;
        writeFile(USER_FILE, CommonUtils.toPrettyJson(userConfig));
    }

    /**
     * Returns the live bean, not a copy; returns null for an unknown scheduler, an absent block,
     * or a different name, e.g. scheduler "file" with a block named A and taskName B.
     */
    public static synchronized TaskTimingBean getTimingBean(
            final String scheduler,
            final String taskName) {
        if (FILE_SCHEDULER.equals(scheduler)) {
            if (null != activeConfig.quartz.file && activeConfig.quartz.file.taskName.equals(taskName)) {
                return activeConfig.quartz.file;
            }
        } else if (MARKET_DATA_SCHEDULER.equals(scheduler)) {
            if (null != activeConfig.quartz.marketData && activeConfig.quartz.marketData.taskName.equals(taskName)) {
                return activeConfig.quartz.marketData;
            }
        }

        return null;
    }

    public static synchronized boolean updateTiming(
            final String scheduler,
            final boolean timingEnable,
            final String taskName) {

        // Edits only an existing block: when the block is null, control falls to the error branch
        // and returns false, so replaceTiming is needed to create one; no job is scheduled or
        // cancelled here.
        if (FILE_SCHEDULER.equals(scheduler) && null != activeConfig.quartz.file) {
            activeConfig.quartz.file.timingEnable = timingEnable;
            activeConfig.quartz.file.taskName = taskName;
        } else if (MARKET_DATA_SCHEDULER.equals(scheduler) && null != activeConfig.quartz.marketData) {
            activeConfig.quartz.marketData.timingEnable = timingEnable;
            activeConfig.quartz.marketData.taskName = taskName;
        } else {
            LOG.error("unknown scheduler or no timing block {}", scheduler);
            return false;
        }

        // The whole active bean is rewritten, transportType included.
        writeFile(ACTIVE_FILE, CommonUtils.toPrettyJson(activeConfig));
        return true;
    }

    public static synchronized boolean replaceTiming(
            final String scheduler,
            final boolean timingEnable,
            final String taskName,
            final String startHour,
            final String startMinute,
            final String stopHour,
            final String stopMinute) {
        // Replaces the block entirely, creating it when absent; the hour and minute strings are
        // stored without checks.
        if (FILE_SCHEDULER.equals(scheduler)) {
            activeConfig.quartz.file = new TaskTimingBean(
                    timingEnable,
                    taskName,
                    startHour,
                    startMinute,
                    stopHour,
                    stopMinute);
        } else if (MARKET_DATA_SCHEDULER.equals(scheduler)) {
            activeConfig.quartz.marketData = new TaskTimingBean(
                    timingEnable,
                    taskName,
                    startHour,
                    startMinute,
                    stopHour,
                    stopMinute);
        } else {
            LOG.error("unknown scheduler {}", scheduler);
            return false;
        }

        writeFile(ACTIVE_FILE, CommonUtils.toPrettyJson(activeConfig));
        return true;
    }


    // ------------------------------------------------

    public static String getUserName() {
        // Read without the lock; valid only after load() has set userConfig.
        return userConfig.userName;
    }

    public static String getPassword() {
        return userConfig.password;
    }

    public static TaskActiveBean getActiveConfig() {
        // Outside this class only getTransportType is public on the bean; the quartz block stays
        // private.
        return activeConfig;
    }

    // ------------------------------------------------

    public static boolean isValidScheduler(final String scheduler) {

        // A blank name is rejected first; after that only the exact, case-sensitive "file" or
        // "marketData" passes.
        if (CommonUtils.isBlank(scheduler)) {
            return false;
        } else if (FILE_SCHEDULER.equals(scheduler)
                || MARKET_DATA_SCHEDULER.equals(scheduler)) {
            return true;
        } else {
            return false;
        }
    }

    // ------------------------------------------------

    /**
     * 激活传输通道.
     *
     * @param transportType
     * @return
     */
    public static boolean activateTransport(final int transportType) {
        // Any exception from reading the file or creating tasks is logged and turned into false;
        // if the market-data step throws, the file task created just before it stays registered.
        try {
            // The first, second and third codes select Tcp-Tasks.json, UdpGround-Tasks.json and
            // UdpSate-Tasks.json.
            if (TaskTypes.getFirstTransportCode() == transportType) {
                loadTcpTasks();
                return true;
            } else
            if (TaskTypes.getSecondTransportCode() == transportType) {
                loadUdpGroundTasks();
                return true;
            } else
            if (TaskTypes.getThirdTransportCode() == transportType) {
                loadUdpSateTasks();
                return true;
            } else {
                LOG.error("unknown activate {}", transportType);
                return false;
            }
        } catch (final Exception e) {
            LOG.error("load transportType {} fail", transportType, e);
            return false;
        }
    }

    /**
     * 更新保存配置到文件.
     *
     * @param tasks
     * @return
     */
    public static synchronized boolean saveTasks(
            final Collection<TaskDescriptor> tasks) {

        // Read once, so the whole save targets the transport active on entry; setTransportType
        // cannot interleave because both methods hold the class lock.
        final int transportType = activeConfig.transportType;

        try {
            final List<ConfigTask> configTasks = new ArrayList<>();
            // Keeps the collection's iteration order; each descriptor contributes its ConfigTask.
            for (final TaskDescriptor descriptor : tasks)
            {
                configTasks.add(descriptor.getConfigTask());
            }
            // Returns true even when the dump found no tasks and wrote nothing.
            if (TaskTypes.getFirstTransportCode() == transportType) {
                dumpTcpTasks(configTasks);
                return true;
            } else
            if (TaskTypes.getSecondTransportCode() == transportType) {
                dumpUdpGroundTasks(configTasks);
                return true;
            } else
            if (TaskTypes.getThirdTransportCode() == transportType) {
                dumpUdpSateTasks(configTasks);
                return true;
            } else {
                LOG.error("unknown activate {}", transportType);
                return false;
            }
        } catch (final Exception e) {
            LOG.error("load transportType {} fail", transportType, e);
            return false;
        }
    }

    /**
     * 加载TCP任务.
     *
     * @throws IOException
     */
    private static void loadTcpTasks() throws IOException {
        LOG.info("Reading configuration {}", TCP_TASKS_FILE);
        // The anonymous TypeToken subclass keeps the full generic type at runtime, so the loader
        // can build the address lists as TcpAddressEntry objects.
        final TaskJsonBean<TcpEzeiAddress.TcpAddressEntry> tasks = CommonUtils.loadJsonFileAs(
                TASK_DIR + TCP_TASKS_FILE,
                new TypeToken<TaskJsonBean<TcpEzeiAddress.TcpAddressEntry>>() {
                }.getType());

        final TaskConfigWrapper<FileType, TcpEzeiAddress.TcpAddressEntry> fileWrapper = tasks.getFile();
        final TcpTaskConfig tcpTask = new TcpTaskConfig();
        // The file section configures TcpTaskConfig and the marketData section
        // TcpSecondaryTaskConfig; each is registered under its description, which is its task
        // name.
        tcpTask.loadFromWrapper(fileWrapper);
        TaskManager.getInstance().createTask(tcpTask.getDescription(), tcpTask);

        final TaskConfigWrapper<ChannelType, TcpEzeiAddress.TcpAddressEntry> mdWrapper = tasks.getMarketData();
        final TcpSecondaryTaskConfig tcpSecondaryTask = new TcpSecondaryTaskConfig();
        tcpSecondaryTask.loadFromWrapper(mdWrapper);
        TaskManager.getInstance().createTask(tcpSecondaryTask.getDescription(), tcpSecondaryTask);
    }

    /**
     * 加载UDP地面接入任务.
     *
     * @throws IOException
     */
    private static void loadUdpGroundTasks() throws IOException {
        LOG.info("Reading configuration {}", UDP_GROUND_TASKS_FILE);
        // Same two-task pattern as loadTcpTasks, with UdpGround address entries.
        final TaskJsonBean<UdpGroundEzeiAddress.UdpGroundAddressEntry> tasks = CommonUtils.loadJsonFileAs(
                TASK_DIR + UDP_GROUND_TASKS_FILE,
                new TypeToken<TaskJsonBean<UdpGroundEzeiAddress.UdpGroundAddressEntry>>() {
                }.getType());

        final TaskConfigWrapper<FileType, UdpGroundEzeiAddress.UdpGroundAddressEntry> fileWrapper = tasks.getFile();
        final UdpGroundTaskConfig udpGroundTask = new UdpGroundTaskConfig();
        udpGroundTask.loadFromWrapper(fileWrapper);
        TaskManager.getInstance().createTask(udpGroundTask.getDescription(), udpGroundTask);

        final TaskConfigWrapper<ChannelType, UdpGroundEzeiAddress.UdpGroundAddressEntry> mdWrapper = tasks.getMarketData();
        final UdpGroundSecondaryTaskConfig udpGroundSecondaryTask = new UdpGroundSecondaryTaskConfig();
        udpGroundSecondaryTask.loadFromWrapper(mdWrapper);
        TaskManager.getInstance().createTask(udpGroundSecondaryTask.getDescription(), udpGroundSecondaryTask);
    }

    /**
     * 加载UDP卫通接入任务.
     *
     * @throws IOException
     */
    private static void loadUdpSateTasks() throws IOException {
        LOG.info("Reading configuration {}", UDP_SATE_TASKS_FILE);
        // Same two-task pattern as loadTcpTasks, with UdpSate address entries.
        final TaskJsonBean<UdpSateEzeiAddress.UdpSateAddressEntry> tasks = CommonUtils.loadJsonFileAs(
                TASK_DIR + UDP_SATE_TASKS_FILE,
                new TypeToken<TaskJsonBean<UdpSateEzeiAddress.UdpSateAddressEntry>>() {
                }.getType());

        final TaskConfigWrapper<FileType, UdpSateEzeiAddress.UdpSateAddressEntry> fileWrapper = tasks.getFile();
        final UdpSateTaskConfig udpSateTask = new UdpSateTaskConfig();
        udpSateTask.loadFromWrapper(fileWrapper);
        TaskManager.getInstance().createTask(udpSateTask.getDescription(), udpSateTask);

        final TaskConfigWrapper<ChannelType, UdpSateEzeiAddress.UdpSateAddressEntry> mdWrapper = tasks.getMarketData();
        final UdpSateSecondaryTaskConfig udpSateSecondaryTask = new UdpSateSecondaryTaskConfig();
        udpSateSecondaryTask.loadFromWrapper(mdWrapper);
        TaskManager.getInstance().createTask(udpSateSecondaryTask.getDescription(), udpSateSecondaryTask);
    }

    /**
     * 保存TCP任务.
     *
     * @param tasks
     */
    private static void dumpTcpTasks(final List<ConfigTask> tasks) {
        // A null or empty list writes nothing and leaves the existing file as it is.
        if (null != tasks && !tasks.isEmpty()) {

            final TaskJsonBean bean = new TaskJsonBean<>();

            // With two tasks of the same class, the later one wins; a class that is missing leaves
            // its section null in the bean that is written.
            for (final ConfigTask taskConfig : tasks) {
                if (taskConfig instanceof TcpTaskConfig) {
                    bean.file = taskConfig.createWrapper(false);
                } else if (taskConfig instanceof TcpSecondaryTaskConfig) {
                    bean.marketData = taskConfig.createWrapper(false);
                } else {
                    LOG.error("task unknown type {}", taskConfig.getDescription(), taskConfig.getClass());
                }
            }

            writeFile(TCP_TASKS_FILE, CommonUtils.toPrettyJson(bean));
        } else {
            LOG.warn(" not have tasks config");
        }
    }

    /**
     * 保存UDP地面接入任务.
     *
     * @param tasks
     */
    private static void dumpUdpGroundTasks(final List<ConfigTask> tasks) {
        // Same rules as dumpTcpTasks, for the UdpGround task classes.
        if (null != tasks && !tasks.isEmpty()) {
            final TaskJsonBean bean = new TaskJsonBean<>();

            for (final ConfigTask taskConfig : tasks) {
                if (taskConfig instanceof UdpGroundTaskConfig) {
                    bean.file = taskConfig.createWrapper(false);
                } else if (taskConfig instanceof UdpGroundSecondaryTaskConfig) {
                    bean.marketData = taskConfig.createWrapper(false);
                } else {
                    LOG.error("task unknown type {}", taskConfig.getDescription(), taskConfig.getClass());
                }
            }

            writeFile(UDP_GROUND_TASKS_FILE, CommonUtils.toPrettyJson(bean));
        } else {
            LOG.warn(" not have tasks config");
        }
    }

    /**
     * 保存UDP卫通接入任务.
     *
     * @param tasks
     */
    private static void dumpUdpSateTasks(final List<ConfigTask> tasks) {
        // Same rules as dumpTcpTasks, for the UdpSate task classes.
        if (null != tasks && !tasks.isEmpty()) {
            final TaskJsonBean bean = new TaskJsonBean<>();

            for (final ConfigTask taskConfig : tasks) {
                if (taskConfig instanceof UdpSateTaskConfig) {
                    bean.file = taskConfig.createWrapper(false);
                } else if (taskConfig instanceof UdpSateSecondaryTaskConfig) {
                    bean.marketData = taskConfig.createWrapper(false);
                } else {
                    LOG.error("task unknown type {}", taskConfig.getDescription(), taskConfig.getClass());
                }
            }

            writeFile(UDP_SATE_TASKS_FILE, CommonUtils.toPrettyJson(bean));
        } else {
            LOG.warn(" not have tasks config");
        }
    }

    /**
     * 保存配置成文件.
     *
     * @param fileName
     * @param content
     */
    private static void writeFile(final String fileName, final String content) {
        // content may hold credentials, so only the file name is logged
        LOG.debug("dump to file {}", fileName);
        // Writes into TASK_DIR, encoded with AppConfig's current default charset.
        FileDumper.dump(
                TASK_DIR,
                fileName,
                content,
                AppConfig.getDefaultCharset(),
                false);
    }

    // --------------------------------------
    private static class TaskJsonBean<A> {
        /**
         * The field names give the JSON section names "file" and "marketData"; file carries
         * FileType subtypes and marketData carries ChannelType subtypes.
         */
        private TaskConfigWrapper<FileType, A> file;
        private TaskConfigWrapper<ChannelType, A> marketData;

        public TaskConfigWrapper<FileType, A> getFile() {
            return file;
        }

        public TaskConfigWrapper<ChannelType, A> getMarketData() {
            return marketData;
        }
    }

    // --------------------------------------

    // 当前激活的配置内容实体
    public static class TaskActiveBean {
        /**
         * Compared with the three TaskTypes transport codes by activateTransport and saveTasks.
         */
        private int transportType;
        private TaskQuartz quartz;

        public int getTransportType() {
            return transportType;
        }

        /**
         * Either block may be null; load and the timing methods check for that before use.
         */
        private static class TaskQuartz {
            private TaskTimingBean file;
            private TaskTimingBean marketData;
        }
    }

    /**
     * Hours and minutes stay strings and are handed unchanged to SchedulerService.scheduleJob.
     */
    public static class TaskTimingBean {
        private boolean timingEnable;
        private String taskName;
        private String startHour;
        private String startMinute;
        private String stopHour;
        private String stopMinute;

        public TaskTimingBean(boolean timingEnable, String taskName, String startHour, String startMinute, String stopHour, String stopMinute) {
            this.timingEnable = timingEnable;
            this.taskName = taskName;
            this.startHour = startHour;
            this.startMinute = startMinute;
            this.stopHour = stopHour;
            this.stopMinute = stopMinute;
        }

        public String getStartHour() {
            return startHour;
        }

        public String getStartMinute() {
            return startMinute;
        }

        public String getStopHour() {
            return stopHour;
        }

        public String getStopMinute() {
            return stopMinute;
        }
    }

    // 用户账号信息
    private static class UserBean {
        /**
         * Written back to User.json exactly as passed to setUser.
         */
        private String userName;
        private String password;
    }

}
