/*
 * Mutable holder that carries one task's settings between the JSON task files and the task config
 * classes. TaskConfigManager reads it from JSON and writes it back, and BaseTask copies its name,
 * service type and transport type. The type parameters let the same holder carry FileType or
 * ChannelType subtype lists and different address entry types. The boxed fields can be null when
 * unset, while the int fields read 0.
 */
package com.galnevel.config.task;

import com.galnevel.ProtocolEnums;

import java.util.List;

/**
 * TaskConfigWrapper.
 *
 * @param <S> 行情/文件类型
 * @param <A> 地址类型
 */
public class TaskConfigWrapper<S, A> {


    // ------------------------------------------------

    // 任务名称
    private String taskName;
    // 传输类型
    private int transportType;
    // 行情/文件通道类型
    private int serviceType;
    // 环境类型
    private String envNum;

    // ------------------------------------------------

    // 用户名
    private String userName;
    // 密码
    private String password;
    // 数据流模式
    private ProtocolEnums.EncodingMode vssDataFlowPattern;

    // ------------------------------------------------

    // VSS 端口
    private Integer vssPort;
    // VSS ip
    private String vssIp;

    // ------------------------------------------------
    // 文件通道配置

    // 是否刷盘
    private Boolean flushFile;
    // 存储目录
    private String fileStoreDir;

    // ---------------------------------------------
    // 网关地址列表

    // 行情/文件类型列表
    private List<S> subTypeList;
    // 连接地址信息列表
    private List<A> addressList;

    // ------------------------------------------

    // 是否开启回流
    private Boolean cacheBackFlow;

    // ----------------------------------------------

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public int getTransportType() {
        // Primitive, so it reads 0 until set.
        return transportType;
    }

    public void setTransportType(int transportType) {
        this.transportType = transportType;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public String getEnvNum() {
        return envNum;
    }

    public void setEnvNum(String envNum) {
        this.envNum = envNum;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ProtocolEnums.EncodingMode getVssDataFlowPattern() {
        return vssDataFlowPattern;
    }

    public void setVssDataFlowPattern(ProtocolEnums.EncodingMode vssDataFlowPattern) {
        this.vssDataFlowPattern = vssDataFlowPattern;
    }

    public Integer getVssPort() {
        // May be null; unboxing it into an int would throw NullPointerException.
        return vssPort;
    }

    public void setVssPort(Integer vssPort) {
        this.vssPort = vssPort;
    }

    public String getVssIp() {
        return vssIp;
    }

    public void setVssIp(String vssIp) {
        this.vssIp = vssIp;
    }

    public String getFileStoreDir() {
        return fileStoreDir;
    }

    public void setFileStoreDir(String fileStoreDir) {
        this.fileStoreDir = fileStoreDir;
    }

    public Boolean getFlushFile() {
        // May be null, which is distinct from false.
        return flushFile;
    }

    public void setFlushFile(Boolean flushFile) {
        this.flushFile = flushFile;
    }

    public List<S> getSubTypeList() {
        // Returns the stored list itself, not a copy, so changes by the caller show in the
        // wrapper.
        return subTypeList;
    }

    public void setSubTypeList(List<S> subTypeList) {
        // Stores the given reference as is; null is accepted.
        this.subTypeList = subTypeList;
    }

    public List<A> getAddressList() {
        // Returns the stored list itself; its element type is the wrapper's address parameter.
        return addressList;
    }

    public void setAddressList(List<A> addressList) {
        this.addressList = addressList;
    }

    public Boolean getCacheBackFlow() {
        // May be null when not set, separate from an explicit false.
        return cacheBackFlow;
    }

    public void setCacheBackFlow(Boolean cacheBackFlow) {
        this.cacheBackFlow = cacheBackFlow;
    }

    @Override
    public String toString() {
        // Concatenates every field, userName and password included, with the lists rendered by
        // their own toString.
        return "TaskConfigWrapper [taskName=" + taskName + ", transportType=" + transportType + ", serviceType="
                + serviceType + ", envNum=" + envNum + ", userName=" + userName + ", password=" + password
                + ", vssDataFlowPattern=" + vssDataFlowPattern + ", vssPort=" + vssPort + ", vssIp=" + vssIp
                + ", flushFile=" + flushFile + ", fileStoreDir=" + fileStoreDir + ", subTypeList=" + subTypeList
                + ", addressList=" + addressList + ", cacheBackFlow=" + cacheBackFlow + "]";
    }

}
