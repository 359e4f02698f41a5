/*
 * Decides once, in a static initializer, whether the JVM runs on Linux and whether epoll is to be
 * used, and keeps the trimmed noWebTask system property. The getters only return these cached
 * values, so system property changes after class loading have no effect.
 */
package com.galnevel.compress;

import io.netty.util.internal.SystemPropertyUtil;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 关于传输环境的判定
 */
public final class TransportEnv {

    private static final Logger logger = LogManager.getLogger(TransportEnv.class);
    /** 是否使用epoll作为IO模型的属性，使用如 -Depoll=true */
    private static final String EPOLL_PROPERTY = "epoll";
    /** 网关程序当前环境是否开启epoll */
    private static boolean epollEnabled = false;
    /** 网关程序是否运行在linux环境 */
    private static boolean linux = false;

    /**
     * 系统属性noWebTask的值（去除首尾空白），未设置时为空串
     */
    private static final String noWebTask;

    static {
        // os.name is lowercased with Locale.US so that the 'linux' prefix test does not depend on
        // the default locale.
        String os = SystemPropertyUtil.get("os.name").toLowerCase(Locale.US).trim();
        //是否在linux环境
        boolean isLinux = os.startsWith("linux");
        if (isLinux) {
            linux = true;
        }
        //epoll仅支持在linux环境下使用
        if (isLinux && SystemPropertyUtil.getBoolean(EPOLL_PROPERTY, false)) {
            //linux环境且设置epoll为true，便使用epoll
            epollEnabled = true;
            logger.info("enable epoll under {}", os);
        } else {
            epollEnabled = false;
        }

        // An unset property yields the empty string, so getNoWebTask does not return null.
        noWebTask = SystemPropertyUtil.get("noWebTask", "").trim();
    }

    /**
     * 是否linux环境
     * @return 是否linux环境
     */
    public static boolean isLinux() {
        return linux;
    }

    /**
     * 是否开启epoll
     * @return 是否开启epoll
     */
    public static boolean isEpollEnabled() {
        return epollEnabled;
    }

    public static String getNoWebTask() {
        return noWebTask;
    }
}
