/*
 * Serves the HTTP endpoints for a single-account login session on a Vert.x router. Login checks
 * form credentials against TaskConfigManager. On a match it stores a fresh random identity in the
 * shared loginIdentity field and in a cookie, and logout clears both. changePwd and checkLogged
 * rely on isLoggedIn from the base handler. Password changes write through
 * TaskConfigManager.setUser, so later logins compare against the new value.
 */
package com.galnevel.vertx.routes;

import com.galnevel.compress.CommonUtils;
import com.galnevel.compress.CookieUtils;
import com.galnevel.config.task.TaskConfigManager;
import com.galnevel.vertx.HttpResponse;
import com.galnevel.vertx.Result;

import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Description: 系统就一个用户
 * 
 */
public class LoginRouter extends BaseRouteHandler {

	private static final Logger logger = LogManager.getLogger(LoginRouter.class);
	/**
	 * Only instance, since the constructor is private.
	 */
	public static final LoginRouter INSTANCE = new LoginRouter();

	private LoginRouter() {
	}

	@Override
	public void registerRoutes(Router router) {
		// POST /mdgw/login, form body userName=userName&password=password
		router.route("/mdgw/login").handler(BodyHandler.create());
		// The BodyHandler attached just above matches this path for any method and comes before
		// this handler, so the form attributes read in login are parsed by the time it runs.
		router.post("/mdgw/login").handler(context -> {
			sendResult(context, login(context));
		});

		// /mdgw/logout
		router.get("/mdgw/logout").handler(context -> {
			// Logout reads no body, so no BodyHandler is registered for its path.
			sendResult(context, logout(context));
		});

		// 未登录则重定向到登录页，否则修改密码
		// POST /mdgw/changePwd, form body userName=userName&oldPwd=oldPwd&newPwd=newPwd
		router.route("/mdgw/changePwd").handler(BodyHandler.create());
		router.post("/mdgw/changePwd").handler(context -> {
			// Unauthenticated callers get a redirect rather than a failed Result, and
			// changePassword is never reached.
			if (!isLoggedIn(context)) {
				redirectToLogin(context);
			} else {
				sendResult(context, changePassword(context));
			}

		});

		// 检查是否已经登录
		// /mdgw/checkLogged
		router.get("/mdgw/checkLogged").handler(context -> {
			HttpResponse<String> response = new HttpResponse<>();
			if (!isLoggedIn(context)) {
				// checkLogged always answers HTTP_OK; the logged-in state is carried only in the
				// success flag and message.
				response.setStatus(HTTP_OK).setSuccess(false).setData("login firstly.");
			} else {
				response.setStatus(HTTP_OK).setSuccess(true).setData("already logged.");
			}
			sendResponse(context, response);
		});
	}

	private Result<String> login(RoutingContext context) {

		logger.debug("receive request. login");
		String userName = context.request().getFormAttribute("userName");
		String password = context.request().getFormAttribute("password");
		// Missing fields are rejected first; the equals calls below depend on userName and
		// password being non-null.
		if (CommonUtils.anyBlank(userName, password)) {
			logger.warn("username or passwd is empty");
			return new Result<>("用户名或密码为空", false);
		}

		if (userName.equals(TaskConfigManager.getUserName()) && password.equals(TaskConfigManager.getPassword())) {
			// Each successful login replaces loginIdentity with a new random id and returns it
			// both in the result data and in the cookie.
			loginIdentity = newRandomId();
			CookieUtils.setCookie(context, LOGIN_IDENTITY_HEADER, loginIdentity);
			return new Result<>(loginIdentity, true);
		}
		logger.warn("username or passwd is wrong");
		return new Result<>("用户名或密码为错误", false);
	}

	private Result<String> logout(RoutingContext context) {
		logger.debug("receive request. logout");
		// Only a logged-in caller clears the stored identity; the cookie is removed and success is
		// returned in every case, even when nobody was logged in.
		if (isLoggedIn(context)) {
			loginIdentity = null;
		}
		CookieUtils.removeCookie(context, LOGIN_IDENTITY_HEADER);
		return new Result<>("注销成功", true);
	}

	/**
	 * Synchronized on this single instance so that two concurrent changes cannot both pass the
	 * old-password check against the same stored value before either writes.
	 */
	private synchronized Result<String> changePassword(RoutingContext context) {
		logger.debug("receive request. change password");
		String userName = context.request().getFormAttribute("userName");
		String oldPwd = context.request().getFormAttribute("oldPwd");
		String newPwd = context.request().getFormAttribute("newPwd");
		if (CommonUtils.anyBlank(userName, oldPwd, newPwd)) {
			logger.warn("username or passwd is empty");
			return new Result<>("用户名或密码为空", false);
		}

		// The user name must equal the stored name and the old password the stored password, so
		// only the password can change here.
		if (userName.equals(TaskConfigManager.getUserName()) && oldPwd.equals(TaskConfigManager.getPassword())) {
			TaskConfigManager.setUser(userName, newPwd);
			return new Result<>("密码修改成功", true);
		}
		logger.warn("username or passwd is wrong");
		return new Result<>("用户名或密码为错误", false);
	}

}
