/*
 * Typed access to logon fields kept in the inherited FixFieldMessage tag map: the encryption
 * method, heartbeat interval, sequence reset flag, next expected sequence number, credentials,
 * default application version and session status. Every value is a plain string that is neither
 * parsed nor checked, so numbers must already be in the text form they should take on the wire.
 * For a logon built by create(), the fields appear in encode's output in the order the setters
 * were called.
 */
package com.galnevel.message.fix;

import java.util.Map;

public class FixLogon extends FixFieldMessage<FixLogon> {

    /**
     * The tag strings are instance fields rather than static ones, but they are never reassigned,
     * so every instance uses the same tags.
     */
    private String encryptMethod = "98";
    private String heartBtInt = "108";
    private String resetSeqNumFlag = "141";
    private String nextExpectedMsgSeqNum = "789";
    private String username = "553";
    private String password = "554";
    private String defaultApplVerId = "1137";
    private String sessionStatus = "1407";
    private String sessionStatusId = "1408";

    private FixLogon() {
    }

    private FixLogon(Map<String, String> map) {
        super(map);
    }

    public static FixLogon of(Map<String, String> map) {
        return new FixLogon(map);
    }

    public static FixLogon create() {
        return new FixLogon();
    }

    public String getEncryptMethod() {
        return getField(encryptMethod);
    }

    public FixLogon setEncryptMethod(String value) {
        return putField(encryptMethod, value);
    }

    public String getHeartBtInt() {
        return getField(heartBtInt);
    }

    /**
     * Stored as given; a number must be passed as its decimal text, e.g. "30".
     */
    public FixLogon setHeartBtInt(String value) {
        return putField(heartBtInt, value);
    }

    public String getResetSeqNumFlag() {
        return getField(resetSeqNumFlag);
    }

    public FixLogon setResetSeqNumFlag(String value) {
        return putField(resetSeqNumFlag, value);
    }

    public String getNextExpectedMsgSeqNum() {
        return getField(nextExpectedMsgSeqNum);
    }

    public FixLogon setNextExpectedMsgSeqNum(String value) {
        return putField(nextExpectedMsgSeqNum, value);
    }

    public String getUsername() {
        return getField(username);
    }

    public FixLogon setUsername(String value) {
        return putField(username, value);
    }

    public String getPassword() {
        return getField(password);
    }

    public FixLogon setPassword(String value) {
        return putField(password, value);
    }

    public String getDefaultApplVerId() {
        return getField(defaultApplVerId);
    }

    public FixLogon setDefaultApplVerId(String value) {
        return putField(defaultApplVerId, value);
    }

    public String getSessionStatus() {
        return getField(sessionStatus);
    }

    public FixLogon setSessionStatus(String value) {
        return putField(sessionStatus, value);
    }

    public String getSessionStatusId() {
        return getField(sessionStatusId);
    }

    public FixLogon setSessionStatusId(String value) {
        return putField(sessionStatusId, value);
    }

}
