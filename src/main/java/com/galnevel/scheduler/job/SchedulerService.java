/*
 * Registers two daily Quartz cron jobs per task in one in-memory scheduler: one calls
 * TaskManager.startTask and the other calls stopTask. Methods that reach the scheduler need start
 * to have run first, and every public method is synchronized on the class. Jobs are named
 * taskName.start and taskName.stop in group mdgw, and their triggers use the same names.
 * Rescheduling a task deletes both jobs, together with their triggers, before adding new ones.
 * TaskJob reads the task name and action from its job data.
 */
package com.galnevel.scheduler.job;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

import com.galnevel.TaskManager;
import com.galnevel.compress.CommonUtils;
import com.galnevel.vertx.Result;

/**
 * Daily start and stop of tasks on Quartz: a task's job starts it at startHour:startMinute and
 * stops it at stopHour:stopMinute.
 */
public final class SchedulerService {

    private static final Logger LOG = LogManager.getLogger(SchedulerService.class);

    private static final String GROUP = "mdgw";
    private static final String START = "start";
    private static final String STOP = "stop";
    private static final String TASK_NAME = "taskName";
    private static final String ACTION = "action";

    private static Scheduler scheduler;

    private SchedulerService() {
    }

    public static synchronized void start() throws SchedulerException {
        Properties properties = new Properties();
        properties.setProperty("org.quartz.scheduler.instanceName", "MdgwScheduler");
        // Two worker threads, so a start job and a stop job that fire at the same moment can both
        // run.
        properties.setProperty("org.quartz.threadPool.threadCount", "2");
        // RAMJobStore keeps jobs in memory only, so every schedule is lost when the process ends
        // and must be set again after start.
        properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        scheduler = new StdSchedulerFactory(properties).getScheduler();
        scheduler.start();
    }

    public static synchronized void shutdown() {
        try {
            if (null != scheduler) {
                scheduler.shutdown();
            }
        } catch (SchedulerException e) {
            LOG.error("scheduler shutdown fail", e);
        }
    }

    public static synchronized Result<String> scheduleJob(String taskName, String startHour, String startMinute,
            String stopHour, String stopMinute) {
        // Quartz cron fields are seconds, minutes, hours, day of month, month and day of week; for
        // example, startHour 9 and startMinute 30 give "0 30 9 * * ?", which fires at 09:30:00
        // every day.
        String startCron = "0 " + startMinute + " " + startHour + " * * ?";
        String stopCron = "0 " + stopMinute + " " + stopHour + " * * ?";
        // Both expressions are checked before anything is removed, so an invalid time leaves the
        // current schedule in place.
        if (!CommonUtils.isValidCronExpression(startCron) || !CommonUtils.isValidCronExpression(stopCron)) {
            LOG.error("task {} illegal time. start {}, stop {}", taskName, startCron, stopCron);
            return new Result<>("illegal time", false);
        }
        try {
            // Clears any old pair first, because Quartz scheduleJob throws when the job key
            // already exists; deleting a job that does not exist is not an error.
            unschedule(taskName);
            schedule(taskName, START, startCron);
            schedule(taskName, STOP, stopCron);
            LOG.info("task {} scheduled. start [{}], stop [{}]", taskName, startCron, stopCron);
            return new Result<>("schedule job success", true);
        } catch (SchedulerException e) {
            LOG.error("task {} schedule fail", taskName, e);
            return new Result<>("schedule job fail", false);
        }
    }

    public static synchronized Result<String> unscheduleJob(String taskName) {
        try {
            unschedule(taskName);
            return new Result<>("unschedule job success", true);
        } catch (SchedulerException e) {
            LOG.error("task {} unschedule fail", taskName, e);
            return new Result<>("unschedule job fail", false);
        }
    }

    public static synchronized boolean isScheduled(String taskName) {
        try {
            // Only the start job's existence is checked.
            return scheduler.checkExists(jobKey(taskName, START));
        } catch (SchedulerException e) {
            LOG.error("task {} check fail", taskName, e);
            return false;
        }
    }

    /**
     * The trigger state of each task's start job; NONE when it is not scheduled.
     */
    public static synchronized Map<String, String> queryJobsState(List<String> taskNames) throws SchedulerException {
        Map<String, String> states = new LinkedHashMap<>();
        for (String taskName : taskNames) {
            // Quartz returns NONE for a trigger that does not exist, which is how an unscheduled
            // task shows up; the trigger name matches the job name built by jobKey.
            states.put(taskName, scheduler.getTriggerState(TriggerKey.triggerKey(taskName + "." + START, GROUP)).name());
        }
        return states;
    }

    private static void schedule(String taskName, String action, String cron) throws SchedulerException {
        // The job and its trigger share the name taskName.action, so queryJobsState can find the
        // trigger from the task name alone.
        scheduler.scheduleJob(
                JobBuilder.newJob(TaskJob.class).withIdentity(jobKey(taskName, action))
                        .usingJobData(TASK_NAME, taskName).usingJobData(ACTION, action).build(),
                TriggerBuilder.newTrigger().withIdentity(taskName + "." + action, GROUP)
                        .withSchedule(CronScheduleBuilder.cronSchedule(cron)).build());
    }

    private static void unschedule(String taskName) throws SchedulerException {
        // Quartz deleteJob also removes the job's triggers.
        scheduler.deleteJob(jobKey(taskName, START));
        scheduler.deleteJob(jobKey(taskName, STOP));
    }

    private static JobKey jobKey(String taskName, String action) {
        return JobKey.jobKey(taskName + "." + action, GROUP);
    }

    /**
     * Starts or stops the task its job names.
     */
    public static class TaskJob implements Job {

        @Override
        public void execute(JobExecutionContext context) {
            // The merged map joins job and trigger data; here only the job's data holds the task
            // name and action.
            String taskName = context.getMergedJobDataMap().getString(TASK_NAME);
            // Any action other than start stops the task.
            Result<String> result = START.equals(context.getMergedJobDataMap().getString(ACTION))
                    ? TaskManager.getInstance().startTask(taskName)
                    : TaskManager.getInstance().stopTask(taskName);
            // Only the result's data is logged; nothing is thrown back to Quartz.
            LOG.info("scheduled {} of task {}: {}", context.getMergedJobDataMap().getString(ACTION), taskName,
                    result.getData());
        }
    }
}
