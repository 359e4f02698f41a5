package com.galnevel.net.link;

import com.galnevel.config.task.ConfigTask;
import com.galnevel.md.processor.AbstractMdProcessor;
import com.galnevel.udp.link.LinkCtrl;

/**
 * A task's runtime context, handed to the pipeline init handlers: the task, its processor and
 * link controller, and the host and port of the current connection.
 */
public class ConnectionState {

    private final ConfigTask task;

    private final AbstractMdProcessor processor;

    /**
     * The link controller and address may change while the task lives. The task and processor stay
     * fixed.
     */
    private volatile LinkCtrl linkCtrl;

    private volatile String host;

    private volatile Integer port;

    public ConnectionState(ConfigTask task, AbstractMdProcessor processor) {
        this.task = task;
        this.processor = processor;
    }

    public ConfigTask getTask() {
        return task;
    }

    public AbstractMdProcessor getProcessor() {
        return processor;
    }

    public LinkCtrl getLinkCtrl() {
        return linkCtrl;
    }

    public void setLinkCtrl(LinkCtrl linkCtrl) {
        this.linkCtrl = linkCtrl;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * Clears the per-connection parts before a switch.
     */
    public void reset() {
        // Only host and port are cleared. The link controller is kept, and getHost and getPort
        // return null until set again.
        this.host = null;
        this.port = null;
    }
}
