/*
 * Common base for the route singletons, supplying JSON response writing and a cookie-based login
 * check. Every JSON response goes out with a JSON content type in the configured charset and an
 * x-frame-options SAMEORIGIN header. sendResult turns a Result into a 200 response, and
 * sendInternalError sends a fixed 500 body. Login state is one shared static identity value, and a
 * request counts as logged in only when its identity cookie equals it.
 */
package com.galnevel.vertx.routes;

import com.galnevel.compress.CommonUtils;
import com.galnevel.compress.CookieUtils;
import com.galnevel.config.AppConfig;
import com.galnevel.vertx.HttpResponse;
import com.galnevel.vertx.RedirectPage;
import com.galnevel.vertx.Result;

import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.UUID;

public abstract class BaseRouteHandler {
    private static final String HEADER_FRAME_OPTIONS = "x-frame-options";
    private static final String SAME_ORIGIN_VALUE = "SAMEORIGIN";
    private static final String HEADER_CONTENT_TYPE = "content-type";
    private static final String CONTENT_TYPE_JSON = "application/json; charset=" + AppConfig.getDefaultCharsetFormat();


    protected static final String LOGIN_IDENTITY_HEADER = "MDGW_LOGIN_IDENTITY";
    /**
     * Shared by all subclasses and volatile, so a value set on one thread is seen by handlers on
     * others; while it is null no cookie can match, because a non-null string never equals null.
     */
    protected static volatile String loginIdentity;

    protected static final int HTTP_OK = 200;
    private static final int HTTP_INTERNAL_ERROR = 500;

    /**
     * register router.
     */
    public abstract void registerRoutes(Router router);


    protected void sendInternalError(RoutingContext context) {
        HttpResponse<Object> response = new HttpResponse<>();
        response.setSuccess(false).setData("internal unknown exception.");
        // Builds the status, headers and body itself rather than going through sendResponse,
        // because the response object here carries no status.
        context.response().setStatusCode(HTTP_INTERNAL_ERROR).putHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON)
                .putHeader(HEADER_FRAME_OPTIONS, SAME_ORIGIN_VALUE)
                .end(CommonUtils.toJson(response));
    }

    protected void sendResult(RoutingContext context, Result<?> v) {
        HttpResponse<Object> response = new HttpResponse<>();
        // Copies success and data out of the Result; the status is always 200 even when success is
        // false.
        response.setStatus(HTTP_OK).setSuccess(v.getSuccess()).setData(v.getData());
        sendResponse(context, response);
    }

    protected void sendResponse(RoutingContext context, HttpResponse<?> response) {
        context.response().setStatusCode(response.getStatus()).putHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON)
                .putHeader(HEADER_FRAME_OPTIONS, SAME_ORIGIN_VALUE)
                .end(CommonUtils.toJson(response));
    }

    /**
     * default jump to login page.
     */
    protected void redirectToLogin(RoutingContext context) {
        HttpResponse<String> response = new HttpResponse<>();
        // Signals the redirect with status 301 and the target page as data in the JSON body; no
        // Location header is set, so the client must act on the body.
        response.setStatus(301).setSuccess(false).setData(RedirectPage.LOGIN_REDIRECT_PAGE);
        sendResponse(context, response);
    }

    protected boolean isLoggedIn(RoutingContext context) {
        String identity = CookieUtils.getCookieValue(context, LOGIN_IDENTITY_HEADER);
        if (null == identity || !identity.equals(loginIdentity)) {
            return false;
        }

        return true;
    }

    protected String newRandomId() {
        // Dashless form of a random UUID: 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
