/*
 * Turns the integer service and transport codes of a ConfigTask into named checks, so callers need
 * not compare raw numbers.
 */
package com.galnevel;

import com.galnevel.config.task.ConfigTask;

/**
 * Service and transport codes of a task. Service: file 1, market data 2. Transport: TCP 1,
 * UDP ground 2, UDP satellite 3.
 */
public final class TaskTypes {

    /**
     * Service codes match ConfigTask.getServiceType and transport codes match getTransportType;
     * the two ranges overlap numerically but are never compared with each other.
     */
    private static final int FIRST_SERVICE = 1;
    private static final int SECOND_SERVICE = 2;
    private static final int FIRST_TRANSPORT = 1;
    private static final int SECOND_TRANSPORT = 2;
    private static final int THIRD_TRANSPORT = 3;

    private TaskTypes() {
    }

    public static int getFirstServiceCode() {
        return FIRST_SERVICE;
    }

    public static int getSecondServiceCode() {
        return SECOND_SERVICE;
    }

    public static int getFirstTransportCode() {
        return FIRST_TRANSPORT;
    }

    public static int getSecondTransportCode() {
        return SECOND_TRANSPORT;
    }

    public static int getThirdTransportCode() {
        return THIRD_TRANSPORT;
    }

    /**
     * Each check compares one code only; codes outside the constants make every check false.
     */
    public static boolean isFirstTransport(ConfigTask task) {
        return task.getTransportType() == FIRST_TRANSPORT;
    }

    public static boolean isSecondTransport(ConfigTask task) {
        return task.getTransportType() == SECOND_TRANSPORT;
    }

    public static boolean isThirdTransport(ConfigTask task) {
        return task.getTransportType() == THIRD_TRANSPORT;
    }

    public static boolean isFirstService(ConfigTask task) {
        return task.getServiceType() == FIRST_SERVICE;
    }

    public static boolean isSecondService(ConfigTask task) {
        return task.getServiceType() == SECOND_SERVICE;
    }

    /**
     * True for a file task over TCP.
     */
    public static boolean isFirstServiceFirstTransport(ConfigTask task) {
        return isFirstService(task) && isFirstTransport(task);
    }

    /**
     * True for a market-data task over TCP.
     */
    public static boolean isSecondServiceFirstTransport(ConfigTask task) {
        return isSecondService(task) && isFirstTransport(task);
    }
}
