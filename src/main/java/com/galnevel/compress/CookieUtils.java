package com.galnevel.compress;

import io.vertx.ext.web.Cookie;
import io.vertx.ext.web.RoutingContext;

public class CookieUtils {

    /**
     * Two hours, in seconds.
     */
    private static final int COOKIE_MAX_AGE = 2 * 60 * 60;

    private static final String COOKIE_PATH = "/mdgw";

    /**
     * 创建并添加 Cookie 到响应中
     * @param routingContext HTTP上下文
     * @param name Cookie名称
     * @param value Cookie值
     */
    public static void setCookie(RoutingContext routingContext, String name, String value) {
        // Uses the default settings: no domain, path /mdgw, two-hour lifetime and HttpOnly.
        setCookieFull(routingContext, name, value, null, COOKIE_PATH, COOKIE_MAX_AGE, true);
    }

    /**
     * 创建并添加 Cookie 到响应中
     * @param routingContext HTTP 上下文
     * @param name Cookie 名称
     * @param value Cookie 值
     * @param domain Cookie 域名
     * @param path Cookie 路径
     * @param maxAge Cookie 最大时长
     * @param setHttpOnly Cookie 是否设置HTTP Only
     */
    private static void setCookieFull(RoutingContext routingContext, String name, String value, String domain, String path, int maxAge, boolean setHttpOnly) {
        // 创建新的 Cookie
        Cookie cookie = Cookie.cookie(name, value);
        if(domain!=null) {
            cookie.setDomain(domain);
        }
        // 设置 Cookie 路径
        cookie.setPath(path);

        cookie.setMaxAge(maxAge);

        // 设置 HTTPOnly，防止客户端脚本访问
        cookie.setHttpOnly(setHttpOnly);
        // 添加到响应中
        routingContext.addCookie(cookie);
    }
    /**
     * 获取指定名称的 Cookie 值
     * @param routingContext HTTP 上下文
     * @param name Cookie 名称
     * @return Cookie 的值，如果 Cookie 不存在则返回 null
     */
    public static String getCookieValue(RoutingContext routingContext, String name) {
        Cookie cookie = findCookie(routingContext, name);
        return cookie != null ? cookie.getValue() : null;
    }

    /**
     * 查找指定名称的 Cookie
     * @param routingContext HTTP 上下文
     * @param name Cookie 名称
     * @return Cookie 对象，如果不存在则返回 null
     */
    private static Cookie findCookie(RoutingContext routingContext,String name) {
        return routingContext.getCookie(name);
    }

    /**
     * 删除指定名称的 Cookie
     * @param routingContext HTTP 上下文
     * @param name Cookie 名称
     */
    public static void removeCookie(RoutingContext routingContext, String name) {
        Cookie cookie = findCookie(routingContext, name);
        if (cookie != null) {
            // 设置为过期以删除
            setCookieFull(routingContext, name, "", null, COOKIE_PATH, 0, true);
        }
    }

}
