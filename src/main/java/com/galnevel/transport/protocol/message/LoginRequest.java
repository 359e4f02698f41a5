/*
 * Login request body carrying account, password, device, token, client version and client address
 * fields, reported as a fixed 98 bytes under the login-request type code.
 */
package com.galnevel.transport.protocol.message;

import com.galnevel.transport.protocol.MessageType;

/**
 * 客户端登录请求消息
 *
 */
public class LoginRequest extends BaseMessage {

    /**
     * 账户id
     */
    private String accountId;
    private String password;
    private String deviceId;
    private String token;
    /**
     * Two-byte version number, limited to the range of a short, -32768 to 32767.
     */
    private short version;
    private String clientIp;
    private String clientMac;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public short getVersion() {
        return version;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getClientMac() {
        return clientMac;
    }

    public void setClientMac(String clientMac) {
        this.clientMac = clientMac;
    }

    /**
     * Returns 98 regardless of the string fields' contents; the reported size does not change with
     * how long any string is, or whether it is null.
     */
    @Override
    public int length() {
        return 98;
    }

    @Override
    public String getMsgType() {
        return MessageType.LOGIN_REQ.getCode();
    }
}
