/*
 * Typed access to session-level reject fields, all kept as strings in the inherited tag map: the
 * referenced sequence number, tag id and message type, the reject reason and free text. Build one
 * with create() and chain the setters, or wrap an existing field map with of() to read it.
 */
package com.galnevel.message.fix;

import java.util.Map;

public class FixReject extends FixFieldMessage<FixReject> {

    private String refSeqNum = "45";
    private String refTagId = "371";
    private String refMsgType = "372";
    private String sessionRejectReason = "373";
    /**
     * Uses the same text tag as FixExtendedText.
     */
    private String text = "58";

    private FixReject() {
    }

    private FixReject(Map<String, String> map) {
        super(map);
    }

    public static FixReject of(Map<String, String> map) {
        return new FixReject(map);
    }

    public static FixReject create() {
        return new FixReject();
    }

    public String getRefSeqNum() {
        return getField(refSeqNum);
    }

    public FixReject setRefSeqNum(String value) {
        return putField(refSeqNum, value);
    }

    public String getRefTagId() {
        return getField(refTagId);
    }

    public FixReject setRefTagId(String value) {
        return putField(refTagId, value);
    }

    public String getRefMsgType() {
        return getField(refMsgType);
    }

    public FixReject setRefMsgType(String value) {
        return putField(refMsgType, value);
    }

    public String getSessionRejectReason() {
        return getField(sessionRejectReason);
    }

    public FixReject setSessionRejectReason(String value) {
        return putField(sessionRejectReason, value);
    }

    public String getText() {
        return getField(text);
    }

    public FixReject setText(String value) {
        return putField(text, value);
    }

}
