/*
 * Enum of message kinds sent to the front end; each constant carries a numeric code and a display
 * desc.
 */
package com.galnevel.vertx.push;

import com.google.gson.annotations.SerializedName;

/**
 * 前端推送消息的类型
 * 
 */
public enum MsgType {
    /**
     * Gson writes each constant as the string given here (for example STATUS_BAR_NOTICE as "4")
     * rather than as its Java name.
     */
    @SerializedName("1")
    TASK_MSG_BOARD(1, "TaskMsgBoard"),
    @SerializedName("2")
    ALL_TASKS_QUOTAS(2, "AllTasksQuotas"),
    @SerializedName("3")
    WS_CONNECTOR_INFO(3, "WsConnectorInfo"),	//连接信息
    @SerializedName("4")
    STATUS_BAR_NOTICE(4,"StatusBarNotice"),//状态栏消息
    @SerializedName("5")
    CERTIFICATION_CHECK(5, "CertificationCheck");//证书检测回执

    private final int code;
    private final String desc;

    /**
     * Looks up by constant name such as "TASK_MSG_BOARD", not by code or by the desc that toString
     * returns; an unknown name throws IllegalArgumentException.
     */
    public static MsgType fromName(final String name) {
        return Enum.valueOf(MsgType.class, name);
	}

    MsgType(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return desc;
    }
}
