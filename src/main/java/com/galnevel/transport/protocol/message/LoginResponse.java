/*
 * Login response body holding a response code, a session timeout and a session id, reported as a
 * fixed 260 bytes under the login-response type code.
 */
package com.galnevel.transport.protocol.message;

import com.galnevel.transport.protocol.MessageType;

/**
 * 登录应答消息
 *
 */
public class LoginResponse extends BaseMessage {
    private short responseCode;
    private short sessionTimeout;
    private String sessionId;


    public short getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(short responseCode) {
        this.responseCode = responseCode;
    }

    public short getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(short sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Constant 260, unaffected by sessionId's actual length or a null sessionId.
     */
    @Override
    public int length() {
        return 260;
    }

    @Override
    public String getMsgType() {
        return MessageType.LOGIN_RESP.getCode();
    }
}
