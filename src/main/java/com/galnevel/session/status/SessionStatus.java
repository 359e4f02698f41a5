/*
 * Lists the reasons a session can end, each with a numeric code and a readable description,
 * grouped by code range as the header comment gives. Within the STEP data group each message type
 * takes its own block of ten, with sequence reset and gap fill sharing the 650 block.
 */
package com.galnevel.session.status;

/**
 * 登录与登出状态
 * 0-99： 普通状态
 * 100-199： 客户错误
 * 200-299： 服务器错误
 * 400-499： 协议解码错误
 * 600-699： 透传数据错误
 *
 */
public enum SessionStatus {
    // 登出
    NORMAL_LOGOUT(0, "Normal Logout"),

    // 客户错误
    EXCEED_MAX_LEN(101, "Message Exceed Max Length"),
    CHECKSUM_WRONG(102, "CheckSum Error"),
    BODY_LENGTH_WRONG(103, "BodyLength Error"),
    HEARTBEAT_TIMEOUT(104, "Heartbeat Timeout"),
    ALREADY_LOGIN_COULDTRY(105, "Already Login, Try again"),
    ALREADY_LOGIN(106, "Already Login"),

    // 服务器错误
    LOGIN_TIMEOUT(201, "Login Timeout"),
    COMPID_WRONG(202, "CompId Error"),

    // 协议解码错误
    BINARY_ILLEGAL(401, "Binary Internal Error"),
    BINARY_MSG_TYPE_ILLEGAL(402, "Message Type Illegal"),

    // 透传数据错误
    STEP_LOGIN_DATA_WRONG(601, "STEP Login Data Error"),
    STEP_HEARTBEAT_DATA_WRONG(611, "STEP HeartBeat Data Error"),
    STEP_TEST_REQUEST_DATA_WRONG(621, "STEP TestRequest Data Error"),
    STEP_RESEND_REQUEST_DATA_WRONG(631, "STEP ResendRequest Data Error"),
    STEP_SESSION_REJECT_DATA_WRONG(641, "STEP SessionReject Data Error"),
    STEP_SEQRESET_RESET_DATA_WRONG(651, "STEP SeqResetReset Data Error"),
    STEP_SEQRESET_GAPFILL_DATA_WRONG(652, "STEP SeqResetGapFill Data Error"),

    // 通道错误
    LINK_ALL_LOST_ERROR(1000, "All Link Failed");

    private final int status;
    private final String desc;

    /**
     * Looks up by constant name such as "CHECKSUM_WRONG", not by description or code; Enum.valueOf
     * throws IllegalArgumentException for an unknown name.
     */
    public static SessionStatus fromName(String name) {
        return Enum.valueOf(SessionStatus.class, name);
    }

    SessionStatus(int status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public int getStatus() {
        return this.status;
    }

    public String getDesc() {
        return this.desc;
    }

    /**
     * Returns the description, so printing a status shows text such as "CheckSum Error", which
     * cannot be fed back to fromName.
     */
    @Override
    public String toString() {
        return this.desc;
    }
}
