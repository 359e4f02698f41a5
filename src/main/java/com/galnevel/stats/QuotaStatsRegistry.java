/*
 * Keeps one TaskQuotaStats per task name in a concurrent map inside a lazily created singleton,
 * and lets task code update those stats by name. A task must call register before any update;
 * every setter and record method looks the name up and, when it is absent, logs an error and drops
 * the update. The record methods turn per-event calls into per-second rates: they count into an
 * atomic counter and publish the count when the wall-clock second changes. getAllStats exposes the
 * live entries for reporting, and isAllTasksIdle checks their states.
 */
package com.galnevel.stats;

import com.galnevel.TaskState;
import com.galnevel.config.task.entity.BaseEzeiAddress.AddressEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QuotaStatsRegistry {
	private static final Logger logger = LogManager.getLogger(QuotaStatsRegistry.class);
	/**
	 * Keyed by task name; a ConcurrentHashMap lets tasks register, update and be listed from
	 * different threads without a shared lock.
	 */
	private Map<String, TaskQuotaStats> statsByTask;

	public static QuotaStatsRegistry getInstance() {
		return RegistryHolder.instance;
	}

	private QuotaStatsRegistry(){
		statsByTask = new ConcurrentHashMap<String, TaskQuotaStats>();
	}

	/**
	 * Replaces any existing entry under the same name with fresh stats, so registering again
	 * resets all counters and sets the state back to CREATED; it returns true in every case.
	 */
	public boolean register(String taskName) {
		logger.info("task {} register quota stats.", taskName);
		statsByTask.put(taskName, new TaskQuotaStats(taskName));
		return true;
	}

	/**
	 * Returns false as soon as one task is in any state other than STOPPED or CREATED; an empty
	 * registry yields true.
	 */
	public boolean isAllTasksIdle() {
		for (Map.Entry<String, TaskQuotaStats> entry : statsByTask.entrySet()) {
			TaskQuotaStats task = entry.getValue();
			if ( TaskState.STOPPED != task.getTaskState() && 
					 TaskState.CREATED != task.getTaskState() ) {
				return false;
			}				
		}
		return true;
	}

	public void clearAll() {
		statsByTask.clear();
	}

	/**
	 * Returns false, without logging, when the name was never registered or was already removed.
	 */
	public boolean unregister(String taskName) {
		if (!statsByTask.containsKey(taskName)) {
			return false;
		}
		logger.info("unregister quota stats. taskName:{}", taskName);
		statsByTask.remove(taskName);

		return true;
	}


	/**
	 * Returns null for an unknown name, which callers must tell apart from a real state.
	 */
	public TaskState getTaskState(String taskName) {
		TaskQuotaStats taskStats = statsByTask.get(taskName);
		if (null == taskStats) {
			return null;
		} else {
		    return taskStats.getTaskState();
		}
	}

	public void setTaskState(String taskName, TaskState taskState) {
		TaskQuotaStats taskStats = statsByTask.get(taskName);
		if (null == taskStats) {
			logger.error("unregister QuotaStats. taskName: {}", taskName);
			return;
		}
		taskStats.setTaskState(taskState);
	}

	public void setMsgPendingNum(String taskName, int msgPendingNum) {
		TaskQuotaStats taskStats = statsByTask.get(taskName);
		if (null == taskStats) {
			logger.error("unregister QuotaStats. taskName: {}", taskName);
			return;
		}
		taskStats.setMsgPendingNum(msgPendingNum);
	}

	public void setMsgRejecteNum(String taskName, int msgRejecteNum) {
		TaskQuotaStats taskStats = statsByTask.get(taskName);
		if (null == taskStats) {
			logger.error("unregister QuotaStats. taskName: {}", taskName);
			return;
		}
		taskStats.setMsgRejecteNum(msgRejecteNum);
	}

	/**
	 * Stores the totals and loss rate as given, then counts this call toward the current second.
	 * Trace: with receivePkgSecond at 100 and three calls during second 100, the counter reaches
	 * 3; the first call in second 101 publishes 3 as receivePkgTps, resets the counter to 0 and
	 * moves the stored second to 101. If no calls arrive in later seconds, the published value
	 * stays unchanged until a later call rolls the second over.
	 */
	public void recordReceivePkg(String taskName, long receivePkgNum, long lossPkgNum, double pkgLossRate) {
		TaskQuotaStats taskStats = statsByTask.get(taskName);
		if (null == taskStats) {
			logger.error("unregister QuotaStats. taskName: {}", taskName);
			return;
		}
		taskStats.setReceivePkgNum(receivePkgNum);
		taskStats.setLossPkgNum(lossPkgNum);
		taskStats.setPkgLossRate(pkgLossRate);
		long timeNow = System.currentTimeMillis() / 1000;
		if (timeNow == taskStats.getReceivePkgSecond()) {
			taskStats.getReceivePkgNumInSecond().incrementAndGet();
		} else {
			taskStats.setReceivePkgTps(taskStats.getReceivePkgNumInSecond().getAndSet(0));
			taskStats.setReceivePkgSecond(timeNow);
		}
	}

	/**
	 * Uses the same per-second scheme as recordReceivePkg, with the file counter and
	 * fileProcessTps.
	 */
	public void recordFileProcess(String taskName) {
		TaskQuotaStats taskStats = statsByTask.get(taskName);
		if (null == taskStats) {
			logger.error("unregister QuotaStats. taskName: {}", taskName);
			return;
		}
		long timeNow = System.currentTimeMillis() / 1000;
		if(timeNow == taskStats.getFileProcessSecond()) {
			taskStats.getFilePkgNumInSecond().incrementAndGet();
		} else {
			taskStats.setFileProcessTps(taskStats.getFilePkgNumInSecond().getAndSet(0));
			taskStats.setFileProcessSecond(timeNow);
		}
	}
	
	/**
	 * Uses the same per-second scheme, feeding mdFileProcessTps.
	 */
	public void recordMdFileProcess(String taskName) {
		TaskQuotaStats taskStats = statsByTask.get(taskName);
		if (null == taskStats) {
			logger.error("unregister QuotaStats. taskName: {}", taskName);
			return;
		}
		long timeNow = System.currentTimeMillis() / 1000;
		if(timeNow == taskStats.getMdFileProcessSecond()) {
			taskStats.getMdFilePkgNumInSecond().incrementAndGet();
		} else {
			taskStats.setMdFileProcessTps(taskStats.getMdFilePkgNumInSecond().getAndSet(0));
			taskStats.setMdFileProcessSecond(timeNow);
		}
	}
	
	/**
	 * Uses the same per-second scheme, feeding stepProcessTps.
	 */
	public void recordStepProcess(String taskName) {
		TaskQuotaStats taskStats = statsByTask.get(taskName);
		if (null == taskStats) {
			logger.error("unregister QuotaStats. taskName: {}", taskName);
			return;
		}
		long timeNow = System.currentTimeMillis() / 1000;
		if(timeNow == taskStats.getStepProcessSecond()) {
			taskStats.getStepPkgNumInSecond().incrementAndGet();
		} else {
			taskStats.setStepProcessTps(taskStats.getStepPkgNumInSecond().getAndSet(0));
			taskStats.setStepProcessSecond(timeNow);
		}
	}
	
	/**
	 * Uses the same per-second scheme, feeding binaryProcessTps.
	 */
	public void recordBinaryProcess(String taskName) {
		TaskQuotaStats taskStats = statsByTask.get(taskName);
		if (null == taskStats) {
			logger.error("unregister QuotaStats. taskName: {}", taskName);
			return;
		}
		long timeNow = System.currentTimeMillis() / 1000;
		if(timeNow == taskStats.getBinaryProcessSecond()) {
			taskStats.getBinaryPkgNumInSecond().incrementAndGet();
		} else {
			taskStats.setBinaryProcessTps(taskStats.getBinaryPkgNumInSecond().getAndSet(0));
			taskStats.setBinaryProcessSecond(timeNow);
		}
	}

	/**
	 * Adds the value only when no equal element is already present (List.contains compares with
	 * equals), so a repeated subscription keeps a single entry.
	 */
	public void addSubSuccessType(String taskName, Object subSuccessType) {
		TaskQuotaStats taskStats = statsByTask.get(taskName);
		if (null == taskStats) {
			logger.error("unregister QuotaStats. taskName: {}", taskName);
			return;
		} else if (!taskStats.getSubSuccessTypeList().contains(subSuccessType)) {
			taskStats.getSubSuccessTypeList().add(subSuccessType);
		}
	}

	/**
	 * Replaces the list's contents in place rather than swapping the list object, so references
	 * already taken from getSubSuccessTypeList see the new contents.
	 */
	public void setSubSuccessTypes(String taskName, List<?> subSuccessTypes) {
		TaskQuotaStats taskStats = statsByTask.get(taskName);
		if (null == taskStats) {
			logger.error("unregister QuotaStats. taskName: {}", taskName);
			return;
		}
		taskStats.getSubSuccessTypeList().clear();
		taskStats.getSubSuccessTypeList().addAll(subSuccessTypes);
	}

	public void clearSubSuccessTypes(String taskName) {
		TaskQuotaStats taskStats = statsByTask.get(taskName);
		if (null == taskStats) {
			logger.error("unregister QuotaStats. taskName: {}", taskName);
			return;
		}
		taskStats.getSubSuccessTypeList().clear();
	}

	/**
	 * Sets the state and the address together on one looked-up entry; the address is stored as
	 * given, including null.
	 */
	public void setTaskStateAndEzeiAddress(String taskName, TaskState taskState,
			AddressEntry ezeiAddressEntry) {
		TaskQuotaStats taskStats = statsByTask.get(taskName);

		if (null == taskStats) {
			logger.error("unregister QuotaStats. taskName: {}", taskName);
			return;
		}

		taskStats.setTaskState(taskState);
		taskStats.setEzeiAddressEntry(ezeiAddressEntry);
	}
	
	
	/**
	 * Builds the key as the trimmed component id followed by the address in parentheses; for
	 * example, id " V1 " with address "host:9000" gives "V1(host:9000)". A null id or address is
	 * logged and ignored before the task lookup.
	 */
	public void addVssComp(String taskName, String vssCompId, String address) {
		if (null == vssCompId || null == address) {
			logger.error("task {} vssCompId or address is null. vssCompId {}, address {}", taskName, vssCompId, address);
			return;
		}
		
		TaskQuotaStats taskStats = statsByTask.get(taskName);
		if (null == taskStats) {
			logger.error("unregister QuotaStats. taskName: {}", taskName);
			return;
		}
		
		StringBuilder bd = new StringBuilder();
		bd.append(vssCompId.trim()).append("(").append(address).append(")");
		taskStats.addVssKey(bd.toString());
	}
	
	/**
	 * Rebuilds the key exactly as addVssComp does, so removal matches only when both the trimmed
	 * id and the address are equal; each call removes one occurrence.
	 */
	public void removeVssComp(String taskName, String vssCompId, String address) {
		if (null == vssCompId || null == address) {
			logger.warn("task {} vssCompId or address is null. vssCompId {}, address {}", taskName, vssCompId, address);
			return;
		}
		
		TaskQuotaStats taskStats = statsByTask.get(taskName);
		if (null == taskStats) {
			logger.error("unregister QuotaStats. taskName: {}", taskName);
			return;
		}
		
		StringBuilder bd = new StringBuilder();
		bd.append(vssCompId.trim()).append("(").append(address).append(")");
		taskStats.removeVssKey(bd.toString());
	}
	
	/**
	 * Returns a read-only view backed by the map, so it reflects later registrations and removals,
	 * while the TaskQuotaStats objects inside stay mutable.
	 */
	public Collection<TaskQuotaStats> getAllStats() {
		return Collections.unmodifiableCollection(statsByTask.values());
	}
	
	/**
	 * Class initialization of this holder, triggered by the first getInstance call, creates the
	 * single registry.
	 */
	private static class RegistryHolder {
		private static QuotaStatsRegistry instance = new QuotaStatsRegistry();
	}
}
