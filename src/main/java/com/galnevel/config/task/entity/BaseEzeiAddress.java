package com.galnevel.config.task.entity;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Round-robin over a task's upstream addresses; the index starts at the first entry.
 */
public abstract class BaseEzeiAddress {

    /**
     * Atomic, so concurrent callers can advance the round-robin without a lock.
     */
    protected final AtomicInteger index = new AtomicInteger(0);

    public abstract int size();

    public abstract boolean isEmpty();

    public abstract Object currentEntry();

    public abstract Object nextEntry();

    /**
     * The number of addresses.
     */
    public int getAddressCount() {
        return size();
    }

    /**
     * Marker of one address entry.
     */
    public interface AddressEntry {
    }
}
