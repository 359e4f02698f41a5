/*
 * Abstract base that holds the name, service type and transport type common to task configs, and
 * copies them from and to a TaskConfigWrapper. getDescription returns the name, which
 * TaskConfigManager uses as the key when registering a task.
 */
package com.galnevel.config.task;

/**
 * BaseTask.
 *
 */
public abstract class BaseTask implements ConfigTask {
    // 任务名称
    protected String taskName;
    // 连接的服务类型
    protected int serviceType;
    // 传输类型
    protected int transportType;

    /**
     * Copies only the three common fields; subclasses handle the rest of the wrapper.
     */
    public void readFrom(final TaskConfigWrapper<?,?> wrapper) {
        this.taskName = wrapper.getTaskName();
        this.serviceType = wrapper.getServiceType();
        this.transportType = wrapper.getTransportType();
    }

    public void writeTo(final TaskConfigWrapper<?,?> wrapper) {
        wrapper.setTaskName(taskName);
        wrapper.setServiceType(serviceType);
        wrapper.setTransportType(transportType);
    }

    @Override
    public int getTransportType() {
        return transportType;
    }

    @Override
    public int getServiceType() {
        return serviceType;
    }

    @Override
    public String getDescription() {
        return taskName;
    }
}
