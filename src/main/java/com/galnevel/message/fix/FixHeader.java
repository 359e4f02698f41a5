/*
 * Gives typed access to standard header fields kept in a FixFieldMessage tag map. encode writes
 * fields in the order they were first set, so for a header built by create() the order of setter
 * calls is the order on the wire. A header read from a received message is wrapped with of(),
 * which shares the caller's map instead of copying it.
 */
package com.galnevel.message.fix;

import java.util.Map;

public class FixHeader extends FixFieldMessage<FixHeader> {

    /**
     * The tag strings here are static, unlike those in most of the other message classes, so the
     * static getters can hand them out without an instance.
     */
    private static final String beginString = "8";
    private static final String bodyLength = "9";
    private static final String msgType = "35";
    private static final String senderCompId = "49";
    private static final String targetCompId = "56";
    private static final String msgSeqNum = "34";
    private static final String possDupFlag = "43";
    private static final String possResend = "97";
    private static final String sendingTime = "52";
    private static final String messageEncoding = "347";

    private FixHeader() {
    }

    private FixHeader(Map<String, String> map) {
        super(map);
    }

    public static FixHeader of(Map<String, String> map) {
        return new FixHeader(map);
    }

    public static FixHeader create() {
        return new FixHeader();
    }

    /**
     * BeginString and BodyLength have no value accessors in this class, only these tag getters, so
     * those entries are read or written in the map by tag.
     */
    public static String getBeginStringTag() {
        return beginString;
    }

    public static String getBodyLengthTag() {
        return bodyLength;
    }

    public static String getMsgTypeTag() {
        return msgType;
    }

    public String getMsgType() {
        return getField(msgType);
    }

    public FixHeader setMsgType(String value) {
        return putField(msgType, value);
    }

    public String getSenderCompId() {
        return getField(senderCompId);
    }

    public FixHeader setSenderCompId(String value) {
        return putField(senderCompId, value);
    }

    public String getTargetCompId() {
        return getField(targetCompId);
    }

    public FixHeader setTargetCompId(String value) {
        return putField(targetCompId, value);
    }

    /**
     * Sequence numbers are held as strings; nothing here parses or range-checks them.
     */
    public String getMsgSeqNum() {
        return getField(msgSeqNum);
    }

    public FixHeader setMsgSeqNum(String value) {
        return putField(msgSeqNum, value);
    }

    public String getPossDupFlag() {
        return getField(possDupFlag);
    }

    public FixHeader setPossDupFlag(String value) {
        return putField(possDupFlag, value);
    }

    public String getPossResend() {
        return getField(possResend);
    }

    public FixHeader setPossResend(String value) {
        return putField(possResend, value);
    }

    public String getSendingTime() {
        return getField(sendingTime);
    }

    public FixHeader setSendingTime(String value) {
        return putField(sendingTime, value);
    }

    public String getMessageEncoding() {
        return getField(messageEncoding);
    }

    public FixHeader setMessageEncoding(String value) {
        return putField(messageEncoding, value);
    }
}
