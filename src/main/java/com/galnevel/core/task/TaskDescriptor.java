package com.galnevel.core.task;

import com.galnevel.config.task.ConfigTask;
import com.galnevel.net.link.ConnectionState;
import com.galnevel.server.binary.BaseServer;

/**
 * What the task manager keeps for one task: its settings, whether it runs, and while it runs
 * its runtime context (processor, link controller) and downstream server.
 */
public class TaskDescriptor {

    private final String name;

    private volatile ConfigTask configTask;

    /**
     * All mutable fields are volatile, so each getter sees the last value set from any thread. Two
     * fields read one after the other need not belong to the same moment.
     */
    private volatile boolean running;

    private volatile ConnectionState state;

    private volatile BaseServer<?> server;

    /**
     * The state and server start as null and running as false until they are set.
     */
    public TaskDescriptor(String name, ConfigTask configTask) {
        this.name = name;
        this.configTask = configTask;
    }

    public String getName() {
        return name;
    }

    public ConfigTask getConfigTask() {
        return configTask;
    }

    public void setConfigTask(ConfigTask configTask) {
        this.configTask = configTask;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public ConnectionState getState() {
        return state;
    }

    public void setState(ConnectionState state) {
        this.state = state;
    }

    public BaseServer<?> getServer() {
        return server;
    }

    public void setServer(BaseServer<?> server) {
        this.server = server;
    }
}
