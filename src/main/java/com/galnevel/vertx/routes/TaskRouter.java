/*
 * Exposes task management over HTTP: listing all task configs, querying one by taskName, replacing
 * one task's config from a JSON body, and starting or stopping a task by name, each delegating to
 * the TaskManager singleton. Update, start and stop require isLoggedIn and redirect otherwise.
 * Every route wraps its work in try/catch, so any thrown exception is logged and answered with
 * sendInternalError. For updates, the serviceType and transportType codes in the body select one
 * of six concrete ConfigTask classes. buildTaskConfig fills that class by parsing the whole body
 * with Gson.
 */
package com.galnevel.vertx.routes;

import com.google.gson.reflect.TypeToken;
import com.galnevel.ChannelType;
import com.galnevel.FileType;
import com.galnevel.TaskTypes;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.config.task.TaskConfigWrapper;
import com.galnevel.config.task.TcpSecondaryTaskConfig;
import com.galnevel.config.task.TcpTaskConfig;
import com.galnevel.config.task.UdpGroundSecondaryTaskConfig;
import com.galnevel.config.task.UdpGroundTaskConfig;
import com.galnevel.config.task.UdpSateSecondaryTaskConfig;
import com.galnevel.config.task.UdpSateTaskConfig;
import com.galnevel.config.task.entity.TcpEzeiAddress;
import com.galnevel.config.task.entity.UdpGroundEzeiAddress;
import com.galnevel.config.task.entity.UdpSateEzeiAddress;
import com.galnevel.TaskManager;
import com.galnevel.vertx.HttpResponse;
import com.galnevel.vertx.Result;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskRouter extends BaseRouteHandler {
	private static final Logger logger = LogManager.getLogger(TaskRouter.class);
	public static final TaskRouter INSTANCE = new TaskRouter();

	private TaskRouter() {
	}

	@Override
	public void registerRoutes(Router router) {
		// Only updateTask reads a body, so it alone gets a BodyHandler. It is registered before
		// the POST handler so that getBodyAsJson and getBodyAsString see the parsed body.
		router.route("/mdgw/updateTask").handler(BodyHandler.create());

		// 查询所有任务
		router.get("/mdgw/allTaskConfig").handler(context -> {
			try {
				// Any exception, for example from TaskManager, ends in a logged sendInternalError
				// response.
				sendResponse(context, listTaskConfigs());
			} catch (Exception e) {
				logger.error("", e);
				sendInternalError(context);
			}

		});

		// /mdgw/taskConfig?taskName=taskName
		router.get("/mdgw/taskConfig").handler(context -> {
			try {
				sendResult(context, queryTaskConfig(context));
			} catch (Exception e) {
				logger.error("", e);
				sendInternalError(context);
			}
		});

		// 更新某一个任务的配置，ConfigTask
		router.post("/mdgw/updateTask").handler(context -> {
			try {
				// The login check sits inside the try, so a failure there also ends in
				// sendInternalError.
				if (!isLoggedIn(context)) {
					redirectToLogin(context);
				} else {
					sendResult(context, updateTaskConfig(context));
				}
			} catch (Exception e) {
				logger.error("", e);
				sendInternalError(context);
			}
		});

		// 启动某一个任务
		router.get("/mdgw/startTask").handler(context -> {
			try {
				if (!isLoggedIn(context)) {
					redirectToLogin(context);
				} else {
					sendResult(context, startTask(context));
				}
			} catch (Exception e) {
				logger.error("", e);
				sendInternalError(context);
			}
		});

		// 停止某一个任务
		router.get("/mdgw/stopTask").handler(context -> {
			try {
				if (!isLoggedIn(context)) {
					redirectToLogin(context);
				} else {
					sendResult(context, stopTask(context));
				}
			} catch (Exception e) {
				logger.error("", e);
				sendInternalError(context);
			}
		});
	}

	// 返回所有任务的当前状态
	private HttpResponse<?> listTaskConfigs() {
		logger.debug("receive request. search all TaskConfig");
		// The list is sent as-is in the data field with success true; an empty list still counts
		// as success.
		List<?> list = TaskManager.getInstance().getAllTaskConfigs();
		HttpResponse<List<?>> response = new HttpResponse<>();
		response.setStatus(HTTP_OK).setSuccess(true).setData(list);
		return response;
	}

	// FIXME: 是否需要登录认证
	// 查询某一个任务
	private Result<?> queryTaskConfig(RoutingContext context) {
		// taskName comes from the query string via getParam; a blank or missing name fails before
		// TaskManager is consulted.
		String taskName = context.request().getParam("taskName");
		if (CommonUtils.isBlank(taskName)) {
			logger.warn("taskName is empty");
			return new Result<>("taskName is empty", false);
		}
		logger.debug("receive request. search TaskConfig");
		// TaskManager's Result is passed straight through, so success and message for an unknown
		// name are decided there.
		return TaskManager.getInstance().getTaskInfo(taskName);
	}

	// 更新某一个任务
	private Result<String> updateTaskConfig(RoutingContext context) {
		// The body is parsed as JSON here only to read the two type codes; buildTaskConfig parses
		// the same text again into a typed wrapper. A missing or malformed body, or a non-numeric
		// code, throws and is handled by the route's catch.
		JsonObject json = context.getBodyAsJson();
		Integer service = json.getInteger("serviceType");
		Integer transport = json.getInteger("transportType");
		// Both codes must be present, because they are unboxed into int parameters for
		// buildTaskConfig.
		if (null == transport || null == service) {
			return new Result<>("transportType or serviceType is null", false);
		}

		// Null comes back for any code pair outside the six known combinations, for example a
		// valid serviceType with an unknown transportType.
		ConfigTask task = buildTaskConfig(context, service, transport);
		if (null == task) {
			logger.error("unknown serviceType {}, transportType {}", service, transport);
			return new Result<>("transportType and serverType wrong", false);
		}
		logger.debug("receive request. update task {}", task.getDescription());
		// The task's description serves as the key TaskManager updates, so the target name comes
		// from the body, not a query parameter.
		return TaskManager.getInstance().updateTask(task.getDescription(), task);
	}

	private Result<String> startTask(RoutingContext context) {
		// Start is a GET with the name in the query string; the outcome text comes from
		// TaskManager.
		String taskName = context.request().getParam("taskName");
		if (CommonUtils.isBlank(taskName)) {
			logger.warn("taskName is empty");
			return new Result<>("taskName is empty", false);
		}
		logger.debug("receive request. start task:{}", taskName);
		return TaskManager.getInstance().startTask(taskName);
	}

	private Result<String> stopTask(RoutingContext context) {
		// Same validation as startTask; only the TaskManager call differs.
		String taskName = context.request().getParam("taskName");
		if (CommonUtils.isBlank(taskName)) {
			logger.warn("taskName is empty");
			return new Result<>("taskName is empty", false);
		}
		logger.debug("receive request. stop task:{}", taskName);
		return TaskManager.getInstance().stopTask(taskName);
	}

	/**
	 * 生成ConfigTask
	 */
	@SuppressWarnings("serial")
	private ConfigTask buildTaskConfig(RoutingContext context, int serviceType, int transportType) {
		// The service code picks the wrapper's first type argument: FileType for the first
		// service, ChannelType for the second. The transport code picks the address entry type:
		// TCP, UDP ground or UDP sate for the first, second and third. For example, the second
		// service with the third transport yields a UdpSateSecondaryTaskConfig.
		if (TaskTypes.getFirstServiceCode() == serviceType && TaskTypes.getFirstTransportCode() == transportType) {
			// The anonymous TypeToken subclass captures the full generic type so Gson builds the
			// nested FileType and address-entry objects instead of generic maps.
			Type type = new TypeToken<TaskConfigWrapper<FileType, TcpEzeiAddress.TcpAddressEntry>>() {
			}.getType();
			TaskConfigWrapper<FileType, TcpEzeiAddress.TcpAddressEntry> wrapper = CommonUtils
					.fromJson(context.getBodyAsString(), type);
			TcpTaskConfig taskConfig = new TcpTaskConfig();
			// loadFromWrapper moves the parsed fields into the concrete config; the other five
			// branches repeat this pattern with their own types.
			taskConfig.loadFromWrapper(wrapper);
			return taskConfig;
		}

		if (TaskTypes.getFirstServiceCode() == serviceType && TaskTypes.getSecondTransportCode() == transportType) {
			Type type = new TypeToken<TaskConfigWrapper<FileType, UdpGroundEzeiAddress.UdpGroundAddressEntry>>() {
			}.getType();
			TaskConfigWrapper<FileType, UdpGroundEzeiAddress.UdpGroundAddressEntry> wrapper = CommonUtils
					.fromJson(context.getBodyAsString(), type);
			UdpGroundTaskConfig taskConfig = new UdpGroundTaskConfig();
			taskConfig.loadFromWrapper(wrapper);
			return taskConfig;
		}

		if (TaskTypes.getFirstServiceCode() == serviceType && TaskTypes.getThirdTransportCode() == transportType) {
			Type type = new TypeToken<TaskConfigWrapper<FileType, UdpSateEzeiAddress.UdpSateAddressEntry>>() {
			}.getType();
			TaskConfigWrapper<FileType, UdpSateEzeiAddress.UdpSateAddressEntry> wrapper = CommonUtils
					.fromJson(context.getBodyAsString(), type);
			UdpSateTaskConfig taskConfig = new UdpSateTaskConfig();
			taskConfig.loadFromWrapper(wrapper);
			return taskConfig;
		}

		if (TaskTypes.getSecondServiceCode() == serviceType && TaskTypes.getFirstTransportCode() == transportType) {
			Type type = new TypeToken<TaskConfigWrapper<ChannelType, TcpEzeiAddress.TcpAddressEntry>>() {
			}.getType();
			TaskConfigWrapper<ChannelType, TcpEzeiAddress.TcpAddressEntry> wrapper = CommonUtils
					.fromJson(context.getBodyAsString(), type);
			TcpSecondaryTaskConfig taskConfig = new TcpSecondaryTaskConfig();
			taskConfig.loadFromWrapper(wrapper);
			return taskConfig;
		}

		if (TaskTypes.getSecondServiceCode() == serviceType && TaskTypes.getSecondTransportCode() == transportType) {
			Type type = new TypeToken<TaskConfigWrapper<ChannelType, UdpGroundEzeiAddress.UdpGroundAddressEntry>>() {
			}.getType();
			TaskConfigWrapper<ChannelType, UdpGroundEzeiAddress.UdpGroundAddressEntry> wrapper = CommonUtils
					.fromJson(context.getBodyAsString(), type);
			UdpGroundSecondaryTaskConfig taskConfig = new UdpGroundSecondaryTaskConfig();
			taskConfig.loadFromWrapper(wrapper);
			return taskConfig;
		}

		if (TaskTypes.getSecondServiceCode() == serviceType && TaskTypes.getThirdTransportCode() == transportType) {
			Type type = new TypeToken<TaskConfigWrapper<ChannelType, UdpSateEzeiAddress.UdpSateAddressEntry>>() {
			}.getType();
			TaskConfigWrapper<ChannelType, UdpSateEzeiAddress.UdpSateAddressEntry> wrapper = CommonUtils
					.fromJson(context.getBodyAsString(), type);
			UdpSateSecondaryTaskConfig taskConfig = new UdpSateSecondaryTaskConfig();
			taskConfig.loadFromWrapper(wrapper);
			return taskConfig;
		}

		// No branch matched; updateTaskConfig reports this as a failed Result.
		return null;
	}

}
