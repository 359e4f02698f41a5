package com.galnevel.vertx;

/**
 * Pages the admin server sends a browser to.
 */
public final class RedirectPage {

    public static final String LOGIN_REDIRECT_PAGE = "/mdgw/login.html";

    private RedirectPage() {
    }
}
