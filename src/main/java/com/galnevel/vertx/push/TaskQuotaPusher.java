/*
 * Broadcasts the given task quota statistics through WebSocketRegistry as a single
 * ALL_TASKS_QUOTAS WsMsg payload; callers use the single INSTANCE.
 */
package com.galnevel.vertx.push;

import com.galnevel.stats.TaskQuotaStats;
import com.galnevel.vertx.WebSocketRegistry;
import com.galnevel.vertx.WsMsg;

import java.util.Collection;

public class TaskQuotaPusher {
	public final static TaskQuotaPusher INSTANCE = new TaskQuotaPusher();
	private final MsgType type = MsgType.ALL_TASKS_QUOTAS;

	private TaskQuotaPusher() {
	}

	public void publishQuotas(Collection<TaskQuotaStats> quotaList) {
		WebSocketRegistry.getInstance().broadcast(new WsMsg(type, quotaList, true));
	}
}
