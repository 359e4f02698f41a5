/*
 * Holds one task's reported metrics: its state, message and packet counts, a formatted loss rate,
 * subscription and component lists, and five rate groups. Each rate group is a start second, an
 * atomic counter for that second and a published per-second value; QuotaStatsRegistry drives all
 * three through these accessors, and this class only stores them. The working second and counter
 * fields are transient and left out of toString, which prints only the published values.
 */
package com.galnevel.stats;

import com.galnevel.TaskState;
import com.galnevel.config.task.entity.BaseEzeiAddress.AddressEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TaskQuotaStats {
    private String taskName;
    private TaskState taskState;
    private int msgPendingNum; //发送堆积
    private int msgRejecteNum; //请求拒绝
    private long receivePkgNum; //网络请求总量
    private long lossPkgNum;  //网络丢包数

    /**
     * Epoch second that the receive counter is currently counting; it works together with the next
     * counter and the published receivePkgTps.
     */
    private transient long receivePkgSecond;
    /**
     * Live counter handed out by its getter and incremented by the registry; replacing it through
     * the setter detaches any reference already held.
     */
    private transient AtomicLong receivePkgNumInSecond;
    private long receivePkgTps; //网络平均吞吐量

    private transient long fileProcessSecond;
    private transient AtomicLong filePkgNumInSecond;
    private long fileProcessTps; //文件处理tps

    private transient long mdFileProcessSecond;
    private transient AtomicLong mdFilePkgNumInSecond;
    private long mdFileProcessTps; //市场文件tps

    private transient long stepProcessSecond;
    private transient AtomicLong stepPkgNumInSecond;
    private long stepProcessTps; //步骤处理tps

    private transient long binaryProcessSecond;
    private transient AtomicLong binaryPkgNumInSecond;
    private long binaryProcessTps; //二进制数据处理tps

    /**
     * Kept as display text rather than a number; setPkgLossRate formats the incoming fraction.
     */
    private String pkgLossRate; //丢包率
    private List<Object> subSuccessTypeList;  //已订阅成功清单
    private AddressEntry ezeiAddressEntry;
    /**
     * Holds component keys in the form id(address) built by the registry; duplicates are allowed
     * because additions do not check for existing keys.
     */
    private List<String> vssKeyList;

    /**
     * New stats start in CREATED, which the registry treats as idle, with zero counters and a loss
     * rate of "0.0%"; ezeiAddressEntry stays null until it is set.
     */
    public TaskQuotaStats(String taskName) {
        this.taskName = taskName;
        this.taskState = TaskState.CREATED;
        this.subSuccessTypeList = new ArrayList<Object>();

        // All five start seconds share the creation second, so calls made within that second count
        // toward it instead of publishing a zero rate at once.
        long timeNow = System.currentTimeMillis() / 1000;
        this.receivePkgSecond = timeNow;
        this.receivePkgNumInSecond = new AtomicLong(0);

        this.fileProcessSecond = timeNow;
        this.filePkgNumInSecond = new AtomicLong(0);

        this.mdFileProcessSecond = timeNow;
        this.mdFilePkgNumInSecond = new AtomicLong(0);

        this.stepProcessSecond = timeNow;
        this.stepPkgNumInSecond = new AtomicLong(0);

        this.binaryProcessSecond = timeNow;
        this.binaryPkgNumInSecond = new AtomicLong(0);

        this.pkgLossRate = "0.0%";
        this.vssKeyList = new ArrayList<String>();
    }


    public String getPkgLossRate() {
        return pkgLossRate;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public TaskState getTaskState() {
        return taskState;
    }

    public void setTaskState(TaskState taskState) {
        this.taskState = taskState;
    }

    public int getMsgPendingNum() {
        return msgPendingNum;
    }

    public void setMsgPendingNum(int msgPendingNum) {
        this.msgPendingNum = msgPendingNum;
    }

    public int getMsgRejecteNum() {
        return msgRejecteNum;
    }

    public void setMsgRejecteNum(int msgRejecteNum) {
        this.msgRejecteNum = msgRejecteNum;
    }

    public long getReceivePkgNum() {
        return receivePkgNum;
    }

    public void setReceivePkgNum(long receivePkgNum) {
        this.receivePkgNum = receivePkgNum;
    }

    public long getLossPkgNum() {
        return lossPkgNum;
    }

    public void setLossPkgNum(long lossPkgNum) {
        this.lossPkgNum = lossPkgNum;
    }

    public long getReceivePkgSecond() {
        return receivePkgSecond;
    }

    public void setReceivePkgSecond(long receivePkgSecond) {
        this.receivePkgSecond = receivePkgSecond;
    }

    /**
     * Returns the live counter rather than its value, so the registry can increment and reset it
     * in place.
     */
    public AtomicLong getReceivePkgNumInSecond() {
        return receivePkgNumInSecond;
    }

    public void setReceivePkgNumInSecond(AtomicLong receivePkgNumInSecond) {
        this.receivePkgNumInSecond = receivePkgNumInSecond;
    }

    public long getReceivePkgTps() {
        return receivePkgTps;
    }

    public void setReceivePkgTps(long receivePkgTps) {
        this.receivePkgTps = receivePkgTps;
    }

    public long getFileProcessSecond() {
        return fileProcessSecond;
    }

    public void setFileProcessSecond(long fileProcessSecond) {
        this.fileProcessSecond = fileProcessSecond;
    }

    public AtomicLong getFilePkgNumInSecond() {
        return filePkgNumInSecond;
    }

    public void setFilePkgNumInSecond(AtomicLong filePkgNumInSecond) {
        this.filePkgNumInSecond = filePkgNumInSecond;
    }

    public long getFileProcessTps() {
        return fileProcessTps;
    }

    public void setFileProcessTps(long fileProcessTps) {
        this.fileProcessTps = fileProcessTps;
    }

    public long getMdFileProcessSecond() {
        return mdFileProcessSecond;
    }

    public void setMdFileProcessSecond(long mdFileProcessSecond) {
        this.mdFileProcessSecond = mdFileProcessSecond;
    }
    
    public AtomicLong getMdFilePkgNumInSecond() {
		return mdFilePkgNumInSecond;
	}

	public void setMdFilePkgNumInSecond(AtomicLong mdFilePkgNumInSecond) {
		this.mdFilePkgNumInSecond = mdFilePkgNumInSecond;
	}

    public long getMdFileProcessTps() {
        return mdFileProcessTps;
    }

    public void setMdFileProcessTps(long mdFileProcessTps) {
        this.mdFileProcessTps = mdFileProcessTps;
    }
    
    public long getStepProcessSecond() {
        return stepProcessSecond;
    }

    public void setStepProcessSecond(long stepProcessSecond) {
        this.stepProcessSecond = stepProcessSecond;
    }
    
    public AtomicLong getStepPkgNumInSecond() {
		return stepPkgNumInSecond;
	}

	public void setStepPkgNumInSecond(AtomicLong stepPkgNumInSecond) {
		this.stepPkgNumInSecond = stepPkgNumInSecond;
	}

    public long getStepProcessTps() {
        return stepProcessTps;
    }

    public void setStepProcessTps(long stepProcessTps) {
        this.stepProcessTps = stepProcessTps;
    }

    public long getBinaryProcessSecond() {
		return binaryProcessSecond;
	}

	public void setBinaryProcessSecond(long binaryProcessSecond) {
		this.binaryProcessSecond = binaryProcessSecond;
	}

	public AtomicLong getBinaryPkgNumInSecond() {
		return binaryPkgNumInSecond;
	}

	public void setBinaryPkgNumInSecond(AtomicLong binaryPkgNumInSecond) {
		this.binaryPkgNumInSecond = binaryPkgNumInSecond;
	}

	public long getBinaryProcessTps() {
		return binaryProcessTps;
	}

	public void setBinaryProcessTps(long binaryProcessTps) {
		this.binaryProcessTps = binaryProcessTps;
	}

	/**
	 * Converts a fraction to a percentage rounded to two decimals. For 0.01234, scaling gives
	 * 123.4, rounding gives 123, dividing gives 1.23, and the result is "1.23%". For 0.5 the
	 * result is "50.0%", because the division yields a double printed with one trailing digit.
	 */
	public void setPkgLossRate(double pkgLossRate) {
        this.pkgLossRate = String.valueOf(Math.round(pkgLossRate * 10000) / 100.0) + "%";
    }

    /**
     * Returns the stored list itself; the registry adds to, clears and refills it through this
     * reference.
     */
    public List<Object> getSubSuccessTypeList() {
        return subSuccessTypeList;
    }

    /**
     * After this call, later registry calls work on the new list; a null list would make those
     * calls fail.
     */
    public void setSubSuccessTypeList(List<Object> subSuccessTypeList) {
        this.subSuccessTypeList = subSuccessTypeList;
    }

    public AddressEntry getEzeiAddressEntry() {
        return ezeiAddressEntry;
    }

    public void setEzeiAddressEntry(AddressEntry ezeiAddressEntry) {
        this.ezeiAddressEntry = ezeiAddressEntry;
    }
    
    /**
     * Removes only the first equal key and reports whether one was found; with duplicates, each
     * call undoes one add.
     */
    public boolean removeVssKey(String vssKey) {
		return this.vssKeyList.remove(vssKey);
	}

	/**
	 * Appends without checking for an existing key; ArrayList.add returns true for every call.
	 */
	public boolean addVssKey(String vssKey) {
		return this.vssKeyList.add(vssKey);
	}

    @Override
    public String toString() {
        StringBuilder bd = new StringBuilder();
        bd.append("{");
        bd.append("taskName=").append(taskName);
        bd.append(",taskState=").append(taskState);
        bd.append(",msgPendingNum=").append(msgPendingNum);
        bd.append(",msgRejecteNum=").append(msgRejecteNum);
        bd.append(",receivePkgNum=").append(receivePkgNum);
        bd.append(",lossPkgNum=").append(lossPkgNum);
        bd.append(",receivePkgTps=").append(receivePkgTps);
        bd.append(",fileProcessTps=").append(fileProcessTps);
        bd.append(",mdFileProcessTps=").append(mdFileProcessTps);
        bd.append(",stepProcessTps=").append(stepProcessTps);
        bd.append(",binaryProcessTps=").append(binaryProcessTps);
        bd.append(",pkgLossRate=").append(getPkgLossRate());
        bd.append(",subSuccessTypeList=").append(subSuccessTypeList);
        bd.append(",ezeiAddressEntry=").append(ezeiAddressEntry);
        bd.append(",vssKeyList=").append(vssKeyList);
		bd.append("}");
		return bd.toString();
    }
}
