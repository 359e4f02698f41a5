/*
 * Creates threads named with the given prefix, an underscore and a counter starting at 1, e.g.
 * worker_1 then worker_2; the atomic counter keeps names distinct across concurrent calls, and
 * each thread gets the configured daemon flag.
 */
package com.galnevel.compress;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private AtomicInteger counter = new AtomicInteger(1);

    private final String namePrefix;
    private final boolean daemon;

    public NamedThreadFactory(String namePrefix, boolean daemon) {
        this.namePrefix = namePrefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        String name = namePrefix + "_" + counter.getAndIncrement();
        Thread thread = new Thread(r, name);
        thread.setDaemon(daemon);
        return thread;
    }
}
