/*
 * Logout body with a short result code and a reason text, reported as a fixed 258 bytes under the
 * logout type code.
 */
package com.galnevel.transport.protocol.message;

import com.galnevel.transport.protocol.MessageType;

/**
 * 客户端发送退出登录消息
 *
 */
public class LogoutRequest extends BaseMessage {
    private short resultCode;
    private String logoutReason;

    public short getResultCode() {
        return resultCode;
    }

    public void setResultCode(short resultCode) {
        this.resultCode = resultCode;
    }

    public String getLogoutReason() {
        return logoutReason;
    }

    public void setLogoutReason(String logoutReason) {
        this.logoutReason = logoutReason;
    }

    /**
     * 258 regardless of logoutReason's length or a null reason.
     */
    @Override
    public int length() {
        return 258;
    }

    @Override
    public String getMsgType() {
        return MessageType.LOGOUT.getCode();
    }
}
