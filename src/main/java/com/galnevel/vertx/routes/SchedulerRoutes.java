/*
 * HTTP endpoints under /mdgw/ for viewing and changing the timing of scheduled jobs. Reading the
 * active config and querying job states need no login; enable, disable and save need the identity
 * cookie, and without it the caller gets the login redirect. Enabling looks up the stored timing
 * for the given scheduler type and task, schedules the job with it, and marks the timing active.
 * Disabling unschedules and marks it inactive. In both cases the stored flag changes only after
 * the scheduler reports success, so the flag and the real schedule stay in step when a call fails.
 */
package com.galnevel.vertx.routes;

import com.google.gson.reflect.TypeToken;
import com.galnevel.TaskManager;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.task.TaskConfigManager;
import com.galnevel.scheduler.job.SchedulerService;
import com.galnevel.vertx.HttpResponse;
import com.galnevel.vertx.Result;

import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchedulerRoutes extends BaseRouteHandler {
    private static final Logger LOGGER = LogManager.getLogger(SchedulerRoutes.class);
    // singleton
    public static final SchedulerRoutes INSTANCE = new SchedulerRoutes();

    private SchedulerRoutes() {
    }


    @Override
    public void registerRoutes(Router router) {
        // BodyHandler is installed only on the job-state path, and ahead of the POST handler, so
        // getBodyAsString has the full body there; the other routes here read only query
        // parameters.
        router.route("/mdgw/schedulerJobsState").handler(BodyHandler.create());

        // Returns the whole active timing config with status 200 and success true; nothing here
        // catches exceptions from the config lookup.
        router.get("/mdgw/schedulerJobCfg").handler(context -> {
            HttpResponse<TaskConfigManager.TaskActiveBean> r = new HttpResponse<>();
            TaskConfigManager.TaskActiveBean bean = TaskConfigManager.getActiveConfig();
            r.setStatus(HTTP_OK).setSuccess(true).setData(bean);
            sendResponse(context, r);
        });

        router.get("/mdgw/enableSchedulerJob").handler(context -> {
            if (!isLoggedIn(context)) {
                redirectToLogin(context);
                return;
            }

            sendResult(context, enableJob(context));
        });

        router.get("/mdgw/disableSchedulerJob").handler(context -> {
            if (!isLoggedIn(context)) {
                redirectToLogin(context);
                return;
            }

            sendResult(context, disableJob(context));
        });

        // Changes stored timing through a GET, with all six values sent as query parameters.
        router.get("/mdgw/saveSchedulerJobCfg").handler(context -> {
            if (!isLoggedIn(context)) {
                redirectToLogin(context);
                return;
            }

            sendResponse(context, saveJobConfig(context));
        });

        router.post("/mdgw/schedulerJobsState").handler(context -> {
            try {
                Type type = new TypeToken<List<String>>() {
                }.getType();
                // The body is expected to be a JSON array of task names, such as ["a","b"]; if
                // parsing or the state query throws, the catch below answers with a 500.
                List<String> taskNameList = CommonUtils.fromJson(context.getBodyAsString(), type);

                Map<?, ?> stateMap = SchedulerService.queryJobsState(taskNameList);
                HttpResponse<Map<?, ?>> response = new HttpResponse<>();
                response.setStatus(HTTP_OK).setSuccess(true).setData(stateMap);
                sendResponse(context, response);
            } catch (Exception e) {
                LOGGER.error("", e);
                sendInternalError(context);
            }
        });
    }

    private Result<String> enableJob(RoutingContext context) {
        String type = context.request().getParam("type");
        String taskName = context.request().getParam("taskName");

        // type must be a scheduler type TaskConfigManager accepts and taskName must be non-blank;
        // failing either check gives the same message.
        if (!TaskConfigManager.isValidScheduler(type) || CommonUtils.isBlank(taskName)) {
            LOGGER.warn("Incomplete parameters.");
            return new Result<>("Incomplete parameters.", false);
        }
        LOGGER.debug("receive request. enableSchedulerJob {}", type);

        // Checked before the timing lookup, so an unknown task gets its own message rather than
        // the missing-config one.
        if (!TaskManager.getInstance().hasTask(taskName)) {
            return new Result<>("not find task " + taskName, false);
        }

        TaskConfigManager.TaskTimingBean bean = TaskConfigManager.getTimingBean(type, taskName);
        if (null == bean) {
            return new Result<>("not find scheduler job cfg " + taskName, false);
        }

        // Passes the stored start and stop hour and minute; the Result from the scheduler is
        // returned to the client unchanged.
        Result<String> r = SchedulerService.scheduleJob(taskName,
                bean.getStartHour(), bean.getStartMinute(), bean.getStopHour(), bean.getStopMinute());
        if (r.getSuccess()) {
            TaskConfigManager.updateTiming(type, true, taskName);
        }

        return r;
    }

    private Result<String> disableJob(RoutingContext context) {
        String type = context.request().getParam("type");
        String taskName = context.request().getParam("taskName");

        if (!TaskConfigManager.isValidScheduler(type) || CommonUtils.isBlank(taskName)) {
            LOGGER.warn("Incomplete parameters.");
            return new Result<>("Incomplete parameters.", false);
        }
        LOGGER.debug("receive request. disableSchedulerJob {}", type);

        // The task name goes straight to unscheduleJob without the hasTask check that enableJob
        // makes, so that call's Result alone decides success.
        Result<String> r = SchedulerService.unscheduleJob(taskName);
        if (r.getSuccess()) {
            TaskConfigManager.updateTiming(type, false, taskName);
        }

        return r;
    }

    /**
     * Returns a full HttpResponse rather than a Result, always with status 200; a refusal has
     * success false and the reason as data.
     */
    private HttpResponse<?> saveJobConfig(RoutingContext context) {
        String type = context.request().getParam("type");
        String taskName = context.request().getParam("taskName");
        String startHour = context.request().getParam("startHour");
        String startMinute  = context.request().getParam("startMinute");
        String stopHour = context.request().getParam("stopHour");
        String stopMinute = context.request().getParam("stopMinute");

        // All six parameters must be present and non-blank; the hour and minute values are passed
        // on as strings, with no range or number check here.
        if (!TaskConfigManager.isValidScheduler(type) || CommonUtils.isBlank(taskName)
                || CommonUtils.anyBlank(startHour, startMinute, stopHour, stopMinute)) {
            LOGGER.warn("Incomplete parameters.");
            HttpResponse<String> response = new HttpResponse<>();
            response.setStatus(HTTP_OK).setSuccess(false).setData("Incomplete parameters.");
            return response;
        }

        LOGGER.debug("receive request. saveSchedulerCfg {}", type);
        HttpResponse<String> response = new HttpResponse<>();
        // Timing of a scheduled job cannot be edited, so the caller has to disable it first.
        if (SchedulerService.isScheduled(taskName)) {
            response.setStatus(HTTP_OK).setSuccess(false).setData("please disable job first.");
            return response;
        }

        // Saves the timing with its active flag false, so a saved config takes effect only through
        // a later enable call.
        TaskConfigManager.replaceTiming(type, false, taskName, startHour, startMinute, stopHour, stopMinute);
        response.setStatus(HTTP_OK).setSuccess(true).setData("save jobCfg success.");
        return response;
    }
}
