package com.galnevel.udp.link;

/**
 * Order that a link controller carries out when its channel closes.
 */
public enum LinkAction {
    /**
     * The order before start. A close under IDLE stops the task in both controllers.
     */
    IDLE,
    SWITCH_NEW_LINK,
    RECONNECT_LINK,
    STOP;

    public static LinkAction idle() {
        return IDLE;
    }

    /**
     * The order in force once a link starts: a drop with no other order switches link.
     */
    public static LinkAction begin() {
        return SWITCH_NEW_LINK;
    }
}
