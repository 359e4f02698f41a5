/*
 * Holds one FIX message body, still an unsent StringBuilder, together with its message type on its
 * way into the channel pipeline. StringServer makes one per publish call with the market status
 * type and no tag. In publishSnapshot it makes one per builder, each with the snapshot type and
 * the shared tag.
 */
package com.galnevel.handler.message;

/**
 * Pairs a FIX message type with an unsent message body, optionally tagged with the snapshot's
 * timing key.
 */
public class StrBuilderWrapper {

    private String msgType;
    private StringBuilder builder;
    private String tag;

    public StrBuilderWrapper(String msgType, StringBuilder sbr) {
        this.msgType = msgType;
        this.builder = sbr;
    }

    public StrBuilderWrapper(String msgType, StringBuilder sbr, String tag) {
        this.msgType = msgType;
        this.builder = sbr;
        this.tag = tag;
    }

    public String getMsgType() {
        return msgType;
    }

    public StringBuilder getBuilder() {
        return builder;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return "StrBuilderMdWrapper{" +
                "msgType=" + msgType +
                ", sbr=" + builder +
                '}';
    }
}
