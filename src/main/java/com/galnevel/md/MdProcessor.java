package com.galnevel.md;

/**
 * Queue state of a task's processor.
 */
public interface MdProcessor {

    /**
     * No packet waiting and no worker busy.
     */
    boolean isIdle();

    /**
     * No packet waiting.
     */
    boolean isDrained();
}
