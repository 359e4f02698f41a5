/*
 * Broadcasts status-bar notices to WebSocket clients and caps their text at MAX_LENGTH. pushBytes
 * and pushText trim byte or string input. push then appends ELLIPSIS when the input was trimmed
 * and wraps the text in a STATUS_BAR_NOTICE WsMsg.
 */
package com.galnevel.vertx.push;

import com.galnevel.config.AppConfig;
import com.galnevel.vertx.WebSocketRegistry;
import com.galnevel.vertx.WsMsg;

import io.netty.buffer.ByteBuf;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatusBarNoticePusher {
	private static final Logger log = LogManager.getLogger(StatusBarNoticePusher.class);
	
	private static final int MAX_LENGTH = 100;
	private static final String ELLIPSIS = "......";
	public final static StatusBarNoticePusher INSTANCE = new StatusBarNoticePusher();
	private final MsgType type = MsgType.STATUS_BAR_NOTICE;
	
	private StatusBarNoticePusher() {
		
	}
	/**
	 * 将Binary码型的状态栏消息推送到ws客户端，并截取指定长度
	 * @param noticeBytes
	 */
	private void pushBytes(ByteBuf noticeBytes) {
		if (noticeBytes.readableBytes() <= 0) {
			log.warn("noticeBytes is null");
			return;
		}
		// Copies at most MAX_LENGTH bytes; for example, 250 readable bytes yield a 100-byte array
		// that is decoded with the market charset.
		byte[] data =new byte[noticeBytes.readableBytes() >= MAX_LENGTH ? MAX_LENGTH: noticeBytes.readableBytes()];
		//不影响getReadIndex()，不需要释放data
		noticeBytes.getBytes(noticeBytes.readerIndex(), data);
		// getBytes left readerIndex unmoved, so readableBytes() still holds the full count here;
		// exactly 100 bytes counts as not trimmed.
		if (noticeBytes.readableBytes() <= MAX_LENGTH) {
			push(new String(data, AppConfig.getMarketCharset()), false);
		} else {
			push(new String(data, AppConfig.getMarketCharset()), true);
		}
	}

	/**
	 * 将文本状态栏消息推送到ws客户端，并截取指定长度
	 * @param noticeContent
	 */
	private void pushText(String noticeContent) {
		if (null ==noticeContent) {
			log.warn("noticeContent is null");
			return;
		}
		// Length is measured in chars, not bytes; a 150-char notice becomes its first 100 chars
		// plus "......".
		if (noticeContent.length() <= MAX_LENGTH) {
			push(noticeContent, false);
		} else {
			push(noticeContent.substring(0, MAX_LENGTH), true);
		}
	}
	
	private void push(String message, boolean cut) {
		if (cut) {
			WebSocketRegistry.getInstance().broadcast(new WsMsg(type, message + ELLIPSIS, true));
		} else {
			WebSocketRegistry.getInstance().broadcast(new WsMsg(type, message, true));	
		}
	}
}
