package com.galnevel.transport.protocol;

/**
 * Upstream message types; each code is the 4-byte msgType of the message header.
 * DEFAULT_TYPE has no body codec, so unknown types decode to a bare BaseMessage.
 */
public enum MessageType {
    /**
     * Every code is exactly 4 characters to fill the 4-byte msgType field.
     */
    DEFAULT_TYPE("0000"),
    CERT("CERT"),
    SIGN_INSPECTION_REQ("SIRQ"),
    SIGN_INSPECTION_RESP("SIRP"),
    LOGIN_REQ("LGRQ"),
    LOGIN_RESP("LGRP"),
    LOGOUT("LOGO"),
    HEARTBEAT_REQRESP("HTBT"),
    NOTICE("NOTC"),
    FILE_ATTRIBUTE("FATR"),
    FILE_DATA("FDAT"),
    FILE_SUB("FSUB"),
    FILE_SUB_RESP("FSRP"),
    MARKET_SUB("MSUB"),
    MARKET_SUB_RSP("MSRP"),
    MARKET_STATUS("MSTA"),
    MARKET_SNAPSHOT("MSNP");

    private final String code;

    MessageType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
