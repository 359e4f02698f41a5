package com.galnevel;

/**
 * Life cycle of a task as shown to the admin UI.
 */
public enum TaskState {
    /**
     * The order follows a link's start sequence. stopTask records STOPPED.
     */
    CREATED,
    CONNECTED,
    AUTHENTICATED,
    BOUND,
    RUNNING,
    STOPPED
}
