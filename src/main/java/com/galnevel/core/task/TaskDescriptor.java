package com.galnevel.core.task;

import com.galnevel.config.task.ConfigTask;

/**
 * What the task manager keeps for one task: its settings and whether it runs.
 */
public class TaskDescriptor {

    private final String name;

    private volatile ConfigTask configTask;

    private volatile boolean running;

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
}
