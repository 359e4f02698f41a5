/*
 * Notice body carrying one text field, reported as a fixed 256 bytes under the notice type code.
 */
package com.galnevel.transport.protocol.message;

import com.galnevel.transport.protocol.MessageType;

/**
 * 通知消息
 *
 */
public class NoticeMessage extends BaseMessage {

    private String noticeText;

    public String getNoticeText() {
        return noticeText;
    }

    public void setNoticeText(String noticeText) {
        this.noticeText = noticeText;
    }

    /**
     * Stays 256 whatever the text length, including a null text.
     */
    @Override
    public int length() {
        return 256;
    }

    @Override
    public String getMsgType() {
        return MessageType.NOTICE.getCode();
    }

}
