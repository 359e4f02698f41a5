/*
 * Sends task notices to the front-end message board over WebSocket. info, warn and warnPopup
 * differ only in the level and popBox values they pass to send. send stamps taskName, the current
 * time, level and popBox as extend fields and broadcasts a TASK_MSG_BOARD WsMsg. If building or
 * broadcasting throws, send logs the error and broadcasts a fallback warn message holding the
 * exception text instead.
 */
package com.galnevel.vertx.push;

import com.galnevel.compress.CommonUtils;
import com.galnevel.config.AppConfig;
import com.galnevel.vertx.WebSocketRegistry;
import com.galnevel.vertx.WsMsg;

import java.nio.charset.Charset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskMsgBoardNotifier {
	private static final Logger log = LogManager.getLogger(TaskMsgBoardNotifier.class);
	public final static TaskMsgBoardNotifier INSTANCE = new TaskMsgBoardNotifier();
	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private final static String TASK_NAME_KEY = "taskName";

	/**
	 * Both charsets are read once, when the class loads, so AppConfig values set later are not
	 * picked up here.
	 */
	private final static Charset sourceCharset = AppConfig.getMarketCharset();// 消息原码型
        private final static Charset targetCharset = AppConfig.getDefaultCharset();// 消息目标码型

	private final MsgType type = MsgType.TASK_MSG_BOARD;
	private static final String TIME_KEY = "time";
	private static final String LEVEL_KEY = "level";
	private static final String WARN_LEVEL = "warn";
	private static final String INFO_LEVEL = "info";
	private static final String POP_BOX_KEY = "popBox";
	private TaskMsgBoardNotifier() {
	}

	/**
	 * 向前端页面信息面板发送通知消息
	 * @param message
	 * @param taskName
	 */
	public void info(String message, String taskName) {
		send(message, taskName, INFO_LEVEL, "false");
	}

	/**
	 * 向前端消息通知面板发送告警消息
	 * @param message
	 * @param taskName
	 */
	public void warn(String message, String taskName) {
		send(message, taskName, WARN_LEVEL, "false");
	}

	/**
	 * 向前端消息通知面板发送告警弹窗消息
	 * @param message
	 * @param taskName
	 */
	public void warnPopup(String message, String taskName) {
		send(message, taskName, WARN_LEVEL, "true");
	}

	/**
	 * 将消息从原码型转为目标码型后作为告警消息发送
	 * @param message
	 * @param taskName
	 */
	public void warnConverted(String message, String taskName) {
		// Encodes with the source charset and decodes those bytes as the target charset, which
		// reinterprets the bytes rather than translating the text; a null message throws here,
		// outside send's catch.
		String warn = new String(message.getBytes(sourceCharset), targetCharset);
		send(warn, taskName, WARN_LEVEL, "false");
	}

	/**
	 * popup is the string "true" or "false", not a boolean, and is sent as the popBox value.
	 */
	private void send(String message, String taskName, String level, String popup) {
		try {
			String time = CommonUtils.formatNow(TIME_PATTERN);

			WsMsg msg = new WsMsg(type, message, true);
			msg.appendExtend(TASK_NAME_KEY, taskName)
					.appendExtend(TIME_KEY, time)
					.appendExtend(LEVEL_KEY, level)
					.appendExtend(POP_BOX_KEY, popup);
			WebSocketRegistry.getInstance().broadcast(msg);
		} catch (Throwable e) {
			log.error("task {} send to Notice Board failed. {} ", taskName, message, e);
			// The fallback passes false as its third argument and leaves out popBox.
			WsMsg msg = new WsMsg(type, "exception caught " + e.getMessage(), false);
			msg.appendExtend(TASK_NAME_KEY, taskName)
					.appendExtend(TIME_KEY, CommonUtils.formatNow(TIME_PATTERN))
					.appendExtend(LEVEL_KEY, WARN_LEVEL);
			WebSocketRegistry.getInstance().broadcast(msg);
		}
	}
}
