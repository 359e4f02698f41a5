/*
 * Static factory for ProcessorQueue instances, each bounded by the configured message process pool
 * capacity. createProcessor gives one worker thread and createMultiProcessor gives the requested
 * number; the queue's constructor starts those workers.
 */
package com.galnevel.md.processor.queue;

import java.util.concurrent.ThreadFactory;

import com.galnevel.config.AppConfig;

/**
 * Builds the processor queues, bounded by msg.process.pool.capacity.
 */
public final class ProcessorFactory {

    private ProcessorFactory() {
    }

    public static ProcessorQueue createProcessor(String taskName, ThreadFactory threadFactory) {
        return new ProcessorQueue(taskName, 1, AppConfig.getMsgProcessPoolCapacity(), threadFactory);
    }

    public static ProcessorQueue createMultiProcessor(String taskName, int threads, ThreadFactory threadFactory) {
        return new ProcessorQueue(taskName, threads, AppConfig.getMsgProcessPoolCapacity(), threadFactory);
    }
}
